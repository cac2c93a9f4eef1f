/*
 * Fragment that only inflates the fragment3 layout and adds no behavior.
 */
package com.evronia.photoeditor.fragments;

import androidx.fragment.app.Fragment;

import com.evronia.photoeditor.R;

public class Fragment3 extends Fragment {

    public Fragment3() {
        super(R.layout.fragment3);
    }
}
