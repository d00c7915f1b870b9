/*
 * Tests how CacheFileHelper names cached files and how ImageManager reads a GIF's width and
 * height. The file helper writes ASCII text followed by raw bytes into a temporary file, so a test
 * can build an image header byte by byte.
 */
package com.dalvevan.beluga.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cache file naming and the GIF header size. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /** A file of the given text followed by the given bytes. */
    private String file(String text, int... tail) throws Exception {
        File file = mTmp.newFile();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        for (int b : tail) {
            // write(int) stores only the low 8 bits, so 0x80 to 0xFF become single bytes.
            out.write(b);
        }
        out.close();
        return file.getAbsolutePath();
    }

    @Test
    public void cacheFileIsTheMd5OfTheUrlInTheAlbum() throws Exception {
        String url = "http://ad.adnetwork.example/img/splash1.png?v=2";
        // The expected name is the MD5 of the URL's UTF-8 bytes.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
        File file = CacheFileHelper.getCacheFile(url);
        // BigInteger(1, …) reads the digest as positive, and %032x pads it to 32 hex digits with
        // leading zeros kept.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), file.getName());
        assertEquals(new File(ResourceUtil.ALBUM_PATH), file.getParentFile());
        assertFalse(file.getName().equals(CacheFileHelper.getCacheFile(url + "3").getName()));
        // An empty URL has no cache file and is reported as absent.
        assertNull(CacheFileHelper.getCacheFile(""));
        assertFalse(CacheFileHelper.isCacheFileExist(""));

        assertFalse(CacheFileHelper.isCacheFileExist(url));
        // Creates the album folder and an empty file so the existence check flips to true; the
        // finally block deletes the file again.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        try {
            assertTrue(CacheFileHelper.isCacheFileExist(url));
        } finally {
            file.delete();
        }
    }

    @Test
    public void gifSizeIsReadLittleEndianFromTheHeader() throws Exception {
        // 640 = 0x0280 and 480 = 0x01E0: low bytes above 0x7F must not turn negative
        String path = file("GIF89a", 0x80, 0x02, 0xE0, 0x01, 0x00, 0x3B);
        assertArrayEquals(new int[] {640, 480}, ImageManager.getGifFileWidthAndHeight(path));
    }

    @Test
    public void nonGifOrShortHeaderHasNoSize() throws Exception {
        // A PNG signature gives null even though six more bytes follow it.
        assertNull(ImageManager.getGifFileWidthAndHeight(file("\u0089PNG", 0x0D, 0x0A, 0x1A, 0x0A, 0, 0)));
        // A GIF signature followed by only 3 of the 4 size bytes gives null.
        assertNull(ImageManager.getGifFileWidthAndHeight(file("GIF89a", 0x10, 0x00, 0x10)));
        // A missing file gives null rather than an exception.
        assertNull(ImageManager.getGifFileWidthAndHeight(mTmp.getRoot() + "/missing.gif"));
    }
}
