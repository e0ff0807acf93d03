/*
 * Renders BBCode through BBCodeView.setContent and checks the Spanned result: style, colour, size
 * and underline spans over their text, link spans and where taps go, pictures sized to the content
 * width or turned into link text, quotes set between their marks, and videos as links. setUp
 * registers one attachment, id 12 at 320 by 200, and the listener passed in records every opened
 * URL in taps. Helpers find a span covering exactly a given piece of text and list the link URLs
 * in a rendering.
 */
package com.duowan.bbs.util.bbcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.duowan.bbs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BBCodeViewTest {
    /**
     * The content width handed to setContent; wide pictures and videos are sized from it.
     */
    private static final int WIDTH = 400;
    private static final int SCALE_SIZE = 100;
    private BBCodeView view;
    private final List<String> taps = new ArrayList<>();
    /**
     * Attachments are looked up by their id as text, so [attach]12 resolves and [attach]99 does
     * not.
     */
    private final HashMap<String, BBCodeAttachments.AttachmentImage> attachments = new HashMap<>();

    @Before
    public void setUp() {
        view = new BBCodeView(RuntimeEnvironment.getApplication());
        BBCodeAttachments.AttachmentImage image = new BBCodeAttachments.AttachmentImage();
        image.id = "12";
        image.url = "http://127.0.0.1:9/data/attachment/forum/12.png";
        image.width = 320;
        image.height = 200;
        attachments.put(image.id, image);
    }

    /** Renders as the thread screen does, with its quote marks and video mark. */
    private Spanned render(String bbcode, int imageMode) {
        view.setContent(bbcode, attachments, WIDTH, SCALE_SIZE, 0, 0, 0xffeeeeee, R.drawable.video_play,
                R.drawable.yinyong1, R.drawable.yinyong2, imageMode, (url, thumb) -> taps.add(url));
        return (Spanned) view.getText();
    }

    /**
     * Uses the first occurrence of over and accepts only a span that starts and ends exactly on
     * it, so a longer span covering the same text does not count.
     */
    private static <T> T span(Spanned text, String over, Class<T> type) {
        int start = text.toString().indexOf(over);
        for (T span : text.getSpans(start, start + over.length(), type)) {
            if (text.getSpanStart(span) == start && text.getSpanEnd(span) == start + over.length()) return span;
        }
        throw new AssertionError("no " + type.getSimpleName() + " over \"" + over + "\" in " + text);
    }

    private static List<String> urls(Spanned text) {
        List<String> urls = new ArrayList<>();
        for (BBCodeSpans.UrlSpan span : text.getSpans(0, text.length(), BBCodeSpans.UrlSpan.class)) urls.add(span.getUrl());
        return urls;
    }

    @Test
    public void inlineTagsBecomeSpansOverTheirTextAndUnknownTagsStay() {
        Spanned text = render("[b]粗[i]粗斜[/b]正常 [color=#f00]红[/color][size=5]大[/size] [foo]x[/foo] a &amp; b[u]未闭合", 0);
        // Known tags vanish, [foo] stays as literal text, &amp; becomes "&", and the unclosed [u]
        // runs to the end of the text.
        assertEquals("粗粗斜正常 红大 [foo]x[/foo] a & b未闭合", text.toString());
        assertEquals(Typeface.BOLD, span(text, "粗粗斜", StyleSpan.class).getStyle());
        // [/b] closes the [i] opened inside it too
        assertEquals(Typeface.ITALIC, span(text, "粗斜", StyleSpan.class).getStyle());
        // The short form #f00 becomes the opaque colour 0xffff0000.
        assertEquals(0xffff0000, span(text, "红", ForegroundColorSpan.class).getForegroundColor());
        // [size=5] becomes a relative size of 1.4.
        assertEquals(1.4f, span(text, "大", RelativeSizeSpan.class).getSizeChange(), 0f);
        assertNotNull(span(text, "未闭合", android.text.style.UnderlineSpan.class));
    }

    @Test
    public void linksOpenThroughTheListenerAndOtherTapsReachTheView() {
        Spanned text = render("看[url=http://bbs.example.com/thread-9-1-1.html]这个帖子[/url]和[url]http://a.example.com/x[/url]，还有 www.example.com/y 的说明", 0);
        assertEquals(Arrays.asList("http://bbs.example.com/thread-9-1-1.html", "http://a.example.com/x", "http://www.example.com/y"), urls(text));
        assertNotNull(span(text, "这个帖子", BBCodeSpans.UrlSpan.class));


        // a tap on the link goes to the listener; a tap beside the text stays the view's own click
        text = render("[url=http://bbs.example.com/thread-9-1-1.html]这个帖子[/url]的说明", 0);
        int[] clicks = {0};
        view.setOnClickListener(v -> clicks[0]++);
        // Bottom padding leaves room under the text, so a tap 10 px above the bottom edge lands
        // beside the text but inside the view.
        view.setPadding(0, 0, 0, 40);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        screen.setContentView(view, new ViewGroup.LayoutParams(WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
        Layout layout = view.getLayout();
        // x 0.5 on the middle of the first line falls on the link, which starts the text.
        tap(0.5f, (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f);
        assertEquals(Arrays.asList("http://bbs.example.com/thread-9-1-1.html"), taps);
        // The link tap went to the listener only and did not also fire the view's click.
        assertEquals(0, clicks[0]);
        tap(0.5f, view.getHeight() - 10);
        assertEquals(1, taps.size());
        assertEquals(1, clicks[0]);
    }

    /**
     * Down and up 50 ms apart at one point make a tap; idling the main looper runs the click the
     * view posts.
     */
    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void picturesResolveTheirAttachmentsFitTheWidthAndBecomeLinksWhenOff() {
        float density = view.getResources().getDisplayMetrics().density;
        Spanned text = render("图一\n[attach]12[/attach]\n[attach]99[/attach][img=40,30]http://127.0.0.1:9/small.png[/img]", 0);
        BBCodeSpans.PictureSpan[] pictures = text.getSpans(0, text.length(), BBCodeSpans.PictureSpan.class);
        assertEquals(2, pictures.length);
        // wide enough pictures take the content width; small ones keep their size on screen
        assertArrayEquals(new int[]{WIDTH, 250}, new int[]{pictures[0].width, pictures[0].height});
        // [img=40,30] keeps its given size in dp, converted to pixels with the display density.
        assertArrayEquals(new int[]{Math.round(40 * density), Math.round(30 * density)}, new int[]{pictures[1].width, pictures[1].height});
        // an unknown attachment shows nothing
        List<String> both = Arrays.asList("http://127.0.0.1:9/data/attachment/forum/12.png", "http://127.0.0.1:9/small.png");
        // Image URLs follow text order, and the unknown attachment 99 contributes none.
        assertEquals(both, view.getImageUrls());
        assertEquals(both, urls(text));

        // imageMode 3: no pictures, a link text for each that still opens it
        text = render("图一\n[attach]12[/attach]\n[img]http://127.0.0.1:9/small.png[/img]", 3);
        // Each picture becomes the text [图片] with a link span to its URL, and the image URL list
        // stays the same.
        assertEquals("图一\n[图片]\n[图片]", text.toString());
        assertEquals(0, text.getSpans(0, text.length(), BBCodeSpans.PictureSpan.class).length);
        assertEquals(both, view.getImageUrls());
        assertEquals(both, urls(text));
    }

    @Test
    public void quotesStandApartBetweenTheirMarksAndVideosOpenTheirUrl() {
        Spanned text = render("楼上说：[quote]原来的话[/quote]我同意[media=x,500,375]http://v.example.com/1.swf[/media]", 0);
        String s = text.toString();
        // the quote on lines of its own, between the two marks
        assertEquals("楼上说：\n\uFFFC原来的话\uFFFC\n我同意\uFFFC", s);
        assertNotNull(span(text, "\uFFFC原来的话\uFFFC\n", BBCodeSpans.QuoteSpan.class));
        assertEquals(2, text.getSpans(0, s.length(), ImageSpan.class).length);
        BBCodeSpans.PictureSpan video = text.getSpans(s.length() - 1, s.length(), BBCodeSpans.PictureSpan.class)[0];
        // The video takes the content width at 16:9, 400 × 9 / 16 = 225 high, regardless of the
        // 500,375 in the tag.
        assertEquals(WIDTH * 9 / 16, video.height);
        assertEquals(Arrays.asList("http://v.example.com/1.swf"), urls(text));
        // The video's URL is a link but is not counted among the image URLs.
        assertTrue(view.getImageUrls().isEmpty());
    }
}
