/*
 * Handles a tap on a push-notification ad and shows no screen of its own. It reads the ad info
 * from the launching Intent, records timing and click tracking, opens the ad's address in a viewer
 * and then finishes. Outside test mode, the click address with local tracking parameters appended
 * is opened in place of the target address. Every exception is caught and printed, so finish is
 * reached on every path.
 */
package com.dalvevan.beluga.push;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dalvevan.beluga.model.Model;
import com.dalvevan.beluga.model.info.AdManager;
import com.dalvevan.beluga.model.info.PushNotificationAdInfo;
import com.dalvevan.beluga.tracker.Event;
import com.dalvevan.beluga.tracker.TrackerHelper;
import com.dalvevan.beluga.tracker.ga.GATrackerHelper;
import com.dalvevan.beluga.util.LogHelper;

public class PushAdsActivity extends Activity {
	private static final String TAG = PushAdsActivity.class.getSimpleName();
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		//设置标题
		setTitle("Advertisement");
		super.onCreate(savedInstanceState);
		try {
			Intent intent = getIntent();
			PushNotificationAdInfo pushAdInfo = (PushNotificationAdInfo)intent.getSerializableExtra(PushNotificationAdInfo.KEY_ADINFO);
			if(pushAdInfo != null) {
				try {
					long click_time = System.currentTimeMillis();
					// If the extra is missing, the impression time is 0, and cost_time becomes the
					// current epoch milliseconds cut down to an int.
					long impr_time = intent.getLongExtra(GATrackerHelper.KEY_IMPRE_TIME, 0);
					int cost_time =(int)(click_time - impr_time);
					GATrackerHelper.trackFromImpr2ClickTimeEvent(GATrackerHelper.getLabel(this,"2"),cost_time);
				} catch (Exception e) {
					e.printStackTrace();
				}

				GATrackerHelper.saveClickTime(Model.AdType.PUSHNOTIFICATION, System.currentTimeMillis());
				String url = pushAdInfo.getTargetUrl();
				// In test mode no click event is recorded, and the plain target address is opened.
				if (!AdManager.isTestMode()) {
					boolean successd = TrackerHelper.addClickEvent(this, pushAdInfo.getPromotePackageName(), Model.AdType.PUSHNOTIFICATION);
					LogHelper.d(TAG, "save click event adId: " + pushAdInfo.getId() + " , packageName : " + pushAdInfo.getPromotePackageName() + " , successed : " + successd);
					Event event = new Event(pushAdInfo.getPromotePackageName(),Model.AdType.PUSHNOTIFICATION);
					event.action = TrackerHelper.ACTION_CLICK;
					url = pushAdInfo.getClickUrl();
					url = TrackerHelper.appendLocalParams(this, url, event);
				}
				try{
					Intent intentUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// NEW_TASK lets the viewer start in its own task, because this activity
					// finishes right after the call.
					intentUrl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intentUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}    		
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Reached even when the ad extra is missing, so the activity never stays on screen.
		finish();

    }
}
