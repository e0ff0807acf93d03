/*
 * Shows one forum thread as a paged list of posts, fetching pages through ForumApi and receiving
 * the results on the main thread as EventBus events. Each fetch carries the current filters (jump
 * pid, author, reverse order), and the ThreadLoadEvent handler drops any response whose request no
 * longer matches them; it then rebuilds the list or merges the page at its front or back. posts
 * holds the list, postIds removes repeated pids, and pageEnds records cumulative post counts per
 * page so a scroll position maps back to a page number. pageState drives refreshState, which
 * switches between the loading, error and content views and updates the toolbar. Reply, favor,
 * like and report results also arrive as events handled here.
 */
package com.duowan.bbs.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.duowan.bbs.R;
import com.duowan.bbs.adapter.ThreadPostAdapter;
import com.duowan.bbs.comm.GetFriendVar;
import com.duowan.bbs.comm.ImageItem;
import com.duowan.bbs.comm.ReportThreadEvent;
import com.duowan.bbs.comm.SendReplyReq;
import com.duowan.bbs.comm.ViewThreadVar;
import com.duowan.bbs.config.ApiConfig;
import com.duowan.bbs.event.FavorEvent;
import com.duowan.bbs.event.LikeEvent;
import com.duowan.bbs.event.PostReplyEvent;
import com.duowan.bbs.event.SendReplyEvent;
import com.duowan.bbs.event.ThreadLoadEvent;
import com.duowan.bbs.request.ForumApi;
import com.duowan.bbs.widget.CommentView;
import com.duowan.view.LoadDataStateView;
import com.duowan.bbs.widget.SwipeBackView;
import com.duowan.bbs.widget.ToastUtil;
import com.duowan.login.LoginIntents;
import com.duowan.login.LoginManager;

import java.util.ArrayList;
import java.util.HashSet;

import de.greenrobot.event.EventBus;

/**
 * Registered with EventBus from onViewCreated until onDestroyView, so the event handlers below
 * only run while the view and its widgets exist.
 */
public class ThreadFragment extends BaseFragment {

    private LoadDataStateView stateView;
    private View contentView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ThreadPostAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private View authorButton;
    private View collectButton;
    private View moreButton;
    private CommentView commentView;
    private ThreadPopupMenu threadMenu;
    private ProgressDialogFragment progressDialog;

    /**
     * Medium animation duration from the platform config, read in onCreate. It delays
     * checkLoadMore after a rebuild and the next-page fetch from the end footer.
     */
    private int animTime = 0;

    /**
     * Thread id and post id from the arguments written by newInstance. pid is only used to seed
     * postPid in onViewCreated.
     */
    private int tid;
    private int pid;

    /**
     * Both ids go into the arguments bundle under the keys that onCreate reads back, so a fragment
     * the framework recreates keeps the same ids.
     */
    public static ThreadFragment newInstance(int tid, int pid) {
        ThreadFragment fragment = new ThreadFragment();
        Bundle args = new Bundle();
        args.putInt("tid", tid);
        args.putInt("pid", pid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tid = getArguments().getInt("tid");
        pid = getArguments().getInt("pid");
        animTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.thread, container, false);
        ((SwipeBackView) rootView).setOnSwipeBackListener(new SwipeBackView.OnSwipeBackListener() {
            @Override
            public void onSwipeBack() {
                commentView.hideCommentPanels();
                getActivity().onBackPressed();
            }
        });
        stateView = (LoadDataStateView) rootView.findViewById(R.id.load_data_state_view);
        // Retry resends nextPage with the same postPid, author and order, so a failed first open
        // repeats the same request. Setting pageState to loading first means a second failure
        // shows the error view again.
        stateView.setOnRetryListener(new LoadDataStateView.OnRetryListener() {
            @Override
            public void retryLoadData() {
                pageState = PAGE_STATE_LOADING;
                refreshState();
                loadPage(nextPage);
            }
        });
        contentView = rootView.findViewById(R.id.thread_content);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.thread_refresh_layout);
        // Refetches page 1 without cache. postPid is cleared so the handler matches it as a plain
        // page. Because firstPage is 1 whenever refresh is enabled, the page-1 response takes the
        // rebuild branch and replaces the list.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                postPid = 0;
                loadPage(1, false);
            }
        });
        recyclerView = (RecyclerView) rootView.findViewById(R.id.thread_recycler_view);
        // Returns false so the touch still reaches the list for scrolling. Its only effect is to
        // close an open comment panel.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!commentView.isPanelClosed()) {
                    commentView.hideCommentPanels();
                }
                return false;
            }
        });
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Paging is checked only once scrolling settles with content loaded, not on every
                // scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && pageState == PAGE_STATE_SUCCESS) {
                    checkLoadMore();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Keeps currentPage and the toolbar page label in step with the top visible row on
                // every scroll step.
                syncCurrentPage();
            }
        });
        // adapterData is shared with the adapter. The handlers assign thread and posts on it and
        // then notify the adapter.
        adapterData = new ThreadPostAdapter.ThreadData();
        adapter = new ThreadPostAdapter(getActivity(), adapterData);
        recyclerView.setAdapter(adapter);
        rootView.findViewById(R.id.thread_toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentView.hideCommentPanels();
                getActivity().onBackPressed();
            }
        });
        authorButton = rootView.findViewById(R.id.thread_toolbar_author);
        authorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentView.hideCommentPanels();
                // Toggles the author filter. The first press limits the list to thread.authorid's
                // posts and the next press clears it; either way the list is emptied and page 1 is
                // reloaded.
                if (pageState == PAGE_STATE_SUCCESS) {
                    if (thread == null || posts == null) {
                        return;
                    }
                    // Cleared because the load handler ignores any response whose
                    // quoteReplyNoticePid differs from postPid.
                    postPid = 0;
                    if (authorId == 0) {
                        try {
                            authorId = thread.authorid;
                        } catch (NumberFormatException e) {
                            return;
                        }
                    } else {
                        authorId = 0;
                    }
                    firstPage = 1;
                    nextPage = 1;
                    currentPage = 1;
                    totalPage = 1;
                    hasNextPage = true;
                    // Set true with the bottom spinner shown, so checkLoadMore starts no second
                    // request while this one is pending.
                    loadingNext = true;
                    hasPrevPage = false;
                    loadingPrev = false;
                    // The lists are emptied rather than nulled. The response therefore still takes
                    // the rebuild branch through posts.size() == 0, and the null checks elsewhere
                    // keep passing.
                    posts.clear();
                    postIds.clear();
                    pageEnds.clear();
                    adapter.notifyDataSetChanged();
                    adapter.setBottomFooter(true, null, null);
                    adapter.setTopFooter(false, false, null, null);
                    layoutManager.scrollToPositionWithOffset(0, 0);
                    refreshState();
                    loadPage(nextPage);
                }
            }
        });
        collectButton = rootView.findViewById(R.id.thread_toolbar_collect);
        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentView.hideCommentPanels();
                // Requests the opposite of the current favour_status. The button only changes once
                // the FavorEvent success handler updates favour_status. Users who are not logged
                // in are sent to login instead.
                if (pageState == PAGE_STATE_SUCCESS && thread != null) {
                    if (!LoginManager.getInstance().isLoggedIn()) {
                        startActivity(LoginIntents.createLoginIntent(getActivity()));
                    } else {
                        if (thread.favour_status != 0) {
                            ForumApi.favorThread(tid, false);
                        } else {
                            ForumApi.favorThread(tid, true);
                        }
                        refreshState();
                    }
                }
            }
        });
        moreButton = rootView.findViewById(R.id.thread_toolbar_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageState == PAGE_STATE_SUCCESS) {
                    commentView.hideCommentPanels();
                    showMoreMenu();
                }
            }
        });
        commentView = (CommentView) rootView.findViewById(R.id.comment_view);
        commentView.setOnCommentListener(new CommentView.CommentListener() {
            @Override
            public void onSend() {
                // With pictures attached, they are uploaded first, and the upload result goes
                // straight into the SendReplyEvent handler, which posts the reply with the
                // returned urls. Without pictures the reply is sent at once with no attachments.
                // The progress dialog is dismissed by the SendReplyEvent failure path or by the
                // PostReplyEvent handler.
                if (!LoginManager.getInstance().isLoggedIn()) {
                    startActivity(LoginIntents.createLoginIntent(getActivity()));
                } else {
                    progressDialog = ProgressDialogFragment.newInstance();
                    progressDialog.show(getActivity());
                    ArrayList<ImageItem> selectedPicList = commentView.getSelectedPicList();
                    if (selectedPicList != null && selectedPicList.size() > 0) {
                        ForumApi.uploadImages(selectedPicList, new ForumApi.ResponseListener<SendReplyEvent>() {
                            @Override
                            public void onResult(SendReplyEvent result) {
                                onEventMainThread(result);
                            }
                        });
                    } else {
                        sendReply(null);
                    }
                }
            }
        });
        commentView.setOnSelectPageListener(new CommentView.PageChangeListener() {
            @Override
            public void onPageChanged(int page) {
                // Restarts the list at the chosen page. firstPage, nextPage and currentPage all
                // become that page, so the empty list makes the response rebuild, and hasPrevPage
                // then allows earlier pages to load when scrolling up. For page 3, pageEnds is [0,
                // 0] before the load and the handler rebuilds it as [0, 0, n].
                if (pageState == PAGE_STATE_SUCCESS) {
                    if (thread == null || posts == null) {
                        return;
                    }
                    postPid = 0;
                    firstPage = page;
                    nextPage = page;
                    currentPage = page;
                    hasNextPage = true;
                    loadingNext = true;
                    hasPrevPage = false;
                    loadingPrev = false;
                    posts.clear();
                    postIds.clear();
                    pageEnds.clear();
                    // Pads pageEnds for the pages skipped, as the reset path does, so page
                    // lookups stay 1-based.
                    for (int i = 0; i < page - 1; i++) {
                        pageEnds.add(0);
                    }
                    adapter.notifyDataSetChanged();
                    adapter.setBottomFooter(true, null, null);
                    adapter.setTopFooter(false, false, null, null);
                    layoutManager.scrollToPositionWithOffset(0, 0);
                    refreshState();
                    loadPage(nextPage);
                }
            }
        });
        return rootView;
    }

    /**
     * Posts the current comment text with fid from the last successful load (0 before any).
     * attaches is null for a text-only reply and holds the upload urls otherwise.
     */
    private void sendReply(ArrayList<String> attaches) {
        String text = commentView.getText().toString();
        ForumApi.sendReply(new SendReplyReq(text, fid, tid, attaches));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The register and unregister calls match the view's lifetime, because every handler
        // touches views.
        EventBus.getDefault().register(this);
        // Every view creation resets all paging state. A recreated view therefore starts again
        // from the argument pid rather than from a list held by an earlier view.
        pageState = PAGE_STATE_LOADING;
        fid = 0;
        // A nonzero argument pid makes the first request a jump. The handler then takes the loaded
        // page from jump_quote_reply_current_page and scrolls to that post.
        postPid = pid;
        authorId = 0;
        reverseRead = false;
        firstPage = 1;
        nextPage = 1;
        currentPage = 1;
        totalPage = 1;
        hasNextPage = true;
        // Posts, postIds and pageEnds are null until the first successful load, and handlers
        // check posts for null before using them.
        loadingNext = false;
        hasPrevPage = false;
        loadingPrev = false;
        thread = null;
        posts = null;
        postIds = null;
        pageEnds = null;
        refreshState();
        loadPage(nextPage);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // 1001: pictures selected, 1002: friend selected, 1003: post edited
            if (requestCode == 1001) {
                ArrayList<ImageItem> selectPics = (ArrayList<ImageItem>) data.getSerializableExtra("selected_pic");
                commentView.setSelectedPics(selectPics);
            } else if (requestCode == 1002) {
                GetFriendVar.FriendItem friend = (GetFriendVar.FriendItem) data.getSerializableExtra("selected_friend");
                commentView.mentionFriend(friend);
            } else if (requestCode == 1003) {
                // The content is shown again and the affected page is refetched without cache,
                // with loadAfterEdit set. The response to that fetch only replaces the edited post
                // in place.
                pageState = PAGE_STATE_SUCCESS;
                refreshState();
                // A missing intent is treated like a nonzero first with jumpPid 0, which reloads
                // page 1.
                int first = data == null ? 1 : data.getIntExtra("first", 0);
                jumpPid = data == null ? 0 : data.getIntExtra("pid", 0);
                if (first != 0) {
                    // Tells the after-edit handler to also replace the thread header with the one
                    // from the response.
                    jumpToPost = true;
                    loadPage(1, false, true);
                } else {
                    jumpToPost = false;
                    if (posts != null && jumpPid > 0) {
                        // Finds the edited post's index, then its page through pageEnds. With
                        // pageEnds [20, 40] and index 25, the loop stops at entry 1 and page 2 is
                        // refetched. A pid that is not found gives posts.size() and, after
                        // clamping, the last page held.
                        int postIndex = 0;
                        for (ViewThreadVar.ForumPost post : posts) {
                            if (post.pid == jumpPid) {
                                break;
                            }
                            postIndex += 1;
                        }
                        int page = 0;
                        while (page < pageEnds.size()) {
                            if (postIndex < pageEnds.get(page)) {
                                break;
                            }
                            page += 1;
                        }
                        loadPage(Math.max(Math.min(page + 1, pageEnds.size()), 1), false, true);
                    }
                }
            }
        }
    }

    /**
     * One of the three PAGE_STATE_ values. Besides driving refreshState, it decides whether a
     * failed fetch shows the error screen (still loading) or only a retry footer (content shown).
     */
    private int pageState;
    private static final int PAGE_STATE_LOADING = 1;
    private static final int PAGE_STATE_SUCCESS = 2;
    private static final int PAGE_STATE_FAILED = 3;

    /**
     * Forum id from the latest successful load, used by sendReply.
     */
    private int fid;
    /**
     * Sent as quoteReplyNoticePid. It is nonzero for the first open with an argument pid and for
     * retries of that open. checkLoadMore, refresh and each list reset set it to 0.
     */
    private int postPid;
    private int authorId;
    private boolean reverseRead;
    /**
     * firstPage is the lowest page held; nextPage is the page to fetch when scrolling down, capped
     * at totalPage; currentPage is the page of the top visible row.
     */
    private int firstPage;
    private int nextPage;
    private int currentPage;
    private int totalPage;
    /**
     * The hasX flags say whether more exists in each direction, and the loadingX flags say a
     * request is pending. checkLoadMore needs has && !loading before it starts a fetch.
     */
    private boolean hasNextPage;
    private boolean loadingNext;
    private boolean hasPrevPage;
    private boolean loadingPrev;
    /**
     * Set in onActivityResult after an edit. jumpPid is the edited post, and jumpToPost says
     * whether the thread header is replaced too.
     */
    private boolean jumpToPost;
    private int jumpPid;

    private ThreadPostAdapter.ThreadData adapterData;
    private ViewThreadVar.ForumThread thread;
    private ArrayList<ViewThreadVar.ForumPost> posts;
    /**
     * Pids already in posts. A false result from add() is how repeated posts from an overlapping
     * page are skipped.
     */
    private HashSet<Integer> postIds;
    // For each page, the number of posts in the list up to the end of that page
    private ArrayList<Integer> pageEnds;

    /**
     * Fetches the next page when the last adapter row is visible and the previous page, without
     * cache, when row 0 is visible. Row 0 comes before the posts, which is why post i sits at row
     * i + 1 throughout this class.
     */
    private void checkLoadMore() {
        if (hasNextPage && !loadingNext) {
            if (layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                postPid = 0;
                loadingNext = true;
                adapter.setBottomFooter(true, null, null);
                loadPage(nextPage);
            }
        }
        if (hasPrevPage && !loadingPrev) {
            if (layoutManager.findFirstVisibleItemPosition() == 0) {
                postPid = 0;
                loadingPrev = true;
                adapter.setTopFooter(true, true, null, null);
                loadPage(Math.max(firstPage - 1, 1), false);
            }
        }
    }

    /**
     * The shorter overloads allow the cache and mark the fetch as not after an edit.
     */
    private void loadPage(int page) {
        loadPage(page, true);
    }

    private void loadPage(int page, boolean useCache) {
        loadPage(page, useCache, false);
    }

    /**
     * Each fetch carries the current postPid, authorId and reverseRead. The load handler compares
     * them with the fields when the response arrives, so changing any of them in the meantime
     * drops the older response.
     */
    private void loadPage(int page, boolean useCache, boolean loadAfterEdit) {
        ForumApi.fetchThreadReplies(tid, postPid, authorId, reverseRead, page, useCache, loadAfterEdit);
    }

    /**
     * Maps the top visible list row to a 1-based page through pageEnds. With pageEnds [0, 0,
     * 20, 40] and row 25, index 24 skips the two zero pads and 20, stops below 40 at page 3, and
     * page + 1 = 4. The result is clamped to 1..pageEnds.size(). pageEnds must already be
     * built, which happens on the first successful load.
     */
    private void syncCurrentPage() {
        int first = layoutManager.findFirstVisibleItemPosition();
        // 屏幕上第一个显示的是哪一贴
        first = Math.max(first - 1, 0);
        int page = 0;
        while (page < pageEnds.size()) {
            if (first < pageEnds.get(page)) {
                break;
            }
            page += 1;
        }
        page = Math.max(Math.min(page + 1, pageEnds.size()), 1);
        // refreshState runs only when the page changes, not on every scroll frame.
        if (currentPage != page) {
            currentPage = page;
            refreshState();
        }
    }

    /**
     * After-edit responses are handled first and skip all matching. Other responses must match
     * tid, postPid, authorId and reverseRead, and a plain page must be either the page before
     * firstPage or nextPage; anything else is stale and ignored.
     */
    public void onEventMainThread(ThreadLoadEvent event) {
        // Replaces only the edited post, found by jumpPid in both lists, then refreshes and
        // scrolls to its row; paging state is left alone. If jumpPid is not in posts, index ends
        // at posts.size() and nothing changes.
        if (event.req.loadAfterEdit) {
            if (event.isSuccess()) {
                if (posts != null && posts.size() > 0) {
                    int index = 0;
                    for (ViewThreadVar.ForumPost post : posts) {
                        if (post.pid == jumpPid) {
                            break;
                        }
                        index += 1;
                    }
                    if (index >= 0 && index < posts.size()) {
                        for (ViewThreadVar.ForumPost post : event.rsp.Variables.postlist) {
                            if (post.pid == jumpPid) {
                                posts.set(index, post);
                                break;
                            }
                        }
                        if (jumpToPost) {
                            thread = event.rsp.Variables.thread;
                            adapterData.thread = thread;
                        }
                        adapterData.posts = posts;
                        adapter.notifyItemChanged(index + 1);
                        layoutManager.scrollToPositionWithOffset(index + 1, 0);
                    }
                }
            }
            return;
        }
        if (event.req.tid != tid) {
            return;
        }
        if (event.req.quoteReplyNoticePid != postPid) {
            return;
        }
        if (event.req.author != authorId) {
            return;
        }
        if (event.req.reverseRead != reverseRead) {
            return;
        }
        // A jump response has no fixed page, so only plain pages are checked against the two pages
        // that can be pending.
        if (event.req.quoteReplyNoticePid == 0) {
            if (event.req.pageIndex != Math.max(firstPage - 1, 1) && event.req.pageIndex != nextPage) {
                return;
            }
        }
        // With firstPage 1, Math.max(0, 1) is 1, so the page-1 answer to a pull-to-refresh stops
        // the refresh spinner.
        if (event.req.quoteReplyNoticePid != 0 || event.req.pageIndex == Math.max(firstPage - 1, 1)) {
            refreshLayout.setRefreshing(false);
        }
        if (!event.isSuccess()) {
            if (event.rsp != null && event.rsp.Message != null && !TextUtils.isEmpty(event.rsp.Message.messagestr)) {
                ToastUtil.makeText(getActivity(), event.rsp.Message.messagestr, Toast.LENGTH_SHORT).show();
            }
            // A thread_nonexistence message value closes the hosting activity instead of showing
            // an error state.
            if (event.rsp != null && event.rsp.Message != null && "thread_nonexistence".equals(event.rsp.Message.messageval)) {
                getActivity().finish();
            } else if (pageState == PAGE_STATE_LOADING) {
                pageState = PAGE_STATE_FAILED;
                refreshState();
            } else if (pageState == PAGE_STATE_SUCCESS) {
                // With content already shown, a failed page only swaps its direction's footer for
                // a retry link. hasPrevPage or hasNextPage goes false, so scrolling does not retry
                // on its own.
                if (firstPage > 1 && event.req.pageIndex == firstPage - 1) {
                    hasPrevPage = false;
                    loadingPrev = false;
                    adapter.setTopFooter(true, false, getString(R.string.load_retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadingPrev = true;
                            adapter.setTopFooter(true, true, null, null);
                            loadPage(Math.max(firstPage - 1, 1), false);
                        }
                    });
                } else {
                    hasNextPage = false;
                    loadingNext = false;
                    adapter.setBottomFooter(false, getString(R.string.load_retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadingNext = true;
                            adapter.setBottomFooter(true, null, null);
                            loadPage(nextPage);
                        }
                    });
                }
                refreshState();
            }
        } else {
            pageState = PAGE_STATE_SUCCESS;
            fid = event.rsp.Variables.fid;
            int loadedPage = 0;
            // A jump response reports the page it landed on, and a plain response is the page that
            // was requested.
            if (event.req.quoteReplyNoticePid != 0) {
                loadedPage = event.rsp.Variables.jump_quote_reply_current_page;
            } else {
                loadedPage = event.req.pageIndex;
            }
            totalPage = event.rsp.Variables.totalpage;
            // The list is rebuilt for page 1 at the top of the thread, for a jump, or when nothing
            // is held (first open, or after a reset emptied posts). Otherwise the page is merged
            // at the front or the back.
            if ((loadedPage == 1 && firstPage == 1) || event.req.quoteReplyNoticePid != 0 || posts == null || posts.size() == 0) {
                thread = event.rsp.Variables.thread;
                posts = new ArrayList<ViewThreadVar.ForumPost>();
                postIds = new HashSet<Integer>();
                if (event.rsp.Variables.postlist != null) {
                    posts.addAll(event.rsp.Variables.postlist);
                    for (ViewThreadVar.ForumPost post : event.rsp.Variables.postlist) {
                        postIds.add(post.pid);
                    }
                }
                firstPage = loadedPage;
                // Example: loading page 3 of 5 gives nextPage 4 and pageEnds [0, 0, n]. On the
                // last page, nextPage equals the loaded page, and pageEnds.size() < totalPage
                // below decides whether more remains.
                nextPage = Math.min(firstPage + 1, totalPage);
                currentPage = firstPage;
                pageEnds = new ArrayList<Integer>();
                for (int i = 0; i < loadedPage - 1; i++) {
                    pageEnds.add(0);
                }
                pageEnds.add(posts.size());
                adapterData.thread = thread;
                adapterData.posts = posts;
                adapter.notifyDataSetChanged();
                // Keeps the top visible row and its pixel offset across the rebuild. Row 0 is
                // mapped to row 1, the first post, with no offset.
                int firstPosition = layoutManager.findFirstVisibleItemPosition();
                int topOffset;
                if (firstPosition < 1) {
                    firstPosition = 1;
                    topOffset = 0;
                } else {
                    topOffset = layoutManager.getChildCount() > 0 ? layoutManager.getChildAt(0).getTop() : 0;
                }
                // For a jump, the target post's row, found by pid, replaces that position. If the
                // target is absent, the kept position stays.
                if (event.req.quoteReplyNoticePid != 0) {
                    int position = 0;
                    for (ViewThreadVar.ForumPost post : posts) {
                        if (post.pid == event.req.quoteReplyNoticePid) {
                            break;
                        }
                        position += 1;
                    }
                    if (position < posts.size()) {
                        firstPosition = position + 1;
                        topOffset = 0;
                    }
                }
                layoutManager.scrollToPositionWithOffset(firstPosition, topOffset);
                // After the animation delay, checks whether the new rows already reach an end,
                // because a short page produces no scroll to trigger loading.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkLoadMore();
                    }
                }, animTime);
            } else {
                // A page in front of the loaded range. Posts already present are dropped, and
                // every pageEnds entry from this page onward grows by the number added. With [0,
                // 0, 20] and 20 new posts from page 2, this gives [0, 20, 40].
                if (loadedPage == firstPage - 1) {
                    int add = 0;
                    if (event.rsp.Variables.postlist != null) {
                        ArrayList<ViewThreadVar.ForumPost> newposts = new ArrayList<ViewThreadVar.ForumPost>();
                        for (ViewThreadVar.ForumPost post : event.rsp.Variables.postlist) {
                            if (postIds.add(post.pid)) {
                                newposts.add(post);
                            }
                        }
                        add = newposts.size();
                        if (newposts.size() > 0) {
                            posts.addAll(0, newposts);
                            // Previous pages load only while row 0 is visible, so child 1 is the
                            // first post's row. Its top is read before the insert and restored at
                            // its new row newposts.size() + 1, so the visible posts do not jump.
                            int topOffset = layoutManager.getChildAt(1).getTop();
                            adapter.notifyItemRangeInserted(1, newposts.size());
                            layoutManager.scrollToPositionWithOffset(newposts.size() + 1, topOffset);
                        }
                    }
                    firstPage = loadedPage;
                    for (int i = loadedPage - 1; i < pageEnds.size(); i++) {
                        pageEnds.set(i, pageEnds.get(i) + add);
                    }
                } else {
                    // A page after the range. Posts with new pids are appended and announced as
                    // inserted after the old rows, at row oldsize + 1 because of the leading row.
                    int oldsize = posts.size();
                    if (event.rsp.Variables.postlist != null) {
                        for (ViewThreadVar.ForumPost post : event.rsp.Variables.postlist) {
                            if (postIds.add(post.pid)) {
                                posts.add(post);
                            }
                        }
                        if (posts.size() - oldsize > 0) {
                            adapter.notifyItemRangeInserted(oldsize + 1, posts.size() - oldsize);
                        }
                    }
                    nextPage = Math.min(loadedPage + 1, totalPage);
                    // A re-fetch of a page already known (usually the last) cuts pageEnds back
                    // to that page and records the new total. A page past the end adds one entry.
                    if (loadedPage - 1 < pageEnds.size()) {
                        // With pageEnds [20, 40, 45], refetching page 3 at 50 posts removes
                        // nothing and sets entry 2 to 50. Refetching page 2 instead drops entry 2
                        // and sets entry 1.
                        for (int i = pageEnds.size() - 1; i >= loadedPage; i--) {
                            pageEnds.remove(i);
                        }
                        pageEnds.set(loadedPage - 1, posts.size());
                    } else {
                        pageEnds.add(posts.size());
                    }
                }
            }
            // True for rebuilds and front merges, where firstPage now equals the loaded page.
            // hasPrevPage and the top footer then reflect whether earlier pages exist.
            if (loadedPage == firstPage) {
                loadingPrev = false;
                hasPrevPage = firstPage > 1;
                adapter.setTopFooter(firstPage > 1, false, null, null);
            }
            // True whenever this response advanced the bottom. With totalPage 5 and page 4 loaded,
            // min(5, 5) equals nextPage 5. pageEnds.size() counts pages from page 1 including
            // pads, so comparing it with totalPage shows whether the end is reached.
            if (Math.min(loadedPage + 1, totalPage) == nextPage) {
                loadingNext = false;
                if (pageEnds.size() < totalPage) {
                    hasNextPage = true;
                    adapter.setBottomFooter(false, null, null);
                } else {
                    hasNextPage = false;
                    // At the end, reverse order shows only an end text. Normal order also offers a
                    // tap that refetches nextPage, which is the last page once capped, and its
                    // response goes through the re-fetch path of the back merge.
                    if (reverseRead) {
                        adapter.setBottomFooter(false, getString(R.string.all_loaded), null);
                    } else {
                        adapter.setBottomFooter(false, getString(R.string.no_more_data),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A plain page, as in checkLoadMore: not the jump again.
                                        postPid = 0;
                                        loadingNext = true;
                                        adapter.setBottomFooter(true, null, null);
                                        recyclerView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadPage(nextPage);
                                            }
                                        }, animTime);
                                    }
                                });
                    }
                }
            }
            refreshState();
        }
    }

    /**
     * Result of the picture upload started in onSend. Success continues with sendReply using the
     * returned urls. Failure dismisses the progress dialog and shows the server message or a fixed
     * failure text.
     */
    public void onEventMainThread(SendReplyEvent event) {
        if (event.success) {
            sendReply(event.urls);
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (event.response != null && event.response.Message != null && event.response.Message.messagestr != null) {
                ToastUtil.makeText(getActivity(), event.response.Message.messagestr, R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
            } else {
                ToastUtil.makeText(getActivity(), "回复失败", R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onEventMainThread(PostReplyEvent event) {
        // Dismissed for any reply result, even one for another thread. The rest of the handler
        // applies only to this tid.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (event.req.tid == tid) {
            if (!event.isSuccess()) {
                if (event.rsp != null && event.rsp.Message != null && event.rsp.Message.messagestr != null) {
                    ToastUtil.makeText(getActivity(), event.rsp.Message.messagestr, R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
                } else if (event.error != null) {
                    ToastUtil.makeText(getActivity(), "回复失败", R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
                }
            } else {
                ToastUtil.makeText(getActivity(), "回复成功", R.drawable.pic_success, Toast.LENGTH_SHORT).show();
                commentView.clearInput();
                // On a one-page thread, nextPage is capped to 1, so that page is refetched without
                // cache after a successful reply.
                if (totalPage == 1) {
                    loadPage(nextPage, false);
                }
            }
        }
    }

    /**
     * On success, favour_status is set from the request instead of being reloaded, and
     * refreshState updates the collect button's selected state.
     */
    public void onEventMainThread(FavorEvent event) {
        if (event.req.tid == tid) {
            if (!event.isSuccess()) {
                if (event.response != null && event.response.Message != null && event.response.Message.messagestr != null) {
                    ToastUtil.makeText(getActivity(), event.response.Message.messagestr, R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
                } else if (event.error != null) {
                    ToastUtil.makeText(getActivity(), event.req.favor ? "收藏失败" : "取消收藏失败", R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
                }
            } else {
                ToastUtil.makeText(getActivity(), event.req.favor ? "收藏成功" : "取消收藏成功", R.drawable.pic_success, Toast.LENGTH_SHORT).show();
                thread.favour_status = event.req.favor ? 1 : 0;
                refreshState();
            }
        }
    }

    public void onEventMainThread(LikeEvent event) {
        // getActivity() is null once the fragment is detached, so nothing is shown then.
        if (getActivity() == null) {
            return;
        }
        if (event.req.tid != tid) {
            return;
        }
        // Success marks the post through the adapter. A failure shows a toast only when
        // event.isHandled() is false and this fragment is resumed and visible.
        if (event.isSuccess()) {
            adapter.markRecommended(event.req.pid);
        } else if (!event.isHandled()) {
            if (isResumed() && isVisible()) {
                ToastUtil.makeText(getActivity(), "点赞失败", R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows a success or failure toast for a report on this thread. Results for other tids, or
     * arriving while detached, are ignored.
     */
    public void onEventMainThread(ReportThreadEvent event) {
        if (getActivity() == null) {
            return;
        }
        if (event.req.tid != tid) {
            return;
        }
        if (event.isSuccess()) {
            ToastUtil.makeText(getActivity(), "举报成功", R.drawable.pic_success, Toast.LENGTH_SHORT).show();
        } else {
            ToastUtil.makeText(getActivity(), "举报失败", R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void refreshState() {
        switch (pageState) {
            case PAGE_STATE_LOADING:
                stateView.updateView(LoadDataStateView.STATE_LOADING);
                contentView.setVisibility(View.GONE);
                break;
            case PAGE_STATE_SUCCESS:
                stateView.updateView(LoadDataStateView.STATE_LOADED);
                contentView.setVisibility(View.VISIBLE);
                // Pull-to-refresh is enabled only while page 1 is the first page held, because
                // refresh reloads page 1 and rebuilds the list.
                refreshLayout.setEnabled(firstPage == 1);
                updateToolbar();
                break;
            case PAGE_STATE_FAILED:
                stateView.updateView(LoadDataStateView.STATE_ERROR);
                contentView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Shows the page label and marks the author and collect buttons selected while the author
     * filter or favorite is active.
     */
    private void updateToolbar() {
        commentView.setPageInfo(currentPage, totalPage);
        authorButton.setSelected(authorId != 0);
        collectButton.setSelected(thread != null && thread.favour_status != 0);
    }

    private void showMoreMenu() {
        // Dismisses any open menu first, so only one menu exists at a time.
        if (threadMenu != null) {
            threadMenu.dismiss();
        }
        threadMenu = new ThreadPopupMenu(getActivity(), !reverseRead, new ThreadPopupMenu.MenuItemListener() {
            @Override
            public void onMenuItemSelected(int id) {
                threadMenu.dismiss();
                switch (id) {
                    case ThreadPopupMenu.MenuItemListener.REVERSE_READ:
                        // Toggle reverse reading order and reload from the first page
                        if (posts == null) {
                            return;
                        }
                        // Same reset as the author toggle, except that totalPage keeps its value
                        // until the response overwrites it.
                        postPid = 0;
                        reverseRead = !reverseRead;
                        firstPage = 1;
                        nextPage = 1;
                        currentPage = 1;
                        hasNextPage = true;
                        loadingNext = true;
                        hasPrevPage = false;
                        loadingPrev = false;
                        posts.clear();
                        postIds.clear();
                        pageEnds.clear();
                        adapter.notifyDataSetChanged();
                        adapter.setBottomFooter(true, null, null);
                        adapter.setTopFooter(false, false, null, null);
                        layoutManager.scrollToPositionWithOffset(0, 0);
                        refreshState();
                        loadPage(nextPage);
                        break;
                    case ThreadPopupMenu.MenuItemListener.SHARE:
                        shareThread();
                        break;
                }
            }
        }, null);
        threadMenu.show(moreButton);
    }

    /**
     * Shares the thread subject as the title, empty content, and a link formed from
     * THREAD_SHARE_URL and the thread id.
     */
    private void shareThread() {
        String title = thread.subject;
        String url = String.format(ApiConfig.THREAD_SHARE_URL, thread.tid);
        String content = "";
        ShareActivity.startShare(getActivity(), title, content, url, null);
    }
}
