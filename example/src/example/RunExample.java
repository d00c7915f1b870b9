package example;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

import stub.AdServer;

/**
 * Runs ExampleActivity against the stand-in ad server and plays a list of user and system steps:
 *
 *   mvn -q test -Dtest=RunExample [-Dexample.steps=STEP,STEP,...] [-Dexample.data=DIR]
 *       [-Dexample.out=DIR] [-Dexample.log=true]
 *
 * Steps: tap:TEXT (the view showing TEXT in the top window), ad (the ad image of the shown splash
 * or quit dialog), row:N (hot apps row N), notification (tap the latest notification), alarm (fire
 * the scheduled alarm), install[:PKG] (add a package, by default the last one whose market page
 * opened), wait:MS (let time pass), back (the back key). After each step a PNG of the screen goes
 * to example.out, and the notifications posted and the server's requests are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class RunExample {

    /**
     * Every button and system event in turn. The alarm finds the push not yet due and defers it
     * by 4 h, hence the wait. A quit dialog shows its ad once per synced ad list,
     * so "Request ads" comes before each further ad dialog; Quit comes last as it ends the app.
     */
    static final String DEFAULT_STEPS = "tap:Request ads,"
            + "tap:Show splash,wait:9000,tap:Show splash,ad,"
            + "tap:Show push,notification,alarm,wait:14400000,"
            + "tap:Show hot apps,row:0,back,"
            + "tap:Show quit dialog (black),tap:Top App,tap:Show quit dialog (black),tap:Cancel,"
            + "tap:Request ads,tap:Show quit dialog (red),tap:Install,install,"
            + "tap:Request ads,tap:Show quit dialog (black),ad,"
            + "tap:Show quit dialog (red),tap:Quit";

    private AdServer mServer;

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("example.log")) {
            ShadowLog.stream = System.out;
        }
        File data = new File(System.getProperty("example.data",
                new File(System.getProperty("basedir", "."), "stubs/data").getPath()));
        File out = new File(System.getProperty("example.out", "target/example"));
        String[] steps = System.getProperty("example.steps", DEFAULT_STEPS).split(",");

        mServer = new AdServer(data);
        mServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
        System.out.println("stand-in server on 127.0.0.1:" + mServer.getPort() + " serving " + data);

        Application app = RuntimeEnvironment.getApplication();
        // The host's manifest meta-data that the SDK's analytics read (Robolectric runs the SDK's
        // manifest, which has none).
        Bundle metaData = new Bundle();
        metaData.putString("BELUGA_APPID", "example-app");
        metaData.putString("BELUGA_CHANNEL", "example");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        HostDriver driver = new HostDriver(app, mServer);
        System.out.println("== 0 launch ExampleActivity");
        driver.launch(ExampleActivity.class, new Intent(app, ExampleActivity.class));
        report(driver, out, 0, "launch");

        for (int i = 0; i < steps.length; i++) {
            String step = steps[i].trim();
            System.out.println("== " + (i + 1) + " " + step);
            run(driver, step);
            report(driver, out, i + 1, step);
        }
    }

    private static void run(HostDriver driver, String step) {
        int colon = step.indexOf(':');
        String name = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? null : step.substring(colon + 1);
        switch (name) {
            case "tap":
                driver.tap(arg);
                break;
            case "ad":
                driver.tapAd();
                break;
            case "row":
                driver.tapRow(Integer.parseInt(arg));
                break;
            case "notification":
                driver.tapNotification();
                break;
            case "alarm":
                driver.fireAlarm();
                break;
            case "install":
                String pkg = arg != null ? arg : driver.lastViewedPackage();
                if (pkg == null) {
                    System.out.println("  no package to install: no market page was opened");
                } else {
                    driver.install(pkg);
                }
                break;
            case "wait":
                driver.advance(Long.parseLong(arg));
                break;
            case "back":
                driver.back();
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    private static void report(HostDriver driver, File out, int index, String step) throws Exception {
        driver.settle();
        String name = String.format("%02d-%s", index, step.replaceAll("[^A-Za-z0-9]+", "_"));
        for (Notification notification : driver.newNotifications()) {
            File png = new File(out, name + "-notification.png");
            System.out.println("  notification: " + HostDriver.title(notification)
                    + (driver.drawNotification(notification, png) ? " (" + png + ")" : ""));
        }
        for (String line : driver.newRequests()) {
            System.out.println("  request: " + line);
        }
        File png = new File(out, name + ".png");
        if (driver.screenshot(png)) {
            System.out.println("  screen: " + png);
        } else {
            System.out.println("  screen: no window shows");
        }
    }
}
