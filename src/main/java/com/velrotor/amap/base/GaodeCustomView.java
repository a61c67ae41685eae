/*
 * Builds a tree of text, image and nested frame children from JSON descriptions and reports taps
 * on them to a listener. setViews or setView reads each object's "id" and "type", creates the
 * child once, and records it in mViewsMap under that id. Every later object with the same id only
 * updates the existing child's properties, so a description can be sent again to change a view in
 * place. setViewLayoutParams applies the shared layout, padding, background and click settings,
 * and the type-specific setters add text or image content; "layer" objects recurse through their
 * own "views" array. Click and long-click events find the touched child's id in mViewsMap and pass
 * it to OnEventListener together with this container's tag.
 */
package com.velrotor.amap.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.amap.util.ConvertUtil;
import com.velrotor.amap.util.GlideImageUtil;

import java.util.HashMap;
import java.util.Map;

public class GaodeCustomView extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Holds every child created so far, keyed by its JSON id, including children nested inside
     * layers. Ids are global to the container, so a nested child cannot reuse an id already taken
     * at another level.
     */
    protected Map<String, View> mViewsMap = new HashMap<>();
    /**
     * Stays null until setEventListener is called. While it is null, clicks are ignored and long
     * clicks return false.
     */
    private OnEventListener mEventListener = null;

    public GaodeCustomView(Context context) {
        this(context, null);
    }

    public GaodeCustomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public GaodeCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onClick(View v) {
        if (mEventListener != null) {
            String id = null;
            for (String key : mViewsMap.keySet()) {
                if (v == mViewsMap.get(key)) {
                    id = key;
                    break;
                }
            }
            if (id != null) {
                String tag = (String) getTag();
                mEventListener.onClick(tag, id);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (mEventListener != null) {
            String id = null;
            for (String key : mViewsMap.keySet()) {
                if (v == mViewsMap.get(key)) {
                    id = key;
                    break;
                }
            }
            if (id != null) {
                String tag = (String) getTag();
                mEventListener.onLongClick(tag, id);
                return true;
            }
        }
        return false;
    }

    public void setEventListener(OnEventListener listener) {
        mEventListener = listener;
    }

    /**
     * 设置自定义view属性
     */
    public void setViews(JSONArray views) {
        // A null or empty array does nothing. Each element goes through setView with this
        // container as parent.
        if (views != null && views.size() > 0) {
            for (int i = 0; i < views.size(); i++) {
                setView(this, views.getJSONObject(i));
            }
        }
    }
    public void setView(JSONObject view) {
        setView(this, view);
    }
    /**
     * Creation and update are separate steps. The first block adds a child only when the id is
     * new, and the second block styles whatever child is stored, whether it was just created or
     * already existed. An unknown type with a new id creates nothing, and the object is then
     * ignored. On later updates the "type" field is not read again, because the stored view's
     * class decides which setter runs.
     */
    protected void setView(FrameLayout parent, JSONObject view) {
        if (view != null && view.containsKey("id")) {
            String id = view.getString("id");
            if (!mViewsMap.containsKey(id)) {
                String type = view.getString("type");
                if ("text".equalsIgnoreCase(type)) {
                    TextView textView = new TextView(getContext());
                    textView.setTag(id);
                    parent.addView(textView);
                    mViewsMap.put(id, textView);
                } else if ("image".equalsIgnoreCase(type)) {
                    ImageView imageView = new ImageView(getContext());
                    parent.addView(imageView);
                    mViewsMap.put(id, imageView);
                } else if ("layer".equalsIgnoreCase(type)) {
                    FrameLayout frameLayout = new FrameLayout(getContext());
                    frameLayout.setTag(id);
                    parent.addView(frameLayout);
                    mViewsMap.put(id, frameLayout);
                }
            }
            if (mViewsMap.containsKey(id)) {
                View child = mViewsMap.get(id);
                // The order matters because ImageView is not a TextView and FrameLayout is
                // neither. Each stored child matches exactly one branch.
                if (child instanceof TextView) {
                    setTextView((TextView) child, view);
                } else if (child instanceof ImageView) {
                    setImageView((ImageView) child, view);
                } else if (child instanceof FrameLayout) {
                    setFrameLayout((FrameLayout) child, view);
                }
            }
        }
    }

    protected void setTextView(TextView textView, JSONObject view) {
        if (textView != null && view != null) {
            setViewLayoutParams(textView, view);
            // Gravity is reset to vertical centre on every update, so an explicit "gravity" value
            // must be sent again each time to keep it.
            textView.setGravity(Gravity.CENTER_VERTICAL);

            if (view.containsKey("text")) {
                // "text" is parsed as HTML only when "html" is true. Otherwise it is shown
                // literally.
                if (view.containsKey("html") && view.getBooleanValue("html")) {
                    textView.setText(Html.fromHtml(view.getString("text")));
                } else {
                    textView.setText(view.getString("text"));
                }
            }
            if (view.containsKey("textSize")) {
                // The size is taken as scaled pixels, because the single-argument setTextSize is
                // used, and it is not passed through dp2px.
                textView.setTextSize(view.getFloatValue("textSize"));
            }
            if (view.containsKey("textColor")) {
                // Color.parseColor throws on a string it cannot parse, so a bad colour aborts the
                // rest of this update.
                textView.setTextColor(Color.parseColor(view.getString("textColor")));
            }
            if (view.containsKey("textStyle")) {
                textView.setTypeface(convertTypeface(view.getString("textStyle")));
            }
            if (view.containsKey("textAlignment")) {
                textView.setTextAlignment(convertTextAlignment(view.getString("textAlignment")));
            }
            if (view.containsKey("ellipsize")) {
                textView.setEllipsize(convertTruncateAt(view.getString("ellipsize")));
            }
            if (view.containsKey("lines")) {
                textView.setLines(view.getIntValue("lines"));
            }
            if (view.containsKey("minLines")) {
                textView.setMinLines(view.getIntValue("minLines"));
            }
            if (view.containsKey("maxLines")) {
                textView.setMaxLines(view.getIntValue("maxLines"));
            }
            if (view.containsKey("gravity")) {
                // This raw gravity integer replaces the vertical-centre default set above.
                textView.setGravity(view.getIntValue("gravity"));
            }
        }
    }
    protected void setImageView(ImageView imageView, JSONObject view) {
        if (imageView != null && view != null) {
            setViewLayoutParams(imageView, view);

            if (view.containsKey("src")) {
                String src = view.getString("src");
                // "circle" takes precedence over "cornerRadius". The radius is converted from dp
                // to pixels before it is passed to the rounded loader.
                if (view.containsKey("circle") && view.getBooleanValue("circle")) {
                    GlideImageUtil.loadCircleImage(getContext(), src, imageView);
                } else if (view.containsKey("cornerRadius")) {
                    int cornerRadius = dp2px(view.getFloatValue("cornerRadius"));
                    GlideImageUtil.loadRoundImage(getContext(), src, imageView, cornerRadius);
                } else {
                    GlideImageUtil.loadImage(getContext(), src, imageView);
                }

            }

            if (view.containsKey("image")) {
                Bitmap bitmap = ConvertUtil.convertToBitmap(view.getString("image"));
                // Scaling happens only when both width and height are positive integers. For
                // example, width 40 and height 30 at density 2 scale the decoded bitmap to 80 by
                // 60 pixels. Fractional sizes below 1 read as 0 and skip scaling.
                if (view.containsKey("width") && view.containsKey("height")
                        && view.getIntValue("width") > 0 && view.getIntValue("height") > 0) {
                    imageView.setImageBitmap(ConvertUtil.imageScale(bitmap, dp2px(view.getFloatValue("width")), dp2px(view.getFloatValue("height"))));
                } else {
                    imageView.setImageBitmap(bitmap);
                }
            }

            if (view.containsKey("color")) {
                // Tints the image with the colour through a colour filter.
                imageView.setColorFilter(Color.parseColor(view.getString("color")));
            }

            if (view.containsKey("imageAlpha")) {
                imageView.setImageAlpha(view.getIntValue("imageAlpha"));
            }
        }
    }
    protected void setFrameLayout(FrameLayout viewGroup, JSONObject view) {
        // Layout settings are applied first, and then each entry in "views" goes through setView
        // with this layer as parent.
        if (viewGroup != null && view != null) {
            setViewLayoutParams(viewGroup, view);

            if (view.containsKey("views")) {
                JSONArray views = view.getJSONArray("views");
                if (views != null && views.size() > 0) {
                    for (int i = 0; i < views.size(); i++) {
                        setView(viewGroup, views.getJSONObject(i));
                    }
                }
            }
        }
    }
    protected void setViewLayoutParams(View target, JSONObject view) {
        if (target != null && view != null) {
            // The cast assumes the target is already attached to a FrameLayout parent, which
            // setView ensures by adding the child before styling it.
            FrameLayout.LayoutParams layoutParams = (LayoutParams) target.getLayoutParams();
            if (view.containsKey("width")) {
                int width = view.getIntValue("width");
                // A negative integer is kept as is, so -1 (MATCH_PARENT) and -2 (WRAP_CONTENT)
                // pass through. A non-negative value is treated as dp; for example, 48 at density
                // 2 becomes 96 pixels.
                layoutParams.width = width >= 0 ? dp2px(view.getFloatValue("width")) : width;
            }
            if (view.containsKey("height")) {
                int height = view.getIntValue("height");
                layoutParams.height = height >= 0 ? dp2px(view.getFloatValue("height")) : height;
            }
            if (view.containsKey("layoutGravity")) {
                layoutParams.gravity = view.getIntValue("layoutGravity");
            }
            if (view.containsKey("marginLeft")) {
                layoutParams.leftMargin = dp2px(view.getFloatValue("marginLeft"));
            }
            if (view.containsKey("marginTop")) {
                layoutParams.topMargin = dp2px(view.getFloatValue("marginTop"));
            }
            if (view.containsKey("marginRight")) {
                layoutParams.rightMargin = dp2px(view.getFloatValue("marginRight"));
            }
            if (view.containsKey("marginBottom")) {
                layoutParams.bottomMargin = dp2px(view.getFloatValue("marginBottom"));
            }
            // The modified params are set again so the parent lays the view out with the new
            // values.
            target.setLayoutParams(layoutParams);

            // A padding side that is absent keeps its current value, so updates can change one
            // side alone.
            target.setPadding(view.containsKey("paddingLeft") ? dp2px(view.getFloatValue("paddingLeft")) : target.getPaddingLeft(),
                    view.containsKey("paddingTop") ? dp2px(view.getFloatValue("paddingTop")) : target.getPaddingTop(),
                    view.containsKey("paddingRight") ? dp2px(view.getFloatValue("paddingRight")) : target.getPaddingRight(),
                    view.containsKey("paddingBottom") ? dp2px(view.getFloatValue("paddingBottom")) : target.getPaddingBottom());

            if (view.containsKey("visible")) {
                // false maps to INVISIBLE rather than GONE, so the view still takes up its space.
                target.setVisibility(view.getBooleanValue("visible") ? View.VISIBLE : View.INVISIBLE);
            }
            if (view.containsKey("alpha")) {
                target.setAlpha(view.getFloatValue("alpha"));
            }
            if (view.containsKey("backgroundColor")) {
                // The corner radius and border have effect only when "backgroundColor" is present.
                // A border also needs both "borderColor" and "borderWidth".
                GradientDrawable drawable = new GradientDrawable();
                if (view.containsKey("cornerRadius")) {
                    drawable.setCornerRadius(dp2px(view.getFloatValue("cornerRadius")));
                }
                if (view.containsKey("borderColor") && view.containsKey("borderWidth")) {
                    drawable.setStroke(dp2px(view.getFloatValue("borderWidth")), Color.parseColor(view.getString("borderColor")));
                }
                drawable.setColor(Color.parseColor(view.getString("backgroundColor")));
                target.setBackground(drawable);
            }
            if (view.containsKey("rotation")) {
                target.setRotation(view.getFloatValue("rotation"));
            }
            if (view.containsKey("rotationX")) {
                target.setRotationX(view.getFloatValue("rotationX"));
            }
            if (view.containsKey("rotationY")) {
                target.setRotationY(view.getFloatValue("rotationY"));
            }

            if (view.containsKey("clickable")) {
                boolean clickable = view.getBooleanValue("clickable");
                target.setClickable(clickable);
                // Setting the listener to null when false also makes the view stop reporting
                // clicks. setOnClickListener makes the view clickable again whenever a listener is
                // given.
                target.setOnClickListener(clickable ? this : null);
            }
            if (view.containsKey("longClickable")) {
                boolean longClickable = view.getBooleanValue("longClickable");
                target.setLongClickable(longClickable);
                target.setOnLongClickListener(longClickable ? this : null);
            }
        }
    }

    protected int dp2px(float dpValue) {
        // The cast truncates toward zero. For example, 1.5 dp at density 2.75 is 4.125 and becomes
        // 4 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getContext().getResources().getDisplayMetrics());
    }
    /**
     * Matching ignores case. Null or any unknown style gives the default normal typeface.
     */
    protected Typeface convertTypeface(String textStyle) {
        if ("bold".equalsIgnoreCase(textStyle)) {
            return Typeface.defaultFromStyle(Typeface.BOLD);
        } else if ("italic".equalsIgnoreCase(textStyle)) {
            return Typeface.defaultFromStyle(Typeface.ITALIC);
        } else if ("bold_italic".equalsIgnoreCase(textStyle)) {
            return Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
        }
        return Typeface.defaultFromStyle(Typeface.NORMAL);

    }
    /**
     * "right" maps to the end of the text direction, and "center" to centre. Every other value,
     * null included, maps to the start.
     */
    protected int convertTextAlignment(String alignment) {
        if ("center".equalsIgnoreCase(alignment)) {
            return View.TEXT_ALIGNMENT_CENTER;
        } else if ("right".equalsIgnoreCase(alignment)) {
            return View.TEXT_ALIGNMENT_TEXT_END;
        }

        return View.TEXT_ALIGNMENT_TEXT_START;
    }

    /**
     * Null or any value other than start, middle or marquee falls back to END.
     */
    protected TextUtils.TruncateAt convertTruncateAt(String ellipsize) {
        if ("start".equalsIgnoreCase(ellipsize)) {
            return TextUtils.TruncateAt.START;
        } else if ("middle".equalsIgnoreCase(ellipsize)) {
            return TextUtils.TruncateAt.MIDDLE;
        } else if ("marquee".equalsIgnoreCase(ellipsize)) {
            return TextUtils.TruncateAt.MARQUEE;
        }
        return TextUtils.TruncateAt.END;
    }

    /**
     * viewTag is this container's tag. widgetId is the JSON "id" of the child that was touched.
     */
    public interface OnEventListener {
        void onClick(String viewTag, String widgetId);
        void onLongClick(String viewTag, String widgetId);

    }

}
