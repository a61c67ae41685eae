/*
 * Wraps Glide loads of URLs or resource ids, either into an ImageView or into a callback that
 * receives a Bitmap, with center crop, circle crop or rounded corners. The callback variants
 * deliver a bitmap on success and null on failure or empty input; the Drawable-based ones convert
 * Glide's result through getBitmapFromDrawable. The rounded-corner loads build a
 * GlideRoundTransform, set which corners are rounded and apply it as the bitmap transform. That
 * transform center-crops to the target size, paints the crop into a rounded rectangle, then
 * squares off any corner whose flag is false. Its equals, hashCode and disk cache key are built
 * from the radius and the flags, so transforms configured differently are cached apart.
 */
package com.velrotor.amap.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.security.MessageDigest;

/**
 * Glide
 */

public class GlideImageUtil {

    /*Drawable 转 Bitmap
     * @param drawable*/
    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable hands back its own bitmap without copying, so the caller shares that
        // bitmap with the drawable.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        try {
            // Any other drawable is rasterised at its intrinsic size. A drawable with no intrinsic
            // size reports -1, createBitmap then throws, and the catch returns null.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds are set to the full canvas so that draw fills the whole bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void loadImage(Context context, String url, ImageView imageView) {
        // centerCrop fills the view and cuts off whatever overflows it.
        Glide.with(context)
                .load(url)
                .centerCrop()
                .into(imageView);
    }

    public static void loadImage(Context context, int id, ImageView imageView) {
        Glide.with(context)
                .load(id)
                .centerCrop()
                .into(imageView);
    }

    public static void loadImage(Context context, String url, final OnGlideImageListener listener) {
        // A null or empty URL calls the listener with null at once, on the caller's thread.
        // Otherwise the listener is called later, when Glide finishes.
        if (!TextUtils.isEmpty(url)) {
            RequestBuilder builder = Glide.with(context)
                    .load(url)
                    .centerCrop();

            SimpleTarget<Drawable> simpleTarget = new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                    if (listener != null) {
                        // The bitmap passed on can itself be null if the drawable cannot be
                        // rasterised.
                        listener.onGlideImage(getBitmapFromDrawable(drawable));
                    }
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    if (listener != null) {
                        listener.onGlideImage(null);
                    }
                }
            };

            builder.into(simpleTarget);
        } else {
            if (listener != null) {
                listener.onGlideImage(null);
            }
        }
    }

    /**
     * 预下载大图的方法
     *
     * @param context  上下文
     * @param config   配置
     * @param listener 回调
     */
    public static void preloadImage(Context context, JSONObject config, final OnGlideImageListener listener) {
        // The config must contain an "image" key. A null config or a missing key produces an
        // immediate null callback.
        if (config != null && config.containsKey("image")) {
            RequestOptions options = new RequestOptions();
            // getIntValue returns 0 for a missing key, so a missing or non-positive side copies
            // the other one: width 300 with no height becomes 300x300. If both sides are 0 or
            // less, no override is set and Glide's default sizing is used.
            if (config.containsKey("width") || config.containsKey("height")) {
                int width = config.getIntValue("width");
                int height = config.getIntValue("height");
                if (width > 0 && height <=0){
                    height = width;
                }
                if (width <=0 && height > 0){
                    width = height;
                }
                if (width > 0 && height > 0){
                    options.override(width, height);
                }
            }
            boolean centerCrop = false;
            if (config.containsKey("centerCrop")) {// 设置了centerCrop参数
                centerCrop = config.getBooleanValue("centerCrop");
            } else {// 未设置的情况下默认为true
                centerCrop = true;
            }
            if (centerCrop) {
                options.centerCrop();
            }
            String url = config.getString("image");
            // asBitmap makes Glide decode straight to a Bitmap, so no Drawable conversion is
            // needed here.
            Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .apply(options)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            if (listener != null) {
                                listener.onGlideImage(resource);
                            }
                        }

                        // Clearing the request sends nothing to the listener.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            if (listener != null) {
                                listener.onGlideImage(null);
                            }
                        }
                    });
        } else {
            if (listener != null) {
                listener.onGlideImage(null);
            }
        }
    }

    /**
     * Glide 加载图片的回调。网络图片
     * <p>
     * 处理加载成功后的图片
     */

    public interface OnGlideImageListener {
        /**
         * Receives the loaded bitmap, or null when the input is empty or the load fails.
         */
        void onGlideImage(Bitmap bitmap);
    }

    /**
     * 圆形处理
     */
    public static void loadCircleImage(Context context, String url, ImageView imageView) {
        // CircleCrop crops the image to a centred circle.
        RequestOptions requestOptions = RequestOptions.bitmapTransform(new CircleCrop());
        Glide.with(context)
                .load(url)
                .apply(requestOptions)
                .into(imageView);
    }

    /**
     * 圆形处理
     */
    public static void loadCircleImage(Context context, int id, ImageView imageView) {
        RequestOptions requestOptions = RequestOptions.bitmapTransform(new CircleCrop());
        Glide.with(context)
                .load(id)
                .apply(requestOptions)
                .into(imageView);
    }

    /**
     * 圆形处理
     */
    public static void loadCircleImage(Context context, String url, final OnGlideImageListener listener) {
        // Same contract as the URL listener variant of loadImage, but with a circular crop and no
        // centerCrop.
        if (!TextUtils.isEmpty(url)) {
            RequestOptions requestOptions = RequestOptions.bitmapTransform(new CircleCrop());
            RequestBuilder builder = Glide.with(context)
                    .load(url)
                    .apply(requestOptions);

            SimpleTarget<Drawable> simpleTarget = new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                    if (listener != null) {
                        listener.onGlideImage(getBitmapFromDrawable(drawable));
                    }
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    if (listener != null) {
                        listener.onGlideImage(null);
                    }
                }
            };

            builder.into(simpleTarget);
        } else if (listener != null) {
            listener.onGlideImage(null);
        }
    }

    /**
     * 圆角，四个角
     */
    public static void loadRoundImage(Context context, String url, ImageView imageView) {
        // The default radius is 12 dp; GlideRoundTransform converts dp to pixels.
        loadRoundImage(context, url, imageView, 12);
    }

    /**
     * 圆角，四个角
     */
    public static void loadRoundImage(Context context, String url, ImageView imageView, int radius) {
        // All four corners are rounded.
        loadRoundImage(context, url, imageView, radius,
                true, true, true, true);
    }

    /**
     * 圆角，四个角
     */
    public static void loadRoundImage(Context context, String url, ImageView imageView,
                                      boolean leftTopRound, boolean rightTopRound, boolean leftBottomRound, boolean rightBottomRound) {
        // Uses the default 12 dp radius with the corners the caller picks.
        loadRoundImage(context, url, imageView, 12,
                leftTopRound, rightTopRound, leftBottomRound, rightBottomRound);
    }

    /**
     * 圆角，四个角
     */
    public static void loadRoundImage(Context context, String url, ImageView imageView, int radius,
                                      boolean leftTopRound, boolean rightTopRound, boolean leftBottomRound, boolean rightBottomRound) {
        // The radius and the corner flags set here all enter the transform's cache key, so each
        // combination is cached on its own.
        GlideRoundTransform glideRoundTransform = new GlideRoundTransform(context, radius);
        glideRoundTransform.setLeftTopRound(leftTopRound);
        glideRoundTransform.setRightTopRound(rightTopRound);
        glideRoundTransform.setLeftBottomRound(leftBottomRound);
        glideRoundTransform.setRightBottomRound(rightBottomRound);
        RequestOptions requestOptions = RequestOptions.bitmapTransform(glideRoundTransform);
        Glide.with(context)
                .load(url)
                .apply(requestOptions)
                .into(imageView);
    }

    /**
     * 圆角，四个角
     */
    public static void loadRoundImage(Context context, String url, int radius, final OnGlideImageListener listener) {
        // Rounds all four corners. An empty URL gives an immediate null callback, as in the other
        // listener variants.
        if (!TextUtils.isEmpty(url)) {
            GlideRoundTransform glideRoundTransform = new GlideRoundTransform(context, radius);
            glideRoundTransform.setLeftTopRound(true);
            glideRoundTransform.setRightTopRound(true);
            glideRoundTransform.setLeftBottomRound(true);
            glideRoundTransform.setRightBottomRound(true);
            RequestOptions requestOptions = RequestOptions.bitmapTransform(glideRoundTransform);
            RequestBuilder builder = Glide.with(context)
                    .load(url)
                    .apply(requestOptions);
            SimpleTarget<Drawable> simpleTarget = new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                    if (listener != null) {
                        listener.onGlideImage(getBitmapFromDrawable(drawable));
                    }
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    if (listener != null) {
                        listener.onGlideImage(null);
                    }
                }
            };

            builder.into(simpleTarget);
        } else if (listener != null) {
            listener.onGlideImage(null);
        }
    }

    /**
     * 圆角，四个角
     */
    public static void loadRoundImage(Context context, int id, ImageView imageView) {
        // Resource-id counterpart of the URL overload, with the same 12 dp default.
        loadRoundImage(context, id, imageView, 12);
    }

    /**
     * 圆角，四个角
     */
    public static void loadRoundImage(Context context, int id, ImageView imageView, int radius) {
        // All four corners are rounded.
        loadRoundImage(context, id, imageView, radius,
                true, true, true, true);
    }

    /**
     * 圆角，四个角
     */
    public static void loadRoundImage(Context context, int id, ImageView imageView,
                                      boolean leftTopRound, boolean rightTopRound, boolean leftBottomRound, boolean rightBottomRound) {
        // Uses the default 12 dp radius with the corners the caller picks.
        loadRoundImage(context, id, imageView, 12,
                leftTopRound, rightTopRound, leftBottomRound, rightBottomRound);
    }

    /**
     * 圆角，四个角
     */
    public static void loadRoundImage(Context context, int id, ImageView imageView, int radius,
                                      boolean leftTopRound, boolean rightTopRound, boolean leftBottomRound, boolean rightBottomRound) {
        // Same steps as the URL overload, but loads a resource id.
        GlideRoundTransform glideRoundTransform = new GlideRoundTransform(context, radius);
        glideRoundTransform.setLeftTopRound(leftTopRound);
        glideRoundTransform.setRightTopRound(rightTopRound);
        glideRoundTransform.setLeftBottomRound(leftBottomRound);
        glideRoundTransform.setRightBottomRound(rightBottomRound);
        RequestOptions requestOptions = RequestOptions.bitmapTransform(glideRoundTransform);
        Glide.with(context)
                .load(id)
                .apply(requestOptions)
                .into(imageView);
    }

    /*定义圆角图片样式*/
    public static class GlideRoundTransform extends BitmapTransformation {

        /**
         * Appended to ID, so changing it changes every cache key this transform produces.
         */
        private static final int VERSION = 1;
        private static final String ID = GlideRoundTransform.class.getName() + VERSION;
        private static final byte[] ID_BYTES = ID.getBytes(CHARSET);

        /**
         * Stored in pixels once the constructor has applied display density.
         */
        private float radius = 0f;
        // 四个角哪些角需要处理圆角, 默认需要
        private boolean leftTopRound = true;
        private boolean rightTopRound = true;
        private boolean rightBottomRound = true;
        private boolean leftBottomRound = true;

        public GlideRoundTransform(Context context) {
            // Defaults to a 4 dp radius.
            this(context, 4);
        }

        public GlideRoundTransform(Context context, int dp) {
            super();
            // Uses the system display density, not the context's: 12 dp at density 3.0 becomes 36
            // px.
            this.radius = Resources.getSystem().getDisplayMetrics().density * dp;
        }

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            // Center-cropping first makes the rounded corners fall on the visible edges of the
            // output at the target size.
            return roundCrop(pool, TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight));
        }

        /*处理图片圆角和显示状态*/
        private Bitmap roundCrop(BitmapPool pool, Bitmap source) {
            if (source == null) {
                return null;
            }

            // A same-sized ARGB_8888 bitmap is reused from Glide's pool when one is available, to
            // avoid a new allocation; otherwise a fresh one is created.
            Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            // A CLAMP shader paints source pixels at the same coordinates, so any shape drawn with
            // this paint shows the source image beneath it.
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
            // Only the area inside the rounded rectangle is painted, so the corner areas outside
            // the curve stay unpainted.
            canvas.drawRoundRect(rectF, radius, radius, paint);
            // 左上
            if (!leftTopRound) {
                // Fills a radius-sized square in the corner with source pixels, restoring a sharp
                // corner; with a 36 px radius it covers 0 to 36 on both axes.
                canvas.drawRect(0, 0, radius, radius, paint);
            }
            // 右上
            if (!rightTopRound) {
                canvas.drawRect(canvas.getWidth() - radius, 0, canvas.getWidth(), radius, paint);
            }
            // 左下
            if (!leftBottomRound) {
                canvas.drawRect(0, canvas.getHeight() - radius, radius, canvas.getHeight(), paint);
            }
            // 右下
            if (!rightBottomRound) {
                canvas.drawRect(canvas.getWidth() - radius, canvas.getHeight() - radius, canvas.getWidth(), canvas.getHeight(), paint);
            }
            return result;
        }

        // 圆角半径和四个角不同的变换不共用缓存
        private String key() {
            // With a 36 px radius and every flag true, this gives ID followed by
            // "36.0truetruetruetrue".
            return ID + radius + leftTopRound + rightTopRound + rightBottomRound + leftBottomRound;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            // Two instances with the same radius and flags compare equal, so Glide can share
            // memory-cache entries between them.
            return o instanceof GlideRoundTransform && key().equals(((GlideRoundTransform) o).key());
        }

        @Override
        public int hashCode() {
            return key().hashCode();
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            // Writes the ID bytes and then the full key, which already includes the ID, so
            // disk-cache entries differ by radius and corner flags.
            messageDigest.update(ID_BYTES);
            messageDigest.update(key().getBytes(CHARSET));
        }

        /**
         * Only false changes the drawing, by squaring that corner; true keeps the curve from
         * drawRoundRect.
         */
        public void setLeftTopRound(boolean leftTopRound) {
            this.leftTopRound = leftTopRound;
        }

        public void setRightTopRound(boolean rightTopRound) {
            this.rightTopRound = rightTopRound;
        }

        public void setRightBottomRound(boolean rightBottomRound) {
            this.rightBottomRound = rightBottomRound;
        }

        public void setLeftBottomRound(boolean leftBottomRound) {
            this.leftBottomRound = leftBottomRound;
        }

    }

}
