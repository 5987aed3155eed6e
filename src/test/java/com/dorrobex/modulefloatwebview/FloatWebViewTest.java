/*
 * Robolectric tests that act as the host's JS. Windows are opened through
 * ModuleFloatWebView.jsmethod_open, and every later call goes reflectively to the floatWebView
 * JavaScript interface of an open window, the way the floating page would call it. Each helper
 * idles the main looper after acting, so work the code posts has run before anything is checked.
 * Assertions read what the window manager was last given (through the ViewRootImpl), the overlay
 * views it holds, the services the Activity started or stopped, and the JSON answers gathered in
 * callbacks. setUp first resets FloatWebView's static fields, because they can keep their values
 * from one test to the next.
 */
package com.dorrobex.modulefloatwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatWebViewTest {

    private Activity activity;
    private ModuleFloatWebView module;
    /**
     * Every answer handed to the callback of a context made by context(), in order; tests compare
     * its toString. JUnit makes a fresh instance for each test, so it starts empty without a
     * reset.
     */
    private final List<JSONObject> callbacks = new ArrayList<>();

    @Before
    public void setUp() {
        // Cleared first so no window or flag from an earlier test is seen; isPortrait starts true,
        // as the portrait arithmetic in the stickSide tests expects.
        FloatWebView.windowList.clear();
        FloatWebView.openService = false;
        FloatWebView.isPortrait = true;
        start(Activity.class);
    }

    private void start(Class<? extends Activity> activityClass) {
        // setup() takes the Activity through create, start and resume so it has a window; the
        // module's UZWebView lives on it, so getContext() returns this Activity.
        activity = Robolectric.buildActivity(activityClass).setup().get();
        module = new ModuleFloatWebView(new UZWebView(activity));
    }

    private UZModuleContext context(String json) throws Exception {
        return new UZModuleContext(new JSONObject(json), ret -> callbacks.add(ret));
    }

    private FloatWebView open(String name) throws Exception {
        module.jsmethod_open(context("{name: '" + name + "', url: 'file:///android_asset/" + name + ".html'}"));
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no window was registered under the name, as when the window manager refuses
        // it.
        return FloatWebView.windowList.get(name);
    }

    /** The floating page's JS calling window w's floatWebView bridge. */
    private void bridge(FloatWebView w, String method, String json) throws Exception {
        Object jsInterface = shadowOf(w.webView).getJavascriptInterface("floatWebView");
        // Looked up by name with one String parameter, which is how every bridge method receives
        // its JSON argument.
        Method m = jsInterface.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(jsInterface, json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the window manager holds for w: a copy taken at addView and at each updateViewLayout. */
    private static WindowManager.LayoutParams shown(FloatWebView w) {
        // Asserting on this copy proves that a change reached the window manager, not only
        // FloatWebView's own layoutParams.
        return w.webView.getViewRootImpl().mWindowAttributes;
    }

    /** The overlay windows: what the window manager holds beside the Activity's own window. */
    private List<View> windowViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE))).getViews()
                .stream().filter(v -> v != activity.getWindow().getDecorView()).collect(Collectors.toList());
    }

    private void touch(FloatWebView w, int action, float x, float y) {
        // Each event is built afresh with downTime and eventTime both set to now and no meta
        // state, then sent straight to the WebView.
        long now = SystemClock.uptimeMillis();
        w.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openShowsPageInOverlayAndStartsServiceOnce() throws Exception {
        FloatWebView a = open("a");
        assertTrue(a.status);
        assertEquals("file:///android_asset/a.html", shadowOf(a.webView).getLastLoadedUrl());
        assertTrue(a.webView.getSettings().getJavaScriptEnabled());
        // Only a's WebView sits in the window manager beside the Activity's decor view.
        assertEquals(List.of(a.webView), windowViews());
        WindowManager.LayoutParams p = shown(a);
        // (int)(320 * 0.6) = 192 and (int)(470 * 0.6) = 282; the same 320 and 470 come back as the
        // portrait and landscape right-hand sides in the stickSide test.
        assertEquals((int) (320 * 0.6), p.width);
        assertEquals((int) (470 * 0.6), p.height);
        assertEquals(Gravity.LEFT | Gravity.TOP, p.gravity);
        // The first open starts FloatWebViewService.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(FloatWebViewService.class.getName(), service.getComponent().getClassName());

        FloatWebView b = open("b");
        // A second window starts no second service.
        assertNull(shadowOf(activity).getNextStartedService());
        FloatWebView again = open("a");
        assertSame(again, FloatWebView.windowList.get("a"));
        // The order b then a shows that reopening a took the first a window out and added one
        // again after b, rather than leaving it where it was.
        assertEquals(List.of(b.webView, again.webView), windowViews());
    }

    @Test
    public void isShowAnswersVisibilityOfNamedWindow() throws Exception {
        FloatWebView a = open("a");
        module.jsmethod_isShow(context("{name: 'a'}"));
        bridge(a, "hide", "{name: 'a'}");
        module.jsmethod_isShow(context("{name: 'a'}"));
        module.jsmethod_isShow(context("{name: 'none'}"));
        // Each isShow call answers exactly once: shown, hidden, and a name that was never opened.
        assertEquals("[{\"status\":true}, {\"status\":false}, {\"status\":false}]", callbacks.toString());
    }

    @Test
    public void hideAndShow() throws Exception {
        FloatWebView a = open("a");
        bridge(a, "hide", "{name: 'a'}");
        assertEquals(View.INVISIBLE, a.webView.getVisibility());
        // Hiding also makes the window not touchable.
        assertTrue((shown(a).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        bridge(a, "noTouch", "{name: 'a', noTouch: false}");
        // noTouch false while the window is hidden does not make it touchable again; show does.
        assertTrue((shown(a).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        bridge(a, "show", "{name: 'a'}");
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        assertEquals(0, shown(a).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        bridge(a, "noTouch", "{name: 'a', noTouch: true}");
        bridge(a, "hide", "{name: 'a'}");
        bridge(a, "show", "{name: 'a'}");
        // show brings back the noTouch setting made before hide rather than clearing the flag.
        assertTrue((shown(a).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
    }

    @Test
    public void removeClosesWindowAndLastOneStopsService() throws Exception {
        FloatWebView a = open("a");
        FloatWebView b = open("b");
        // The name in the JSON picks the window, so any window's bridge can act on any window;
        // here a's bridge removes a itself.
        bridge(a, "remove", "{name: 'a'}");
        assertEquals(List.of(b.webView), windowViews());
        assertFalse(FloatWebView.windowList.containsKey("a"));
        // The service keeps running while b is still open.
        assertNull(shadowOf(activity).getNextStoppedService());

        // a's bridge still answers after a was removed, and it removes b by name.
        bridge(a, "remove", "{name: 'b'}");
        assertTrue(windowViews().isEmpty());
        assertTrue(FloatWebView.windowList.isEmpty());
        // Removing the last window stops the service and clears openService.
        assertNotNull(shadowOf(activity).getNextStoppedService());
        assertFalse(FloatWebView.openService);
    }

    @Test
    public void offsetAndSizeUpdateWindow() throws Exception {
        FloatWebView a = open("a");
        bridge(a, "offset", "{name: 'a', x: 30, y: 40}");
        bridge(a, "size", "{name: 'a', w: 100, h: 150}");
        WindowManager.LayoutParams p = shown(a);
        // offset sets x and y, and size sets width and height; all four are pushed to the window
        // manager.
        assertEquals(30, p.x);
        assertEquals(40, p.y);
        assertEquals(100, p.width);
        assertEquals(150, p.height);
    }

    @Test
    public void flagsSetAndCleared() throws Exception {
        FloatWebView a = open("a");
        // A new window is not focusable until canFocus true clears the flag.
        assertTrue((shown(a).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        bridge(a, "noTouch", "{name: 'a', noTouch: true}");
        bridge(a, "noLimit", "{name: 'a', noLimit: true}");
        bridge(a, "canFocus", "{name: 'a', canFocus: true}");
        // noTouch and noLimit set their flags; canFocus works the other way round and clears
        // NOT_FOCUSABLE.
        int flags = shown(a).flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        bridge(a, "noTouch", "{name: 'a', noTouch: false}");
        bridge(a, "noLimit", "{name: 'a', noLimit: false}");
        bridge(a, "canFocus", "{name: 'a', canFocus: false}");
        flags = shown(a).flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
    }

    @Test
    public void centerAndBackToTopLeft() throws Exception {
        FloatWebView a = open("a");
        bridge(a, "offset", "{name: 'a', x: 30, y: 40}");
        bridge(a, "center", "{name: 'a', center: true}");
        // center switches to CENTER gravity and zeroes the 30, 40 offset set before, so x and y
        // now count from the middle of the screen.
        assertEquals(Gravity.CENTER, shown(a).gravity);
        assertEquals(0, shown(a).x);
        assertEquals(0, shown(a).y);
        bridge(a, "center", "{name: 'a', center: false}");
        // center false brings back LEFT | TOP gravity.
        assertEquals(Gravity.LEFT | Gravity.TOP, shown(a).gravity);
    }

    @Test
    public void followTouchDragsWindowAndStickSideEndsDrag() throws Exception {
        FloatWebView a = open("a");
        touch(a, MotionEvent.ACTION_DOWN, 10, 10);
        touch(a, MotionEvent.ACTION_MOVE, 50, 60);
        // Without followTouch a drag leaves the window at 0.
        assertEquals(0, shown(a).x);

        bridge(a, "followTouch", "{name: 'a', followTouch: true}");
        touch(a, MotionEvent.ACTION_DOWN, 10, 10);
        touch(a, MotionEvent.ACTION_MOVE, 50, 60);
        touch(a, MotionEvent.ACTION_MOVE, 200, 70);
        // The window keeps the touch-down offset: 0 + (200 - 10) = 190 and 0 + (70 - 10) = 60.
        assertEquals(190, shown(a).x);
        assertEquals(60, shown(a).y);

        touch(a, MotionEvent.ACTION_UP, 200, 70);
        // Lifting the finger leaves the window there while stickSide is off.
        assertEquals(190, shown(a).x);
        bridge(a, "stickSide", "{name: 'a', stickSide: true}");
        touch(a, MotionEvent.ACTION_DOWN, 200, 70);
        touch(a, MotionEvent.ACTION_MOVE, 0, 70);
        // Turning stickSide on already moved the window from 190 to 320, so a drag 200 to the left
        // gives 320 - 200 = 120.
        assertEquals(120, shown(a).x);
        touch(a, MotionEvent.ACTION_UP, 0, 70);
        // On release at 120 the window goes to the left side, x 0.
        assertEquals(0, shown(a).x);
    }

    @Test
    public void stickSideGoesToNearestSideOfCurrentOrientation() throws Exception {
        FloatWebView a = open("a");
        bridge(a, "offset", "{name: 'a', x: 170, y: 0}");
        bridge(a, "stickSide", "{name: 'a', stickSide: true}");
        // In portrait, x 170 sticks to 320.
        assertEquals(320, shown(a).x);

        // isPortrait is set directly here; serviceFollowsOrientation shows the service setting it
        // from the configuration.
        FloatWebView.isPortrait = false;
        bridge(a, "offset", "{name: 'a', x: 240, y: 0}");
        bridge(a, "stickSide", "{name: 'a', stickSide: true}");
        // In landscape, x 240 sticks to 470.
        assertEquals(470, shown(a).x);

        FloatWebView.isPortrait = true;
        bridge(a, "center", "{name: 'a', center: true}");
        bridge(a, "stickSide", "{name: 'a', stickSide: true}");
        // With CENTER gravity x counts from the middle, so the sides are -160 and 160: x 0 goes to
        // -160 and x 1 goes to 160.
        assertEquals(-160, shown(a).x);
        bridge(a, "offset", "{name: 'a', x: 1, y: 0}");
        bridge(a, "stickSide", "{name: 'a', stickSide: true}");
        assertEquals(160, shown(a).x);
    }

    @Test
    public void eventReachesOpenersCallbackWhichStays() throws Exception {
        FloatWebView a = open("a");
        bridge(a, "event", "{name: 'a', eventName: 'tap', data: {k: 1}}");
        bridge(a, "event", "{name: 'a'}");
        bridge(a, "event", "{name: 'a', eventName: 'tap', data: {k: 2}}");
        // Only events with an eventName reach the opener's callback, each as status, msg "event",
        // eventName and data. open itself answered nothing, and the callback still works after the
        // first event.
        assertEquals("[{\"status\":true,\"msg\":\"event\",\"eventName\":\"tap\",\"data\":{\"k\":1}},"
                + " {\"status\":true,\"msg\":\"event\",\"eventName\":\"tap\",\"data\":{\"k\":2}}]", callbacks.toString());
    }

    @Test
    public void callNamingNoOpenWindowChangesNothing() throws Exception {
        FloatWebView a = open("a");
        bridge(a, "hide", "{name: 'b'}");
        bridge(a, "offset", "{name: 'b', x: 30, y: 40}");
        // remove with no name removes nothing.
        bridge(a, "remove", "{}");
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        assertEquals(0, shown(a).x);
        assertSame(a, FloatWebView.windowList.get("a"));
        assertEquals(List.of(a.webView), windowViews());
    }

    @Test
    public void serviceShowsForegroundNotificationThatOpensApp() {
        ComponentName launcher = new ComponentName(activity, Activity.class);
        // Registers the Activity as the MAIN/LAUNCHER entry so the notification's content intent
        // has a launcher to point at.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // Built directly, without open, since creating the service is what makes the channel and
        // the notification.
        FloatWebViewService service = Robolectric.buildService(FloatWebViewService.class).create().get();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("FloatWebViewService"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(FloatWebViewService.MANAGER_NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("悬浮窗", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("开启通知栏以确保悬浮窗在内存不足时不被系统关闭", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        // Tapping the notification opens the launcher Activity registered above.
        assertEquals(launcher, shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void serviceFollowsOrientation() {
        FloatWebViewService service = Robolectric.buildService(FloatWebViewService.class).create().get();
        Configuration configuration = new Configuration();
        configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The service passes the orientation into the static FloatWebView.isPortrait.
        service.onConfigurationChanged(configuration);
        assertFalse(FloatWebView.isPortrait);
        configuration.orientation = Configuration.ORIENTATION_PORTRAIT;
        service.onConfigurationChanged(configuration);
        assertTrue(FloatWebView.isPortrait);
    }

    @Test
    public void linkLoadsInSameWebView() throws Exception {
        FloatWebView a = open("a");
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("https://example.com/next"));
        // The client claims the link and loads it in the same WebView instead of leaving it to the
        // system.
        assertTrue(shadowOf(a.webView).getWebViewClient().shouldOverrideUrlLoading(a.webView, request));
        assertEquals("https://example.com/next", shadowOf(a.webView).getLastLoadedUrl());
    }

    /** An Activity whose window manager refuses overlay windows, as without the overlay permission. */
    public static class RefusingActivity extends Activity {
        @Override
        public Context getApplicationContext() {
            // Only the application context is wrapped, so only a window manager fetched through
            // getApplicationContext() sees the refusal.
            return new ContextWrapper(super.getApplicationContext()) {
                @Override
                public Object getSystemService(String name) {
                    Object service = super.getSystemService(name);
                    if (!Context.WINDOW_SERVICE.equals(name)) {
                        return service;
                    }
                    // addView throws BadTokenException; every other call passes through to the
                    // real window manager.
                    return Proxy.newProxyInstance(getClassLoader(), new Class<?>[]{WindowManager.class}, (proxy, method, args) -> {
                        if (method.getName().equals("addView")) {
                            throw new WindowManager.BadTokenException("permission denied for window type");
                        }
                        return method.invoke(service, args);
                    });
                }
            };
        }
    }

    @Test
    public void refusedWindowShowsToast() throws Exception {
        start(RefusingActivity.class);
        FloatWebView a = open("a");
        // The refused window is not kept in windowList.
        assertNull(a);
        assertEquals("添加悬浮窗失败！！！！！！请检查悬浮窗权限", ShadowToast.getTextOfLatestToast());
        // No service starts, so the service is only started after a successful add.
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(FloatWebView.openService);
    }
}
