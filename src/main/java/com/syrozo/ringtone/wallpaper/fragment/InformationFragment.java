/*
 * Shows a photo's owner, title and HTML description in three auto-resizing text views, reading
 * them from a string array that newInstance stores in the fragment arguments.
 */
package com.syrozo.ringtone.wallpaper.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrozo.ringtone.wallpaper.R;
import com.syrozo.ringtone.wallpaper.utils.AutoResizeTextView;

public class InformationFragment extends Fragment {

    private static final String INFO = "info";

    public static InformationFragment newInstance(String[] info) {
        InformationFragment fragment = new InformationFragment();
        Bundle args = new Bundle();
        args.putStringArray(INFO,info);
        fragment.setArguments(args);
        return fragment;
    }

    public InformationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_info, container, false);

        AutoResizeTextView title_text = (AutoResizeTextView) rootView.findViewById(R.id.title_text);
        AutoResizeTextView owner_text = (AutoResizeTextView) rootView.findViewById(R.id.owner_text);
        AutoResizeTextView des_text = (AutoResizeTextView) rootView.findViewById(R.id.des_text);

        // Index 0 is the owner, 1 the description and 2 the title. A null or short array throws
        // inside the try, which leaves the remaining views unset and drops the exception.
        String[] info = getArguments().getStringArray(INFO);
        try {
            owner_text.setText(info[0]);
            des_text.setText(Html.fromHtml(info[1]));
            // The description is parsed as HTML, and LinkMovementMethod makes its links tappable.
            des_text.setMovementMethod(LinkMovementMethod.getInstance());
            title_text.setText(info[2]);
        }catch (Exception e){

        }

        return rootView;
    }
}
