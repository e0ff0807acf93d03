/*
 * Shrinks an image file to fit a box by decoding it at a power-of-two sample size, scaling the
 * rest exactly, and saving a JPEG at quality 85 to a new file; three more methods pass straight
 * through to CacheManager.
 */
package com.duowan.bbs.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.duowan.util.CacheManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image compression for uploads, and the file helpers of the cache settings.
 */
public class ImageCompressor {

    /**
     * Writes a JPEG copy of the image at src, scaled down to fit maxWidth x maxHeight (never scaled
     * up), into the directory dstDir and returns its path. Throws if src cannot be decoded.
     */
    public static String compress(String src, String dstDir, int maxWidth, int maxHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions into outWidth and outHeight; no pixels are
        // decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        // Example: 4000x3000 into 1280x1280 gives scale min(1, 0.32, 0.4267) = 0.32, so 1280x960;
        // an 800x600 source keeps scale 1.
        float scale = Math.min(1f, Math.min((float) maxWidth / options.outWidth, (float) maxHeight / options.outHeight));
        int width = Math.max(1, Math.round(options.outWidth * scale));
        int height = Math.max(1, Math.round(options.outHeight * scale));
        // Decode at the largest power-of-two reduction that is still no smaller than the target.
        int sampleSize = 1;
        // For that example: 4000/2 >= 1280 and 3000/2 >= 960 give 2; 4000/4 < 1280 stops the loop,
        // so the decode is about 2000x1500.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(src, options);
        if (bitmap == null) {
            throw new IOException("can not decode " + src);
        }
        // The decoded size need not match the target exactly, so a final filtered scale reaches
        // it; the intermediate bitmap is recycled at once.
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            bitmap.recycle();
            bitmap = scaled;
        }

        // The return value is ignored; if the directory still does not exist, opening the stream
        // throws.
        new File(dstDir).mkdirs();
        // The name keeps the source's full file name, extension included, then adds .jpg, with the
        // current time in front to keep names apart.
        File out = new File(dstDir, System.currentTimeMillis() + "_" + new File(src).getName() + ".jpg");
        FileOutputStream stream = new FileOutputStream(out);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
        } finally {
            // Runs even if compress throws, so the stream is closed and the bitmap freed either
            // way.
            stream.close();
            bitmap.recycle();
        }
        return out.getAbsolutePath();
    }

    /**
     * These three forward to CacheManager unchanged.
     */
    public static void deleteDir(String path) {
        CacheManager.deleteRecursively(path);
    }

    public static long getDirSize(File dir) {
        return CacheManager.getFileSize(dir);
    }

    public static String formatSize(long size) {
        return CacheManager.formatSize(size);
    }
}
