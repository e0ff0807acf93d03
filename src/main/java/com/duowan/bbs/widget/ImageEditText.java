/*
 * Lets the user edit text with pictures inline. Each picture is one object character carrying a
 * PicSpan whose source is the picture's uri, and a PicDrawable that draws a grey box until load
 * sets the bitmap. insertImage and setContent create pictures through createPicture; removeImage
 * and buildContent find them again by their PicSpan. load re-sets a span after decoding so the
 * line takes the picture's real height.
 */
package com.duowan.bbs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An EditText that shows pictures inline. Each picture is one object character carrying a
 * PicSpan with the picture's uri ("file:///..." or "http://..."). setContent turns
 * [attach]aid[/attach] tags into pictures; buildContent turns them back.
 */
public class ImageEditText extends EditText {

    /**
     * Only a numeric aid between the tags is matched; any other form stays as text.
     */
    private static final Pattern ATTACH_TAG = Pattern.compile("\\[attach\\](\\d+)\\[/attach\\]");
    /**
     * The one character a picture takes up in the text.
     */
    private static final String OBJECT_CHAR = "\uFFFC";

    /** The span of one inline picture; its source is the picture's uri. */
    private static class PicSpan extends ImageSpan {
        /**
         * The uri is stored as the span's source, which removeImage and buildContent use as the
         * picture's key.
         */
        PicSpan(PicDrawable drawable, String uri) {
            super(drawable, uri);
        }
    }

    /** Grey box until the bitmap arrives, then the bitmap scaled to the bounds. */
    private static class PicDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private Bitmap bitmap;

        @Override
        public void draw(Canvas canvas) {
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, getBounds(), paint);
            } else {
                // Before the bitmap arrives the bounds are filled with light grey.
                paint.setColor(0xFFE0E0E0);
                canvas.drawRect(getBounds(), paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    public ImageEditText(Context context) {
        super(context);
    }

    public ImageEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inserts the picture on a line of its own at the cursor, and puts the cursor after it.
     */
    public void insertImage(String uri) {
        Editable text = getEditableText();
        // getSelectionStart is -1 when there is no cursor, so the picture then goes at the start.
        int start = Math.max(getSelectionStart(), 0);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // A line break goes before the picture unless it already starts a line; the break after it
        // always comes.
        if (start > 0 && text.charAt(start - 1) != '\n') {
            sb.append("\n");
        }
        sb.append(createPicture(uri));
        sb.append("\n");
        text.insert(start, sb);
        // The cursor lands after the trailing break, ready for the next line.
        setSelection(start + sb.length());
    }

    /**
     * Removes every inline copy of the picture, with the line break that follows it.
     */
    public void removeImage(String uri) {
        Editable text = getEditableText();
        for (PicSpan span : text.getSpans(0, text.length(), PicSpan.class)) {
            // All copies with the same uri are removed, since the uri is the only key.
            if (uri.equals(span.getSource())) {
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                text.removeSpan(span);
                // The break after the picture is removed with it, undoing the break insertImage
                // added.
                if (end < text.length() && text.charAt(end) == '\n') {
                    end++;
                }
                text.delete(start, end);
            }
        }
    }

    /**
     * Shows bbcode with each [attach]aid[/attach] whose aid is in urls (aid => url) as the picture;
     * other tags stay as text.
     */
    public void setContent(String bbcode, HashMap<String, String> urls) {
        SpannableStringBuilder sb = new SpannableStringBuilder(bbcode == null ? "" : bbcode);
        // The matcher runs over the original string while sb shrinks, so each match's offsets are
        // moved left by shift.
        Matcher m = ATTACH_TAG.matcher(sb.toString());
        int shift = 0;
        while (m.find()) {
            String url = urls == null ? null : urls.get(m.group(1));
            if (url != null) {
                sb.replace(m.start() - shift, m.end() - shift, createPicture(url));
                // Example: "[attach]12[/attach]" is 19 characters and becomes 1, so later matches
                // move 18 to the left.
                shift += m.end() - m.start() - OBJECT_CHAR.length();
            }
        }
        setText(sb);
        // The cursor goes to the end of the text.
        setSelection(length());
    }

    /**
     * The text with each picture as [attach]aid[/attach], aid looked up by its uri (uri => aid); a
     * picture with no aid is left out.
     */
    public String buildContent(HashMap<String, String> ids) {
        final Editable text = getEditableText();
        PicSpan[] spans = text.getSpans(0, text.length(), PicSpan.class);
        // Sorted by position so that the text between pictures is copied in order.
        Arrays.sort(spans, new Comparator<PicSpan>() {
            @Override
            public int compare(PicSpan a, PicSpan b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        StringBuilder sb = new StringBuilder();
        int last = 0;
        for (PicSpan span : spans) {
            int start = text.getSpanStart(span);
            sb.append(text, last, start);
            String aid = ids == null ? null : ids.get(span.getSource());
            // A picture with no aid is left out, and so is its object character, because last
            // jumps past it either way.
            if (aid != null) {
                sb.append("[attach]").append(aid).append("[/attach]");
            }
            last = text.getSpanEnd(span);
        }
        sb.append(text, last, text.length());
        return sb.toString();
    }

    private SpannableString createPicture(String uri) {
        PicDrawable drawable = new PicDrawable();
        int width = pictureWidth();
        // Placeholder 4:3 box as wide as the view's content, e.g. 1000 x 750.
        drawable.setBounds(0, 0, width, width * 3 / 4);
        PicSpan span = new PicSpan(drawable, uri);
        SpannableString s = new SpannableString(OBJECT_CHAR);
        s.setSpan(span, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        load(span, drawable, uri, width);
        return s;
    }

    private int pictureWidth() {
        // Before layout the width is 0, so the screen width minus padding is used; the result is
        // at least 1.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels - getPaddingLeft() - getPaddingRight();
        }
        return Math.max(width, 1);
    }

    /**
     * Loads the picture through Fresco; once it arrives the span is set again so the text lays out
     * with the picture's own height.
     */
    private void load(final PicSpan span, final PicDrawable drawable, String uri, final int width) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri))
                .setResizeOptions(new ResizeOptions(width, width))
                .build();
        DataSource<CloseableReference<CloseableImage>> dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(request, null);
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                // A zero width would make the height computation below divide by zero.
                if (bitmap == null || bitmap.getWidth() == 0) {
                    return;
                }
                // The pipeline's bitmap is released after this call, so a copy is kept.
                drawable.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                // Height follows the picture's ratio: 800 x 600 at width 1000 becomes 1000 x 750.
                drawable.setBounds(new Rect(0, 0, width, width * bitmap.getHeight() / bitmap.getWidth()));
                Editable text = getEditableText();
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                // Re-setting the span makes the text lay out again with the new height; a picture
                // already deleted has a start of -1 and is left alone.
                if (start >= 0) {
                    text.removeSpan(span);
                    text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                invalidate();
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // The grey box stays in place of the picture.
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }
}
