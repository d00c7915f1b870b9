/*
 * Holds the settings of a splash-window ad and turns them into a view Content. parse reads the
 * common ad fields through parseAdInfo, then the display time, skip flag, layout type, APK URL,
 * media type and two image URLs. asContent then maps the stored image URLs to cached file paths
 * and copies the tracking URLs from the base class. The field initialisers apply only to an
 * instance built directly, because parse overwrites each of them.
 */
package com.dalvevan.beluga.model.info;

import com.dalvevan.beluga.model.Model;
import com.dalvevan.beluga.util.CacheFileHelper;
import com.dalvevan.beluga.util.ImageManager;
import com.dalvevan.beluga.view.splashwindow.Content;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashWindowAdInfo extends AdInfo implements Serializable {

    private static final long serialVersionUID = 332852757750396842L;
    public static final long DEFAULT_DISPLAY_TIME = 15 * 1000;

    public static final String KEY_DISPLAY_TIME = "disp_time";
    public static final String KEY_IS_CAN_SKIP = "can_skip";
    public static final boolean DEFAULT_IS_CAN_SKIP = true;

    public static final String KEY_LAYOUT_TYPE = "layout_type";
    public static final int DEFAULT_LAYOUT_TYPE = 0;

    public static final String KEY_APK_URL = "apk_url";

    public static final String KEY_IMAGE_TYPE = "img_type";
    public static final int DEFAULT_IMAGE_TYPE = -1;

    public static final String KEY_IMAGE_URL = "img_url";

    public static final String KEY_SKIP_IMAGE_URL = "skip_img_url";

    private long displayTime = DEFAULT_DISPLAY_TIME;
    private boolean isCanSkip = DEFAULT_IS_CAN_SKIP;
    private int layoutType = DEFAULT_LAYOUT_TYPE;
    private String apkUrl = null;
    private int imageType = DEFAULT_IMAGE_TYPE;
    private String imageUrl = null;
    private String skipImageUrl = null;

    /**
     * Returns null when the text is not valid JSON; the exception is printed, not thrown.
     */
    public static SplashWindowAdInfo parse(String info) {
        SplashWindowAdInfo adInfo = null;
        try {
            JSONObject object = new JSONObject(info);
            adInfo = parse(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return adInfo;
    }

    public static SplashWindowAdInfo parse(JSONObject info) {
        if (info == null) {
            return null;
        }

        SplashWindowAdInfo adInfo = new SplashWindowAdInfo();

        adInfo.parseAdInfo(info);
        // A missing disp_time keeps the 15 * 1000 default.
        adInfo.displayTime = info.optLong(KEY_DISPLAY_TIME, DEFAULT_DISPLAY_TIME);
        // optInt falls back to 0, so skipping is allowed only when can_skip is exactly 1; a
        // missing key turns the true default into false.
        int canSkip = info.optInt(KEY_IS_CAN_SKIP);
        adInfo.isCanSkip = canSkip == 1;
        adInfo.layoutType = info.optInt(KEY_LAYOUT_TYPE, DEFAULT_LAYOUT_TYPE);
        // optString without a fallback returns "" for a missing key, so after parse apkUrl,
        // imageUrl and skipImageUrl are "" rather than null.
        adInfo.apkUrl = info.optString(KEY_APK_URL).trim();

        // img_type may come as a name or a number. The text is first mapped by MediaType.getType,
        // and only if that gives UNKNOWN is the value read as an int, which becomes 0 when the key
        // is absent or not numeric.
        String imageTypeString = info.optString(KEY_IMAGE_TYPE).trim();
        adInfo.imageType = Model.MediaType.getType(imageTypeString);
        if (adInfo.imageType == Model.MediaType.UNKNOWN) {
            adInfo.imageType = info.optInt(KEY_IMAGE_TYPE);
        }
        adInfo.imageUrl = info.optString(KEY_IMAGE_URL).trim();

        adInfo.skipImageUrl = info.optString(KEY_SKIP_IMAGE_URL).trim();
        return adInfo;
    }

    public long getDisplayTime() {
        return displayTime;
    }

    public boolean isCanSkip() {
        return isCanSkip;
    }

    public int getLayoutType() {
        return layoutType;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public int getImageType() {
        return imageType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSkipImageUrl() {
        return skipImageUrl;
    }

    public Content asContent() {

        Content result = new Content();
        result.id = getId();
        // The image path is looked up in the cache by its URL; asContent only reads paths and does
        // not fetch the file.
        result.imagePath = CacheFileHelper.getCacheFileAbsolutePath(imageUrl);
        result.contentType = imageType;
        // a GIF's size is read from the cached file
        if (imageType == Model.MediaType.IMAGE_GIF) {
            // The size is copied only when exactly two values come back, width then height;
            // otherwise the Content keeps its own defaults.
            int[] size = ImageManager.getGifFileWidthAndHeight(result.imagePath);
            if (size != null && size.length == 2) {
                result.contentWidth = size[0];
                result.contentHeight = size[1];
            }
        }
        result.displayTime = displayTime * 1000;

        /**
         * if displayTime is at most five seconds or more than fifteen seconds, set displayTime to ten seconds
         */
        if(result.displayTime <= (15000 / 3) || result.displayTime > 15000) {
            result.displayTime = 10000;
        }

        /**
         * always display for four seconds .
         */

	    result.displayTime = 4000 ;

        result.inAnimateId = -1;
        result.outAnimateId = -1;

        // The skip button is shown exactly when can_skip was 1 during parse.
        result.isShowSkipBtn = isCanSkip;
        result.isUseDefaultAnim = true;
        // Layout type is always BOTTOM here; the parsed layoutType is not carried over.
        result.layoutType = Model.LayoutType.BOTTOM;
        // The skip image is resolved through the cache in the same way as the main image.
        result.skipImagePath = CacheFileHelper.getCacheFileAbsolutePath(skipImageUrl);

        // These three URLs come from the inherited AdInfo fields that parseAdInfo filled.
        result.targetUrl = getTargetUrl() ;
        result.clickUrl = getClickUrl();
        result.impressionUrl = getImpresseionUrl();

        return result;
    }

}
