package cn.com.dormetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (README "## Start"): the app's launcher activity in a Robolectric sandbox, against the
 * stand-in backend, driven by plain lines on stdin. It does the host's part that Robolectric leaves out: it
 * creates the services the app starts, builds the activities the app starts (and closes the finished ones),
 * keeps the main looper, the clock, the alarms and the drawing moving, mounts the external storage, answers
 * the pickers nothing here handles with a file, and shows the notifications. Not a test: surefire's name patterns do not
 * match it; it runs through JUnitCore under exec:java so that it can read stdin.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi", shadows = Start.Microphone.class)
public class Start {
    private static final String HELP = "commands: screen, tap <id-name or text>, tap [notification] <notification title>, "
            + "type <id-name or #n> <text>, longtap <id-name or text>, hold <ms> [<x>,<y>] <id-name or text>, "
            + "scroll <id-name or text> <row or px>, pick <image file>, back, menu <item id-name>, wait <ms>, shot <file.png>, quit";

    /** An activity on the task stack, and who started it for a result. */
    private static final class Entry {
        ActivityController<? extends Activity> controller;
        Activity caller;
        int requestCode;
        boolean stopped;
    }

    /** A command that names nothing on the screen. */
    private static final class UserError extends RuntimeException {
        UserError(String message) {
            super(message);
        }
    }

    /** The microphone: a recording is a file of silence as long as it ran (AMR, a no-data frame per 20 ms). */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        private long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            byte[] frames = new byte[(int) (SystemClock.uptimeMillis() - started) / 20];
            Arrays.fill(frames, (byte) 0x7c);
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
                out.write(frames);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Bytes after the header of each AMR-NB frame type. */
    private static final int[] AMR_FRAME = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};

    private final List<Entry> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    private Activity last;
    /** When the sandbox's clock last moved (System.nanoTime). */
    private long moved = System.nanoTime();
    private Bitmap frame;
    private int startId, toasts;
    /** find also reaches views scrolled out of the window (scroll). */
    private boolean below;
    /** The last picker (gallery, camera, crop) the app started that nothing here handles, and who asked. */
    private ShadowActivity.IntentForResult unanswered;
    private Activity unansweredCaller;

    @Test
    public void run() throws Exception {
        if (System.getProperty("exec.mainClass") == null) {
            return; // picked up by a test run (e.g. surefire with -Dtest=!X): there is no one at stdin
        }
        app = RuntimeEnvironment.getApplication();
        System.out.println("stand-in backend on 127.0.0.1:" + AppHarness.pointAppAtServer());
        ShadowAlarmManager.setAutoSchedule(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // the media player knows an AMR file's length from its frames, 20 ms each
            try {
                String path = Uri.parse(ReflectionHelpers.getField(source, "dataSource")).getPath();
                byte[] b = Files.readAllBytes(new File(path).toPath());
                int frames = 0;
                for (int i = 6; i < b.length; i += 1 + AMR_FRAME[b[i] >> 3 & 15]) {
                    frames++;
                }
                return new String(b, 0, Math.min(6, b.length), StandardCharsets.US_ASCII).equals("#!AMR\n")
                        ? new ShadowMediaPlayer.MediaInfo(frames * 20, 0) : null;
            } catch (IOException e) {
                return null;
            }
        });
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) {
                    lines.add(l);
                }
            } catch (Exception ignored) {
                // the end of input ends the run
            }
            lines.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        pump(1500);
        for (String line = ""; !line.equals("quit"); line = lines.take().trim()) {
            try {
                if (!line.isEmpty()) {
                    command(line);
                }
                pump(line.startsWith("wait ") ? Long.parseLong(line.substring(5).trim()) : 100);
                while (lines.isEmpty()) {
                    pump(50);
                }
            } catch (UserError e) {
                System.out.println("error: " + e.getMessage());
            } catch (Throwable e) {
                System.out.println("error: " + e);
                e.printStackTrace(System.out);
            }
        }
    }

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "screen":
                screen();
                break;
            case "tap": {
                // a notification by its title, where no view has that text or the line names it
                boolean named = arg.startsWith("notification ");
                StatusBarNotification shown = notification(named ? arg.substring(13) : arg);
                if (shown != null && (named || find(root(), arg, true) == null)) {
                    if ((shown.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                        notifications().cancel(shown.getTag(), shown.getId());
                    }
                    shown.getNotification().contentIntent.send();
                    return;
                }
                // as a finger: the nearest clickable view, else the list row it lies in
                View v = find(arg, false);
                while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
                    v = (View) v.getParent();
                }
                if (!v.isClickable() && v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int pos = list.getPositionForView(v);
                    list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                } else if (v.isEnabled()) {
                    v.performClick();
                }
                break;
            }
            case "longtap":
                // a list row without a long-click listener of its own shows the list's context menu
                find(arg, false).performLongClick();
                break;
            case "hold": {
                String[] p = arg.split("\\s+", 3);
                boolean at = p.length == 3 && p[1].matches("\\d+,\\d+");
                View v = find(at ? p[2] : arg.substring(p[0].length()).trim(), false);
                // a finger: the window gets the touch at the view's point and hands it down
                int[] origin = new int[2];
                v.getLocationInWindow(origin);
                float x = origin[0] + (at ? Float.parseFloat(p[1].split(",")[0]) : v.getWidth() / 2f);
                float y = origin[1] + (at ? Float.parseFloat(p[1].split(",")[1]) : v.getHeight() / 2f);
                moved = AppHarness.keepClock(moved);
                long down = SystemClock.uptimeMillis();
                v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                pump(Long.parseLong(p[0]));
                v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
                break;
            }
            case "scroll": {
                String[] p = arg.split("\\s+", 2);
                View v;
                try {
                    v = find(p[0], false);
                } catch (UserError e) {
                    below = true; // a view below the fold of a scrolling view
                    try {
                        v = find(p[0], false);
                    } finally {
                        below = false;
                    }
                }
                if (v instanceof AdapterView) {
                    ((AdapterView<?>) v).setSelection(Integer.parseInt(p[1]));
                } else if (v.canScrollVertically(1) || v.canScrollVertically(-1)) {
                    v.scrollBy(0, Integer.parseInt(p[1]));
                } else {
                    // a view that does not scroll: its scrolling parents bring it into view
                    v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
                }
                break;
            }
            case "type": {
                String[] p = arg.split("\\s+", 2);
                ((EditText) find(p[0], true)).setText(p.length > 1 ? p[1] : "");
                break;
            }
            case "pick": {
                // as a gallery, a camera or a crop would: the file given back, or written where the app asked
                File file = new File(arg).getAbsoluteFile();
                if (unanswered == null || !file.isFile()) {
                    throw new UserError(unanswered == null ? "nothing waits for a picked file" : "no file " + arg);
                }
                Uri output = unanswered.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                Intent result = new Intent();
                if (output != null) {
                    new File(output.getPath()).getParentFile().mkdirs();
                    Files.copy(file.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    result.setData(Uri.fromFile(file));
                }
                ShadowActivity.IntentForResult asked = unanswered;
                unanswered = null;
                shadowOf(unansweredCaller).receiveResult(asked.intent, Activity.RESULT_OK, result);
                break;
            }
            case "back": {
                // the phone's Back key: the activity gets it first (onKeyDown), and only a key left to the platform's
                // onKeyDown (tracked) reaches onBackPressed on its release. Robolectric's Activity.onBackPressed only
                // finishes: the platform's pops the fragment back stack first
                KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                if (popupWindow() != null) {
                    popupWindow().dismiss();
                } else if (dialog() != null) {
                    dialog().onBackPressed();
                } else if (!front().dispatchKeyEvent(down) || (down.getFlags() & KeyEvent.FLAG_START_TRACKING) == 0
                        || front().getClass().getMethod("onBackPressed").getDeclaringClass() != Activity.class
                        || !front().getFragmentManager().popBackStackImmediate()) {
                    front().dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
                }
                if (shadowOf(front()).isTaskMovedToBack()) {
                    // the app sent its task to the back (the home screen shows): its activities stay, stopped
                    ReflectionHelpers.setField(shadowOf(front()), "isTaskMovedToBack", false);
                    Entry top = stack.get(stack.size() - 1);
                    top.controller.pause().stop();
                    top.stopped = true;
                    System.out.println("(task moved to the back: " + top.controller.get().getClass().getSimpleName() + " stays)");
                }
                break;
            }
            case "menu": {
                MenuItem item = menu(front()).findItem(app.getResources().getIdentifier(arg, "id", app.getPackageName()));
                if (item == null) {
                    throw new UserError("no menu item " + arg);
                }
                front().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                break;
            }
            case "wait":
                break;
            case "shot":
                window().invalidate();
                draw(window());
                try (FileOutputStream out = new FileOutputStream(arg)) {
                    frame.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + arg);
                break;
            default:
                throw new UserError(HELP);
        }
    }

    // ---- the host's part: services, activities, looper, clock and drawing ----

    /** Keeps everything moving for ms of real time (the sandbox's clock moves as much as real time has since it last moved). */
    private void pump(long ms) throws InterruptedException {
        long end = System.nanoTime() + ms * 1_000_000;
        for (long left = 1; left > 0; ) {
            AppHarness.idle();
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                startService(s);
            }
            for (ShadowActivity.IntentForResult s; last != null && (s = shadowOf(last).getNextStartedActivityForResult()) != null; ) {
                shadowOf(app).getNextStartedActivity();
                if (!launch(s.intent, s.requestCode)) {
                    unanswered = s;
                    unansweredCaller = front();
                }
            }
            // Robolectric schedules alarms on the elapsed-time clock only: the wall-clock ones fire here when due
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
                if ((a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP) && a.triggerAtTime <= System.currentTimeMillis()) {
                    shadowOf(alarms).fireAlarm(a);
                }
            }
            reap();
            List<Toast> shown = shadowOf(app).getShownToasts();
            for (; toasts < shown.size(); toasts++) {
                System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
            }
            if (!stack.isEmpty() && !stack.get(stack.size() - 1).stopped) {
                rotate(stack.get(stack.size() - 1).controller);
                draw(window());
            }
            left = end - System.nanoTime();
            if (left > 0) {
                Thread.sleep(Math.min(50, left / 1_000_000 + 1));
                moved = AppHarness.keepClock(moved);
            }
        }
    }

    /**
     * Turns to the orientation the front activity asks for, as a phone does: the configuration's orientation and
     * size change, and the activity gets them as its manifest's configChanges say (onConfigurationChanged, or it
     * is made again).
     */
    private void rotate(ActivityController<? extends Activity> front) {
        int asked = front.get().getRequestedOrientation();
        boolean land = Arrays.asList(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE).contains(asked);
        boolean port = Arrays.asList(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT).contains(asked);
        int now = app.getResources().getConfiguration().orientation;
        if (land && now != Configuration.ORIENTATION_LANDSCAPE || port && now != Configuration.ORIENTATION_PORTRAIT) {
            RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
            front.configurationChange();
            last = front.get();
            statusBar(last);
        }
    }

    /** Draws the window when it changed, as a screen would, so scrolls and animations move on. */
    private void draw(View window) {
        if (window.isDirty() && window.getWidth() > 0 && window.getHeight() > 0) {
            if (frame == null || frame.getWidth() != window.getWidth() || frame.getHeight() != window.getHeight()) {
                frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            }
            window.draw(new Canvas(frame));
        }
    }

    private void startService(Intent intent) {
        try {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, c);
            }
            c.withIntent(intent).startCommand(0, ++startId);
        } catch (Throwable e) {
            System.out.println("service " + intent + " failed: " + e);
            e.printStackTrace(System.out);
        }
    }

    /** Starts the activity as the platform would; false when nothing here handles the intent. */
    private boolean launch(Intent intent, int requestCode) {
        ComponentName target = intent.getComponent();
        if (target == null) {
            ResolveInfo r = app.getPackageManager().resolveActivity(intent, 0);
            if (r == null || r.activityInfo == null) {
                System.out.println("(nothing here handles " + intent + ")");
                return false;
            }
            target = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
        }
        boolean reuse = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        try {
            int mode = app.getPackageManager().getActivityInfo(target, 0).launchMode;
            reuse |= mode == ActivityInfo.LAUNCH_SINGLE_TASK;
            singleTop |= mode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (Exception ignored) {
            // not in the manifest: a plain launch
        }
        int keep = -1;
        for (int i = 0; i < stack.size(); i++) {
            if ((reuse || singleTop && i == stack.size() - 1)
                    && stack.get(i).controller.get().getClass().getName().equals(target.getClassName())) {
                keep = i;
            }
        }
        Entry kept = keep >= 0 ? stack.get(keep) : null;
        if (keep >= 0 || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (int i = keep + 1; i < stack.size(); i++) {
                stack.get(i).controller.get().finish();
            }
            reap();
        }
        if (kept != null) {
            // as on a phone: the activity is paused (a stopped one, of a task in the back, started) for the new intent, then resumed
            if (kept.stopped) {
                kept.controller.restart();
                kept.stopped = false;
                System.out.println("< " + kept.controller.get().getClass().getSimpleName());
            } else {
                kept.controller.pause();
            }
            kept.controller.newIntent(intent).resume();
            return true;
        }
        Entry front = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        try {
            if (front != null && !front.stopped) { // a task in the back: its front activity is stopped already
                front.controller.pause();
            }
            Entry e = new Entry();
            e.caller = front == null ? null : front.controller.get();
            e.requestCode = requestCode;
            e.controller = Robolectric.buildActivity(Class.forName(target.getClassName()).asSubclass(Activity.class), intent).setup();
            last = e.controller.get();
            statusBar(last);
            stack.add(e);
            System.out.println("> " + last.getClass().getSimpleName());
            if (front != null && !front.stopped && !front.controller.get().isFinishing()) {
                front.controller.stop();
                front.stopped = true;
            }
        } catch (Throwable e) {
            System.out.println("starting " + target.getShortClassName() + " failed: " + e);
            e.printStackTrace(System.out);
            if (front != null && !front.stopped && !front.controller.get().isFinishing()) {
                front.controller.resume();
            }
        }
        return true;
    }

    /** A phone's status bar: the window is told of it at the top (Robolectric reports no status-bar inset). */
    private void statusBar(Activity a) {
        int id = a.getResources().getIdentifier("status_bar_height", "dimen", "android");
        Insets top = Insets.of(0, a.getResources().getDimensionPixelSize(id), 0, 0);
        View decor = a.getWindow().getDecorView();
        decor.setOnApplyWindowInsetsListener((v, insets) -> v.onApplyWindowInsets(new WindowInsets.Builder(insets).setStableInsets(top)
                .setSystemWindowInsets((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
                        ? Insets.NONE : top).build())); // a full-screen window hides the bar
        decor.requestApplyInsets();
    }

    /** Closes the finished activities, hands on their results and brings back the one below. */
    private void reap() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            Activity a = e.controller.get();
            if (!a.isFinishing()) {
                continue;
            }
            stack.remove(i);
            try {
                if (!e.stopped) {
                    e.controller.pause().stop();
                }
                e.controller.destroy();
                if (e.requestCode >= 0 && e.caller != null && !e.caller.isFinishing()) {
                    shadowOf(e.caller).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
            } catch (Throwable t) {
                System.out.println("closing " + a.getClass().getSimpleName() + " failed: " + t);
            }
            if (i == stack.size() && i > 0 && !stack.get(i - 1).controller.get().isFinishing()) {
                Entry below = stack.get(i - 1);
                if (below.stopped) {
                    below.controller.restart();
                    below.stopped = false;
                }
                below.controller.resume();
                System.out.println("< " + below.controller.get().getClass().getSimpleName());
            }
        }
    }

    // ---- what the user sees ----

    private Activity front() {
        if (stack.isEmpty()) {
            throw new UserError("no activity");
        }
        Entry top = stack.get(stack.size() - 1);
        if (top.stopped) {
            // the task was in the back: a command brings it to the front again
            top.controller.restart().resume();
            top.stopped = false;
            System.out.println("< " + top.controller.get().getClass().getSimpleName());
        }
        return top.controller.get();
    }

    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private PopupWindow popupWindow() {
        PopupWindow w = shadowOf(app).getLatestPopupWindow();
        return w != null && w.isShowing() ? w : null;
    }

    /** The window in front: a showing dialog, or else the front activity's. */
    private View window() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : front().getWindow().getDecorView();
    }

    /** What a finger reaches first: a showing popup (a popup menu too), or else the window in front. */
    private View root() {
        return popupWindow() != null ? popupWindow().getContentView().getRootView() : window();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The posted notification with this title. */
    private StatusBarNotification notification(String title) {
        for (StatusBarNotification n : shadowOf(notifications()).getActiveNotifications()) {
            if (title.equals(String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    private void screen() {
        if (!stack.isEmpty() && stack.get(stack.size() - 1).stopped) {
            System.out.println("== the home screen: the app's task is in the back");
        } else {
            screenOfFront();
        }
        for (StatusBarNotification n : shadowOf(notifications()).getActiveNotifications()) {
            System.out.println("  notification  \"" + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\"  \"" + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
        }
    }

    private void screenOfFront() {
        Activity a = front();
        System.out.println("== " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"");
        list(a.getWindow().getDecorView(), "  ");
        Menu m = menu(a);
        for (int i = 0; i < m.size(); i++) {
            if (m.getItem(i).isVisible()) {
                System.out.println("  menu " + name(m.getItem(i).getItemId()) + "  \"" + m.getItem(i).getTitle() + "\"");
            }
        }
        if (dialog() != null) {
            System.out.println("== dialog");
            list(dialog().getWindow().getDecorView(), "  ");
        }
        if (popupWindow() != null) {
            System.out.println("== popup");
            list(popupWindow().getContentView().getRootView(), "  ");
        }
    }

    private void list(View v, String indent) {
        if (!visible(v)) {
            return;
        }
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        if (v.getId() != View.NO_ID || !text.isEmpty() || v instanceof EditText) {
            System.out.println(indent + name(v.getId()) + "  " + v.getClass().getSimpleName()
                    + (text.isEmpty() ? "" : "  \"" + text.replace("\n", "\\n") + "\""));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            list(((ViewGroup) v).getChildAt(i), indent + " ");
        }
    }

    /** The visible view with this id name, or the n-th visible text field (#n), or else (unless byIdOnly) with this text. */
    private View find(String key, boolean byIdOnly) {
        View v = key.matches("#\\d+") ? field(root(), new int[] {Integer.parseInt(key.substring(1))}) : find(root(), key, false);
        if (v == null && !byIdOnly) {
            v = find(root(), key, true);
        }
        if (v == null) {
            throw new UserError("no visible view " + key);
        }
        return v;
    }

    private View find(View v, String key, boolean byText) {
        if (!visible(v)) {
            return null;
        }
        if (byText ? v instanceof TextView && ((TextView) v).getText().toString().trim().equals(key)
                : v.getId() != View.NO_ID && name(v.getId()).equals(key)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), key, byText);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private View field(View v, int[] left) {
        if (!visible(v)) {
            return null;
        }
        if (v instanceof EditText && --left[0] == 0) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = field(((ViewGroup) v).getChildAt(i), left);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** Shown and inside the window (a pager's neighbouring pages are not), or else (below) shown. */
    private boolean visible(View v) {
        return v.isShown() && (below || v.getGlobalVisibleRect(new Rect()));
    }

    /** The options menu as the activity makes it; empty when the activity shows none (made or prepared false). */
    private static Menu menu(Activity a) {
        Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        if (!a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m) || !a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m)) {
            m.clear();
        }
        return m;
    }

    private String name(int id) {
        try {
            return id == View.NO_ID ? "-" : app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return "#" + Integer.toHexString(id);
        }
    }
}
