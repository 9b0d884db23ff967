/*
 * Checks that favourites written through one DatabaseOpenHelper are seen by new helpers on the
 * same context, with add, check, delete and getphotoid agreeing across instances. It also pins
 * down getphotoid's shape: ids in insertion order, followed by null slots, in an array that grows
 * past a thousand entries.
 */
package com.syrozo.ringtone.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syrozo.ringtone.wallpaper.database.DatabaseOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DatabaseOpenHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void favouritesLastAcrossHelpers() {
        assertTrue(new DatabaseOpenHelper(context).add("111"));
        assertTrue(new DatabaseOpenHelper(context).add("222"));

        DatabaseOpenHelper reopened = new DatabaseOpenHelper(context);
        assertTrue(reopened.check("111"));
        assertFalse(reopened.check("333"));
        String[] ids = reopened.getphotoid();
        assertArrayEquals(new String[]{"111", "222"}, Arrays.copyOf(ids, 2));
        // The returned array is longer than the number of saved ids, and the slot after the last
        // id is null.
        assertNull(ids[2]);

        reopened.delete("111");
        DatabaseOpenHelper third = new DatabaseOpenHelper(context);
        assertFalse(third.check("111"));
        // After 111 is deleted, 222 moves to index 0.
        assertArrayEquals(new String[]{"222", null}, Arrays.copyOf(third.getphotoid(), 2));

        for (int i = 0; i < 1000; i++) {
            third.add("id" + i);
        }
        String[] many = new DatabaseOpenHelper(context).getphotoid();
        // With 222 plus id0 to id999 saved, 222 sits at index 0, so id999 lands at index 1000 and
        // index 1001 is null.
        assertEquals("id999", many[1000]);
        assertNull(many[1001]);
    }
}
