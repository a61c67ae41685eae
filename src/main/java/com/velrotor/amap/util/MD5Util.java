/*
 * Turns a string into its lowercase hexadecimal MD5 digest and builds random strings from digests
 * of random UUIDs; randStr instead returns a fixed four-letter uppercase string.
 */
package com.velrotor.amap.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * 获取MD5值的工具类
 */

public class MD5Util {

    /**
     * 计算字符串的md5值
     *
     * @param content 待计算的内容
     * @return 十六进制的md5值
     */
    public static String md5(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            byte[] valueBytes = md.digest(content.getBytes());
            String value = "";
            for (byte valueByte : valueBytes) {
                // Masking with 0xFF turns negative bytes positive, so -1 becomes 255 and then
                // "ff"; a single-digit result such as 10 ("a") is padded to "0a", so a digest is
                // always 32 characters.
                String hex = Integer.toHexString(0x00FF & valueByte);
                if (hex.length() == 1) {
                    hex = "0" + hex;
                }
                value += hex;
            }
            return value;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 生成一个随机字符串（随机UUID的md5值）
     */
    public static String random() {
        return md5(UUID.randomUUID().toString());
    }

    public static String randStr() {
        // The four helpers return constant characters, so every call yields the same string.
        String s = "" + firstLetter() + secondLetter() + thirdLetter() + fourthLetter();
        return s.toUpperCase();
    }

    private static char firstLetter() {
        return 'n';
    }

    private static char secondLetter() {
        return 'A';
    }

    private static char thirdLetter() {
        return 'v';
    }

    private static char fourthLetter() {
        return 'I';
    }

}
