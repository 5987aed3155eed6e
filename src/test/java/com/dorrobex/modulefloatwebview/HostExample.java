/*
 * Replays a file of calls as the host engine would and prints what happens. Each line is a word
 * and its argument. touch down, move or up with x and y goes to the window named last, and
 * orientation landscape or portrait goes to the running service. open and isShow go through the
 * module with a callback that prints its answer, and any other word is called on the named
 * window's floatWebView bridge with the rest of the line as JSON. After every line the looper is
 * idled, service starts and stops are mirrored, and every open window's state is printed in name
 * order.
 */
package com.dorrobex.modulefloatwebview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the host engine's part, under Robolectric, for the calls in the file that -Dcalls names:
 * mvn -q test -Dtest=HostExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Null until an open starts the service, so an orientation line needs an earlier open.
     */
    private FloatWebViewService service;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A launcher Activity is registered so the notification's tap target can be printed.
        ComponentName launcher = new ComponentName(activity, Activity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        ModuleFloatWebView module = new ModuleFloatWebView(new UZWebView(activity));
        String last = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // The split gives at most two parts, so JSON after the first word may hold spaces. A
            // blank line yields an empty first word, and any other line needs an argument after
            // its word.
            String[] words = line.trim().split("\\s+", 2);
            String method = words[0];
            if (method.isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (method.equals("touch")) {
                String[] touch = words[1].split("\\s+");
                // Any word other than down or move counts as up, for example touch up 0 70.
                int action = touch[0].equals("down") ? MotionEvent.ACTION_DOWN
                        : touch[0].equals("move") ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
                long now = SystemClock.uptimeMillis();
                // Goes to the window named by the latest JSON line, which must still be open.
                FloatWebView.windowList.get(last).webView.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                        Float.parseFloat(touch[1]), Float.parseFloat(touch[2]), 0));
            } else if (method.equals("orientation")) {
                Configuration configuration = new Configuration();
                configuration.orientation = words[1].equals("landscape")
                        ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
                service.onConfigurationChanged(configuration);
                System.out.println("  isPortrait " + FloatWebView.isPortrait);
            } else {
                JSONObject args = new JSONObject(words[1]);
                // Every JSON line, isShow included, changes the target of later touch lines.
                last = args.optString("name");
                if (method.equals("open") || method.equals("isShow")) {
                    UZModuleContext context = new UZModuleContext(args, ret -> System.out.println("  callback " + method + " " + ret));
                    // Reflection picks jsmethod_open or jsmethod_isShow by the word's name.
                    ModuleFloatWebView.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
                } else {
                    // Other calls go through the bridge of the window the line names, so that
                    // window must be open, for example offset {name: 'a', x: 30, y: 40}.
                    Object bridge = shadowOf(FloatWebView.windowList.get(last).webView).getJavascriptInterface("floatWebView");
                    Method call = bridge.getClass().getMethod(method, String.class);
                    call.setAccessible(true);
                    call.invoke(bridge, words[1]);
                }
            }
            // Runs posted work before the state is printed.
            shadowOf(Looper.getMainLooper()).idle();
            printService(activity);
            // A sorted copy, so windows print in name order whatever the map's own order.
            for (Map.Entry<String, FloatWebView> entry : new TreeMap<>(FloatWebView.windowList).entrySet()) {
                FloatWebView window = entry.getValue();
                // This is FloatWebView's own layoutParams, not the window manager's copy that the
                // tests read.
                WindowManager.LayoutParams p = window.layoutParams;
                System.out.printf("  window %s url=%s x=%d y=%d w=%d h=%d gravity=0x%x visible=%b notTouchable=%b notFocusable=%b noLimits=%b%n",
                        entry.getKey(), shadowOf(window.webView).getLastLoadedUrl(), p.x, p.y, p.width, p.height, p.gravity,
                        window.isShow(), (p.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0,
                        (p.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0,
                        (p.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);
            }
        }
    }

    /** Destroys the service on the module's stop and creates it from its start intent, as Android would. */
    private void printService(Activity activity) {
        // A stop is handled before a start, so a line that does both ends with a fresh service.
        if (shadowOf(activity).getNextStoppedService() != null) {
            service.onDestroy();
            service = null;
            System.out.println("  service stopped");
        }
        Intent started = shadowOf(activity).getNextStartedService();
        if (started != null) {
            // Creating the service from its start intent runs onCreate, which posts the foreground
            // notification read next.
            service = Robolectric.buildService(FloatWebViewService.class, started).create().get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            System.out.println("  service started: notification \"" + notification.extras.getString(Notification.EXTRA_TITLE)
                    + "\" \"" + notification.extras.getString(Notification.EXTRA_TEXT) + "\", tap opens "
                    + shadowOf(notification.contentIntent).getSavedIntent().getComponent().flattenToShortString());
        }
    }
}
