/*
 * Shows a full-screen, swipeable set of images that starts at a chosen URL, and coordinates the
 * page fragments through EventBus. The activity owns the URL list and the current index, and the
 * pager adapter reads the same list instance. Page changes and the opening position are posted as
 * sticky PageSelectedEvent. The origin button posts OriginClickEvent, and a PageUpdateEvent from a
 * page makes the activity rewrite that list entry as an original URL. Saving runs on a background
 * thread only after storage permission is granted.
 */
package com.duowan.bbs.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.duowan.login.PermissionHelper;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

public class ImageGalleryActivity extends BaseFragmentActivity implements View.OnClickListener {
    private ArrayList<String> urls;
    private int currentIndex;
    private TextView pageIndicator;
    private View saveButton;
    private View originButton;

    /**
     * When urlList is given it must contain url, or onCreate finishes the activity at once. The
     * context must be a FragmentActivity for the transition cast.
     */
    public static void start(Context context, String url, ArrayList<String> urlList) {
        Intent intent = new Intent(context, ImageGalleryActivity.class);
        intent.putExtra("com.duowan.bbs.URL", url);
        if (urlList != null) {
            intent.putStringArrayListExtra("com.duowan.bbs.URL_LIST", urlList);
        }
        context.startActivity(intent);
        ((FragmentActivity)context).overridePendingTransition(R.anim.translucent_zoom_in, R.anim.stay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);
        EventBus.getDefault().register(this);

        // Extract params from intent
        String url = getIntent().getStringExtra("com.duowan.bbs.URL");
        // A missing or empty URL ends the activity before any view is set up. EventBus is already
        // registered at this point, and onDestroy unregisters it.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        urls = getIntent().getStringArrayListExtra("com.duowan.bbs.URL_LIST");
        if (urls != null) {
            // indexOf uses equals and returns the first match, so in [a, b, a] opening "a" starts
            // at index 0.
            currentIndex = urls.indexOf(url);
            if (currentIndex == -1) {
                finish();
                return;
            }
        } else {
            // Without a list, the gallery holds just the one URL at index 0.
            urls = new ArrayList<>();
            urls.add(url);
            currentIndex = 0;
        }

        pageIndicator = (TextView) findViewById(R.id.image_gallery_page);
        saveButton = findViewById(R.id.image_gallery_save);
        saveButton.setOnClickListener(this);
        originButton = findViewById(R.id.btn_origin);
        originButton.setOnClickListener(this);

        ViewPager pager = (ViewPager) findViewById(R.id.image_gallery_view_pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The selected page becomes current, the indicator and origin button are
                // refreshed, and every page is told which one is showing.
                currentIndex = position;
                refreshViews();
                EventBus.getDefault().postSticky(new PageSelectedEvent(currentIndex));
            }
        });
        // The adapter keeps the same list object, so later urls.set calls are seen when pages are
        // recreated.
        pager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager(), urls));
        pager.setCurrentItem(currentIndex, false);

        // The opening position is posted here directly rather than through the page listener. It
        // is sticky so that fragments which register later still receive it.
        EventBus.getDefault().postSticky(new PageSelectedEvent(currentIndex));
        refreshViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.translucent_zoom_exit);
    }

    @Override
    public int getStatusBarColor() {
        return R.color.black;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_gallery_save:
                // Save asks for write-storage permission first. When it is granted, a new thread
                // saves whatever URL is current when it runs. When it is refused and may no longer
                // be requested, a dialog offers the app's system settings screen. Any other
                // refusal does nothing.
                PermissionHelper.getInstance(this).requestPermissions(new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onResult(boolean allGranted, boolean forbiddenToRequest) {
                        if (allGranted) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ImageGalleryPageFragment.saveImage(urls.get(currentIndex));
                                }
                            }).start();
                        } else if (forbiddenToRequest) {
                            new AlertDialog.Builder(ImageGalleryActivity.this)
                                    .setTitle("应用权限设置")
                                    .setMessage("“" + getString(R.string.app_name) + "”需要使用存储权限，马上去设置？")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // FLAG_ACTIVITY_NEW_TASK is required because the
                                            // settings screen is started from the application
                                            // context, not from an activity.
                                            Uri packageURI = Uri.parse("package:" + getPackageName());
                                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            getApplicationContext().startActivity(intent);
                                        }
                                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    })
                                    .show();
                        }
                    }
                }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            case R.id.btn_origin:
                // This event is not sticky. Only the page whose position matches acts on it.
                EventBus.getDefault().post(new OriginClickEvent(currentIndex));
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Forwarding the result lets PermissionHelper invoke the callback registered in onClick.
        PermissionHelper.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The stored URL is replaced by its original form, for example "a.jpg.thumb.jpg" becomes
     * "a.jpg". The refresh then reflects the current page, not necessarily event.index.
     */
    public void onEventMainThread(PageUpdateEvent event) {
        String url = urls.get(event.index);
        urls.set(event.index, ImageGalleryPageFragment.toOriginalUrl(url));
        refreshViews();
    }

    /**
     * The indicator is 1-based: index 2 of 5 shows "3/5". It is hidden for a single image. The
     * origin button is shown only while the current URL is a thumbnail.
     */
    private void refreshViews() {
        if (urls.size() > 1) {
            pageIndicator.setText(String.format("%d/%d", currentIndex+1, urls.size()));
            pageIndicator.setVisibility(View.VISIBLE);
        } else {
            pageIndicator.setVisibility(View.GONE);
        }
        originButton.setVisibility(ImageGalleryPageFragment.isThumbnail(urls.get(currentIndex)) ? View.VISIBLE : View.GONE);
    }

    /**
     * Pages are created on demand from the shared list. Each page receives its position and the
     * URL stored at that moment.
     */
    static class ImagePagerAdapter extends FragmentStatePagerAdapter {
        ArrayList<String> urls;

        public ImagePagerAdapter(FragmentManager fm, ArrayList<String> urlList) {
            super(fm);
            urls = urlList;
        }

        public Fragment getItem(int pos) {
            return ImageGalleryPageFragment.newInstance(pos, urls.get(pos));
        }

        public int getCount() {
            return urls.size();
        }
    }


    /**
     * Posted by a page after it loads a non-thumbnail URL. index is the page position.
     */
    static class PageUpdateEvent {
        final int index;

        public PageUpdateEvent(int index) {
            this.index = index;
        }
    }

    /**
     * Posted when the origin button is pressed for the page at position.
     */
    static class OriginClickEvent {
        final int position;

        public OriginClickEvent(int position) {
            this.position = position;
        }
    }

    /**
     * Sticky event that carries the selected page position.
     */
    static class PageSelectedEvent {
        final int position;

        public PageSelectedEvent(int position) {
            this.position = position;
        }
    }
}
