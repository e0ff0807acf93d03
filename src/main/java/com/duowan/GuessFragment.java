/*
 * Shows the betting screen: for a logged-in user it hosts a web page of the user's betted matches
 * in a child fragment, and otherwise it shows a login prompt. refreshLoginState picks between the
 * two after the view is created and again on every resume, so coming back from the login screen
 * switches the view. The two heading labels only toggle their pressed state and underline. The
 * login and mall buttons open other screens.
 */
package com.duowan;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.api.ApiUrls;
import com.duowan.bbs.activity.BaseFragment;
import com.duowan.dwegame.R;
import com.duowan.login.LoginActivity;
import com.duowan.login.LoginManager;

/**
 * 投注页面
 */
public class GuessFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Login prompt, shown only while logged out and hidden as soon as refreshLoginState sees a
     * login.
     */
    private LinearLayout loginLayout;
    private TextView startText;
    private TextView noStartText;
    private View lineLeft;
    private View lineRight;

    /**
     * Child fragment holding the betted-match page; null until the first logged-in refresh creates
     * it or onViewCreated finds a restored one.
     */
    private WebViewFragment webFragment;

    public static GuessFragment newInstance() {
        return new GuessFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_guess, container, false);
        loginLayout = (LinearLayout) view.findViewById(R.id.guess_login);
        startText = (TextView) view.findViewById(R.id.guess_start);
        noStartText = (TextView) view.findViewById(R.id.guess_no_start);
        lineLeft = view.findViewById(R.id.guess_line_left);
        lineRight = view.findViewById(R.id.guess_line_right);
        view.findViewById(R.id.guess_mall).setOnClickListener(this);
        view.findViewById(R.id.guess_login_btn).setOnClickListener(this);
        startText.setOnClickListener(this);
        noStartText.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a recreation the framework has already restored the web page.
        webFragment = (WebViewFragment) getChildFragmentManager().findFragmentByTag("guess_fragment_tag");
        refreshLoginState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume as well, so a login made in LoginActivity shows up when the user
        // comes back to this screen.
        refreshLoginState();
    }

    private void refreshLoginState() {
        if (LoginManager.getInstance().isLoggedIn()) {
            showWebFragment();
            loginLayout.setVisibility(View.GONE);
        } else {
            hideWebFragment();
            // Marks the first heading pressed while the prompt is shown, the same state a click on
            // that heading sets.
            startText.setPressed(true);
            loginLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showWebFragment() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // The page is created once and added under the same tag that onViewCreated looks up; later
        // calls only show it again, so repeated resumes never add a second copy.
        if (webFragment == null) {
            webFragment = WebViewFragment.newInstance(ApiUrls.bettedMatchListUrl, null, false, false, true, false);
            ft.add(R.id.fm_guess_container, webFragment, "guess_fragment_tag").commit();
        } else {
            ft.show(webFragment).commit();
        }
    }

    private void hideWebFragment() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Nothing can be hidden before the page was first created, and the empty transaction is
        // then left uncommitted.
        if (webFragment != null) {
            ft.hide(webFragment).commit();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The two headings are exclusive: each click presses one label, releases the other and
            // shows only the underline beneath the pressed one.
            case R.id.guess_start:
                startText.setPressed(true);
                noStartText.setPressed(false);

                lineLeft.setVisibility(View.VISIBLE);
                lineRight.setVisibility(View.GONE);
                break;
            case R.id.guess_no_start:
                startText.setPressed(false);
                noStartText.setPressed(true);

                lineLeft.setVisibility(View.GONE);
                lineRight.setVisibility(View.VISIBLE);
                break;
            case R.id.guess_login_btn:
                LoginActivity.start(getActivity());
                break;
            case R.id.guess_mall:
                // The mall opens in a separate web activity rather than inside this fragment.
                WebViewActivity.start(getActivity(), ApiUrls.mallIndexUrl, null, false, false, true, false);
                break;
            default:
                break;
        }
    }


}
