/*
 * Plain data for one splash item: the image source and type, its size, the skip button,
 * animations, display time, layout type and link fields. SplashWindow reads layoutType to choose a
 * view and shows nothing unless available() returns true.
 */
package com.dalvevan.beluga.view.splashwindow;

import android.text.TextUtils;

public class Content {

	/**
	 * Defaults describe an unset item: id "-1", JPG type, zero size, and -1 for both animation ids
	 * and the display time.
	 */
	public String id = "-1";
	public String imagePath;
	public int contentType = BaseView.CONTENT_TYPT_JPG;
	public int contentWidth = 0;
	public int contentHeight = 0;

	public boolean isShowSkipBtn = true;
	public String skipImagePath;

	public boolean isUseDefaultAnim = false;
	public int inAnimateId = -1;
	public int outAnimateId = -1;
	public long displayTime = -1;
	public String impressionUrl;

	/**
	 * Matched in SplashWindow.onCreate against the Model.LayoutType constants.
	 */
	public int layoutType = 0;
	public String targetUrl;
	public String apkUrl;
	public String clickUrl;

	/**
	 * Needs a non-empty imagePath; GIF content then also needs a positive width and height, and
	 * any other type a positive displayTime. Example: a fresh item with only imagePath set is JPG
	 * with displayTime -1, so it fails until displayTime is at least 1.
	 */
	public boolean available() {
		boolean result = false;
		if(!TextUtils.isEmpty(imagePath)) {
			if(contentType == BaseView.CONTENT_TYPT_GIF) {
				if(contentWidth > 0 && contentHeight > 0) {
					result = true;
				}
			}else{
				if(displayTime > 0) {
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id:").append(id);
		sb.append(" , ");
		sb.append("imagePath:").append(imagePath);
		sb.append(" , ");
		sb.append("contentType:").append(contentType);
		sb.append(" , ");
		sb.append("contentWidth:").append(contentWidth);
		sb.append(" , ");
		sb.append("contentHeight:").append(contentHeight);
		sb.append(" , ");
		sb.append("isShowSkipBtn:").append(isShowSkipBtn);
		sb.append(" , ");
		sb.append("skipImagePath:").append(skipImagePath);
		sb.append(" , ");
		sb.append("isUseDefaultAnim:").append(isUseDefaultAnim);
		sb.append(" , ");
		sb.append("inAnimateId:").append(inAnimateId);
		sb.append(" , ");
		sb.append("outAnimateId:").append(outAnimateId);
		sb.append(" , ");
		sb.append("displayTime:").append(displayTime);
		sb.append(" , ");
		sb.append("showType:").append(layoutType);
		sb.append(" , ");
		sb.append("targetUrl:").append(targetUrl);
		sb.append(" , ");
		sb.append("apkUrl:").append(apkUrl);
		sb.append(" . ");
		return sb.toString();
	}
}
