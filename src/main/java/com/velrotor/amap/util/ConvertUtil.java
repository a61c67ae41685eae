/*
 * Converts between base64 image text and Bitmaps, and scales, rounds or rotates Bitmaps. Decoding
 * accepts text with or without a data-URI prefix. Encoding compresses at quality 100 and adds a
 * JPEG or PNG prefix. Every method returns null for a null bitmap or empty text instead of
 * throwing.
 */
package com.velrotor.amap.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * 图片转换工具类
 * 交给JS的图片为 data:image/...;base64, 开头的base64文本，JS传回的"image"字段也按此读取（前缀可有可无）
 */
public class ConvertUtil {

    /**
     * base64文本转Bitmap，无法读取时返回null
     */
    public static Bitmap convertToBitmap(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return null;
        }
        if (base64.startsWith("data:")) {
            // Everything up to and including the first comma is dropped:
            // "data:image/png;base64,QUJD" becomes "QUJD". With no comma, indexOf gives -1 and
            // substring(0) keeps the whole text.
            base64 = base64.substring(base64.indexOf(',') + 1);
        }
        try {
            // Bad base64 throws IllegalArgumentException and gives null below. Bytes that decode
            // but are not an image also give null, from decodeByteArray.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Bitmap转JPEG的base64文本
     */
    public static String convertBitmap(Bitmap bitmap) {
        // JPEG has no alpha channel, so transparent pixels are lost; use convertPNGBitmap to keep
        // them.
        return convertBitmap(bitmap, Bitmap.CompressFormat.JPEG, "data:image/jpeg;base64,");
    }

    /**
     * Bitmap转PNG的base64文本
     */
    public static String convertPNGBitmap(Bitmap bitmap) {
        return convertBitmap(bitmap, Bitmap.CompressFormat.PNG, "data:image/png;base64,");
    }

    private static String convertBitmap(Bitmap bitmap, Bitmap.CompressFormat format, String prefix) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value.
        bitmap.compress(format, 100, out);
        // NO_WRAP keeps line breaks out of the text, so it stays one valid data URI.
        return prefix + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * 缩放到指定宽高
     */
    public static Bitmap imageScale(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        // Width and height are taken as given, so the aspect ratio can change; true turns on
        // filtering.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * 圆角
     */
    public static Bitmap imageRoundCorner(Bitmap bitmap, float radius) {
        if (bitmap == null) {
            return null;
        }
        // A fresh ARGB_8888 bitmap lets the cut-off corners stay transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        // Order matters: the rounded rectangle is drawn first as a mask, then SRC_IN keeps source
        // pixels only where the mask was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * 缩放到指定宽高后旋转（度）
     */
    public static Bitmap imageScaleRotate(Bitmap bitmap, int width, int height, float degrees) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // The factors are target over source, for example 200x100 to 100x100 gives 0.5 and 1.0.
        // The float cast avoids integer division to 0.
        matrix.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Rotation applies after scaling. The result takes the rotated bounds, so 90 degrees swaps
        // width and height.
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 旋转（度）
     */
    public static Bitmap imageRotate(Bitmap bitmap, float degrees) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The output grows to hold the rotated bounds, so any angle that is not a multiple of 90
        // gives a larger bitmap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
