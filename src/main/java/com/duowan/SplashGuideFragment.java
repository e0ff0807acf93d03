/*
 * Shows a splash image that brightens from 0.8 to full opacity over two seconds, and when that
 * ends reads a stored first-start flag to pick one of two paths. On first start it fades in a
 * pager of three guide images plus one blank trailing page; otherwise it goes straight to
 * finishGuide. Tapping either button or swiping onto the blank page also calls finishGuide, which
 * fades the whole root view out, clears the flag and notifies the listener. While the last image
 * is dragged, both buttons' right margins follow the scroll. Paging dots taken from the layout
 * show the selected page through their pressed state.
 */
package com.duowan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.duowan.bbs.activity.BaseFragment;
import com.duowan.dwegame.R;
import com.duowan.util.PrefsHelper;
import com.facebook.drawee.view.SimpleDraweeView;

public class SplashGuideFragment extends BaseFragment {
    private View rootView;
    private View splashView;
    private SimpleDraweeView splashImage;
    private ViewPager viewPager;
    private ImageView[] pagingDots;
    /**
     * Frame around the paging dots; it is hidden while the last image is shown and shown again on
     * earlier pages.
     */
    private View pagingFrame;
    private View pagingLayout;
    private View finishButton;
    private View enterButton;
    /**
     * Each instance keeps its own screen's listener. finishGuide null-checks it because a
     * fragment restored by the framework has none.
     */
    private SplashGuideListener listener;

    public static SplashGuideFragment newInstance(SplashGuideListener listener) {
        SplashGuideFragment fragment = new SplashGuideFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_splash_guide, root, false);
        splashView = rootView.findViewById(R.id.fl_splash);
        splashImage = (SimpleDraweeView) rootView.findViewById(R.id.iv_splash);
        // Must run before the animation ends, because onAnimationEnd uses viewPager, pagingFrame
        // and finishButton, which are only assigned here.
        setupPager();

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.8f, 1.0f);
        alphaAnimation.setDuration(2000L);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The default of true makes a missing key count as a first start; the key is only
                // set to false at the end of finishGuide's fade.
                boolean isFirstStart = PrefsHelper.getBoolean("is_first_start_app", true);
                if(isFirstStart){
                    viewPager.setVisibility(View.VISIBLE);
                    pagingFrame.setVisibility(View.VISIBLE);
                    // Starting from fully transparent makes the one-second animation to alpha 1 a
                    // visible fade-in over the splash.
                    viewPager.setAlpha(0);
                    viewPager.animate().alpha(1).setDuration(1000L)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Once the pager is opaque, the splash under it is removed and
                                    // the root's background drawable is made transparent; the
                                    // drawable's alpha is changed, not the view's.
                                    finishButton.setVisibility(View.VISIBLE);
                                    splashView.setVisibility(View.GONE);
                                    rootView.getBackground().setAlpha(0);
                                }
                            });
                }else{
                    // On later launches the guide is skipped and the fade-out and listener
                    // callbacks run right after the splash animation.
                    finishGuide();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        splashView.startAnimation(alphaAnimation);

        return rootView;
    }

    private void setupPager() {
        initPagingDots();
        // Both buttons end the guide the same way; onPageSelected decides which one is visible.
        finishButton = rootView.findViewById(R.id.btn_finish_guide);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishGuide();
            }
        });

        enterButton = rootView.findViewById(R.id.btn_enter_app);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishGuide();
            }
        });

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        final int[] pics = {
                R.drawable.app_guide1, R.drawable.app_guide2, R.drawable.app_guide3
        };
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page key is the ImageView itself, because instantiateItem returns the view
                // it added.
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ImageView iv = (ImageView) object;
                if (iv != null) {
                    // Clearing the image before removing the view drops its reference to the
                    // page's bitmap.
                    iv.setImageBitmap(null);
                }
                container.removeView(iv);
            }

            @Override
            public int getCount() {
                // One page more than there are images, so four pages in all; the last one exists
                // only to be swiped onto.
                return pics.length + 1;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView iv = new ImageView(container.getContext());
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // Only positions 0 to 2 get a picture; position 3, the blank page, stays empty.
                if (position < getCount() - 1) {
                    iv.setImageResource(pics[position]);
                }
                container.addView(iv);
                return iv;
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fires only while dragging away from the last image (position 2). The margin
                // equals the pixels scrolled, so 300 px into the swipe both margins are 300 and
                // the buttons move with the page.
                if (position == pics.length - 1) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) finishButton.getLayoutParams();
                    lp.rightMargin = positionOffsetPixels;
                    finishButton.setLayoutParams(lp);

                    lp = (FrameLayout.LayoutParams) enterButton.getLayoutParams();
                    lp.rightMargin = positionOffsetPixels;
                    enterButton.setLayoutParams(lp);
                }
            }

            @Override
            public void onPageSelected(int position) {
                //Hide finish button for the last guide image
                if (position < pics.length - 1) {
                    // Positions 0 and 1: the finish button and dots are shown and the enter button
                    // is hidden.
                    finishButton.setVisibility(View.VISIBLE);
                    enterButton.setVisibility(View.GONE);
                    pagingFrame.setVisibility(View.VISIBLE);
                } else if (position == pics.length - 1) {
                    // Position 2, the last image, swaps the finish button for the enter button and
                    // hides the dots.
                    finishButton.setVisibility(View.GONE);
                    enterButton.setVisibility(View.VISIBLE);
                    pagingFrame.setVisibility(View.GONE);
                } else {
                    // Position 3 is the blank page, so reaching it ends the guide.
                    finishGuide();
                }

                //Set the selected state of paging dots
                for (int i = 0; i < pagingDots.length; i++) {
                    // When the position is past the last dot, as on the blank page if there are
                    // three dots, no dot changes.
                    if (position < pagingDots.length) {
                        pagingDots[position].setPressed(true);
                        if (position != i) {
                            pagingDots[i].setPressed(false);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initPagingDots() {
        pagingFrame = rootView.findViewById(R.id.fl_guide_paging);
        pagingLayout = rootView.findViewById(R.id.ll_guide_paging);
        pagingDots = new ImageView[((LinearLayout) pagingLayout).getChildCount()];
        for (int i = 0; i < ((LinearLayout) pagingLayout).getChildCount(); i++) {
            pagingDots[i] = (ImageView) ((LinearLayout) pagingLayout).getChildAt(i);
        }
        // Presses the first dot so the dots match page 0 before any page has been selected.
        pagingDots[0].setPressed(true);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void finishGuide() {
        if(listener != null){
            // onGuideStart fires as the one-second fade begins, and onGuideFinished fires only
            // after it ends.
            listener.onGuideStart();
        }
        rootView.animate().alpha(0).setDuration(1000L)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The flag is written only when the fade ends, so the next launch skips
                        // the guide.
                        PrefsHelper.putBoolean("is_first_start_app", false);
                        if(listener != null){
                            listener.onGuideFinished();
                        }
                    }
                });
    }

    /**
     * Callbacks from finishGuide: onGuideStart at the start of the root fade-out, and
     * onGuideFinished after the fade ends and the first-start flag is stored.
     */
    public interface SplashGuideListener{
        void onGuideStart();
        void onGuideFinished();
    }

}
