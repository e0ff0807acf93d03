/*
 * Runs a picture picker: it lists every device image, newest first, in a four-column grid under an
 * "all pictures" album plus one album per folder, and returns the chosen pictures to its host
 * activity under "selected_pic". When the arguments carry a "selected_pic" list it runs in
 * multi-select mode, where a tap opens SelectPicGalleryActivity and the list comes back through
 * onActivityResult. Without that list, one tap returns a single picture, cropped first when a crop
 * activity exists. Grid position 0 is a camera tile. cameraPicPath links each launched camera or
 * crop intent to the result that later reads the file it wrote.
 */
package com.duowan.bbs.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.bbs.AppContext;
import com.duowan.bbs.R;
import com.duowan.bbs.adapter.AlbumAdapter;
import com.duowan.bbs.adapter.ImageSelectAdapter;
import com.duowan.bbs.comm.AlbumItem;
import com.duowan.bbs.comm.ImageItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SelectPicFragment extends BaseFragment {

    private View titleBar;
    private TextView titleView;
    private Button confirmButton;
    private RecyclerView picRecyclerView;

    private ImageSelectAdapter picAdapter;
    private RecyclerView albumRecyclerView;

    private AlbumAdapter albumAdapter;
    private PopupWindow albumPopup;
    private View albumPopupView;
    /**
     * allAlbum is always albums[0] and holds every image. currentAlbum is the album the grid
     * shows, and grid positions map into its images list offset by one.
     */
    private AlbumItem allAlbum;
    private AlbumItem currentAlbum;

    /**
     * Absolute path of the file last handed out by createCameraOutputUri. Each camera or crop
     * launch overwrites it, and onActivityResult reads it for request codes 1001 and 1002.
     */
    private String cameraPicPath;
    /**
     * True in multi-select mode, where the bottom bar and the confirm count are shown. False in
     * single-pick mode, where one tap ends the screen.
     */
    private boolean hasSelectionBar;
    /**
     * Replaced wholesale by the argument list or by the gallery's returned list, so every
     * replacement must also reach picAdapter through setImages.
     */
    private ArrayList<ImageItem> selectedPics = new ArrayList<>();
    private ArrayList<AlbumItem> albums = new ArrayList<>();

    public static SelectPicFragment newInstance() {
        return new SelectPicFragment();
    }

    public SelectPicFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_pic, container, false);

        titleBar = rootView.findViewById(R.id.fl_title);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        titleView.setOnClickListener(clickListener);
        rootView.findViewById(R.id.tv_cancel).setOnClickListener(clickListener);
        confirmButton = (Button) rootView.findViewById(R.id.btn_comfirm);
        confirmButton.setOnClickListener(clickListener);

        picRecyclerView = (RecyclerView) rootView.findViewById(R.id.pic_recycler_view);
        // The column count must match the spanCount given to GridSpacingDecoration below, or the
        // spacing math puts items in the wrong columns.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        picRecyclerView.setLayoutManager(layoutManager);
        picRecyclerView.addItemDecoration(new GridSpacingDecoration(4,
                getResources().getDimensionPixelSize(R.dimen.select_pic_item_space), true));
        // Must run before initAlbumPopup and selectAlbum(0), because both read the albums list
        // this fills.
        loadAlbums();

        // The mere presence of the "selected_pic" key chooses multi-select mode, even if the list
        // it holds is empty.
        if (getArguments() != null && getArguments().containsKey("selected_pic")) {
            hasSelectionBar = true;
            selectedPics = (ArrayList<ImageItem>) getArguments().getSerializable("selected_pic");
        } else {
            hasSelectionBar = false;
            selectedPics = new ArrayList<>();
        }
        rootView.findViewById(R.id.fl_bar).setVisibility(hasSelectionBar ? View.VISIBLE : View.GONE);

        updateSelectedCount();
        picAdapter = new ImageSelectAdapter(getActivity(), selectedPics, hasSelectionBar);
        picAdapter.setListener(new ImageSelectAdapter.ImageSelectListener() {
            @Override
            public void onSelectionChanged(boolean selected, ImageItem imageItem) {
                updateSelectedCount();
            }

            @Override
            public void onItemClick(int position) {
                // Position 0 is the camera tile, so position p shows currentAlbum.images[p - 1].
                // For example, tapping position 3 opens or returns images[2].
                if (position == 0) {
                    openCamera();
                } else if (hasSelectionBar) {
                    // The gallery gets the whole album and the image index, so its pager opens on
                    // the tapped picture. The answer arrives as request 1003.
                    SelectPicGalleryActivity.start(SelectPicFragment.this, currentAlbum.images,
                            selectedPics, position - 1);
                } else {
                    Uri imgUri = Uri.fromFile(new File(currentAlbum.images.get(position - 1).path));
                    // When a crop activity starts, the picture comes back later as request 1002.
                    // Otherwise the uncropped image is returned at once.
                    if (!tryCrop(imgUri)) {
                        selectedPics.add(currentAlbum.images.get(position - 1));
                        finishWithResult(Activity.RESULT_OK);
                    }
                }
            }
        });
        picRecyclerView.setAdapter(picAdapter);

        initAlbumPopup();
        // Index 0 is always allAlbum, which exists even when the device has no images. This needs
        // picAdapter and titleView set first.
        selectAlbum(0);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1001 is the camera, 1002 is the crop and 1003 is the gallery activity.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001 && cameraPicPath != null) {
                if (hasSelectionBar) {
                    selectedPics.add(new ImageItem(cameraPicPath, false));
                    finishWithResult(Activity.RESULT_OK);
                } else {
                    // The path is copied first, because tryCrop calls createCameraOutputUri, which
                    // overwrites cameraPicPath with the crop output path.
                    String path = cameraPicPath;
                    Uri imgUri = Uri.fromFile(new File(cameraPicPath));
                    if (!tryCrop(imgUri)) {
                        selectedPics.add(new ImageItem(path, false));
                        finishWithResult(Activity.RESULT_OK);
                    }
                }
            } else if (requestCode == 1002 && cameraPicPath != null) {
                // At this point cameraPicPath names the crop output file, not the camera photo.
                // The item is built with its flag set to true here, while the other paths use
                // false.
                selectedPics.add(new ImageItem(cameraPicPath, true));
                finishWithResult(Activity.RESULT_OK);
            } else if (requestCode == 1003 && data != null) {
                // The gallery's confirm intent already holds its "selected_pic" list, so it is
                // passed on unchanged as this screen's result.
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().onBackPressed();
            }
        } else if (resultCode == Activity.RESULT_CANCELED &&
                requestCode == 1003) {
            // The gallery's back path also sends its list. It is adopted only if it differs, so
            // that the grid marks and the confirm count follow the edits made there.
            ArrayList<ImageItem> selectedPics =
                    (ArrayList<ImageItem>) data.getSerializableExtra("selected_pic");
            if (!this.selectedPics.equals(selectedPics)) {
                this.selectedPics = selectedPics;
                picAdapter.setImages(this.selectedPics);
                updateSelectedCount();
            }
        }
    }

    private boolean tryCrop(Uri imgUri) {
        // Asks for a 200 by 200 square crop.
        return cropImage(imgUri, 200, 200);
    }

    private boolean cropImage(Uri imgUri, int width, int height) {
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imgUri, "image/*");
        intent.putExtra("crop", "true");

        // Finds the activities that answer the crop action. When there are none, the method
        // returns false and the caller falls back to the uncropped image.
        final List<ResolveInfo> list =
                getActivity().getPackageManager().queryIntentActivities(intent, 0);
        int size = list.size();
        if (size == 0) {
            return false;
        }

        final List<Intent> cropOptions = new ArrayList<>();

        // One identical intent is built per handler, but only the first is launched. Each one asks
        // for a 1:1 crop scaled to width by height and written to a file rather than returned as
        // data.
        for (ResolveInfo resolveInfo : list) {
            final Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(imgUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", width);
            cropIntent.putExtra("outputY", height);
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            // createCameraOutputUri also resets cameraPicPath, and request 1002 later reads that
            // path.
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, createCameraOutputUri());
            cropIntent.putExtra("return-data", false);
            cropIntent.putExtra("noFaceDetection", true);
            cropOptions.add(cropIntent);
        }

        if (cropOptions != null && cropOptions.size() >= 1) {
            try {
                // A true return means the picture will arrive later in onActivityResult. An
                // ActivityNotFoundException gives false, so the caller can fall back.
                startActivityForResult(cropOptions.get(0), 1002);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        return false;
    }

    private void initAlbumPopup() {
        // The popup content is built once here, but the PopupWindow itself is created lazily by
        // the first toggleAlbumPopup call.
        albumPopupView =
                LayoutInflater.from(getActivity()).inflate(R.layout.album_popup_view, null, false);
        // A tap on the popup view outside the album list dismisses the popup.
        albumPopupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (albumPopup != null) {
                    albumPopup.dismiss();
                }
            }
        });

        albumRecyclerView = (RecyclerView) albumPopupView.findViewById(R.id.album_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        albumRecyclerView.setLayoutManager(layoutManager);

        // The adapter shares the albums list that loadAlbums already filled, so no later refresh
        // is needed.
        albumAdapter = new AlbumAdapter(getActivity(), albums);
        albumAdapter.setClickListener(new AlbumAdapter.AlbumClickListener() {
            @Override
            public void onAlbumClick(int position) {
                // A row can only be tapped while the popup shows, so this toggle closes it before
                // the chosen album is loaded.
                toggleAlbumPopup();
                selectAlbum(position);
            }
        });
        albumRecyclerView.setAdapter(albumAdapter);
    }

    /**
     * The title's selected state mirrors the popup's visibility. It is set whenever the popup is
     * shown and cleared only by the dismiss listener, which covers taps outside, the back key and
     * album rows.
     */
    private void toggleAlbumPopup() {
        if (albumPopup != null) {
            if (!albumPopup.isShowing()) {
                titleView.setSelected(true);
                albumPopup.showAsDropDown(titleBar, 0, 0);
            } else {
                albumPopup.dismiss();
            }
        } else {
            titleView.setSelected(true);
            // The last argument makes the window focusable, so it takes touches and the back key
            // while open.
            albumPopup = new PopupWindow(albumPopupView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, true);
            albumPopup.setTouchable(true);
            albumPopup.setOutsideTouchable(true);
            albumPopup.setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.mask)));
            albumPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    titleView.setSelected(false);
                }
            });
            albumPopup.showAsDropDown(titleBar);
        }
    }

    /**
     * index is a position in albums, where 0 is always allAlbum.
     */
    private void selectAlbum(int index) {
        currentAlbum = albums.get(index);
        titleView.setText(currentAlbum.getAlbumName());
        picAdapter.setAlbum(currentAlbum);
    }

    private void updateSelectedCount() {
        // The button shows the count against the limit of 10. It stays disabled while nothing is
        // selected.
        confirmButton.setText(getString(R.string.select_pic_count,
                selectedPics.size(), 10));
        confirmButton.setEnabled(selectedPics.size() > 0);
    }

    /**
     * Cancel uses this path too, so the host always receives the current list, even when empty.
     */
    private void finishWithResult(int resultCode) {
        Intent intent = new Intent();
        intent.putExtra("selected_pic", selectedPics);
        getActivity().setResult(resultCode, intent);
        getActivity().onBackPressed();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_title:
                    toggleAlbumPopup();
                    break;
                case R.id.tv_cancel:
                    finishWithResult(Activity.RESULT_CANCELED);
                    break;
                case R.id.btn_comfirm:
                    finishWithResult(Activity.RESULT_OK);
                    break;
            }
        }
    };

    private void openCamera() {
        // The limit of 10 checked here matches the one in the gallery's select button.
        if (selectedPics.size() >= 10) {
            Toast.makeText(getActivity(), "最多选择10张", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, createCameraOutputUri());
            startActivityForResult(intent, 1001);
        }
    }

    /**
     * Builds the path as the thumb cache directory plus "IMG_" and a yyyyMMdd_HHmmss timestamp
     * plus ".png", then records it in cameraPicPath as a side effect. Two calls within the same
     * second produce the same file name.
     */
    private Uri createCameraOutputUri() {
        String dir = AppContext.getInstance().getThumbCachePath();

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + ".png";
        File file = new File(dir.concat(File.separator) + imageFileName);
        cameraPicPath = file.getAbsolutePath();
        return Uri.fromFile(file);
    }

    private void loadAlbums() {
        // The "all pictures" album is added first, so it always sits at index 0.
        allAlbum = new AlbumItem();
        allAlbum.setAlbumDir("/所有图片");
        albums.add(allAlbum);

        HashMap<String, Integer> albumIndexCache = new HashMap<>();
        // Rows come back newest first by DATE_ADDED, so the first image seen for any album is its
        // newest.
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA},
                "", null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");

        // An empty result leaves albums holding only allAlbum, with no images.
        if (cursor.moveToFirst()) {
            do {
                String imgPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                // add to all album
                allAlbum.images.add(new ImageItem(imgPath, false));
                // This is set once, from the first and therefore newest row.
                if (allAlbum.getFirstImagePath() == null) {
                    allAlbum.setFirstImagePath(imgPath);
                }

                File file = new File(imgPath);
                File parentFile = file.getParentFile();
                // An image is added to allAlbum before this check, so a path with no parent still
                // appears there, just in no folder album.
                if (parentFile == null) continue;

                String dir = parentFile.getAbsolutePath();
                AlbumItem albumItem;
                // albumIndexCache maps a folder path to its index in albums. The first image from
                // a folder creates the album and records it as that album's cover; later images
                // from the same folder only append.
                if (!albumIndexCache.containsKey(dir)) {
                    albumItem = new AlbumItem();
                    albumItem.setAlbumDir(dir);
                    albumItem.setFirstImagePath(imgPath);
                    albums.add(albumItem);
                    albumIndexCache.put(dir, albums.indexOf(albumItem));
                } else {
                    albumItem = albums.get(albumIndexCache.get(dir));
                }
                albumItem.images.add(new ImageItem(imgPath, false));
            } while (cursor.moveToNext());
        }

        cursor.close();
    }


    /**
     * Gives every grid cell equal gaps between columns. When includeEdge is set, the outer edges
     * and every row's top get the full spacing as well.
     */
    class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            // Column is found from the adapter position, so this assumes every item spans exactly
            // one column.
            int column = position % spanCount; // item column

            if (includeEdge) {
                // For example, with 4 columns and spacing 8, left and right are 8/2, 6/4, 4/6 and
                // 2/8 for columns 0 to 3. Each gap between neighbours adds up to 8, and both outer
                // edges get 8.
                outRect.left =
                        spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                if (position < spanCount) {
                }
                // In edge mode every row, including the first, gets the full top spacing.
                outRect.top = spacing;
            } else {
                // With 4 columns and spacing 8, left and right are 0/6, 2/4, 4/2 and 6/0. The
                // inner gaps still add up to 8, and the outer edges get nothing.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right =
                        spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Only rows after the first get top spacing, so the grid starts flush.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
}
