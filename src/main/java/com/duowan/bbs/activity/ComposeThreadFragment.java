/*
 * Provides the screen for writing a new forum thread or editing an existing post, with a title,
 * content with inline images, an optional thread type and @-mentions. When a thread id is present,
 * onViewCreated fetches the post, and the EventBus handler fills the fields and the picture list
 * from it. Sending runs as a chain: uploadAttachments uploads local pictures, then deletes server
 * attachments the user removed, then publish builds the content and calls publishThread or
 * editPost depending on whether a forum id is set. The toggle helpers keep the picture panel, type
 * panel and soft keyboard from showing together, hiding the keyboard first and revealing a panel
 * 100 ms later.
 */
package com.duowan.bbs.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.bbs.R;
import com.duowan.bbs.config.ApiConfig;
import com.duowan.bbs.comm.DeleteAttachReq;
import com.duowan.bbs.comm.EditPostReq;
import com.duowan.bbs.comm.GetFriendVar;
import com.duowan.bbs.comm.GetPostReq;
import com.duowan.bbs.comm.ImageItem;
import com.duowan.bbs.comm.PublishThreadReq;
import com.duowan.bbs.comm.Rsp;
import com.duowan.bbs.comm.ViewThreadVar;
import com.duowan.bbs.event.DeleteAttachEvent;
import com.duowan.bbs.event.EditPostEvent;
import com.duowan.bbs.event.PostEvent;
import com.duowan.bbs.event.PublishThreadEvent;
import com.duowan.bbs.event.SendReplyEvent;
import com.duowan.bbs.request.ForumApi;
import com.duowan.bbs.widget.AddPicView;
import com.duowan.bbs.widget.ImageEditText;
import com.duowan.bbs.widget.SelectThreadTypeView;
import com.duowan.bbs.widget.ToastUtil;
import com.duowan.login.LoginIntents;
import com.duowan.login.LoginManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ComposeThreadFragment extends BaseFragment {
    private EditText mTitleEdit;
    private ImageEditText mContentEdit;
    private TextView mTypeText;
    private AddPicView mAddPicView;
    private SelectThreadTypeView mTypeView;
    private View mPicIcon;
    private TextView mPicBadge;
    private View mSendButton;
    /**
     * A nonzero mForumId means compose mode, and a nonzero mThreadId means edit mode and triggers
     * the post fetch; mTypeId 0 means no type is chosen.
     */
    private int mForumId, mThreadId, mPostId, mTypeId;
    /**
     * When true, submit refuses to send until mTypeId is positive; in edit mode it is overwritten
     * from the fetched post.
     */
    private boolean mTypeRequired;
    /**
     * Shown while the post loads in edit mode and during the whole send chain; showRequestError
     * dismisses it on failure.
     */
    private ProgressDialogFragment mProgressDialog;

    /**
     * Updated on every layout pass by the listener set up in onCreateView; the touch listener only
     * closes panels and opens the keyboard while this is false.
     */
    private boolean mKeyboardShown;
    /**
     * Copied from the fetched post's first field; the value 1 makes the title required in edit
     * mode, and it is passed back in the edit result.
     */
    private int mFirstPostFlag;
    /**
     * Attachments the post had on the server when loaded for editing, and null in compose mode;
     * uploadAttachments compares the current picture list against it to find removed images.
     */
    private ArrayList<ViewThreadVar.ForumAttachment> mAttachments;

    /**
     * typeKeys and typeValues are parallel arrays that onCreateView hands to setupTypes; onAttach
     * reads the other arguments back into fields.
     */
    public static ComposeThreadFragment newInstance(int forumId, int typeId, String[] typeKeys, String[] typeValues, boolean required) {
        ComposeThreadFragment fragment = new ComposeThreadFragment();

        Bundle args = new Bundle();
        args.putInt("fid", forumId);
        args.putInt("type_id", typeId);
        args.putStringArray("types_keys", typeKeys);
        args.putStringArray("types_values", typeValues);
        args.putBoolean("type_id_required", required);
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Edit mode: no "fid", so mForumId stays 0, which makes publish() call editPost and the send
     * check depend on mFirstPostFlag.
     */
    public static ComposeThreadFragment newEditInstance(int threadId, int postId) {
        ComposeThreadFragment fragment = new ComposeThreadFragment();

        Bundle args = new Bundle();
        args.putInt("tid", threadId);
        args.putInt("pid", postId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Missing keys read as 0 or false, so compose arguments leave mThreadId and mPostId at 0,
        // and edit arguments leave mForumId and mTypeId at 0.
        mForumId = getArguments().getInt("fid", 0);
        mTypeId = getArguments().getInt("type_id", 0);
        mTypeRequired = getArguments().getBoolean("type_id_required", false);
        mThreadId = getArguments().getInt("tid", 0);
        mPostId = getArguments().getInt("pid", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_compose_thread, container, false);

        rootView.findViewById(R.id.iv_back).setOnClickListener(mClickListener);

        TextView titleText = (TextView) rootView.findViewById(R.id.tv_title);
        // A positive thread id is how this screen recognises edit mode.
        titleText.setText(mThreadId > 0 ? R.string.edit_thread_title : R.string.compose_thread_title);

        mSendButton = rootView.findViewById(R.id.tv_compose);
        // Starts disabled; the text watcher enables it once the required fields have text.
        mSendButton.setEnabled(false);
        mSendButton.setOnClickListener(mClickListener);

        mTitleEdit = (EditText) rootView.findViewById(R.id.et_thread_title);
        mTitleEdit.addTextChangedListener(mTextWatcher);
        mTitleEdit.setOnTouchListener(mTouchListener);

        mContentEdit = (ImageEditText) rootView.findViewById(R.id.et_thread_content);
        mContentEdit.addTextChangedListener(mTextWatcher);
        mContentEdit.setOnTouchListener(mTouchListener);

        rootView.findViewById(R.id.iv_emotion).setOnClickListener(mClickListener);
        rootView.findViewById(R.id.iv_at).setOnClickListener(mClickListener);

        mPicIcon = rootView.findViewById(R.id.iv_pic);
        mPicBadge = (TextView) rootView.findViewById(R.id.tv_badge);

        mPicBadge.setVisibility(View.GONE);
        rootView.findViewById(R.id.fl_pic).setOnClickListener(mClickListener);
        rootView.findViewById(R.id.iv_video).setOnClickListener(mClickListener);

        mAddPicView = (AddPicView) rootView.findViewById(R.id.add_pic_view);
        mAddPicView.setAddPicViewCallback(new AddPicView.AddPicCallback() {
            @Override
            public void onPicClicked(ImageItem item) {
                String path = item.path;
                if (path.startsWith("/")) {
                    path = "file://" + path;
                }
                mContentEdit.insertImage(path);
            }

            @Override
            public void onPicDeleted(ImageItem item) {
                String path = item.path;
                if (path.startsWith("/")) {
                    path = "file://" + path;
                }
                mContentEdit.removeImage(path);
            }

            @Override
            public void onPicCountChanged(int count) {
                // The badge shows the count only when at least one picture is selected.
                if (count > 0) {
                    mPicBadge.setVisibility(View.VISIBLE);
                    mPicBadge.setText(String.valueOf(count));
                } else {
                    mPicBadge.setVisibility(View.GONE);
                }
            }
        });
        mAddPicView.setVisibility(View.GONE);

        mTypeText = (TextView) rootView.findViewById(R.id.tv_select_type);
        mTypeText.setOnClickListener(mClickListener);

        mTypeView = (SelectThreadTypeView) rootView.findViewById(R.id.select_type_view);
        mTypeView.setOnSelectTypeListener(new SelectThreadTypeView.OnSelectTypeListener() {
            @Override
            public void onTypeSelected(int id, String value) {
                // toggleTypePanel hides the panel when it is visible and flips the label's
                // selected state before the chosen id and label are stored.
                toggleTypePanel();
                mTypeId = id;
                mTypeText.setText(value);
            }
        });
        mTypeView.setVisibility(View.GONE);

        String[] keys = getArguments().getStringArray("types_keys");
        String[] values = getArguments().getStringArray("types_values");
        setupTypes(keys, values);

        // Detects the soft keyboard by how much of the window height is covered.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                ((Activity)getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int height = rootView.getRootView().getHeight();
                int diff = height - (r.bottom - r.top);
                // With a root height of 1920 and a visible frame 1000 tall, diff is 920, which is
                // more than 480, so the keyboard counts as shown; a diff of only a status bar
                // stays under a quarter.
                mKeyboardShown = diff > height / 4;
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so PostEvent results reach the
        // fragment only while its views exist.
        EventBus.getDefault().register(this);

        if (mThreadId != 0) {
            // Request code 1 given as the target is the code onActivityResult treats as a signal
            // to close the activity.
            mProgressDialog = ProgressDialogFragment.newInstance();
            mProgressDialog.setTargetFragment(this, 1);
            mProgressDialog.show(getActivity());
            // The reply arrives as a PostEvent in onEventMainThread.
            ForumApi.fetchPost(new GetPostReq(mThreadId, mPostId));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(PostEvent event) {
        // Ignores PostEvents for any other thread or post, since the bus delivers every PostEvent.
        if (event.request.tid == mThreadId && event.request.pid == mPostId) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            if (event.isSuccess()) {
                mFirstPostFlag = event.response.Variables.first;


                // Maps attachment id to absolute image URL, handed to setContent together with the
                // message text.
                HashMap<String, String> urlMap = new HashMap<>();
                mAttachments = event.response.Variables.imagelist;
                if (event.response.Variables.imagelist != null) {
                    ArrayList<ImageItem> picList = new ArrayList<>();
                    for (ViewThreadVar.ForumAttachment image : event.response.Variables.imagelist) {
                        // Relative attachment paths get ApiConfig.baseUrl prepended;
                        // uploadAttachments repeats this exact rule, so both build the same URL
                        // keys.
                        String url = image.url + image.attachment;
                        if (!url.startsWith("http://")) {
                            url = ApiConfig.baseUrl + url;
                        }
                        picList.add(new ImageItem(url, false));
                        urlMap.put(image.aid, url);
                    }
                    mAddPicView.setSelectedPicList(picList);
                }

                mTitleEdit.setText(event.response.Variables.subject);
                mContentEdit.setContent(event.response.Variables.message, urlMap);

                mTypeId = event.response.Variables.typeid;
                // Without a threadtypes block the type is treated as optional.
                mTypeRequired = event.response.Variables.threadtypes != null ? event.response.Variables.threadtypes.required : false;
                // Keys and labels are taken from the same map, so keySet and values iterate in
                // matching order for setupTypes, which then resets the label from mTypeId.
                if (event.response.Variables.threadtypes != null && event.response.Variables.threadtypes.types != null) {
                    mTypeText.setText(event.response.Variables.threadtypes.types.get(String.valueOf(mTypeId)));
                    setupTypes(event.response.Variables.threadtypes.types.keySet().toArray(new String[0]),
                            event.response.Variables.threadtypes.types.values().toArray(new String[0]));
                } else {
                    setupTypes(null, null);
                }
            } else {
                if (event.response != null && event.response.Message != null) {
                    ToastUtil.makeText(getContext(), event.response.Message.messagestr, Toast.LENGTH_SHORT).show();
                } else {
                    ToastUtil.makeText(getContext(), R.string.load_error_subtitle, Toast.LENGTH_SHORT).show();
                }
                // A failed load closes the screen, since there is nothing to edit.
                getActivity().finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001) {
                // Request 1001 returns the whole picture selection, which replaces the current
                // list rather than adding to it.
                ArrayList<ImageItem> list = (ArrayList<ImageItem>)data.getSerializableExtra("selected_pic");
                mAddPicView.setSelectedPicList(list);
            } else if (requestCode == 1002) {
                GetFriendVar.FriendItem friend = (GetFriendVar.FriendItem)data.getSerializableExtra("selected_friend");
                insertAtMention(friend.username);
            }
        }
        // Checked regardless of resultCode: any result with code 1, the progress dialog's target
        // code, closes the activity.
        if (requestCode == 1) {
            getActivity().finish();
        }
    }

    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Acts only on finger release, and only when the keyboard is hidden, closing any open
            // panel before asking for the keyboard.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (!mKeyboardShown) {
                    if (mAddPicView.getVisibility() == View.VISIBLE) {
                        mAddPicView.setVisibility(View.GONE);
                        mPicIcon.setSelected(false);
                    }
                    if (mTypeView.getVisibility() == View.VISIBLE) {
                        mTypeView.setVisibility(View.GONE);
                        mTypeText.setSelected(false);
                    }
                    showKeyboard();
                }
            }
            // Returning false lets the EditText still handle the touch, so it takes focus and
            // places the cursor.
            return false;
        }
    };

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every click hides the keyboard first, so panels opened by the later branches are not
            // covered by it.
            hideKeyboard();

            int id = view.getId();
            String click = null;
            if (id == R.id.iv_back) {
                getActivity().onBackPressed();
            } else if (id == R.id.tv_compose) {
                submit();
                click = "发帖页_发送";
            } else if (id == R.id.iv_emotion) {
            } else if (id == R.id.iv_at) {
                SelectFriendActivity.start(getActivity());
                click = "发帖页_at";
            } else if (id == R.id.fl_pic) {
                togglePicPanel();
                click = "发帖页_图片";
            } else if (id == R.id.iv_video) {
            } else if (id == R.id.tv_select_type) {
                toggleTypePanel();

                // Posted with the same 100 ms delay after toggleTypePanel's own delayed reveal, so
                // show() runs after that runnable has made the panel visible.
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTypeView.show();
                    }
                }, 100);

                click = "发帖页_选择主题分类";
            }
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // In compose mode the title is always required; in edit mode only when mFirstPostFlag
            // is 1.
            boolean titleRequired = mForumId != 0 || mFirstPostFlag == 1;

            // Evaluates as (title required and title empty) or content empty, and either case
            // disables sending.
            if (titleRequired && TextUtils.isEmpty(mTitleEdit.getText()) || TextUtils.isEmpty(mContentEdit.getText())) {
                mSendButton.setEnabled(false);
            } else {
                mSendButton.setEnabled(true);
            }
        }
    };

    private void submit() {
        hidePanels();

        // The type check comes before the login check; a logged-out user is sent to the login
        // screen and nothing resumes the send afterwards.
        if (mTypeId <= 0 && mTypeRequired) {
            ToastUtil.makeText(getActivity(), "请选择主题分类", R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
        } else if (!LoginManager.getInstance().isLoggedIn()) {
            startActivity(LoginIntents.createLoginIntent(getActivity()));
        } else {
            // The dialog stays up through the upload, delete and publish steps; failures dismiss
            // it and successes finish the activity.
            mProgressDialog = ProgressDialogFragment.newInstance();
            mProgressDialog.show(getActivity());
            uploadAttachments();
        }
    }

    private void showRequestError(Rsp rsp) {
        if (getActivity() != null) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            String msg;
            // A server message is preferred; otherwise the fallback text depends on compose versus
            // edit mode.
            if (rsp != null && rsp.Message != null && rsp.Message.messagestr != null) {
                msg = rsp.Message.messagestr;
            } else {
                msg = mForumId != 0 ? "发帖失败" : "编辑失败";
            }

            ToastUtil.makeText(getContext(), msg, R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Example: the post had attachments X (aid 11) and Y (aid 12), and the user kept X and added
     * /sd/p.jpg. imageIdMap is {X: 11, Y: 12}, deleteIds becomes [12], and localImages is
     * [/sd/p.jpg]. The upload returns one value v, mapped to /sd/p.jpg, so urls becomes [11, v] in
     * selected-list order. Attachment 12 is then deleted, and publish runs.
     */
    private void uploadAttachments() {
        // (图片地址 => 图片id)
        final Map<String, String> imageIdMap = new HashMap<>();
        if (mAttachments != null) {
            for (ViewThreadVar.ForumAttachment image : mAttachments) {
                String url = image.url + image.attachment;
                if (!url.startsWith("http://")) {
                    url = ApiConfig.baseUrl + url;
                }
                imageIdMap.put(url, image.aid);
            }
        }

        final ArrayList<ImageItem> selectedPics = mAddPicView.getSelectedPicList();
        // Starts from every existing attachment id and removes those still selected; new local
        // pictures are not in imageIdMap, so their lookup gives null and removes nothing.
        Set<String> deletedImagesIds = new HashSet<>(imageIdMap.values());
        for (ImageItem item : selectedPics) {
            // 被删除的图片剩下的就是本地删除的图片
            deletedImagesIds.remove(imageIdMap.get(item.path));
        }

        // 被删除的图片
        final String[] deleteIds = deletedImagesIds.toArray(new String[0]);

        // 未上传到服务端的图片
        final ArrayList<ImageItem> localImages = new ArrayList<>();
        for (ImageItem item : selectedPics) {
            if (item.path.startsWith("/")) {
                localImages.add(item);
            }
        }

        final ArrayList<String> urls = new ArrayList<>();
        // With nothing to upload, urls is filled now in selected-list order; otherwise it stays
        // empty until the upload listener fills it.
        if (localImages.size() == 0) {
            for (ImageItem item : selectedPics) {
                urls.add(imageIdMap.get(item.path));
            }
        }

        final ForumApi.ResponseListener<DeleteAttachEvent> deleteListener = new ForumApi.ResponseListener<DeleteAttachEvent>() {
            @Override
            public void onResult(DeleteAttachEvent event) {
                if (event.isSuccess()) {
                    publish(urls);
                } else {
                    showRequestError(event.response);
                }
            }
        };

        ForumApi.ResponseListener<SendReplyEvent> listener = new ForumApi.ResponseListener<SendReplyEvent>() {
            @Override
            public void onResult(SendReplyEvent event) {
                if (event.success) {
                    // Relies on event.urls lining up index by index with localImages.
                    for (int i = 0; i < event.urls.size(); i++) {
                        imageIdMap.put(localImages.get(i).path, event.urls.get(i));
                    }
                    for (ImageItem item : selectedPics) {
                        urls.add(imageIdMap.get(item.path));
                    }

                    // Deletion runs only after a successful upload, and publish only after a
                    // successful deletion, so a failure stops the chain.
                    if (deleteIds.length > 0){
                        ForumApi.deleteAttachments(new DeleteAttachReq(mThreadId, mPostId, deleteIds), deleteListener);
                    } else {
                        publish(urls);
                    }
                } else {
                    showRequestError(event.response);
                }
            }
        };

        // Chooses the first step of the chain: upload, else delete, else publish straight away.
        if (localImages.size() > 0) {
            ForumApi.uploadImages(localImages, listener);
        } else if (deleteIds.length > 0){
            ForumApi.deleteAttachments(new DeleteAttachReq(mThreadId, mPostId, deleteIds), deleteListener);
        } else {
            publish(urls);
        }
    }

    private void publish(final ArrayList<String> urls) {
        String subject = mTitleEdit.getText().toString();
        HashMap<String, String> urlMap = new HashMap<>();
        for (int i = 0; i < mAddPicView.getSelectedPicList().size(); i++) {
            ImageItem item = mAddPicView.getSelectedPicList().get(i);
            String path = item.path;
            if (path.startsWith("/")) {
                path = "file://" + path;
            }
            urlMap.put(path, urls.get(i));
        }
        String content = mContentEdit.buildContent(urlMap);

        // A forum id means a new thread; otherwise the thread and post ids edit an existing post.
        if (mForumId != 0) {
            ForumApi.publishThread(new PublishThreadReq(subject, content, mForumId, mTypeId, urls),
                    new ForumApi.ResponseListener<PublishThreadEvent>() {
                        @Override
                        public void onResult(PublishThreadEvent event) {
                            if (event.isSuccess()) {
                                // 跳转
                                if (getActivity() != null) {
                                    // getActivity is checked because the response can arrive after
                                    // the fragment has detached.
                                    ThreadActivity.start(getActivity(), event.response.Variables.tid);
                                    getActivity().finish();
                                }
                            } else {
                                showRequestError(event.response);
                            }
                        }
                    }
            );
        } else {
            ForumApi.editPost(new EditPostReq(mThreadId, mPostId, subject, content, mTypeId, urls), new ForumApi.ResponseListener<EditPostEvent>() {
                @Override
                public void onResult(EditPostEvent event) {
                    if (event.isSuccess()) {
                        if (getActivity() != null) {
                            // The thread and post ids and the first-post flag are returned so the
                            // caller can tell which post changed.
                            Intent intent = new Intent();
                            intent.putExtra("tid", mThreadId);
                            intent.putExtra("pid", mPostId);
                            intent.putExtra("first", mFirstPostFlag);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                        }
                    } else {
                        showRequestError(event.response);
                    }
                }
            });
        }
    }

    /**
     * Closes the keyboard and both panels and clears their selected states before sending.
     */
    private void hidePanels() {
        hideKeyboard();

        if (mAddPicView.getVisibility() == View.VISIBLE) {
            mAddPicView.setVisibility(View.GONE);
            mPicIcon.setSelected(false);
        }

        if (mTypeText.getVisibility() == View.VISIBLE) {
            mTypeView.setVisibility(View.GONE);
            mTypeText.setSelected(false);
        }
    }

    /**
     * Opening hides the keyboard and shows the panel 100 ms later, closing the type panel at the
     * same time; closing is immediate.
     */
    private void togglePicPanel() {
        if (mAddPicView.getVisibility() == View.GONE) {
            hideKeyboard();
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAddPicView.setVisibility(View.VISIBLE);
                    mTypeView.setVisibility(View.GONE);
                }
            }, 100);
        } else {
            mAddPicView.setVisibility(View.GONE);
        }
        // Selected states are flipped at once, even though the panel itself appears only after the
        // delay.
        mPicIcon.setSelected(!mPicIcon.isSelected());
        mTypeText.setSelected(false);
    }

    /**
     * Null or mismatched arrays hide the type selector. Otherwise key "0" with the placeholder
     * label is put first, so index 0 means no type. An mTypeId that is not one of the keys is taken
     * as no type. For example, keys ["5","7"] and mTypeId 7 give ["0","5","7"] with 2 selected.
     */
    private void setupTypes(String types[], String values[]) {
        if (types == null || values == null || types.length != values.length) {
            mTypeText.setVisibility(View.GONE);
        } else {
            mTypeText.setVisibility(View.VISIBLE);

            ArrayList<String> typeList = new ArrayList<>(Arrays.asList(types));
            typeList.add(0, "0");
            ArrayList<String> typeValues = new ArrayList<>(Arrays.asList(values));
            typeValues.add(0, getResources().getString(R.string.select_thread_type));

            int selected = typeList.indexOf(String.valueOf(mTypeId));
            if (selected < 0) {
                selected = mTypeId = 0;
            }
            mTypeText.setText(typeValues.get(selected));
            mTypeView.setTypes(typeList, typeValues, selected);
        }
    }


    /**
     * Mirrors togglePicPanel, with the type panel and the picture panel swapped.
     */
    private void toggleTypePanel() {
        if (mTypeView.getVisibility() == View.GONE) {
            hideKeyboard();
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTypeView.setVisibility(View.VISIBLE);
                    mAddPicView.setVisibility(View.GONE);
                }
            }, 100);
        } else {
            mTypeView.setVisibility(View.GONE);
        }
        mTypeText.setSelected(!mTypeText.isSelected());
        mPicIcon.setSelected(false);
    }

    /**
     * Called only from the touch listener when mKeyboardShown is false, so toggleSoftInput
     * switches the keyboard from hidden to shown.
     */
    private void showKeyboard() {
        Activity activity = (Activity) getContext();
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInputFromInputMethod(activity.getCurrentFocus().getWindowToken(), 0);
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * With no focused view there is no window token, and nothing is hidden.
     */
    private void hideKeyboard() {
        Activity activity = (Activity) getContext();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (activity.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    private void insertAtMention(String name) {
        // The mention is inserted at the selection start, so any selected text is kept and follows
        // the mention.
        int selStart = mContentEdit.getSelectionStart();
        String mention = "@" + name + " ";
        SpannableString s = new SpannableString(mention);
        // INCLUSIVE_EXCLUSIVE keeps the color off text typed after the trailing space, while text
        // inserted at the mention's start takes the color.
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.comment_thread_at_color)), 0, mention.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mContentEdit.getEditableText().insert(selStart, s);
    }
}
