/*
 * Looks up resource ids by name in the app's own package, decodes bitmaps from the assets folder
 * and builds default show and hide animations for full-screen, splash-window and bottom views.
 * Each lookup catches its own exceptions and returns a sentinel instead of throwing: -1 for ids,
 * null for bitmaps and animations. Callers must check the result. All methods are static and keep
 * no state apart from constants.
 */
package com.dalvevan.beluga.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.io.InputStream;

public class ResourceUtil {

    /**
     * Sentinel for a failed lookup, also used for view and drawable ids. It differs from 0, which
     * getIdentifier returns when no resource of that name and type exists.
     */
    private static final int DEFAULT_LAYOUT_ID = -1;

    /**
     * Evaluated once when the class loads, so it does not follow later changes of the storage
     * root. It ends with a slash so a file name can be appended directly.
     */
    public static final String ALBUM_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/myalbum/";

    /**
     * find layout id using layout name.
     *
     * @param context    host context
     * @param layoutName layout name
     * @return the found layout id, 0 if not found, DEFAULT_LAYOUT_ID on error
     */
    public static int findLayoutIdByName(Context context, String layoutName) {
        // Stays -1 only if getIdentifier throws, for example on a null context. Unlike the other
        // lookups, this one has no early check for a null context or an empty name.
        int intLayoutId = DEFAULT_LAYOUT_ID;

        try {
            intLayoutId =
                    context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return intLayoutId;
    }

    /**
     * find view id using view name.
     *
     * @param context  host context
     * @param viewName view name
     * @return the found view id, 0 if not found, DEFAULT_LAYOUT_ID on invalid input or error
     */
    public static int findViewIdByName(Context context, String viewName) {
        int intViewId = DEFAULT_LAYOUT_ID;
        // A null context or an empty name returns -1 without touching resources.
        if (context == null || TextUtils.isEmpty(viewName)) return intViewId;
        try {
            intViewId = context.getResources().getIdentifier(viewName, "id", context.getPackageName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return intViewId;
    }

    /**
     * Same contract as findViewIdByName but for the drawable type: -1 for a null context, an empty
     * name or an exception, and 0 when no drawable of that name exists.
     */
    public static int findDrawableIdByName(Context context, String drawableName) {
        int intDrawableId = DEFAULT_LAYOUT_ID;
        if (context == null || TextUtils.isEmpty(drawableName)) return intDrawableId;
        try {
            intDrawableId = context.getResources().getIdentifier(
                    drawableName, "drawable", context.getPackageName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return intDrawableId;
    }

    /**
     * Opens bitmapName relative to the assets folder and decodes it. Returns null for a null
     * context, an empty name, a missing asset or data that BitmapFactory cannot decode.
     */
    public static Bitmap readBitmapFromAsset(Context context, String bitmapName) {
        Bitmap bitmap = null;

        if (context == null || TextUtils.isEmpty(bitmapName))return bitmap;
        try {
            AssetManager assetManager = context.getAssets();
            InputStream istr = assetManager.open(bitmapName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Asset file name, in the form readBitmapFromAsset expects.
     */
    public static final String DEFAULT_ASSETS_SKIP_BUTTON_NAME = "default_splash_window_skip_btn_bg.png";

    /**
     * Fades from fully transparent (0) to opaque (1) over 1500 ms. Each call returns a new
     * instance, so a caller can change it without affecting others.
     */
    public static Animation getFullScreenInDefaultAnimation() {
        Animation inAnimation = new AlphaAnimation(0, 1);
        inAnimation.setDuration(1500);

        return inAnimation;
    }

    /**
     * Mirror of the fade-in: opaque to transparent over the same 1500 ms.
     */
    public static Animation getFullScreenOutDefaultAnimation() {
        Animation outAnimation = new AlphaAnimation(1, 0);
        outAnimation.setDuration(1500);

        return outAnimation;
    }

    /**
     * Grows both axes from 0 to full size around the view's centre (0.5 of its own width and
     * height) over 1000 ms.
     */
    public static Animation getSplashWindowDefaultInAnimation() {
        Animation inAnimation = new ScaleAnimation(0, 1, 0, 1,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        inAnimation.setDuration(1000);

        return inAnimation;
    }

    /**
     * Shrinks to nothing around the centre in 500 ms, half the time of the matching in animation.
     */
    public static Animation getSplashWindowDefaultOutAnimation() {
        Animation outAnimation = new ScaleAnimation(1, 0, 1, 0,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        outAnimation.setDuration(500);

        return outAnimation;
    }

    public static Animation getFloatDefaultInAnimation() {
        return null;
    }

    public static Animation getFloatDefaultOutAnimation() {
        return null;
    }

    /**
     * Slides up from one full view height below its place to its place: y goes from 1.0 to 0.0 of
     * its own height, with no horizontal movement, over 1500 ms.
     */
    public static Animation getBottomDefaultInAnimation() {
        Animation inAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        inAnimation.setDuration(1500);

        return inAnimation;
    }

    /**
     * Reverse slide, from its place down by its own height, in 500 ms.
     */
    public static Animation getBottomDefaultOutAnimation() {
        Animation outAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f
        );
        outAnimation.setDuration(500);

        return outAnimation;
    }

    /**
     * get animation by id which defined in xml resource file.
     *
     * @param context  context for android system
     * @param animaRes animation resource id which defined in xml file
     * @return animation
     */
    public static Animation getAnimationById(Context context, int animaRes) {
        Animation animation = null;

        // A null context yields null. A missing or malformed resource makes loadAnimation throw,
        // and that is also turned into null.
        if (context == null)return animation;
        try {
            animation = AnimationUtils.loadAnimation(context, animaRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return animation;
    }
}
