/*
 * Static helpers that save bitmaps to disk as JPEG, encode a bitmap to PNG bytes, decode bytes
 * into a bitmap scaled to fit a box while keeping its aspect ratio, and rotate images upright. The
 * file-path orientation fix reads the EXIF orientation tag, rotates the decoded pixels, and writes
 * them back over the same path through the default saveBitmap overload, so that rewrite is a JPEG
 * at quality 100. Exceptions raised while saving are printed rather than thrown, so callers learn
 * nothing from the return.
 */
package com.velrotor.amap.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具类
 */

public class BitmapUtil {

    public BitmapUtil() {
    }

    /**
     * The method is about saving a bitmap to a file
     */
    public static void saveBitmap(Bitmap bitmap, String FilePath) {
        // Creating the stream overwrites any file already at the path, and the bitmap is encoded
        // as JPEG at the highest quality, 100.
        try {
            File fileout = new File(FilePath);
            FileOutputStream fos = new FileOutputStream(fileout);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveBitmap(Bitmap bitmap, String FilePath, int quality) {
        try {
            File fileout = new File(FilePath);
            FileOutputStream fos = new FileOutputStream(fileout);
            // The quality is passed straight to compress, which accepts values from 0 to 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveBitmap(Bitmap bitmap, String FilePath, int w, int h, int quality) {
        try {
            // Filtered scaling to exactly w by h, with no regard for aspect ratio: a 400x300
            // bitmap saved with w=h=100 is stretched to a square.
            Bitmap out = Bitmap.createScaledBitmap(bitmap, w, h, true);
            File fileout = new File(FilePath);
            FileOutputStream fos = new FileOutputStream(fileout);
            out.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
            fos.close();
            if (out != bitmap) { // 尺寸不变时缩放返回原图，不回收调用方的图片
                out.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveBitmap(Bitmap bitmap, String FilePath, int w, int h) {
        try {
            Bitmap out = Bitmap.createScaledBitmap(bitmap, w, h, true);
            File fileout = new File(FilePath);
            FileOutputStream fos = new FileOutputStream(fileout);
            // Same steps as the overload that takes a quality, but the JPEG quality is fixed at
            // 75.
            out.compress(Bitmap.CompressFormat.JPEG, 75, fos);
            fos.flush();
            fos.close();
            if (out != bitmap) { // 尺寸不变时缩放返回原图，不回收调用方的图片
                out.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The method is about converting a bitmap to PNG data
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so compress treats the quality argument only as a hint and the output
        // size does not depend on it.
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, stream);
        return stream.toByteArray();
    }

    /**
     * The method is about loading a data to a bitmap
     */
    public static Bitmap bytesToBitmap(byte[] data, Rect outPadding) {
        // decodeByteArray returns null for bytes it cannot decode, which leads to the null return
        // at the end.
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bmp != null) {
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            int newWidth = 640;
            int newHeight = 640;
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            // The smaller ratio fits the whole image inside a 640x640 box: 1280x960 gives ratios
            // 0.5 and 0.667, so scale 0.5 yields 640x480. Smaller images are enlarged the same
            // way: 320x240 gives 2.0 and 2.667, so it also becomes 640x480.
            float scale = Math.min(scaleWidth, scaleHeight);
            scaleWidth = scale;
            scaleHeight = scale;
            int scaledWidth = (int) (scaleWidth * width);
            int scaledHeight = (int) (scaleHeight * height);
            // Scaling is unfiltered (filter false), which favours speed over smoothness.
            return Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, false);
        }
        return null;
    }

    /**
     * The method is about loading a data to a bitmap
     */
    public static Bitmap bytesToBitmap(byte[] data, int w, int h) {
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bmp != null) {
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            int newWidth = w;
            int newHeight = h;
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            // The same fit as above but into a w by h box: with w=h=200, a 1000x500 image gives
            // ratios 0.2 and 0.4, so it becomes 200x100. The int casts truncate fractional sizes.
            float scale = Math.min(scaleWidth, scaleHeight);
            scaleWidth = scale;
            scaleHeight = scale;
            int scaledWidth = (int) (scaleWidth * width);
            int scaledHeight = (int) (scaleHeight * height);
            return Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, false);
        }
        return null;
    }

    /**
     * 修复图片的展示方向
     *
     * @param bitmap    原图
     * @param clockwise 为true时旋转270度，否则旋转90度
     */
    public static Bitmap fixedImage(Bitmap bitmap, boolean clockwise) {
        if (null == bitmap) return bitmap;
        // Only landscape images are rotated. Portrait and square bitmaps come back as the same
        // instance, unchanged.
        if (bitmap.getWidth() > bitmap.getHeight()) {// 宽>高 的图片，旋转90度/270度
            Matrix matrix = new Matrix();
            matrix.postRotate(clockwise ? 270 : 90);// 旋转固定角度
            // createBitmap with a rotation matrix returns a new bitmap of swapped size and leaves
            // the input untouched, so the caller still owns the original.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * 纠正照片展示方向
     *
     * @param FilePath 文件路径
     */
    public static void fixedImage(String FilePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(FilePath);
        ExifInterface exif;
        try {
            // The ExifInterface constructor throws IOException when the file cannot be read. In
            // that case degree stays 0 and nothing is written.
            exif = new ExifInterface(FilePath);
        } catch (IOException e) {
            exif = null;
            e.printStackTrace();
        }
        int degree = 0;

        if (exif != null) {
            // 读取图片中相机方向信息
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            // Only the three pure rotation values set a degree. Flipped, transposed and undefined
            // orientations fall to default, which leaves the file as it is.
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        }

        if (degree != 0) {
            Matrix m = new Matrix();
            m.postRotate(degree);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), m, true);
            // The rotated pixels overwrite the original path through the quality-100 overload, so
            // later decodes see an upright image.
            saveBitmap(rotatedBitmap, FilePath);
            // Both bitmaps are recycled after saving because neither is handed back to the caller.
            bitmap.recycle();
            rotatedBitmap.recycle();
        }
    }
}
