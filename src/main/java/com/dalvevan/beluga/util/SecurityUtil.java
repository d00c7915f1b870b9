/*
 * Turns a string into the lowercase hex form of the MD5 digest of its UTF-8 bytes. md5String
 * rejects empty input, the String overload encodes, the byte overload digests and asHexString
 * formats the result. Encoding and digest failures are caught and show up as a null result.
 */
package com.dalvevan.beluga.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SecurityUtil {

    private static final String TAG = "SecurityUtil";

    /**
     * Writes two lowercase hex digits per byte, so a 16-byte digest gives 32 characters. %02x
     * formats a negative byte as unsigned, so (byte) -1 gives ff.
     */
    private static String asHexString(byte[] bytes) {
        String hex = null;
        if (bytes != null) {
            final StringBuilder builder = new StringBuilder();
            for (final byte b : bytes) {
                builder.append(String.format("%02x", b));
            }
            hex = builder.toString();
        }
        return hex;
    }

    /**
     * MD5
     *
     * @param data data to digest
     * @return MD5 digest, or null on error
     */
    private static byte[] md5(byte[] data) {
        byte[] md5 = null;
        if (data == null) return md5;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(data);
            md5 = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return md5;
    }


    /**
     * The caller must pass non-null data, because a null throws from getBytes and is not caught
     * here. md5String checks for this first.
     */
    private static byte[] md5(String data) {
        byte[] datas = null;
        try {
            datas = md5(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return datas;
    }
    

    public static String md5String(String data) {
        LogHelper.d(TAG, "md5String : " + data);
        String datas;
        // Null and empty input both return null rather than a digest.
        if (TextUtils.isEmpty(data)) {
            datas = null;
        } else {
            datas = asHexString(md5(data));
        }
        return datas;
    }
}
