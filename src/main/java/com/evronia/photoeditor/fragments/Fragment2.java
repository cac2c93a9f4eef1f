/*
 * Fragment that only inflates the fragment2 layout and adds no behavior.
 */
package com.evronia.photoeditor.fragments;

import androidx.fragment.app.Fragment;

import com.evronia.photoeditor.R;

public class Fragment2 extends Fragment {

    public Fragment2() {
        super(R.layout.fragment2);
    }
}
