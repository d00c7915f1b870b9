/*
 * Sets the host app up for the ad SDK and gives it one button per ad job. onCreate fills a
 * UserConfig, hands it to AdManager together with a listener that prints every callback, starts
 * ZTracker and builds two BelugaBoost instances. It then stacks the buttons vertically, and each
 * button calls one method on one of the two instances. onResume and onPause pass the activity's
 * visibility on to ZTracker, so tracking follows the activity between those two calls.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalvevan.beluga.analytics.ZTracker;
import com.dalvevan.beluga.model.AdListener;
import com.dalvevan.beluga.model.UserConfig;
import com.dalvevan.beluga.model.info.AdManager;
import com.dalvevan.beluga.service.BelugaBoost;

/**
 * A host app's screen: sets the SDK up and offers one button per ad job.
 */
public class ExampleActivity extends Activity {

    /**
     * 10 * 1000 = 10000, passed as the interval argument of ZTracker.init.
     */
    private static final int TRACK_INTERVAL = 10 * 1000;

    /**
     * Only this instance has a quit action registered, so only its quit dialog can finish the
     * activity.
     */
    private BelugaBoost mBoost;
    /** A second instance for the red skin, so that mBoost keeps the default black one. */
    private BelugaBoost mRedBoost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AdManager.initialize(this);
        AdManager.setDebugMode(true);
        // The configuration is filled in completely before setUserConfig receives it: the
        // publisher and app ids, plus the splash, push and hot-apps features switched on.
        UserConfig config = new UserConfig();
        config.setPublisherId("example-publisher");
        config.setAppId("example-app");
        config.setOpenSplashWindow(true);
        config.setOpenPushNotification(true);
        config.setOpenHotApps(true);
        AdManager.setUserConfig(config);
        AdManager.setAdListener(new PrintingAdListener());

        ZTracker.init(this, ZTracker.TRACK_URL, TRACK_INTERVAL);

        mBoost = new BelugaBoost(this);
        // When the SDK runs this action, the activity finishes.
        mBoost.registerQuitOperateAction(() -> finish());
        mRedBoost = new BelugaBoost(this);

        setTitle("Beluga Boost example");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        addButton(layout, "Request ads", v -> mBoost.requestAds());
        addButton(layout, "Show splash", v -> mBoost.showSplashWindow());
        addButton(layout, "Show push", v -> mBoost.showPushNotification());
        addButton(layout, "Show hot apps", v -> mBoost.showHotApps());
        addButton(layout, "Show quit dialog (black)", v -> mBoost.showQuitDialog());
        // The red instance is called with an argument, while the black button uses the overload
        // that takes none.
        addButton(layout, "Show quit dialog (red)", v -> mRedBoost.showQuitDialog(2));
        setContentView(layout);
    }

    /**
     * Buttons are appended in call order, so they appear top to bottom in the order onCreate lists
     * them.
     */
    private void addButton(LinearLayout layout, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        layout.addView(button);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ZTracker.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ZTracker.onPause(this);
    }

    /**
     * Each callback prints one line to standard output: "AdListener.", the method name, the ad
     * type in parentheses where there is one, then the message. For example, showAdsFailed(3, "x")
     * prints "AdListener.showAdsFailed(3): x".
     */
    private static class PrintingAdListener implements AdListener {

        private static void print(String line) {
            System.out.println("AdListener." + line);
        }

        @Override
        public void syncSpecSuccessed(String message) {
            print("syncSpecSuccessed: " + message);
        }

        @Override
        public void syncSpecFailed(String message) {
            print("syncSpecFailed: " + message);
        }

        @Override
        public void syncAdInfoSuccessed(int adType, String message) {
            print("syncAdInfoSuccessed(" + adType + "): " + message);
        }

        @Override
        public void syncAdInfoFailed(int adType, String message) {
            print("syncAdInfoFailed(" + adType + "): " + message);
        }

        @Override
        public void showAdsSuccessed(int adType, String message) {
            print("showAdsSuccessed(" + adType + "): " + message);
        }

        @Override
        public void showAdsFailed(int adType, String message) {
            print("showAdsFailed(" + adType + "): " + message);
        }
    }
}
