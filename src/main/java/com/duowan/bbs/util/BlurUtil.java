/*
 * Reads all pixels into one int array, runs a sliding-window average over every row and then every
 * column, twice, and writes the array back once. One scratch buffer sized to the longer side is
 * shared by all rows and columns.
 */
package com.duowan.bbs.util;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap on the CPU: a box blur of the given radius, run twice over the rows and the
 * columns, which comes close to a gaussian blur. Meant for small bitmaps (the user centre scales
 * its cover down first).
 */
public class BlurUtil {

    /**
     * canReuseInBitmap blurs a mutable source in place; otherwise a copy is blurred and returned.
     */
    public static Bitmap blur(Bitmap source, int radius, boolean canReuseInBitmap) {
        // The source is blurred in place only when reuse is allowed and it is mutable; otherwise a
        // mutable ARGB_8888 copy is made and the source is left alone.
        Bitmap bitmap = canReuseInBitmap && source.isMutable() ? source : source.copy(Bitmap.Config.ARGB_8888, true);
        // Returns before any work, but the bitmap returned may already be that copy.
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Large enough for a row (w) or a column (h), so the same array serves both directions.
        int[] buffer = new int[Math.max(w, h)];
        for (int pass = 0; pass < 2; pass++) {
            for (int y = 0; y < h; y++) {
                // Row y starts at index y*w with step 1 over w pixels; column x starts at x with
                // step w over h pixels.
                boxBlur(pixels, y * w, 1, w, radius, buffer);
            }
            for (int x = 0; x < w; x++) {
                boxBlur(pixels, x, w, h, radius, buffer);
            }
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages each of the count pixels at start, start + step, ... with its neighbours within
     * radius, per channel; the edge pixels are repeated beyond the ends.
     */
    private static void boxBlur(int[] pixels, int start, int step, int count, int radius, int[] buffer) {
        // Running per-channel sums over the window; alpha is taken with an unsigned shift so it
        // stays within 0 to 255.
        int a = 0, r = 0, g = 0, b = 0;
        int window = radius * 2 + 1;
        for (int i = -radius; i <= radius; i++) {
            int p = pixels[start + clamp(i, count) * step];
            a += p >>> 24;
            r += (p >> 16) & 0xff;
            g += (p >> 8) & 0xff;
            b += p & 0xff;
        }
        for (int i = 0; i < count; i++) {
            // Results go to buffer, not pixels, because the step below still reads the original
            // pixel at i - radius. Integer division rounds down. Radius 1 over one channel 0, 30,
            // 60: window sums 30, 90, 150 give 10, 30, 50.
            buffer[i] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | (b / window);
            int out = pixels[start + clamp(i - radius, count) * step];
            int in = pixels[start + clamp(i + radius + 1, count) * step];
            a += (in >>> 24) - (out >>> 24);
            r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
            g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
            b += (in & 0xff) - (out & 0xff);
        }
        for (int i = 0; i < count; i++) {
            pixels[start + i * step] = buffer[i];
        }
    }

    private static int clamp(int i, int count) {
        // Edges repeat: any index below 0 reads the first pixel and any at or past count reads the
        // last.
        return i < 0 ? 0 : i >= count ? count - 1 : i;
    }
}
