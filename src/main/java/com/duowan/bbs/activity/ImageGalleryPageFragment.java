/*
 * Shows one gallery image in a zoomable Fresco view. A tap closes the gallery, and a long press
 * offers saving. Thumbnails, meaning URLs ending in ".thumb.jpg", are upgraded to originals on
 * request or when the original is already in the disk cache. The url field is the page's current
 * image, and loadImage replaces it. ImageSaver fetches the encoded bytes through the image
 * pipeline, writes them on a background thread into an app-named folder under public Pictures, and
 * reports back with SaveResultEvent. Every page filters the events it receives by position or URL.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.duowan.bbs.AppContext;
import com.duowan.bbs.R;
import com.duowan.bbs.widget.ToastUtil;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.memory.PooledByteBuffer;
import com.facebook.imagepipeline.memory.PooledByteBufferInputStream;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.samples.gestures.GestureDetector;
import com.facebook.samples.gestures.TransformGestureDetector;
import com.facebook.samples.zoomable.DefaultZoomableController;
import com.facebook.samples.zoomable.ZoomableDraweeView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import de.greenrobot.event.EventBus;

public class ImageGalleryPageFragment extends Fragment {
    int position;
    String url;
    ZoomableDraweeView imageView;
    GestureDetector gestureDetector;
    private BackPressListener backListener;

    boolean isCurrentPage;

    /**
     * Position and URL travel in the arguments bundle, so they survive recreation by
     * FragmentStatePagerAdapter.
     */
    public static ImageGalleryPageFragment newInstance(int position, String imageUrl) {
        ImageGalleryPageFragment fragment = new ImageGalleryPageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("url", imageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // These are read in onAttach so they are set before onCreateView and onViewCreated use
        // url.
        position = getArguments().getInt("position");
        url = getArguments().getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_gallery_page, container, false);

        gestureDetector = GestureDetector.newInstance(getContext());
        gestureDetector.setClickListener(new GestureDetector.ClickListener() {
            @Override
            public boolean onClick() {
                // A single tap goes to backListener when one is set, otherwise to the host
                // activity's back handling.
                if (backListener != null) {
                    backListener.onBackPressed();
                } else {
                    getActivity().onBackPressed();
                }
                return true;
            }

            @Override
            public boolean onLongClick() {
                // The menu has one item. Saving uses the url field at click time, which may
                // already be the original after an upgrade.
                String[] items = {getResources().getString(R.string.save)};
                new MenuPopup(getActivity(), items, new MenuPopup.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position) {
                        saveImage(url);
                    }
                }, null).show();
                return true;
            }
        });

        imageView = (ZoomableDraweeView) view.findViewById(R.id.image_gallery_page_image);
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .setProgressBarImage(new ProgressBarDrawable())
                .build();
        imageView.setHierarchy(hierarchy);
        // The controller replaces the default zoom handling so taps and long presses are also
        // detected.
        imageView.setZoomableController(new DefaultZoomableController(TransformGestureDetector.newInstance()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Every event goes to gestureDetector first and then to the superclass handling.
                // The result is always true regardless of either.
                gestureDetector.onTouchEvent(event);
                super.onTouchEvent(event);
                return true;
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Sticky registration delivers the latest PageSelectedEvent immediately, so pages created
        // after a selection still learn it. Registration happens before loadImage, whose
        // PageUpdateEvent is posted, not received, here.
        EventBus.getDefault().registerSticky(this);
        loadImage(url);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This unregisters to match the registerSticky call in onViewCreated.
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(ImageGalleryActivity.PageSelectedEvent event) {
        isCurrentPage = event.position == position;
    }

    public void onEventMainThread(ImageGalleryActivity.OriginClickEvent event) {
        // Only the page at the clicked position acts, and only while it still shows a thumbnail.
        if (event.position == position && isThumbnail(url)) {
            loadImage(toOriginalUrl(url));
        }
    }

    public void onEventMainThread(SaveResultEvent event) {
        // Save results go to every page. The activity saves urls.get(currentIndex), which matches
        // this page's url once both hold the same form.
        if (event.url.equals(url)) {
            if (event.success) {
                ToastUtil.makeText(getActivity(), getString(R.string.image_gallery_saved_to, event.path), Toast.LENGTH_SHORT).show();
            } else {
                ToastUtil.makeText(getActivity(), getString(R.string.image_gallery_save_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * After the final image is shown, a thumbnail page checks whether the original is in the disk
     * cache. If it is, the page switches to the original without waiting for user input. The
     * callback runs on the UI thread.
     */
    ControllerListener imageListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            if (isThumbnail(url)) {
                final Uri originUri = Uri.parse(toOriginalUrl(url));
                Fresco.getImagePipeline()
                        .isInDiskCache(originUri)
                        .subscribe(new BaseDataSubscriber<Boolean>() {
                            @Override
                            protected void onNewResultImpl(DataSource<Boolean> dataSource) {
                                if (dataSource.isFinished() && dataSource.getResult()) {
                                    loadImage(toOriginalUrl(url));
                                }
                            }

                            @Override
                            protected void onFailureImpl(DataSource<Boolean> dataSource) {}
                        }, UiThreadImmediateExecutorService.getInstance());
            }
        }
    };

    /**
     * url is updated first so the listener and event handlers see the new image. For a full URL
     * "a.jpg", "a.jpg.thumb.jpg" becomes the low-res placeholder. Decoding is resized to at most
     * 4096 by 4096. The old controller is reused. After loading an original, the page posts
     * PageUpdateEvent so the activity's list stays in step. Loading a thumbnail adds no
     * placeholder and posts nothing.
     */
    void loadImage(String imageUrl) {
        url = imageUrl;
        PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder();
        if (!isThumbnail(imageUrl)) {
            Uri thumbUri = Uri.parse(imageUrl + ".thumb.jpg");
            controller.setLowResImageRequest(ImageRequest.fromUri(thumbUri));
        }

        Uri originUri = Uri.parse(url);
        ImageRequest req = ImageRequestBuilder.newBuilderWithSource(originUri)
                .setResizeOptions(new ResizeOptions(4096, 4096))
                .build();
        controller.setImageRequest(req)
                .setAutoPlayAnimations(true)
                .setOldController(imageView.getController())
                .setControllerListener(imageListener);
        imageView.setController(controller.build());

        if (!isThumbnail(imageUrl)) {
            EventBus.getDefault().post(new ImageGalleryActivity.PageUpdateEvent(position));
        }
    }

    /**
     * This is a plain suffix test, and url must be non-null.
     */
    public static boolean isThumbnail(String url) {
        return url.endsWith(".thumb.jpg");
    }

    public static String toOriginalUrl(String url) {
        // The ten-character suffix is cut off: "img/a.jpg.thumb.jpg" becomes "img/a.jpg". Other
        // URLs are returned unchanged.
        return isThumbnail(url) ? url.substring(0, url.length() - (".thumb.jpg").length()) : url;
    }

    /**
     * Called from the activity's background thread and from the long-press menu on the UI thread.
     * The fetch itself is asynchronous either way.
     */
    public static void saveImage(final String url) {
        new ImageSaver().download(url);
    }

    static class ImageSaver {

        /**
         * fetchEncodedImage yields the undecoded file bytes, so the saved file keeps the source
         * format. Results are delivered on the UI thread. The copy runs on a new thread, and the
         * reference is closed in finally, so the pooled buffer is released only after writing
         * ends.
         */
        void download(final String url) {
            Uri uri = Uri.parse(url);
            ImageRequest imageRequest = ImageRequest.fromUri(uri);
            DataSource<CloseableReference<PooledByteBuffer>> dataSource = Fresco.getImagePipeline().fetchEncodedImage(imageRequest, null);
            dataSource.subscribe(new BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {

                @Override
                protected void onNewResultImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                    if (dataSource.isFinished()) {
                        final CloseableReference<PooledByteBuffer> ref = dataSource.getResult();
                        if (ref != null) {
                            final PooledByteBuffer buffer = ref.get();
                            if (buffer != null) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            saveToGallery(url, buffer);
                                        } finally {
                                            CloseableReference.closeSafely(ref);
                                        }
                                    }
                                }).start();
                            }
                        }
                    }
                }

                @Override
                protected void onFailureImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                    // A failed fetch reports a failure with no path.
                    EventBus.getDefault().post(new SaveResultEvent(false, url, null));
                }
            }, UiThreadImmediateExecutorService.getInstance());
        }

        void saveToGallery(String url, PooledByteBuffer buffer) {
            // Saving needs mounted external storage. Otherwise a failure is reported.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                EventBus.getDefault().post(new SaveResultEvent(false, url, null));
                return;
            }

            // The album folder is named after the application's label.
            String albumName = AppContext.getInstance().getResources().getString(AppContext.getInstance().getApplicationInfo().labelRes);
            File albumDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
            // mkdirs returns false when the folder already exists, so the isDirectory check
            // separates that case from a real failure.
            if (!albumDir.mkdirs() && !albumDir.isDirectory()) {
                EventBus.getDefault().post(new SaveResultEvent(false, url, null));
                return;
            }

            SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
            // The extension is taken from the last dot in the URL's last path segment: a URL
            // ending in "p.png" gives a 12-digit timestamp followed by ".png"; with no dot there,
            // the name is the timestamp alone.
            int dot = url.lastIndexOf(".");
            String fileName = df.format(new Date()) + (dot > url.lastIndexOf("/") ? url.substring(dot) : "");
            File file = new File(albumDir, fileName);
            if (!writeStream(buffer, file)) {
                EventBus.getDefault().post(new SaveResultEvent(false, url, null));
                return;
            }
            // Scanning makes the new file visible to gallery apps. The path reported is the album
            // folder, not the file.
            MediaScannerConnection.scanFile(AppContext.getInstance(), new String[]{file.toString()}, null, null);
            EventBus.getDefault().post(new SaveResultEvent(true, url, albumDir.getAbsolutePath()));
        }

        /**
         * The bytes are copied in 8192-byte chunks. Returns true only when the copy and both
         * closes succeed.
         */
        boolean writeStream(PooledByteBuffer buffer, File file) {
            InputStream is = null;
            OutputStream os = null;
            try {
                is = new PooledByteBufferInputStream(buffer);
                os = new BufferedOutputStream(new FileOutputStream(file));
                byte[] data = new byte[1024 * 8];
                int bytesRead;
                while ((bytesRead = is.read(data, 0, data.length)) != -1) {
                    os.write(data, 0, bytesRead);
                }
                // a failure while closing counts as a failed write
                os.close();
                is.close();
                return true;
            } catch (IOException e) {
                // A partial file is removed on any I/O error, and the method then returns false.
                file.delete();
            } finally {
                // These closes run again on every path. Their errors are ignored because the
                // result is already decided.
                if (os != null) {
                    try { os.close(); } catch (IOException e) {}
                }
                if (is != null) {
                    try { is.close(); } catch (IOException e) {}
                }
            }
            return false;
        }
    }


    public interface BackPressListener {
        void onBackPressed();
    }

    /**
     * path is set only on success and is null in every failure report. The constructor takes url
     * before path.
     */
    static class SaveResultEvent {
        final boolean success;
        final String path;
        final String url;

        public SaveResultEvent(boolean success, String url, String path) {
            this.success = success;
            this.path = path;
            this.url = url;
        }
    }

}
