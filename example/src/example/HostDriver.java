/*
 * Drives an app under Robolectric by polling. settle() runs the main looper, then finishes and
 * starts activities, starts and destroys services, and hands out broadcasts. It repeats this until
 * no such step, background thread or new server request shows up for a quiet span. The driver
 * keeps its own back stack of screens, a map of live services, and counters marking how much of
 * the server's request log and the broadcast log it has already consumed. The constructor records
 * a baseline: the threads, requests and broadcasts that exist at that moment are ignored
 * afterwards. A test acts (launch, tap, fireAlarm, install, back), calls settle, then reads
 * newRequests and newNotifications.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import stub.AdServer;

/**
 * Plays, under Robolectric, the parts of Android that Robolectric leaves to the test: starting
 * the services and activities the app asks for, delivering its broadcasts to its declared
 * receivers, moving activities through their lifecycle, firing alarms and notifications,
 * installing packages, and waiting for the app's background work. It also taps views, finds the
 * top window and draws it to a PNG. Call everything from the test's (main) thread.
 */
public class HostDriver {

    /**
     * Wall-clock cap on one settle call: 15000 ms, after which it returns even if work remains.
     */
    private static final long SETTLE_LIMIT_MS = 15000;
    /**
     * Length of the span with no work that ends settle. Because each pass sleeps 20 ms, this takes
     * about 25 quiet passes in a row.
     */
    private static final long QUIET_MS = 500;

    private final Application mApp;
    private final AdServer mServer;
    /**
     * Threads alive when the driver was built. busyThreads skips them, so only threads started
     * later count as the app's background work.
     */
    private final Set<Thread> mBaseThreads;
    /**
     * The back stack. The last element is the top; launch appends to it and finishActivities
     * removes from it.
     */
    private final List<Screen> mScreens = new ArrayList<>();
    /**
     * One controller per service class name, so a second start of the same class reuses the
     * created service, as Android does.
     */
    private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
    /**
     * Compared by identity, so a newly built Notification counts as new even if its content equals
     * one already seen.
     */
    private final Set<Notification> mSeenNotifications =
            Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());
    /**
     * How many server request lines newRequests has already returned.
     */
    private int mSeenRequests;
    /**
     * Index into Robolectric's broadcast record; entries below it have already been handed out by
     * deliverBroadcasts.
     */
    private int mSeenBroadcasts;
    /**
     * Shared by all services and incremented before each start command, so start ids run 1, 2, 3,
     * and so on.
     */
    private int mStartId;
    private String mLastViewedPackage;

    /** One launched activity and where it is in its lifecycle. */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        /**
         * paused and stopped mirror the lifecycle calls this driver made, so that no pause or stop
         * is issued twice.
         */
        boolean paused;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller) {
            this.controller = controller;
        }
    }

    public HostDriver(Application app, AdServer server) {
        mApp = app;
        mServer = server;
        // Copied into a new set, so threads started later never enter the baseline.
        mBaseThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Starting both counters at the current sizes keeps requests and broadcasts from before
        // the driver out of its reports.
        mSeenRequests = server.getRequests().size();
        mSeenBroadcasts = shadowOf(app).getBroadcastIntents().size();
        // Android falls back to its default icon for an app whose manifest names none.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                app.getPackageManager().getDefaultActivityIcon());
    }

    private static void log(String line) {
        System.out.println("  [system] " + line);
    }

    // ---------------------------------------------------------------- activities

    /** Starts an activity on top of the current one, pausing and stopping that one. */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // The activity below is paused before the new one is built and set up, which runs it
        // through create, start and resume. The lower one is stopped only afterwards.
        Screen below = topScreen();
        if (below != null && !below.paused) {
            below.controller.pause();
            below.paused = true;
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        mScreens.add(new Screen(controller));
        controller.setup();
        // If the new activity finished during setup, the one below stays paused but not stopped.
        // The next finishActivities then removes the finished one and resumes the lower one
        // without a restart.
        if (below != null && !below.stopped && !controller.get().isFinishing()) {
            below.controller.stop();
            below.stopped = true;
        }
        return controller.get();
    }

    public Activity topActivity() {
        Screen top = topScreen();
        return top == null ? null : top.controller.get();
    }

    private Screen topScreen() {
        return mScreens.isEmpty() ? null : mScreens.get(mScreens.size() - 1);
    }

    /** Destroys finished activities and resumes the one that comes back on top. */
    private boolean finishActivities() {
        boolean changed = false;
        // The loop walks from the top down, so removing index i does not shift indexes still to be
        // visited.
        for (int i = mScreens.size() - 1; i >= 0; i--) {
            Screen screen = mScreens.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            // A finishing activity is paused and stopped first if it is not already, so destroy
            // always follows the order Android uses. Its flags are not updated because the screen
            // is dropped.
            if (!screen.paused) {
                screen.controller.pause();
            }
            if (!screen.stopped) {
                screen.controller.stop();
            }
            screen.controller.destroy();
            mScreens.remove(i);
            log("activity finished: " + activity.getClass().getName());
            changed = true;
        }
        Screen top = topScreen();
        // The new top is resumed only when something was removed. For example, with stack [A
        // paused and stopped, B finishing], B is destroyed, then A is restarted, resumed and
        // marked as neither paused nor stopped.
        if (changed && top != null && top.paused) {
            if (top.stopped) {
                top.controller.restart();
            }
            top.controller.resume();
            top.paused = false;
            top.stopped = false;
            log("activity resumed: " + top.controller.get().getClass().getName());
        }
        return changed;
    }

    /** Launches the activities the app started within itself; intents leaving the app are only printed. */
    private boolean startActivities() {
        boolean any = false;
        Intent intent;
        // Each getNextStartedActivity call takes one intent off Robolectric's queue, so this loop
        // drains the queue.
        while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
            any = true;
            ComponentName component = intent.getComponent();
            // Only explicit intents naming this app's package are launched. Implicit intents and
            // intents for other packages are logged as leaving.
            if (component != null && mApp.getPackageName().equals(component.getPackageName())) {
                log("activity started: " + describe(intent));
                launch(this.<Activity>loadClass(component.getClassName()), intent);
            } else {
                log("intent leaves the app: " + describe(intent));
                Uri uri = intent.getData();
                // A data URI with the market scheme and an id query parameter records that
                // parameter, which lastViewedPackage then returns.
                if (uri != null && "market".equals(uri.getScheme()) && uri.getQueryParameter("id") != null) {
                    mLastViewedPackage = uri.getQueryParameter("id");
                }
            }
        }
        return any;
    }

    /** The package of the last market page the app opened, or null. */
    public String lastViewedPackage() {
        return mLastViewedPackage;
    }

    /** A back key: cancels the top dialog, else goes back from the top activity. */
    public void back() {
        // Dialogs are scanned newest first. A dialog gets the back key only if its decor view is
        // the top window, so a dialog hidden under another window is passed over.
        View top = topWindow();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && dialog.getWindow() != null && dialog.getWindow().peekDecorView() == top) {
                log("back: " + dialog.getClass().getName());
                dialog.onBackPressed();
                return;
            }
        }
        Activity activity = topActivity();
        if (activity != null) {
            log("back: " + activity.getClass().getName());
            activity.onBackPressed();
        }
    }

    // ---------------------------------------------------------------- services

    /** Creates (once) and starts each service the app started; destroys those that stopped themselves. */
    private boolean startServices() {
        boolean any = false;
        Intent intent;
        // Drains Robolectric's queue of started services. Intents without a component or for
        // another package are logged and skipped.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            any = true;
            ComponentName component = intent.getComponent();
            if (component == null || !mApp.getPackageName().equals(component.getPackageName())) {
                log("service intent leaves the app: " + describe(intent));
                continue;
            }
            String name = component.getClassName();
            ServiceController<? extends Service> controller = mServices.get(name);
            // A service is created only on its first start. Later starts of the same class call
            // startCommand again on the existing instance.
            if (controller == null) {
                controller = Robolectric.buildService(this.<Service>loadClass(name), intent).create();
                mServices.put(name, controller);
            }
            log("service started: " + describe(intent));
            // Each start passes flags 0 and the next start id from the shared counter.
            controller.withIntent(intent).startCommand(0, ++mStartId);
        }
        // After the starts, services that called stopSelf are destroyed. Removal goes through the
        // iterator, so the map can shrink while it is walked.
        Iterator<ServiceController<? extends Service>> it = mServices.values().iterator();
        while (it.hasNext()) {
            ServiceController<? extends Service> controller = it.next();
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                log("service stopped: " + controller.get().getClass().getName());
                controller.destroy();
                it.remove();
                any = true;
            }
        }
        return any;
    }

    // ---------------------------------------------------------------- broadcasts

    /** Hands each new broadcast to the app's declared receivers that Robolectric did not reach. */
    private boolean deliverBroadcasts() {
        // Robolectric's full record of sent broadcasts. Broadcasts sent from the app's own
        // receivers, or by install, are appended to it and handled in the same loop or on the next
        // settle.
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        boolean any = false;
        while (mSeenBroadcasts < sent.size()) {
            Intent intent = sent.get(mSeenBroadcasts++);
            any = true;
            log("broadcast: " + describe(intent));
            for (String name : declaredReceivers(intent)) {
                // Receivers that Robolectric already delivered to because they are registered are
                // skipped, so no receiver gets a broadcast twice.
                if (robolectricDelivers(intent, name)) {
                    continue;
                }
                log("delivered to " + name);
                try {
                    // Each delivery makes a fresh instance through the no-argument constructor and
                    // calls onReceive synchronously on this thread. A reflective failure becomes
                    // an IllegalStateException, which settle logs as a crash.
                    BroadcastReceiver receiver = this.<BroadcastReceiver>loadClass(name)
                            .getDeclaredConstructor().newInstance();
                    receiver.onReceive(mApp, intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return any;
    }

    /**
     * An explicit intent yields at most its own class name, and only if it is in this app's
     * package. An implicit intent is resolved through the package manager's broadcast query, and
     * the results are narrowed to this app's package.
     */
    private List<String> declaredReceivers(Intent intent) {
        List<String> names = new ArrayList<>();
        ComponentName component = intent.getComponent();
        if (component != null) {
            if (mApp.getPackageName().equals(component.getPackageName())) {
                names.add(component.getClassName());
            }
            return names;
        }
        for (ResolveInfo info : mApp.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            if (mApp.getPackageName().equals(info.activityInfo.packageName)) {
                names.add(info.activityInfo.name);
            }
        }
        return names;
    }

    /**
     * The rule Robolectric applies when it posts a broadcast to its registered receivers: an
     * explicit intent goes to each of that class, another one to each whose filter matches.
     */
    private boolean robolectricDelivers(Intent intent, String receiverName) {
        // An explicit intent counts as delivered if any registered receiver has that class. An
        // implicit intent also needs a filter that matches both its action and its data: matchData
        // returns one of the NO_MATCH constants on failure and a match category otherwise.
        for (ShadowApplication.Wrapper wrapper : shadowOf(mApp).getRegisteredReceivers()) {
            IntentFilter filter = wrapper.getIntentFilter();
            if (!wrapper.getBroadcastReceiver().getClass().getName().equals(receiverName)) {
                continue;
            }
            if (intent.getComponent() != null) {
                return true;
            }
            if (!filter.matchAction(intent.getAction())) {
                continue;
            }
            int match = filter.matchData(intent.getType(), intent.getScheme(), intent.getData());
            if (match != IntentFilter.NO_MATCH_DATA && match != IntentFilter.NO_MATCH_TYPE) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- system events

    /** Taps the most recent notification: sends its content intent and cancels it if auto-cancel. */
    public boolean tapNotification() {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] active = shadowOf(manager).getActiveNotifications();
        if (active.length == 0) {
            log("no notification to tap");
            return false;
        }
        // Picks the notification with the greatest post time. Because of >=, a tie goes to the
        // later entry in the array.
        StatusBarNotification latest = active[0];
        for (StatusBarNotification sbn : active) {
            if (sbn.getPostTime() >= latest.getPostTime()) {
                latest = sbn;
            }
        }
        Notification notification = latest.getNotification();
        log("notification tapped: " + title(notification));
        // An auto-cancel notification is cancelled by its own tag and id, as the status bar would
        // do on a tap.
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            manager.cancel(latest.getTag(), latest.getId());
        }
        try {
            // Any exception from sending, such as a cancelled PendingIntent, is logged rather than
            // thrown, so the tap still returns true.
            notification.contentIntent.send();
        } catch (Exception e) {
            log("content intent failed: " + e);
        }
        return true;
    }

    /** Fires the next scheduled alarm; a one-shot alarm is removed, a repeating one stays. */
    public boolean fireAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        // peek leaves the alarm scheduled. An interval of 0 marks a one-shot alarm, which
        // getNextScheduledAlarm then removes. A repeating alarm stays at the head, so the next
        // fireAlarm fires it again.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        if (alarm == null) {
            log("no alarm scheduled");
            return false;
        }
        log("alarm fires: due at " + new java.util.Date(alarm.getTriggerAtMs()) + ", repeats every "
                + alarm.getIntervalMs() + " ms");
        if (alarm.getIntervalMs() == 0) {
            alarms.getNextScheduledAlarm();
        }
        try {
            // An alarm is fired through its PendingIntent if it has one, otherwise through its
            // listener.
            if (alarm.operation != null) {
                alarm.operation.send();
            } else if (alarm.onAlarmListener != null) {
                alarm.onAlarmListener.onAlarm();
            }
        } catch (Exception e) {
            log("alarm intent failed: " + e);
        }
        return true;
    }

    /** Adds a package as the package manager would, then sends ACTION_PACKAGE_ADDED for it. */
    public void install(String packageName) {
        // Only the package name is filled in. The ACTION_PACKAGE_ADDED broadcast carries a
        // package: URI and reaches the app's receivers on the next settle, through
        // deliverBroadcasts.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(mApp.getPackageManager()).installPackage(info);
        log("package installed: " + packageName);
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }

    /** Lets time pass on the main thread's clock, running what falls due. */
    public void advance(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // ---------------------------------------------------------------- settling

    /**
     * Runs the main looper and the system's part until the app is quiet: no system work, no
     * background task running and no new request at the server for QUIET_MS. Gives up after
     * SETTLE_LIMIT_MS.
     */
    public void settle() {
        // The request count is tracked separately from mSeenRequests, so settle never consumes
        // what newRequests will report.
        long start = System.currentTimeMillis();
        long lastWork = start;
        int requests = mServer.getRequests().size();
        while (true) {
            boolean work = false;
            try {
                // Main-thread messages alone do not count as work: a view may poll on a timer.
                shadowOf(Looper.getMainLooper()).idle();
                // Uses | rather than ||, so all four system steps run on every pass even after an
                // earlier one reports work.
                work |= finishActivities() | startActivities() | startServices() | deliverBroadcasts();
            } catch (RuntimeException e) {
                log("crash on the main thread: " + e);
                e.printStackTrace(System.out);
                work = true;
            }
            work |= !busyThreads().isEmpty();
            int now = mServer.getRequests().size();
            // A change in the server's request count counts as work, even when no local step ran.
            if (now != requests) {
                requests = now;
                work = true;
            }
            long time = System.currentTimeMillis();
            // Work resets the quiet timer. With QUIET_MS at 500, settle returns only after half a
            // second in which no pass saw work.
            if (work) {
                lastWork = time;
            } else if (time - lastWork >= QUIET_MS) {
                return;
            }
            // The limit is checked after the quiet check, so settle returns after about 15 s even
            // while work continues, and logs the busy threads it still sees.
            if (time - start > SETTLE_LIMIT_MS) {
                log("still busy after " + SETTLE_LIMIT_MS + " ms: " + busyThreads());
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private List<String> busyThreads() {
        List<String> busy = new ArrayList<>();
        // The AsyncTask pool counts as busy while any task is running or queued.
        if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                busy.add("AsyncTask");
            }
        }
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            StackTraceElement[] stack = entry.getValue();
            Thread.State state = thread.getState();
            // A thread is skipped if it is this thread, is in the baseline, is waiting or
            // sleeping, has no stack, or has its top frame in sun.nio.ch. A thread blocked in NIO
            // reports RUNNABLE, so without the last test an idle I/O thread would keep settle
            // busy.
            if (thread == Thread.currentThread() || mBaseThreads.contains(thread)
                    || (state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED)
                    || stack.length == 0 || stack[0].getClassName().startsWith("sun.nio.ch.")) {
                continue;
            }
            busy.add(thread.getName());
        }
        return busy;
    }

    // ---------------------------------------------------------------- what was seen

    /** The server's request lines since the last call. */
    public List<String> newRequests() {
        List<String> all = mServer.getRequests();
        // Math.min guards against the server's list shrinking below the mark. In that case the
        // slice is empty and the mark drops to the new size.
        List<String> lines = new ArrayList<>(all.subList(Math.min(mSeenRequests, all.size()), all.size()));
        mSeenRequests = all.size();
        return lines;
    }

    /** The notifications posted since the last call. */
    public List<Notification> newNotifications() {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Set.add returns true only the first time an instance is seen, so each posted
            // notification is returned once.
            if (mSeenNotifications.add(notification)) {
                posted.add(notification);
            }
        }
        return posted;
    }

    /** "title / text" of a notification, from its extras. */
    public static String title(Notification notification) {
        // A missing title or text is printed as "null".
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /**
     * Joins the action, data string, component class name and extras keys that are present,
     * separated by spaces, and trims the trailing space.
     */
    private static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder();
        if (intent.getAction() != null) {
            sb.append(intent.getAction()).append(' ');
        }
        if (intent.getData() != null) {
            sb.append(intent.getDataString()).append(' ');
        }
        if (intent.getComponent() != null) {
            sb.append(intent.getComponent().getClassName()).append(' ');
        }
        if (intent.getExtras() != null && !intent.getExtras().isEmpty()) {
            sb.append("extras ").append(String.join(",", intent.getExtras().keySet()));
        }
        return sb.toString().trim();
    }

    @SuppressWarnings("unchecked")
    private <T> Class<T> loadClass(String name) {
        try {
            // Loads through the app's class loader and runs static initialisers. A missing class
            // becomes an IllegalStateException.
            return (Class<T>) Class.forName(name, true, mApp.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- windows and taps

    private static List<View> windows() {
        List<View> windows = new ArrayList<>();
        // Keeps WindowManagerGlobal's order, in which the last view is the topmost window, and
        // drops windows that are not visible.
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.getVisibility() == View.VISIBLE) {
                windows.add(view);
            }
        }
        return windows;
    }

    /** The root view of the top window (a dialog if one shows), or null. */
    public View topWindow() {
        List<View> windows = windows();
        return windows.isEmpty() ? null : windows.get(windows.size() - 1);
    }

    /** Taps the view in the top window that shows text (case is ignored when no exact match). */
    public boolean tap(String text) {
        // Views are collected in depth-first pre-order. If there is no top window, the list is
        // empty and the tap fails. An exact match on the trimmed text is tried first; only if none
        // is found does the second loop take the first case-insensitive match.
        View root = topWindow();
        List<View> all = new ArrayList<>();
        collect(root, all);
        View found = null;
        for (View view : all) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
                found = view;
                break;
            }
        }
        for (int i = 0; found == null && i < all.size(); i++) {
            View view = all.get(i);
            if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
                found = view;
            }
        }
        if (found == null) {
            // On a miss, logs every non-empty text in the window to show what could have been
            // tapped.
            List<String> texts = new ArrayList<>();
            for (View view : all) {
                if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                    texts.add(((TextView) view).getText().toString());
                }
            }
            log("nothing shows \"" + text + "\" in the top window; it shows " + texts);
            return false;
        }
        View target = found;
        // Climbs to the nearest ancestor with a click listener, for example a row layout around a
        // label. If none has one, the text view itself is clicked.
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        if (!target.hasOnClickListeners()) {
            target = found;
        }
        log("tap \"" + text + "\" (" + target.getClass().getSimpleName() + ")");
        target.performClick();
        return true;
    }

    /** Taps the ad: the largest clickable view in the top window that is not a text or button. */
    public boolean tapAd() {
        View root = topWindow();
        if (root == null) {
            return false;
        }
        // Lays the window out first so that widths and heights are known before areas are
        // compared.
        layOut(root);
        List<View> all = new ArrayList<>();
        collect(root, all);
        View ad = null;
        for (View view : all) {
            if (view.hasOnClickListeners() && !(view instanceof TextView)
                    && (ad == null || area(view) > area(ad))) {
                ad = view;
            }
        }
        if (ad == null) {
            log("no ad in the top window");
            return false;
        }
        log("tap ad (" + ad.getClass().getSimpleName() + " " + ad.getWidth() + "x" + ad.getHeight() + ")");
        ad.performClick();
        return true;
    }

    private static long area(View view) {
        // Computed in long, so a product of two large ints cannot overflow.
        return (long) view.getWidth() * view.getHeight();
    }

    /** Clicks row n of the first list in the top window. */
    public boolean tapRow(int n) {
        List<View> all = new ArrayList<>();
        collect(topWindow(), all);
        for (View view : all) {
            if (!(view instanceof ListView)) {
                continue;
            }
            ListView list = (ListView) view;
            ListAdapter adapter = list.getAdapter();
            // Only the first ListView in pre-order is used. n must be below the adapter's count.
            if (adapter == null || n >= adapter.getCount()) {
                log("the list has no row " + n);
                return false;
            }
            // The row's child index is shifted by the first visible position. If the row is not on
            // screen, the adapter builds a view for it so the click still has a view.
            View row = list.getChildAt(n - list.getFirstVisiblePosition());
            if (row == null) {
                row = adapter.getView(n, null, list);
            }
            log("tap row " + n);
            list.performItemClick(row, n, adapter.getItemId(n));
            return true;
        }
        log("no list in the top window");
        return false;
    }

    private static void collect(View view, List<View> out) {
        // Skips null views and any view that is INVISIBLE or GONE, together with its whole
        // subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    // ---------------------------------------------------------------- screenshots

    /** Lays a window out at screen size if Android has not done it yet. */
    private void layOut(View root) {
        // Skips windows that already have a size and no pending layout request. Otherwise a root
        // with MATCH_PARENT or no params is measured at exactly the screen size, and any other
        // root at most the screen size. On a 1080-pixel-wide screen, a match_parent root gets
        // exactly 1080 and a wrap_content dialog up to 1080.
        if (root.getWidth() > 0 && root.getHeight() > 0 && !root.isLayoutRequested()) {
            return;
        }
        DisplayMetrics metrics = mApp.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lp = root.getLayoutParams();
        boolean fillWidth = lp == null || lp.width == ViewGroup.LayoutParams.MATCH_PARENT;
        boolean fillHeight = lp == null || lp.height == ViewGroup.LayoutParams.MATCH_PARENT;
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels,
                        fillWidth ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels,
                        fillHeight ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }

    /** Draws a notification's content view, as a status bar row, to a PNG. */
    public boolean drawNotification(Notification notification, File file) throws IOException {
        // Returns false for a notification that has no content view.
        if (notification.contentView == null) {
            return false;
        }
        DisplayMetrics metrics = mApp.getResources().getDisplayMetrics();
        FrameLayout row = new FrameLayout(mApp);
        row.setBackgroundColor(Color.WHITE);
        row.addView(notification.contentView.apply(mApp, row));
        // The width is exactly the screen width. The height is unspecified, so the row takes its
        // content's natural height.
        row.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        save(bitmap, file);
        return true;
    }

    private static void save(Bitmap bitmap, File file) throws IOException {
        // Creates any missing parent directories. The quality of 100 has no effect, since PNG is
        // lossless.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Draws the screen as the user sees it to a PNG: the top activity's window and every window
     * above it (dialogs centred, with their dim). Returns false when no window shows.
     */
    public boolean screenshot(File file) throws IOException {
        List<View> windows = windows();
        if (windows.isEmpty()) {
            return false;
        }
        // Drawing starts at the top activity's window, so windows below it are left out. If that
        // window is not among the visible ones, only the top window is drawn.
        int first = windows.size() - 1;
        Activity activity = topActivity();
        if (activity != null && windows.contains(activity.getWindow().peekDecorView())) {
            first = windows.indexOf(activity.getWindow().peekDecorView());
        }
        DisplayMetrics metrics = mApp.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Anything a window leaves uncovered stays black.
        canvas.drawColor(Color.BLACK);
        for (View window : windows.subList(first, windows.size())) {
            layOut(window);
            ViewGroup.LayoutParams params = window.getLayoutParams();
            WindowManager.LayoutParams lp = params instanceof WindowManager.LayoutParams
                    ? (WindowManager.LayoutParams) params : null;
            if (lp != null && (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // The dim is painted over everything drawn so far. For example, a dimAmount of 0.6
                // gives black at alpha 153 behind the dialog.
                canvas.drawColor(Color.argb((int) (255 * lp.dimAmount), 0, 0, 0));
            }
            // The activity's own window is drawn at the origin, and every other window is centred.
            // On a 1080x1920 screen, an 800x600 dialog is translated by (140, 660).
            boolean centred = lp == null || lp.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
            // save and restore keep each window's translation from carrying over to the next
            // window.
            canvas.save();
            if (centred) {
                canvas.translate((metrics.widthPixels - window.getWidth()) / 2f,
                        (metrics.heightPixels - window.getHeight()) / 2f);
            }
            window.draw(canvas);
            canvas.restore();
        }
        save(bitmap, file);
        return true;
    }
}
