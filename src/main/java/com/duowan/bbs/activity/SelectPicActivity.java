/*
 * Hosts SelectPicFragment for choosing pictures and is started for a result with request code
 * 1001. Started from an Activity, it can receive an already selected list under "selected_pic",
 * which the fragment gets as its arguments on first creation. Started from a Fragment, it gets no
 * preselected list, and the result goes to that fragment. After recreation the restored fragment
 * is reused.
 */
package com.duowan.bbs.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.duowan.bbs.R;
import com.duowan.bbs.comm.ImageItem;

import java.util.ArrayList;

public class SelectPicActivity extends BaseFragmentActivity {
    private SelectPicFragment picFragment;

    public static void start(Context context, ArrayList<ImageItem> pics) {
        Intent intent = new Intent(context, SelectPicActivity.class);
        // A null list adds no extras, so the fragment is created without arguments.
        if (pics != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_pic", pics);
            intent.putExtras(bundle);
        }
        ((Activity) context).startActivityForResult(intent, 1001);
    }

    public static void startForResult(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), SelectPicActivity.class);
        // Started through the fragment, so that fragment's onActivityResult receives the result.
        fragment.startActivityForResult(intent, 1001);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_pic);
        // The FragmentManager restores the fragment, so it is found by container id instead of
        // being added twice.
        if (savedInstanceState != null) {
            picFragment = (SelectPicFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else {
            picFragment = SelectPicFragment.newInstance();
            // Forwards all intent extras, including "selected_pic", as the fragment's arguments.
            if (getIntent() != null && getIntent().getExtras() != null) {
                picFragment.setArguments(getIntent().getExtras());
            }
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, picFragment).commit();
        }
    }

}
