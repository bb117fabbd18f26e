/*
 * Fragment for the about page; it inflates the about layout with attachToRoot false and leaves
 * attaching the view to the fragment manager.
 */
package com.welvono.bestAnashid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The pager's second page: the app's about text.
 */
public class About extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.about, container, false);
    }
}
