/*
 * Holds integer codes for the ad SDK in nested constant classes: ad type, gender, layout position,
 * skin, media type, ad and file availability, selection mode and animation. Two helpers map
 * between codes and text: AdType.getTag turns an ad type code into a readable log tag, and
 * MediaType.getType turns an extension-like string into an image type code.
 */
package com.dalvevan.beluga.model;

import android.text.TextUtils;

public final class Model {

	/**
	 * 广告的接口类型
	 *
	 */
	public static final class AdType {
		
		// 未知类型
		public static final int UNKNOWN = 0x00000000;
		
		// 开屏广告
		public static final int SPLASHWINDOW = 0x00000001;
		
		// 推送通知广告
		public static final int PUSHNOTIFICATION = 0x00000002;
		
		// 热门应用推荐广告
		public static final int HOTAPPS = 0x00000004;
		
		// 横幅广告
		public static final int BANNER = 0x00000008;
		
		// 广告类意的Tag,方便使用人的日志查看
		private static final String TAG_UNKNOWN = "UNKNOWN";
		private static final String TAG_SPLASHWINDOW = "SPLASHWINDOW";
		private static final String TAG_PUSHNOTIFICATION = "PUSHNOTIFICATION";
		private static final String TAG_HOTAPPS = "HOTAPPS";
		private static final String TAG_BANNER = "BANNER";
		
		/**
		 * The type codes are distinct powers of two (1, 2, 4, 8), but the switch matches exact
		 * values only. So a combined value such as 0x0C (HOTAPPS with BANNER), UNKNOWN (0) or any
		 * other number gives "UNKNOWN".
		 */
		public static String getTag(int adType) {
			String tag = "";
			switch (adType) {
			case SPLASHWINDOW:
				tag = TAG_SPLASHWINDOW;
				break;
			case PUSHNOTIFICATION:
				tag = TAG_PUSHNOTIFICATION;
				break;
			case HOTAPPS:
				tag = TAG_HOTAPPS;
				break;
			case BANNER:
				tag = TAG_BANNER;
				break;
			default:
				tag = TAG_UNKNOWN;
				break;
			}
			
			return tag;
		}
		
	}
	
	/**性别：未知、男、女**/
    public static final class Gender{
    	
    	// 未知类型
    	public static final int UNKNOWN = 0;
    	public static final int MALE = 1;
    	public static final int FEMALE = 2;
    }
    
    /**
     * 广告展示的位置，底部、居中、全屏、浮动
     *
     */
    public static final class LayoutType {
    	public static final int BOTTOM = 0;
		public static final int CENTER = 1;
		public static final int FULLSCREEN = 2;
		public static final int FLOAT = 3;
    }
    
    /**
     * 皮肤样式
     *
     */
    public static final class Skin {
    	public static final int DEFAULT = 1;
    	public static final int BLACK = 1;
    	public static final int RED = 2;
    }
    
    public static final class MediaType {
    	/**
    	 * getType returns -1 whenever the string matches none of the three image kinds.
    	 */
    	public static final int UNKNOWN = -1;
		public static final int IMAGE_JPEG = 0;
    	public static final int IMAGE_PNG = 1;
    	public static final int IMAGE_GIF = 2;
    	
		/**
		 * The match ignores case, and "jpg" and "jpeg" both give IMAGE_JPEG. Null, empty or any
		 * other text gives UNKNOWN.
		 */
		public static int getType(String mediaType) {
			int type = UNKNOWN;
			if (!TextUtils.isEmpty(mediaType)) {
				if ("jpeg".equalsIgnoreCase(mediaType)
						|| "jpg".equalsIgnoreCase(mediaType)) {
					type = IMAGE_JPEG;
				} else if ("png".equalsIgnoreCase(mediaType)) {
					type = IMAGE_PNG;
				} else if ("gif".equalsIgnoreCase(mediaType)) {
					type = IMAGE_GIF;
				}
			}
			
			return type;
		}
    	
    }
    
    public static final class AdsAvaiableType {
    	public static final int AD_HAS_ABANDON = 0x00000000;
    	public static final int AD_ENABLE_BUT_MISS_RES_FILES = 0x00000001;
    	public static final int AD_AVAILABLE = 0x00000002;
    	/**
    	 * 0xffffffff as an int literal is -1, so the content-error code is negative while the
    	 * other codes are 0 to 2.
    	 */
    	public static final int AD_CONTENT_ERROR = 0xffffffff;
    	
    }
    
    public static final class FileAvaiableType {
    	/**
    	 * As an int this is -1, apart from the non-negative codes 0 to 2 below.
    	 */
    	public static final int FILE_URL_PARAM_ERROR = 0xffffffff;
    	public static final int FILE_NOT_AVAILABLE_AND_START_DOWNLOAD_SYNC = 0x00000001;
    	public static final int FILE_NOT_AVAILABLE_AND_HAS_DOWNLOADING_SYNC = 0x00000002;
    	public static final int FILE_AVAILABLE = 0x00000000;
    }
    
    /**
     * 广告类型选择策略
     *
     */
    public static final class SelectionMode {
    	/**
    	 * The codes start at 1, so 0 is not a selection mode here.
    	 */
    	public static final int UNKNOWN = 0x00000001; // 未知类型
    	public static final int PRIORITY = 0x00000002; // 优先级
    	public static final int WEIGHT = 0x00000003; // 权重
    }
    
    public static final class AnimType {
    	/**
    	 * The unknown code is -1, and the three real animations are 0 to 2.
    	 */
    	public static final int ANIM_UNKNOWN = 0xffffffff;
    	public static final int ANIM_TYPE_ZOOM = 0x00000000;
    	public static final int ANIM_TYPE_GROW = 0x00000001;
    	public static final int ANIM_TYPE_ALPHA = 0x00000002;
    }
}
