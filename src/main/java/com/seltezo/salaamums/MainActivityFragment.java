/*
 * Empty support-library fragment with only a no-argument constructor.
 */
package com.seltezo.salaamums;

import android.support.v4.app.Fragment;

public class MainActivityFragment extends Fragment {

    public MainActivityFragment() {
    }
}
