package com.dalvevan.beluga;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dalvevan.beluga.model.AdListener;
import com.dalvevan.beluga.model.RequestParams;
import com.dalvevan.beluga.model.UserConfig;
import com.dalvevan.beluga.model.info.AdManager;
import com.dalvevan.beluga.tracker.ga.GATrackerHelper;
import com.dalvevan.beluga.util.ResourceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import example.HostDriver;
import stub.AdServer;

/**
 * What every job test needs besides HostDriver: a fresh SDK process (Robolectric keeps static
 * fields between tests of one run, a real process would not), a data folder the test writes, the
 * stand-in server on a loopback port as the HTTP proxy, a host activity and a recording AdListener.
 */
public abstract class JobHarness {

    protected static final String HOST = "http://ad.adnetwork.example/";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    protected File data;
    protected AdServer server;
    protected Application app;
    protected HostDriver driver;
    /** What the AdListener heard, one "method(type): message" a call. */
    protected final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startHost() throws Exception {
        freshProcess();
        data = tmp.newFolder("data");
        server = new AdServer(data);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        app = RuntimeEnvironment.getApplication();
        driver = new HostDriver(app, server);
    }

    @After
    public void stopHost() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void freshProcess() throws Exception {
        String[][] statics = {
            {"model.info.AdManager", "sContext", "sAdListener", "sUA"},
            {"util.downloadhelper.DownloadManager", "sInstance", "sContext"},
            {"tracker.ga.GATrackerHelper", "mContext", "sTracker", "sGaTrackerHelper"},
            {"analytics.ZTracker", "sInstance"},
            {"analytics.model.TrackDbHelper", "sInstance"},
            {"analytics.model.LocalParams", "sInstance"},
            {"service.BelugaBoost", "sAsyncTask", "sQuitOperateAction"},
        };
        for (String[] names : statics) {
            Class<?> cls = Class.forName("com.dalvevan.beluga." + names[0]);
            for (int i = 1; i < names.length; i++) {
                Field field = cls.getDeclaredField(names[i]);
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        GATrackerHelper.isStart = false;
        SDKPlatform.DEBUG = false;
        RequestParams.setPreqs(0);
        File[] cached = new File(ResourceUtil.ALBUM_PATH).listFiles();
        for (int i = 0; cached != null && i < cached.length; i++) {
            cached[i].delete();
        }
    }

    // ------------------------------------------------------------------ data folder

    protected void write(String name, String text) throws Exception {
        File file = new File(data, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes img/NAME as an image of that size and format ("png" or "gif"); returns its URL. */
    protected String image(String name, int width, int height) throws Exception {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0xff0000);
        File file = new File(data, "img/" + name);
        file.getParentFile().mkdirs();
        ImageIO.write(img, name.substring(name.lastIndexOf('.') + 1), file);
        return HOST + "img/" + name;
    }

    protected byte[] served(String url) throws Exception {
        return Files.readAllBytes(new File(data, url.substring(HOST.length())).toPath());
    }

    /** One ad of ads_TYPE.json: id, promoted package, then extra "key": value pairs. */
    protected static String ad(int id, String pkg, String extra) {
        return "{\"id\": " + id + ", \"pn\": \"" + pkg + "\", \"priority\": 1, \"weight\": 1,"
                + " \"impr_url\": \"" + HOST + "track/impr?ad=" + id + "\","
                + " \"click_url\": \"" + HOST + "track/click?ad=" + id
                + "&url=market%3A%2F%2Fdetails%3Fid%3D" + pkg + "\","
                + " \"target_url\": \"market://details?id=" + pkg + "\", " + extra + "}";
    }

    /** A policy for splash (2 a day, by priority), push (2 a day) and hot apps. */
    protected void policy() throws Exception {
        write("policy.json", "[{\"ad_type\": 1, \"day\": 1, \"times\": 2, \"mode\": 2},"
                + " {\"ad_type\": 2, \"day\": 1, \"times\": 2, \"mode\": 1, \"push_times\": 0},"
                + " {\"ad_type\": 4, \"day\": 1, \"times\": 0, \"mode\": 1}]");
    }

    /** A splash ad: a 300x100 image and a 40x40 skip image. */
    protected String splashAd(int id, String pkg) throws Exception {
        return ad(id, pkg, "\"disp_time\": 8, \"can_skip\": 1, \"img_type\": 1,"
                + " \"img_url\": \"" + image("splash" + id + ".png", 300, 100) + "\","
                + " \"skip_img_url\": \"" + image("skip.png", 40, 40) + "\"");
    }

    /** A push or hot-apps ad: title, description and a 48x48 icon. */
    protected String appAd(int id, String pkg, String title, String desc) throws Exception {
        return ad(id, pkg, "\"title\": \"" + title + "\", \"desp\": \"" + desc + "\","
                + " \"icon_url\": \"" + image("icon" + id + ".png", 48, 48) + "\"");
    }

    // ------------------------------------------------------------------ the host app

    protected static UserConfig config(boolean splash, boolean push, boolean hotApps) {
        UserConfig config = new UserConfig();
        config.setPublisherId("pub-7");
        config.setAppId("app-7");
        config.setOpenSplashWindow(splash);
        config.setOpenPushNotification(push);
        config.setOpenHotApps(hotApps);
        return config;
    }

    /** The host's set-up: initialize, the user config, a listener that records what it hears. */
    protected void setUp(UserConfig config) {
        AdManager.initialize(app);
        AdManager.setUserConfig(config);
        AdManager.setAdListener(new Recorder());
    }

    protected Activity launchHost() {
        return driver.launch(Activity.class, new Intent(app, Activity.class));
    }

    /** The next activity intent the app started (waiting for one started off the main thread). */
    protected Intent started() throws InterruptedException {
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** The visible views of that class under root, in drawing order. */
    protected static <T extends View> List<T> find(View root, Class<T> cls) {
        List<T> out = new ArrayList<T>();
        if (root != null && root.getVisibility() == View.VISIBLE) {
            if (cls.isInstance(root)) {
                out.add(cls.cast(root));
            }
            for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) root).getChildAt(i), cls));
            }
        }
        return out;
    }

    /** The file the bitmap a drawable shows was decoded from (through any scaled copies), or null. */
    protected static String shownFile(Drawable drawable) {
        if (drawable instanceof StateListDrawable) {
            drawable = drawable.getCurrent();
        }
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        while (bitmap != null && shadowOf(bitmap).getCreatedFromPath() == null) {
            bitmap = shadowOf(bitmap).getCreatedFromBitmap();
        }
        return bitmap == null ? null : shadowOf(bitmap).getCreatedFromPath();
    }

    /** Runs the main looper and waits (at most 20 s) until the condition holds. */
    protected boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** The server's request lines so far that contain all the given parts. */
    protected List<String> requests(String... parts) {
        List<String> found = new ArrayList<String>();
        for (String line : server.getRequests()) {
            boolean all = true;
            for (String part : parts) {
                all &= line.contains(part);
            }
            if (all) {
                found.add(line);
            }
        }
        return found;
    }

    /** Waits (20 s at most) until the server has had exactly n requests containing all the parts. */
    protected void assertRequests(int n, String... parts) throws InterruptedException {
        await(() -> requests(parts).size() == n);
        assertEquals(String.join(" ", parts) + " in " + server.getRequests(), n, requests(parts).size());
    }

    /** Whether the drawable shows the bitmap of that asset. */
    protected boolean showsAsset(Drawable drawable, String asset) throws IOException {
        if (drawable instanceof StateListDrawable) {
            drawable = drawable.getCurrent();
        }
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap()
                .sameAs(BitmapFactory.decodeStream(app.getAssets().open(asset)));
    }

    protected boolean heard(String line) {
        synchronized (heard) {
            for (String h : heard) {
                if (h.startsWith(line)) {
                    return true;
                }
            }
        }
        return false;
    }

    private class Recorder implements AdListener {
        public void syncSpecSuccessed(String message) { heard.add("syncSpecSuccessed: " + message); }
        public void syncSpecFailed(String message) { heard.add("syncSpecFailed: " + message); }
        public void syncAdInfoSuccessed(int type, String message) { heard.add("syncAdInfoSuccessed(" + type + "): " + message); }
        public void syncAdInfoFailed(int type, String message) { heard.add("syncAdInfoFailed(" + type + "): " + message); }
        public void showAdsSuccessed(int type, String message) { heard.add("showAdsSuccessed(" + type + "): " + message); }
        public void showAdsFailed(int type, String message) { heard.add("showAdsFailed(" + type + "): " + message); }
    }
}
