/*
 * Stores favorite photo ids in one SQLite table, "favorite", which holds an autoincrement id and a
 * text photo_id column. add inserts a row, delete removes rows by id, check tests whether an id is
 * present, and getphotoid returns every stored id as a null-terminated array. Any schema version
 * change drops the table and recreates it empty.
 */
package com.syrozo.ringtone.wallpaper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper{

	
	public DatabaseOpenHelper(Context context) {
		
			// Database file name and schema version 18; raising the number makes onUpgrade run on
			// the next open.
			super(context,"DataBase.db",null,18);
							
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// photo_id has no UNIQUE constraint, so the same id can be inserted twice, and getphotoid
		// then returns it twice.
		db.execSQL("CREATE TABLE favorite(id INTEGER PRIMARY KEY AUTOINCREMENT,  photo_id TEXT)");

		
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Every saved favorite is lost on upgrade, because the table is dropped and onCreate
		// rebuilds it empty.
		db.execSQL("DROP TABLE IF EXISTS favorite");
		
		onCreate(db);
		
		
	}
	
	public String[] getphotoid(){
		
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor c = db.query("favorite", null, null, null, null, null, null);
		
		// One slot per row and one more. Rows fill from index 0 and the last slot stays null,
		// which getImages reads as the end of the list.
		String[] photo_id = new String[c.getCount() + 1];
		
		int i =0;

        c.moveToFirst();
        while(!c.isAfterLast()){
                     	        	
        	// The query passes null columns, so the cursor holds id at index 0 and photo_id at
        	// index 1, in table order.
        	photo_id[i] = c.getString(1);
        	
        	i++;
        	
            c.moveToNext();
        }
        c.close();		
		
		return photo_id;
	}
	
	public void delete (String photo_id){
		
		SQLiteDatabase db = getWritableDatabase();
		
		// Removes every row with this photo_id, so any duplicates go at once.
		db.delete("favorite", "photo_id=?", new String[]{photo_id});
		
		db.close();
	}
		

	
	public boolean check(String photo_id) {
	    try {

	        SQLiteDatabase db = getReadableDatabase();

	        // The id is passed with no wildcards, so LIKE acts as a match test, though SQLite's
	        // default LIKE ignores case for ASCII letters.
	        Cursor c = db.rawQuery("Select * from favorite where photo_id like ?", new String[]{photo_id});

	        if(c != null && c.getCount() > 0) {  //Record Found
	            c.close();
	            db.close();
	            return true;

	        } else {//Record Not Found
	            c.close();
	            db.close();
	            return false;
	        }

	    } catch (Exception e) {
	        // Any failure while opening or querying reports the id as not saved.
	        return false;
	    }
	}

	public boolean add(String photo_id){
		
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		
		cv.put("photo_id", photo_id);
		
	    long result = db.insert("favorite", null, cv);
	    
	    db.close();
		
		// insert returns -1 on failure and the new row id otherwise.
		return result != -1;
		
	}

}
