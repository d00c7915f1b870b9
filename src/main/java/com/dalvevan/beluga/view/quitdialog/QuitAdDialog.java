/*
 * Builds and runs a full-screen quit dialog that shows one ad, either a decoded image or an
 * animated GIF, between a title bar with the app's icon and name and a row of three buttons.
 * onCreate builds the whole view tree in code, sizing it in dip scaled by screen density, and then
 * tells the ContentListener the ad was shown. setSkinType rewrites image-name fields that the
 * builders read only during onCreate, so the skin must be set before the dialog is first shown.
 * Each button and the ad report to the listener and dismiss the dialog; Quit also runs the quit
 * action registered with BelugaBoost.
 */
package com.dalvevan.beluga.view.quitdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvevan.beluga.model.Model;
import com.dalvevan.beluga.service.BelugaBoost;
import com.dalvevan.beluga.util.ApkUtil;
import com.dalvevan.beluga.util.ImageManager;
import com.dalvevan.beluga.util.MarketUtil;
import com.dalvevan.beluga.util.DroidHelper;
import com.dalvevan.beluga.view.gifview.GifView;
import com.dalvevan.beluga.view.quitdialog.action.IBindOperateAction;
import com.dalvevan.beluga.view.splashwindow.Content;
import com.dalvevan.beluga.view.splashwindow.ContentListener;

import java.io.InputStream;

public class QuitAdDialog extends Dialog {

	/**
	 * Opened through MarketUtil by the Top App button; it is not part of the ad content.
	 */
	private static final String SERVER_URL_TOPAPP = "http://www.featured-apps.example/list.aspx";
	// width-height unit: dip
	private final int DIALOG_WIDTH_UNIT_DIP = 300;
	/**
	 * Dialog box size in dip. init multiplies it by mDensity and truncates, so at density 1.5 the
	 * box is 450 by 435 pixels, centred in the full-screen layout.
	 */
	private final int DIALOG_HEIGHT_UNIT_DIP = 290;
	/**
	 * Unlike ICON_SIZE, this margin is used as raw pixels and is never multiplied by density.
	 */
	private final int ICON_MARGIN = 8;
	private final int ICON_SIZE = 36;
	private final int MIDDLE_RECT_WIDTH = 300;
	/**
	 * Fixed ad area in dip, as wide as the dialog. The other 100 dip of height is left for the
	 * title bar and the button row, which both wrap their content.
	 */
	private final int MIDDLE_RECT_HEIGHT = 190;
	/**
	 * Raw-pixel gap on every side between the ad view and the middle background.
	 */
	private final int AD_IMG_MARGIN = 4;

	/**
	 * Passed to TextView.setTextSize(float), which reads the value as scaled pixels.
	 */
	private final float BTN_TEXT_SIZE = 16;
	private final String POSITIVE_BTN_TEXT = "Quit";
	private final String NEUTRAL_BTN_TEXT = "Install";
	private final String NEGATIVE_BTN_TEXT = "Top App";

	private final String POSITVE_BTN_BLACK_NORMAL_IMG = "quit_dialog_black_positive_btn_normal.png";
	private final String POSITVE_BTN_BLACK_PRESSED_IMG = "quit_dialog_black_positive_btn_pressed.png";
	private final String NEUTRAL_BTN_BLACK_NORMAL_IMG = "quit_dialog_black_neutral_btn_normal.png";
	private final String NEUTRAL_BTN_BLACK_PRESSED_IMG = "quit_dialog_black_neutral_btn_pressed.png";
	private final String NEGATIVE_BTN_BLACK_NORMAL_IMG = "quit_dialog_black_negative_btn_normal.png";
	private final String NEGATIVE_BTN_BLACK_PRESSED_IMG = "quit_dialog_black_negative_btn_pressed.png";
	private final String QUIT_DIALOG_BLACK_MIDDLE_BG = "quit_dialog_black_middle_bg.png";
	private final String QUIT_DIALOG_BLACK_TITLE_IMG = "quit_dialog_black_title_bg.png";

	private final String POSITVE_BTN_RED_NORMAL_IMG = "quit_dialog_red_positive_btn_normal.png";
	private final String POSITVE_BTN_RED_PRESSED_IMG = "quit_dialog_red_positive_btn_pressed.png";
	private final String NEUTRAL_BTN_RED_NORMAL_IMG = "quit_dialog_red_neutral_btn_normal.png";
	private final String NEUTRAL_BTN_RED_PRESSED_IMG = "quit_dialog_red_neutral_btn_pressed.png";
	private final String NEGATIVE_BTN_RED_NORMAL_IMG = "quit_dialog_red_negative_btn_normal.png";
	private final String NEGATIVE_BTN_RED_PRESSED_IMG = "quit_dialog_red_negative_btn_pressed.png";
	private final String QUIT_DIALOG_RED_MIDDLE_BG = "quit_dialog_red_middle_bg.png";
	private final String QUIT_DIALOG_RED_TITLE_IMG = "quit_dialog_red_title_bg.png";

	/*
	 * By default, the quit dialog is shown in black skin.
	 */
	private int mSkinType = Model.Skin.DEFAULT;
	/**
	 * These are the image names the builders actually read. They start as the black set, and only
	 * updateSkin replaces them.
	 */
	private String mPostiveBtnNormalImg = POSITVE_BTN_BLACK_NORMAL_IMG;
	private String mPostiveBtnPressedImg = POSITVE_BTN_BLACK_PRESSED_IMG;
	private String mNeutralBtnNormalImg = NEUTRAL_BTN_BLACK_NORMAL_IMG;
	private String mNeutralBtnPressedImg = NEUTRAL_BTN_BLACK_PRESSED_IMG;
	private String mNegativeBtnNormalImg = NEGATIVE_BTN_BLACK_NORMAL_IMG;
	private String mNegativeBtnPressedImg = NEGATIVE_BTN_BLACK_PRESSED_IMG;
	private String mDialogMiddleBgImg = QUIT_DIALOG_BLACK_MIDDLE_BG;
	private String mDialogTitleBgImg = QUIT_DIALOG_BLACK_TITLE_IMG;

	private RelativeLayout mFullScreenLayout;
	private LinearLayout mDialogLinearLayout;
	private Button mPositiveButton;
	private Button mNeutralButton;
	private Button mNegativeButton;
	private Context mContext;
	/**
	 * Display density from DroidHelper. It stays zero until onCreate runs, so no pixel size can be
	 * computed before then.
	 */
	private float mDensity;

	private View mContentAdView;
	private GifView mContentGifView;
	private ImageView mContentImageView;
	private InputStream mGifInputStream;
	private ContentListener mContentListener;
	/**
	 * An empty Content unless the Content constructor replaces it. fillCenterView switches on its
	 * contentType.
	 */
	private Content mContent = new Content();
	private Bitmap mBaseContentBitmap;

	/**
	 * The listener must be set before the dialog is shown for onShowedContent to fire, because
	 * onCreate reads it only once.
	 */
	synchronized public void setContentListener(ContentListener contentListener) {
		mContentListener = contentListener;
	}

	synchronized public ContentListener getContentListener() {
		return mContentListener;
	}

	public QuitAdDialog(Context context) {
		super(context);
		mContext = context;
	}

	public QuitAdDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	public QuitAdDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mContext = context;
	}

	/**
	 * Only this constructor sets mContent, which onCreate reads through fillCenterView, so a
	 * dialog built with any other constructor shows an empty ad area. The translucent, title-less
	 * theme lets the full-screen layout show the activity behind it, around the centred box.
	 */
	public QuitAdDialog(Context context, Content content) {
		this(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mContent = content;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views are built first so that mContentAdView exists when the listener is told the ad
		// was shown.
		init(mContext);
		if (mContentListener != null) {
			mContentListener.onShowedContent(mContentAdView, mContent);
		}
	}

	// //////On create time, dialog init start//////
	private void init(Context context) {
		// Density must be read first, because every dip-to-pixel size below is computed from
		// mDensity.
		initGlobalParam(context);

		// The outer layout fills the window, and the fixed-size vertical box sits in its centre.
		mFullScreenLayout = new RelativeLayout(context);
		mDialogLinearLayout = new LinearLayout(context);
		mDialogLinearLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams dialogLayoutParams = new RelativeLayout.LayoutParams(
				((int) (DIALOG_WIDTH_UNIT_DIP * mDensity)),
				((int) (DIALOG_HEIGHT_UNIT_DIP * mDensity)));
		dialogLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mFullScreenLayout.addView(mDialogLinearLayout, dialogLayoutParams);

		// The three builders append the title, ad area and button row to the vertical box in that
		// order, which is their top-to-bottom order on screen.
		initDialogView(context, mDialogLinearLayout);

		RelativeLayout.LayoutParams fullDialogLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		setContentView(mFullScreenLayout, fullDialogLayoutParams);
	}

	private void initGlobalParam(Context context) {
		mDensity = DroidHelper.getScreenDensity(context);
	}

	private void initDialogView(Context context, LinearLayout dialogLayout) {
		initTopLayout(context, dialogLayout);
		initMiddleLayout(context, dialogLayout);
		initBottomLayout(context, dialogLayout);
	}

	private void initTopLayout(Context context, LinearLayout dialogLayout) {
		RelativeLayout topRelativeLayout = new RelativeLayout(context);
		// The background file depends on the skin fields as they stand when onCreate runs.
		topRelativeLayout.setBackgroundDrawable(ApkUtil.getDrawableFromAssets(
				context, mDialogTitleBgImg));
		dialogLayout.addView(topRelativeLayout);

		RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(
				((int) (ICON_SIZE * mDensity)), ((int) (ICON_SIZE * mDensity)));
		ImageView iconImageView = new ImageView(context);
		iconLayoutParams.leftMargin = ICON_MARGIN;
		iconLayoutParams.rightMargin = ICON_MARGIN;
		iconLayoutParams.topMargin = ICON_MARGIN;
		iconImageView.setImageDrawable(ApkUtil.getAppIconDrawable(context,
				ApkUtil.getPackageName(context)));
		topRelativeLayout.addView(iconImageView, iconLayoutParams);

		RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		TextView textView = new TextView(context);
		textView.setText(ApkUtil.getAppName(context));
		textView.setTextSize(20.0f);
		textView.setTextColor(Color.WHITE);
		// Puts the title just right of the icon: the icon's pixel width plus its left and right
		// margins. At density 1.5 that is 36 × 1.5 + 2 × 8 = 70 pixels.
		titleLayoutParams.leftMargin = ((int) (mDensity * ICON_SIZE) + 2
				* ICON_MARGIN);
		titleLayoutParams.rightMargin = ICON_MARGIN;
		titleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		topRelativeLayout.addView(textView, titleLayoutParams);
	}

	private void initMiddleLayout(Context context, LinearLayout dialogLayout) {
		RelativeLayout middleRelativeLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams middleLayoutParams = new RelativeLayout.LayoutParams(
				((int) (MIDDLE_RECT_WIDTH * mDensity)),
				((int) (MIDDLE_RECT_HEIGHT * mDensity)));
		dialogLayout.addView(middleRelativeLayout, middleLayoutParams);

		RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		middleRelativeLayout.setBackgroundDrawable(ApkUtil.getDrawableFromAssets(context,
				mDialogMiddleBgImg));
		// fillCenterView also stores the ad view in mContentAdView, which onCreate later passes to
		// the listener.
		View view = fillCenterView(context, mContent);
		imageLayoutParams.leftMargin = AD_IMG_MARGIN;
		imageLayoutParams.rightMargin = AD_IMG_MARGIN;
		imageLayoutParams.topMargin = AD_IMG_MARGIN;
		imageLayoutParams.bottomMargin = AD_IMG_MARGIN;
		middleRelativeLayout.addView(view, imageLayoutParams);

		// A tap on the ad is handled like the Install button: it reports a click and then
		// dismisses the dialog.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mContentListener != null) {
					mContentListener.clickContent(null, mContent);
				}
				dismiss();
			}
		});
	}

	/*
	 * Builds the ad view for the content type: types 0 and 1 are shown as a
	 * decoded bitmap, type 2 as an animated GIF.
	 */
	private View fillCenterView(Context context, Content content) {
		switch (content.contentType) {
		case Model.MediaType.IMAGE_JPEG:
		case Model.MediaType.IMAGE_PNG:
			mContentImageView = new ImageView(context);
			// Decodes from the path in mContent, the same object that init passed in as content.
			mBaseContentBitmap = BitmapFactory.decodeFile(mContent.imagePath);
			mContentImageView.setImageBitmap(mBaseContentBitmap);
			mContentAdView = mContentImageView;

			break;
		case Model.MediaType.IMAGE_GIF:
			// The stream is kept in mGifInputStream and handed to the GifView, which plays the
			// animation.
			mGifInputStream = ImageManager.fetchGifImage(mContent.imagePath,
					true);
			mContentGifView = new GifView(context);
			mContentGifView.setGifImage(mGifInputStream);
			mContentAdView = mContentGifView;

			break;
			
		default:
			break;
		}

		return mContentAdView;
	}

	private void initBottomLayout(Context context, LinearLayout dialogLayout) {
		LinearLayout bottomLinearLayout = new LinearLayout(context);
		dialogLayout.addView(bottomLinearLayout);

		// All three buttons share one params object. With weight 1 each, they split the row's
		// width into equal thirds.
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		buttonLayoutParams.weight = 1;
		mPositiveButton = new Button(context);
		mPositiveButton.setText(POSITIVE_BTN_TEXT);
		mPositiveButton.setTextColor(Color.WHITE);
		mPositiveButton.setTextSize(BTN_TEXT_SIZE);
		mPositiveButton
				.setOnClickListener(new PositiveBtnClickListener());
		bottomLinearLayout.addView(mPositiveButton,
				buttonLayoutParams);

		mNeutralButton = new Button(context);
		mNeutralButton.setText(NEUTRAL_BTN_TEXT);
		mNeutralButton.setTextColor(Color.WHITE);
		mNeutralButton.setTextSize(BTN_TEXT_SIZE);
		mNeutralButton
				.setOnClickListener(new NeutralBtnClickListener());
		bottomLinearLayout.addView(mNeutralButton,
				buttonLayoutParams);

		mNegativeButton = new Button(context);
		mNegativeButton.setText(NEGATIVE_BTN_TEXT);
		mNegativeButton.setTextColor(Color.WHITE);
		mNegativeButton.setTextSize(BTN_TEXT_SIZE);
		mNegativeButton
				.setOnClickListener(new NegativeBtnClickListener());
		bottomLinearLayout.addView(mNegativeButton,
				buttonLayoutParams);

		// button backgrounds follow the current skin
		bindSelectDrawable(context);
	}

	/**
	 * Runs after all three buttons exist and reads the skin fields as they stand at build time.
	 */
	private void bindSelectDrawable(Context context) {
		bindButtonDrawable(context, mPositiveButton, mPostiveBtnNormalImg,
				mPostiveBtnPressedImg);
		bindButtonDrawable(context, mNeutralButton, mNeutralBtnNormalImg,
				mNeutralBtnPressedImg);
		bindButtonDrawable(context, mNegativeButton, mNegativeBtnNormalImg,
				mNegativeBtnPressedImg);
	}

	/**
	 * Only the image-name fields change here. Views that are already built keep their old images,
	 * so this must be called before the dialog is first shown.
	 */
	synchronized public void setSkinType(int skinType) {
		this.mSkinType = skinType;
		updateSkin();
	}

	private void updateSkin() {
		// Any other value, including the default, leaves the current names as they are. So the
		// black set stays unless RED was chosen earlier.
		switch (mSkinType) {
		case Model.Skin.BLACK:
			mPostiveBtnNormalImg = POSITVE_BTN_BLACK_NORMAL_IMG;
			mPostiveBtnPressedImg = POSITVE_BTN_BLACK_PRESSED_IMG;
			mNeutralBtnNormalImg = NEUTRAL_BTN_BLACK_NORMAL_IMG;
			mNeutralBtnPressedImg = NEUTRAL_BTN_BLACK_PRESSED_IMG;
			mNegativeBtnNormalImg = NEGATIVE_BTN_BLACK_NORMAL_IMG;
			mNegativeBtnPressedImg = NEGATIVE_BTN_BLACK_PRESSED_IMG;
			mDialogMiddleBgImg = QUIT_DIALOG_BLACK_MIDDLE_BG;
			mDialogTitleBgImg = QUIT_DIALOG_BLACK_TITLE_IMG;
			break;

		case Model.Skin.RED:
			mPostiveBtnNormalImg = POSITVE_BTN_RED_NORMAL_IMG;
			mPostiveBtnPressedImg = POSITVE_BTN_RED_PRESSED_IMG;
			mNeutralBtnNormalImg = NEUTRAL_BTN_RED_NORMAL_IMG;
			mNeutralBtnPressedImg = NEUTRAL_BTN_RED_PRESSED_IMG;
			mNegativeBtnNormalImg = NEGATIVE_BTN_RED_NORMAL_IMG;
			mNegativeBtnPressedImg = NEGATIVE_BTN_RED_PRESSED_IMG;
			mDialogMiddleBgImg = QUIT_DIALOG_RED_MIDDLE_BG;
			mDialogTitleBgImg = QUIT_DIALOG_RED_TITLE_IMG;
			break;

		default:
			break;
		}
	}

	/*
	 * The key method to show and display different UIs for different states of
	 * one view/widget in Android.
	 */
	private void bindButtonDrawable(Context context, Button button,
			String nornalImageFileName, String pressedImageFileName) {
		// StateListDrawable shows the first entry whose states all match the button's current
		// state, so the order of the addState calls decides which image wins.
		StateListDrawable stateListDrawable = new StateListDrawable();
		Drawable normalDrawable = ApkUtil.getDrawableFromAssets(context,
				nornalImageFileName);
		Drawable pressedDrawable = ApkUtil.getDrawableFromAssets(context,
				pressedImageFileName);
		stateListDrawable.addState(new int[] { android.R.attr.state_active },
				normalDrawable);
		// Pressed and enabled selects the pressed image. Focused-and-enabled and plain enabled
		// both fall back to the normal image.
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_enabled }, pressedDrawable);
		stateListDrawable.addState(new int[] { android.R.attr.state_focused,
				android.R.attr.state_enabled }, normalDrawable);
		stateListDrawable.addState(new int[] { android.R.attr.state_enabled },
				normalDrawable);
		// setBackgroundDrawable replaces the button's default background with this state list.
		button.setBackgroundDrawable(stateListDrawable);
	}

	// //////dialog init end, dialog interactive actions start//////
	private class PositiveBtnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The order is: the listener hears onHideContent, the dialog is dismissed, and only
			// then does the registered quit action run. With no action registered, Quit just
			// closes the dialog.
			if (mContentListener != null) {
				mContentListener.onHideContent(null, mContent);
			}
			dismiss();
			IBindOperateAction iBindOperateAction = BelugaBoost
					.getQuitOperateAction();
			if (iBindOperateAction != null) {
				iBindOperateAction.exe();
			}
		}
	}

	private class NeutralBtnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (mContentListener != null) {
				// Passes null for the view argument, so only the Content tells the listener what
				// was chosen.
				mContentListener.clickContent(null, mContent); // install app
			}
			dismiss();
		}

	}

	private class NegativeBtnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (mContentListener != null) {
				// Reports the ad as hidden rather than clicked, then opens SERVER_URL_TOPAPP
				// through MarketUtil before dismissing.
				mContentListener.onHideContent(null, mContent);
			}
			MarketUtil.openMarketUrl(mContext, SERVER_URL_TOPAPP);
			dismiss();
		}

	}

}
