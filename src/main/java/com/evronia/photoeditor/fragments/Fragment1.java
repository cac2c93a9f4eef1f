/*
 * Fragment that only inflates the fragment1 layout and adds no behavior.
 */
package com.evronia.photoeditor.fragments;

import androidx.fragment.app.Fragment;

import com.evronia.photoeditor.R;

public class Fragment1 extends Fragment {

    public Fragment1() {
        super(R.layout.fragment1);
    }
}
