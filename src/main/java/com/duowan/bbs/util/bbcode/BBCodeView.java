/*
 * Turns BBCode into styled text and keeps that text up to date as pictures load and as the user
 * taps. setContent, or setText for the news form, stores the settings and calls render. render
 * scans the tags, keeps a stack of open tags, and has close turn each one into a span;
 * appendObject and appendImage place pictures, video boxes and their links. Picture loads are kept
 * in loads, and every render closes the earlier ones. When a bitmap arrives, its PictureSpan is
 * resized and set again. onTouchEvent finds the UrlSpan under the finger and sends the tap there,
 * unless a long press came first.
 */
package com.duowan.bbs.util.bbcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextView that renders Discuz BBCode: [b][i][u][s][color][size][font][align][backcolor], links
 * ([url] and bare ones), [img] and [attach]aid[/attach] pictures loaded through Fresco's pipeline,
 * [quote] blocks, [media]/[flash] boxes with the video mark, lists, and paragraphs. A tap on a
 * picture or link goes to the ImageClickListener; any other tap reaches the view's own click
 * listener. Unknown tags stay as text.
 */
public class BBCodeView extends TextView {

    /**
     * Group 1 is the slash of a closing tag, group 2 the name (a word or *), and group 3 the
     * argument after =. The argument cannot hold brackets, so [color=[x]] is not read as a tag.
     */
    private static final Pattern TAG = Pattern.compile("\\[(/?)(\\w+|\\*)(?:=([^\\[\\]]*))?\\]");
    /**
     * Ends at the first character outside the listed URL characters, such as a space or a Chinese
     * character.
     */
    private static final Pattern LINK = Pattern.compile("(https?://|www\\.)[A-Za-z0-9\\-._~:/?#@!$&'*+,;=%]+");
    /**
     * Tags whose whole content up to the matching closing tag is taken as one url or aid, with no
     * tags parsed inside it.
     */
    private static final List<String> OBJECTS = Arrays.asList("img", "attach", "media", "flash", "video", "audio");
    /**
     * Tags that begin and end on a line of their own: newLine runs before them and again when they
     * close.
     */
    private static final List<String> BLOCKS = Arrays.asList("quote", "align", "p", "list", "tr");
    /**
     * Tags that go on the open stack. Those without a case in close (table, td, indent, hide and
     * so on) give no style, and their tag text disappears.
     */
    private static final List<String> NESTED = Arrays.asList("b", "i", "u", "s", "color", "size", "font", "url",
            "backcolor", "quote", "align", "p", "list", "tr", "table", "td", "indent", "float", "hide", "free", "email");
    /** [size=1] to [size=7], against the view's text size at 3. */
    private static final float[] SIZES = {0.7f, 0.85f, 1f, 1.15f, 1.4f, 1.8f, 2.4f};
    /** imageMode 3 is "no pictures" in the image quality setting. */
    private static final int IMAGE_MODE_OFF = 3;

    /**
     * Filled by appendImage during render and cleared at the start of each render, so it lists
     * only the current text's pictures.
     */
    private final ArrayList<String> imageUrls = new ArrayList<String>();
    /**
     * The pipeline loads started by the last render; render closes them before it builds new text.
     */
    private final ArrayList<DataSource<CloseableReference<CloseableImage>>> loads = new ArrayList<DataSource<CloseableReference<CloseableImage>>>();
    private BBCodeAttachments.ImageClickListener listener;
    /**
     * Set by performLongClick and cleared on each ACTION_DOWN, so lifting the finger after a long
     * press over a link does not also open the link.
     */
    private boolean longPressed;

    private String bbcode;
    private HashMap<String, BBCodeAttachments.AttachmentImage> attachments;
    /**
     * The width, in pixels, that pictures and video boxes are fitted to.
     */
    private int contentWidth;
    private int imageScaleSize;
    private int paragraphSpacing;
    private int quoteBgColor;
    private int videoIconRes;
    private int quoteOpenRes;
    private int quoteCloseRes;
    private int imageMode;
    /** Set by setText(String): the content width follows the view's width. */
    private boolean fitViewWidth;

    public BBCodeView(Context context) {
        super(context);
    }

    public BBCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BBCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Renders bbcode; [attach] ids are looked up in attachments. Pictures at least imageScaleSize
     * wide (at the screen's density) are scaled to contentWidth, smaller ones keep their size.
     */
    public void setContent(String bbcode, HashMap<String, BBCodeAttachments.AttachmentImage> attachments, int contentWidth,
                           int imageScaleSize, int lineSpacingExtra, int paragraphSpacing, int quoteBgColor, int videoIconRes,
                           int quoteOpenRes, int quoteCloseRes, int imageMode, BBCodeAttachments.ImageClickListener listener) {
        this.bbcode = bbcode;
        this.attachments = attachments;
        // A width of 0 or less falls back to the screen width.
        this.contentWidth = contentWidth > 0 ? contentWidth : getResources().getDisplayMetrics().widthPixels;
        this.imageScaleSize = imageScaleSize;
        this.paragraphSpacing = paragraphSpacing;
        this.quoteBgColor = quoteBgColor;
        this.videoIconRes = videoIconRes;
        this.quoteOpenRes = quoteOpenRes;
        this.quoteCloseRes = quoteCloseRes;
        this.imageMode = imageMode;
        this.listener = listener;
        // setText sets this back to true after this call returns.
        this.fitViewWidth = false;
        // lineSpacingExtra is in pixels; the current multiplier is kept.
        setLineSpacing(lineSpacingExtra, getLineSpacingMultiplier());
        render();
    }

    /**
     * The news article's form: renders bbcode as wide as the view, with the forum's look for
     * quotes, videos and paragraphs; taps go to the listener set by setUrlClickListener.
     */
    public void setText(String bbcode) {
        // Before the first layout getWidth is 0, so the screen width is used; onSizeChanged
        // renders again once the real width is known.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        setContent(bbcode, null, width - getTotalPaddingLeft() - getTotalPaddingRight(),
                getResources().getDimensionPixelSize(R.dimen.thread_content_image_scale_size), (int) getLineSpacingExtra(),
                getResources().getDimensionPixelSize(R.dimen.thread_content_paragraph_margin),
                getResources().getColor(R.color.background), R.drawable.video_play, R.drawable.yinyong1,
                R.drawable.yinyong2, 0, listener);
        // Has to come after setContent, which clears the flag.
        fitViewWidth = true;
    }

    public void setUrlClickListener(BBCodeAttachments.ImageClickListener listener) {
        this.listener = listener;
    }

    public void setContentTextSize(int unit, float size) {
        setTextSize(unit, size);
    }

    /**
     * Every picture's url in the content, in order (also when pictures are off).
     */
    public ArrayList<String> getImageUrls() {
        // A copy, so callers cannot change the list render keeps.
        return new ArrayList<String>(imageUrls);
    }

    void onUrlClick(String url, String thumbnailUrl) {
        if (listener != null) {
            listener.onImageClick(url, thumbnailUrl);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int width = w - getTotalPaddingLeft() - getTotalPaddingRight();
        // Only the setText form follows the width. The inequality check stops a second render when
        // a layout reports the same width again.
        if (fitViewWidth && width > 0 && width != contentWidth) {
            contentWidth = width;
            // Posted, so the new text is set after the current layout pass rather than during it.
            post(new Runnable() {
                @Override
                public void run() {
                    render();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            longPressed = false;
        }
        BBCodeSpans.UrlSpan span = findUrlSpan(event);
        // A link opens only on ACTION_UP, only with a UrlSpan under the finger, and only when no
        // long press fired during the gesture.
        if (action == MotionEvent.ACTION_UP && span != null && !longPressed) {
            // The view's own press and click end here: the tap belongs to the link.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            span.onClick(this);
            return true;
        }
        // Returning true for a DOWN over a link keeps the rest of the gesture coming to this view
        // even when the view is not clickable; without this the UP would never arrive.
        return super.onTouchEvent(event) || (action == MotionEvent.ACTION_DOWN && span != null);
    }

    @Override
    public boolean performLongClick() {
        longPressed = true;
        return super.performLongClick();
    }

    private BBCodeSpans.UrlSpan findUrlSpan(MotionEvent event) {
        Layout layout = getLayout();
        if (layout == null || !(getText() instanceof Spanned)) {
            return null;
        }
        // Turns the touch point into layout coordinates, taking out padding and adding the scroll
        // offset.
        int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
        int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
        int line = layout.getLineForVertical(y);
        // A touch left or right of the line's text, or below the last line, finds no span, so
        // tapping empty space beside a short link does not open it.
        if (y < 0 || y > layout.getLineBottom(line) || x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        // the character under x: the last one of the line that starts at or before it
        int offset = layout.getLineStart(line);
        for (int i = offset; i < layout.getLineEnd(line); i++) {
            if (layout.getPrimaryHorizontal(i) <= x) {
                offset = i;
            }
        }
        Spanned text = (Spanned) getText();
        BBCodeSpans.UrlSpan found = null;
        // getSpans also returns spans that only touch offset, so the check keeps only spans that
        // cover that character. If several cover it, the last one returned is used.
        for (BBCodeSpans.UrlSpan span : text.getSpans(offset, offset + 1, BBCodeSpans.UrlSpan.class)) {
            if (text.getSpanStart(span) <= offset && offset < text.getSpanEnd(span)) {
                found = span;
            }
        }
        return found;
    }

    private void render() {
        // Closing the pending loads of the earlier text keeps their results from reaching
        // PictureSpans that are about to be replaced.
        for (DataSource<CloseableReference<CloseableImage>> load : loads) {
            load.close();
        }
        loads.clear();
        imageUrls.clear();
        // &amp; is decoded last, so "&amp;lt;" becomes the text "&lt;" and not "<".
        String code = bbcode == null ? "" : bbcode.replace("\r\n", "\n").replace("&nbsp;", " ").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Each entry is {name, arg, start offset in sb}; close reads these three.
        ArrayList<Object[]> open = new ArrayList<Object[]>();
        Matcher m = TAG.matcher(code);
        int pos = 0;
        // The search restarts from pos, which jumps past an object's whole content once
        // appendObject has used it.
        while (m.find(pos)) {
            sb.append(code, pos, m.start());
            pos = m.end();
            String name = m.group(2).toLowerCase(Locale.US);
            String arg = m.group(3);
            boolean closing = m.group(1).length() > 0;
            int i = open.size() - 1;
            // For a closing tag, i moves down the stack to the nearest open tag of the same name;
            // it ends at -1 when none is open.
            while (closing && i >= 0 && !open.get(i)[0].equals(name)) {
                i--;
            }
            // For an object tag, a case-insensitive search for its own closing tag after pos
            // decides whether the tag is read as an object.
            Matcher end = OBJECTS.contains(name) ? Pattern.compile("\\[/" + name + "\\]", Pattern.CASE_INSENSITIVE).matcher(code) : null;
            // An object tag with no closing tag falls through. img, attach and the media tags are
            // not in NESTED, so their tag text stays as written.
            if (!closing && end != null && end.find(pos)) {
                appendObject(sb, name, arg, code.substring(pos, end.start()).trim());
                pos = end.end();
            } else if (!closing && name.equals("*")) {
                // A list item starts a new line with a bullet; [*] has no closing tag of its own.
                newLine(sb);
                sb.append("\u2022 ");
            } else if (!closing && NESTED.contains(name)) {
                if (BLOCKS.contains(name)) {
                    newLine(sb);
                }
                open.add(new Object[]{name, arg, sb.length()});
                if (name.equals("quote")) {
                    // The opening quote mark falls inside the quote's span, because the start
                    // offset was stored first.
                    appendMark(sb, quoteOpenRes);
                }
            } else if (closing && i >= 0) {
                // Also closes every tag opened above the match, so [b][i]x[/b] closes i, then b,
                // both ending after x.
                while (open.size() > i) {
                    close(sb, open.remove(open.size() - 1));
                }
                // The block's close has already added a line break, so a break right after the
                // closing tag in the source is skipped rather than doubled.
                if (BLOCKS.contains(name) && code.startsWith("\n", pos)) {
                    pos++;
                }
            } else if (!(closing && (NESTED.contains(name) || name.equals("*")))) {
                sb.append(m.group());
            }
        }
        sb.append(code, pos, code.length());
        // Tags never closed are closed at the end of the text, innermost first.
        while (!open.isEmpty()) {
            close(sb, open.remove(open.size() - 1));
        }
        // Trailing whitespace, including breaks added by block closes, is trimmed.
        while (sb.length() > 0 && Character.isWhitespace(sb.charAt(sb.length() - 1))) {
            sb.delete(sb.length() - 1, sb.length());
        }
        Matcher link = LINK.matcher(sb);
        while (link.find()) {
            // Text already inside a UrlSpan, such as a [url] text or an image link, is not linked
            // again.
            if (sb.getSpans(link.start(), link.end(), BBCodeSpans.UrlSpan.class).length == 0) {
                String url = link.group().startsWith("www.") ? "http://" + link.group() : link.group();
                sb.setSpan(new BBCodeSpans.UrlSpan(url, url), link.start(), link.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // With paragraphSpacing at 0 the loop never runs, so the line breaks get no ParagraphSpan.
        for (int i = 0; paragraphSpacing > 0 && i < sb.length(); i++) {
            if (sb.charAt(i) == '\n') {
                sb.setSpan(new BBCodeSpans.ParagraphSpan(paragraphSpacing), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // A SPANNABLE buffer lets load cast getText() to Spannable and set a picture's span again
        // later.
        super.setText(sb, BufferType.SPANNABLE);
    }

    /**
     * Ends an open tag {name, arg, start}: its span over what was written since.
     */
    private void close(SpannableStringBuilder sb, Object[] tag) {
        String name = (String) tag[0];
        String arg = (String) tag[1];
        int start = (Integer) tag[2];
        // The closing quote mark is added before the line break, so it still falls inside the
        // quote's span.
        if (name.equals("quote")) {
            appendMark(sb, quoteCloseRes);
        }
        if (BLOCKS.contains(name)) {
            newLine(sb);
        }
        Object span = null;
        if (name.equals("b")) {
            span = new StyleSpan(Typeface.BOLD);
        } else if (name.equals("i")) {
            span = new StyleSpan(Typeface.ITALIC);
        } else if (name.equals("u")) {
            span = new UnderlineSpan();
        } else if (name.equals("s")) {
            span = new StrikethroughSpan();
        } else if (name.equals("color") && parseColor(arg) != null) {
            span = new ForegroundColorSpan(parseColor(arg));
        } else if (name.equals("backcolor") && parseColor(arg) != null) {
            span = new BackgroundColorSpan(parseColor(arg));
        } else if (name.equals("font") && arg != null) {
            span = new TypefaceSpan(arg.trim());
        } else if (name.equals("size") && arg != null) {
            // sizeSpan returns null for sizes it does not accept, and then no span is set.
            span = sizeSpan(arg.trim().toLowerCase(Locale.US));
        } else if (name.equals("align") && arg != null) {
            String align = arg.trim().toLowerCase(Locale.US);
            // "center" centres the text and "right" maps to ALIGN_OPPOSITE; any other value is
            // left-aligned.
            span = new AlignmentSpan.Standard(align.equals("center") ? Layout.Alignment.ALIGN_CENTER
                    : align.equals("right") ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL);
        } else if (name.equals("url")) {
            // With no argument, [url]text[/url] uses its own text as the address.
            String url = (arg != null ? arg : sb.subSequence(start, sb.length()).toString()).trim();
            span = new BBCodeSpans.UrlSpan(url, url);
        } else if (name.equals("quote")) {
            // The quote span gets quoteBgColor and 8dp converted to pixels, e.g. 16 px at density
            // 2.
            span = new BBCodeSpans.QuoteSpan(quoteBgColor, Math.round(8 * getResources().getDisplayMetrics().density));
        }
        // A tag that enclosed nothing gets no span.
        if (span != null && sb.length() > start) {
            sb.setSpan(span, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void appendObject(SpannableStringBuilder sb, String name, String arg, String inner) {
        if (name.equals("attach")) {
            // The inner text is the aid. With no attachments, or an aid without a url, the tag
            // leaves nothing behind.
            BBCodeAttachments.AttachmentImage image = attachments != null ? attachments.get(inner) : null;
            if (image != null && image.url != null) {
                appendImage(sb, image.url, image.width, image.height);
            }
        } else if (name.equals("img")) {
            // [img=width,height]url[/img]
            String[] size = arg != null ? arg.split(",") : new String[0];
            // Example: [img=300,200] gives 300 x 200. Any other argument, or an unreadable number,
            // gives 0, which fit and load treat as an unknown size.
            appendImage(sb, inner, size.length == 2 ? parseInt(size[0]) : 0, size.length == 2 ? parseInt(size[1]) : 0);
        } else if (inner.length() > 0) {
            // a video or sound: a dark box with the video mark that opens the url
            int start = sb.length();
            // Video box: a 16:9 box as wide as the content, e.g. 1000 x 562 for contentWidth 1000.
            // Tapping it opens the inner url. An empty inner text adds nothing.
            sb.append('\uFFFC');
            Drawable icon = videoIconRes != 0 ? getResources().getDrawable(videoIconRes) : null;
            sb.setSpan(new BBCodeSpans.PictureSpan(contentWidth, contentWidth * 9 / 16, icon, Color.DKGRAY), start,
                    sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new BBCodeSpans.UrlSpan(inner, inner), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * A picture, or with pictures off a link text; both open url.
     */
    private void appendImage(SpannableStringBuilder sb, String url, int width, int height) {
        // The url is recorded even when pictures are off, so getImageUrls keeps every picture's
        // url.
        imageUrls.add(url);
        int start = sb.length();
        if (imageMode == IMAGE_MODE_OFF) {
            sb.append(getResources().getString(R.string.bbcode_image_link));
        } else {
            int[] size = fit(width, height);
            BBCodeSpans.PictureSpan picture = new BBCodeSpans.PictureSpan(size[0], size[1], null, Color.LTGRAY);
            sb.append('\uFFFC');
            sb.setSpan(picture, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // With a known size the box keeps its size; otherwise load resizes it from the bitmap.
            load(url, picture, width > 0 && height > 0);
        }
        // The link covers either the picture or the link text, so a tap on either opens url.
        sb.setSpan(new BBCodeSpans.UrlSpan(url, url), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * The shown size of a width x height picture; a content-wide box while the size is unknown.
     */
    private int[] fit(int width, int height) {
        if (width <= 0 || height <= 0) {
            // Example: contentWidth 1000 with no size gives a 1000 x 500 box.
            return new int[]{contentWidth, contentWidth / 2};
        }
        float density = getResources().getDisplayMetrics().density;
        // Pictures at least imageScaleSize wide once scaled by density fill the content width;
        // smaller ones are scaled by density. Example: density 2, imageScaleSize 300 and
        // contentWidth 1000: 100 x 50 becomes 200 x 100, and 600 x 300 becomes 1000 x 500.
        float scale = width * density >= imageScaleSize ? contentWidth / (float) width : density;
        // Caps a density-scaled picture at the content width. Example: 800 wide at density 2
        // becomes 1000 wide, not 1600.
        scale = Math.min(scale, contentWidth / (float) width);
        // Never 0, so a very flat picture still gets a 1-pixel box.
        return new int[]{Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale))};
    }

    private void load(String url, final BBCodeSpans.PictureSpan picture, final boolean sized) {
        DataSource<CloseableReference<CloseableImage>> source =
                Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(Uri.parse(url)), this);
        // Kept so the next render can close this load.
        loads.add(source);
        source.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                if (bitmap == null) {
                    return;
                }
                if (!sized) {
                    // With no size known beforehand, the box takes the size fit gives for the real
                    // bitmap.
                    int[] size = fit(bitmap.getWidth(), bitmap.getHeight());
                    picture.width = size[0];
                    picture.height = size[1];
                }
                // The pipeline's bitmap is only lent for this call: keep a copy at the shown size.
                Bitmap copy = Bitmap.createScaledBitmap(bitmap, picture.width, picture.height, true);
                picture.drawable = new BitmapDrawable(getResources(),
                        copy != bitmap ? copy : bitmap.copy(Bitmap.Config.ARGB_8888, false));
                // Setting the span again lays the text out anew around the new size.
                if (getText() instanceof Spannable) {
                    Spannable text = (Spannable) getText();
                    int start = text.getSpanStart(picture);
                    int end = text.getSpanEnd(picture);
                    // A start below 0 means the span is no longer in the text, for example after a
                    // new render; then only invalidate runs.
                    if (start >= 0) {
                        text.removeSpan(picture);
                        text.setSpan(picture, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                invalidate();
            }

            // On failure the placeholder box stays in place of the picture.
            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * A quote mark drawable, as high as the text.
     */
    private void appendMark(SpannableStringBuilder sb, int res) {
        if (res == 0) {
            return;
        }
        Drawable mark = getResources().getDrawable(res);
        int height = Math.round(getTextSize());
        // Keeps the drawable's aspect ratio at text height. Example: 40 px text and a 20 x 30
        // drawable give 26 x 40. A drawable with no size of its own becomes a square.
        int width = mark.getIntrinsicWidth() > 0 && mark.getIntrinsicHeight() > 0
                ? height * mark.getIntrinsicWidth() / mark.getIntrinsicHeight() : height;
        mark.setBounds(0, 0, width, height);
        int start = sb.length();
        sb.append('\uFFFC');
        sb.setSpan(new ImageSpan(mark, ImageSpan.ALIGN_BASELINE), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static void newLine(SpannableStringBuilder sb) {
        // Adds a break only when the text is non-empty and does not already end in one, so blocks
        // never start with a blank line or double a break.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
            sb.append('\n');
        }
    }

    /**
     * [size=1..7], or [size=14px] / [size=10pt].
     */
    private Object sizeSpan(String size) {
        // Keeps only the digits; none gives 0 through parseInt.
        int n = parseInt(size.replaceAll("[^0-9]", ""));
        if (size.endsWith("px")) {
            return n > 0 ? new AbsoluteSizeSpan(n, true) : null;
        } else if (size.endsWith("pt")) {
            // Points become dip at 4/3 with integer division: 10pt gives 13.
            return n > 0 ? new AbsoluteSizeSpan(n * 4 / 3, true) : null;
        }
        // Example: [size=5] gives 1.4 times the text size; values outside 1 to 7 give null.
        return n >= 1 && n <= SIZES.length ? new RelativeSizeSpan(SIZES[n - 1]) : null;
    }

    /**
     * #rgb, #rrggbb, rgb(r, g, b) or a colour name; null when unreadable.
     */
    private static Integer parseColor(String color) {
        if (color == null) {
            return null;
        }
        String c = color.trim().toLowerCase(Locale.US);
        // Example: "rgb(255, 0, 0)" gives red. Each part is passed to Color.rgb as written.
        Matcher rgb = Pattern.compile("rgb\\((\\d+),\\s*(\\d+),\\s*(\\d+)\\)").matcher(c);
        if (rgb.matches()) {
            return Color.rgb(parseInt(rgb.group(1)), parseInt(rgb.group(2)), parseInt(rgb.group(3)));
        }
        if (c.matches("#[0-9a-f]{3}")) {
            // "#f80" becomes "#ff8800", because Color.parseColor does not read the three-digit
            // form.
            c = "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
        }
        try {
            // Also reads colour names such as "red"; anything unreadable gives null.
            return Color.parseColor(c);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static int parseInt(String s) {
        try {
            // Text that is not a number, including an empty string, gives 0.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
