/*
 * Routes a clicked link URL to an app screen. A URL ending in an image extension opens the image
 * gallery. Any other URL is tried against forum, thread, post and user-space patterns in a fixed
 * order, and the first match launches AttentionActivity, ThreadActivity or UserCenterActivity with
 * ids parsed from its capture groups. handleTextClick builds the gallery list from the image links
 * in the clicked TextView, while handleUrl takes the list from its caller. Both return true when
 * they launched a screen and false when nothing matched.
 */
package com.duowan.bbs.util;

import android.content.Context;
import android.text.Spannable;
import android.widget.TextView;

import com.duowan.bbs.activity.AttentionActivity;
import com.duowan.bbs.activity.ImageGalleryActivity;
import com.duowan.bbs.activity.ThreadActivity;
import com.duowan.bbs.activity.UserCenterActivity;
import com.duowan.bbs.util.bbcode.BBCodeSpans;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlRouter  
{ 
    /**
     * Matches forum-<a>-<b>.html, and only group 1 is used as the forum id, for example
     * "forum-12-3.html" gives 12.
     */
    private static final Pattern forumPattern = Pattern.compile("forum-([0-9]+)-([0-9]+)\\.html");
    private static final Pattern forumListPattern = Pattern.compile("forum\\.php\\?mod=forumdisplay&fid=([0-9]+)");
    /**
     * ptid comes before pid here, while findPostByPidPattern has them the other way round, so the
     * callers read swapped group numbers.
     */
    private static final Pattern findPostPattern = Pattern.compile("forum\\.php\\?mod=redirect&goto=findpost&ptid=([0-9]+)&pid=([0-9]+)");
    /**
     * Only the first of the three numbers is used, as the thread id.
     */
    private static final Pattern threadPattern = Pattern.compile("thread-([0-9]+)-([0-9]+)-([0-9]+)\\.html");
    private static final Pattern viewThreadPattern = Pattern.compile("forum\\.php\\?mod=viewthread&tid=([0-9]+)");
    private static final Pattern findPostByPidPattern = Pattern.compile("forum\\.php\\?mod=redirect&goto=findpost&pid=([0-9]+)&ptid=([0-9]+)");

    private static final Pattern spacePattern = Pattern.compile("home\\.php\\?mod=space&uid=([0-9]+)");
    private static final Pattern spaceUidPattern = Pattern.compile("space-uid-([0-9]+)\\.html");
    
    public static final Pattern friendAddPattern = Pattern.compile("home\\.php\\?mod=spacecp&ac=friend&op=add&uid=([0-9]+)&from=notice");

    public static boolean handleTextClick(TextView tv, String url){
        Context context = tv.getContext();
        // An image URL whose text is not Spannable has no spans to collect, so it falls through to
        // the pattern chain below.
        if(isImageUrl(url) && tv.getText() instanceof Spannable){
            // 塞到ImageGalleryActivity
            Spannable spannable = (Spannable)tv.getText();
            // The gallery list holds every image URL among the text's UrlSpans, and that includes
            // the clicked one when it is itself a span.
            BBCodeSpans.UrlSpan[] urlSpans = spannable.getSpans(0, spannable.length(), BBCodeSpans.UrlSpan.class);
            ArrayList<String> list = new ArrayList<String>();
            for (BBCodeSpans.UrlSpan urlSpan : urlSpans) {
                if(isImageUrl(urlSpan.getUrl())){
                    list.add(urlSpan.getUrl());
                }
            }

            ImageGalleryActivity.start(context, url, list);
            return true;
        }else {
            // find matches anywhere in the URL, so host and path prefix are ignored and the order
            // of checks decides which pattern wins.
            Matcher matcher = forumPattern.matcher(url);
            if (matcher.find()) {
                // Integer.valueOf throws NumberFormatException when the digits exceed the int
                // range, for example an id of 3000000000.
                AttentionActivity.start(context, Integer.valueOf(matcher.group(1)));
                return true;
            } else {
                matcher = forumListPattern.matcher(url);
                if (matcher.find()) {
                    AttentionActivity.start(context, Integer.valueOf(matcher.group(1)));
                    return true;
                } else {
                    matcher = findPostPattern.matcher(url);
                    if (matcher.find()) {
                        ThreadActivity.startWithPost(context, Integer.valueOf(matcher.group(1)), Integer.parseInt(matcher.group(2)));
                        return true;
                    } else {
                        matcher = threadPattern.matcher(url);
                        if (matcher.find()) {
                            ThreadActivity.start(context, Integer.valueOf(matcher.group(1)));
                            return true;
                        } else {
                            matcher = viewThreadPattern.matcher(url);
                            if (matcher.find()) {
                                ThreadActivity.start(context, Integer.valueOf(matcher.group(1)));
                                return true;
                            } else {
                                matcher = findPostByPidPattern.matcher(url);
                                if (matcher.find()) {
                                    // Group 2 is the thread id and group 1 is the post id, because
                                    // in this pattern pid comes before ptid.
                                    ThreadActivity.startWithPost(context, Integer.valueOf(matcher.group(2)), Integer.parseInt(matcher.group(1)));
                                    return true;
                                } else {
                                    matcher = spacePattern.matcher(url);
                                    if (matcher.find()) {
                                        UserCenterActivity.start(context, Integer.valueOf(matcher.group(1)));
                                        return true;
                                    } else {
                                        matcher = spaceUidPattern.matcher(url);
                                        if (matcher.find()) {
                                            UserCenterActivity.start(context, Integer.valueOf(matcher.group(1)));
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when no pattern matched, so the caller can handle the link itself.
        return false;
    }

    public static boolean handleUrl(Context context, ArrayList<String> urlList, String url) {
        // The caller's list is passed through unchanged as the gallery's image set.
        if(isImageUrl(url)){
            // 塞到ImageGalleryActivity
            ImageGalleryActivity.start(context, url, urlList);
        }else {
            Matcher matcher = forumPattern.matcher(url);
            if (matcher.find()) {
                AttentionActivity.start(context, Integer.valueOf(matcher.group(1)));
            } else {
                matcher = forumListPattern.matcher(url);
                if (matcher.find()) {
                    AttentionActivity.start(context, Integer.valueOf(matcher.group(1)));
                } else {
                    matcher = findPostPattern.matcher(url);
                    if (matcher.find()) {
                        ThreadActivity.startWithPost(context, Integer.valueOf(matcher.group(1)), Integer.parseInt(matcher.group(2)));
                    } else {
                        matcher = threadPattern.matcher(url);
                        if (matcher.find()) {
                            ThreadActivity.start(context, Integer.valueOf(matcher.group(1)));
                        } else {
                            matcher = viewThreadPattern.matcher(url);
                            if (matcher.find()) {
                            	ThreadActivity.start(context, Integer.valueOf(matcher.group(1)));
                            } else {
                                matcher = findPostByPidPattern.matcher(url);
                                if (matcher.find()) {
                                    ThreadActivity.startWithPost(context, Integer.valueOf(matcher.group(2)), Integer.parseInt(matcher.group(1)));
                                } else {
                                    matcher = spacePattern.matcher(url);
                                    if (matcher.find()) {
                                        UserCenterActivity.start(context, Integer.valueOf(matcher.group(1)));
                                    } else {
                                        matcher = spaceUidPattern.matcher(url);
                                        if (matcher.find()) {
                                            UserCenterActivity.start(context, Integer.valueOf(matcher.group(1)));
                                        } else {
                                            // This is the only false return, and every other path
                                            // launches a screen.
                                            return false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * matches needs the whole string to fit and is case-sensitive, so "a.JPG" or "a.jpg?x=1" are
     * not treated as images, and a null url throws NullPointerException.
     */
    private static boolean isImageUrl(String url) {
        return url.matches(".*\\.(png|jpg|jpeg|gif|bmp)$");
    }
}
