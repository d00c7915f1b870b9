package com.dalvevan.beluga.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Bitmap checks and GIF loading for the ad views.
 */
public class ImageManager {

    private static final String TAG = ImageManager.class.getSimpleName();

    /**
     * GIF header: "GIF87a"/"GIF89a", then the logical screen width and height, each 16-bit
     * little-endian, at bytes 6..9.
     */
    private static final int GIF_HEADER_LENGTH = 10;

    /**
     * A bitmap can be drawn or recycled only while it is non-null, not recycled and not empty.
     */
    public static boolean isBitmapAvailable(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0
                && bitmap.getHeight() > 0;
    }

    /**
     * Opens a GIF for decoding, buffered so it supports mark/reset.
     *
     * @param path        a local file path, or a URL when isLocalFile is false
     * @param isLocalFile whether path names a local file (the cache files do)
     * @return the stream, which the caller closes, or null when it cannot be opened
     */
    public static InputStream fetchGifImage(String path, boolean isLocalFile) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        InputStream is = null;
        try {
            is = new BufferedInputStream(isLocalFile ? new FileInputStream(path)
                    : new URL(path).openStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogHelper.d(TAG, "fetchGifImage " + path + " opened : " + (is != null));
        return is;
    }

    /**
     * @return {width, height} from the GIF header of the file, or null when it is missing or not a
     *         GIF
     */
    public static int[] getGifFileWidthAndHeight(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        int[] result = null;
        InputStream is = null;
        try {
            is = new FileInputStream(path);
            byte[] header = new byte[GIF_HEADER_LENGTH];
            int read = 0;
            int count;
            while (read < header.length
                    && (count = is.read(header, read, header.length - read)) != -1) {
                read += count;
            }
            if (read == header.length && header[0] == 'G' && header[1] == 'I' && header[2] == 'F') {
                result = new int[] {
                        BitUtil.byteToInt(new byte[] { header[6], header[7] }),
                        BitUtil.byteToInt(new byte[] { header[8], header[9] }) };
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
