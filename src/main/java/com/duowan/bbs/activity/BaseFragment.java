package com.duowan.bbs.activity;

import android.support.v4.app.Fragment;

/**
 * Base of the forum's fragments. Its users need only the support Fragment itself.
 */
public class BaseFragment extends Fragment {
}
