/*
 * Inflates the fragment_home layout as this tab's view, passing false so the view is not attached
 * to the container, which the fragment manager does itself.
 */
package com.zalraria.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalraria.R;

public class ChatMainTabFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_home, container, false);

        return rootView;
    }
}
