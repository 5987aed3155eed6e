/*
 * Creates a named floating overlay window that holds a WebView and adds it through WindowManager.
 * Each window is registered in the static windowList under its name, and creating another window
 * with the same name replaces the old one. Page script calls the "floatWebView" JavaScript bridge,
 * which finds the target window by the "name" field and posts a numbered message to that window's
 * main-looper handler. The handler then runs the matching layout method on the UI thread. Every
 * layout method edits the shared layoutParams and pushes it to WindowManager only while status is
 * true. The first window added from an Activity starts FloatWebViewService, and removing the last
 * one stops it.
 */
package com.dorrobex.modulefloatwebview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatWebView {

    /**
     * Static registry keyed by window name and shared by all instances, so any window's page can
     * reach any other window through the bridge.
     */
    public static Map<String, FloatWebView> windowList = new HashMap<>();
    public WindowManager windowManager;
    public WebView webView;
    public WindowManager.LayoutParams layoutParams;
    /**
     * True only from a successful addView until remove(); every updateViewLayout call checks it so
     * that a view that is not attached is never updated.
     */
    public boolean status = false;
    public Context mContext;
    public UZModuleContext moduleContext;
    public String _thisName;
    public FloatWebView _this = this;
    public DisplayMetrics displayMetrics;
    public boolean needStickSide = false;
    public boolean needFollowTouch = false;
    public boolean needNoTouch = false;
    private View view;
    public static boolean openService = false; //是否开启前台服务 避免重复开启
    /**
     * Written by FloatWebViewService.onConfigurationChanged; stickSideAction uses it to decide
     * which stored display dimension is the current screen width.
     */
    public static boolean isPortrait = true; //是否是纵向

    /**
     * Bound to the main looper so that bridge calls, which WebView delivers off the UI thread,
     * only touch views and WindowManager on the UI thread. Codes 0–11 map one to one to the bridge
     * methods; msg.obj holds the parsed JSON for codes 3 and up and is null for codes 0–2.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            JSONObject param = (JSONObject) msg.obj;
            switch (msg.what) {
                case 0:
                    remove();
                    // Drops any commands still queued for this window so they never run against
                    // the destroyed WebView.
                    mHandler.removeCallbacksAndMessages(null);
                    break;
                case 1:
                    show();
                    break;
                case 2:
                    hide();
                    break;
                case 3:
                    // Missing keys default to 0, so {"name":"a"} alone moves the window to its
                    // gravity anchor (top-left, or the centre when center mode is on).
                    offsetXY(param.optInt("x", 0), param.optInt("y", 0));
                    break;
                case 4:
                    viewSize(param.optInt("w", 0), param.optInt("h", 0));
                    break;
                case 5:
                    noTouch(param.optBoolean("noTouch", false));
                    break;
                case 6:
                    noLimit(param.optBoolean("noLimit", false));
                    break;
                case 7:
                    center(param.optBoolean("center", false));
                    break;
                case 8:
                    canFocus(param.optBoolean("canFocus", false));
                    break;
                case 9:
                    followTouch(param.optBoolean("followTouch", false));
                    break;
                case 10:
                    stickSide(param.optBoolean("stickSide", false));
                    break;
                case 11:
                    JSONObject json = new JSONObject();
                    String eventName = param.optString("eventName", null);
                    // Without an eventName, nothing is reported back.
                    if (eventName == null) {
                        return;
                    }
                    try {
                        json.put("status", true);
                        json.put("msg", "event");
                        json.put("eventName", eventName);
                        json.put("data", param.optJSONObject("data"));
                        // Forwards the event to the module callback of the window named in the
                        // message, which need not be the window whose page sent it.
                        moduleContext.success(json, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Steps run in this order: configure the WebView, build layoutParams, install the drag
     * listener, then replace any same-named window and add this one. The order matters because the
     * listener and the layout methods all read the fields set before them.
     */
    public FloatWebView(final Context mContext, UZModuleContext moduleContext, String _thisName, String url) {
        this._thisName = _thisName;
        this.mContext = mContext;
        this.moduleContext = moduleContext;
        //创建浮窗
        this.webView = new WebView(this.mContext);
        this.webView.loadUrl(url);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDefaultTextEncodingName("utf-8");
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.getSettings().setAppCacheEnabled(true);
        //设置背景颜色 透明
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        Drawable background = this.webView.getBackground();
        if (background != null) {
            background.setAlpha(0);
        }
        this.webView.addJavascriptInterface(new WebViewJsInterface(), "floatWebView");
        // Both overloads return true and load the target URL in this same WebView, so links keep
        // navigating inside the overlay. The request-based overload only loads on API 24+, where
        // it reads request.getUrl().
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                //重定向
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    view.loadUrl(String.valueOf(request.getUrl()));
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //重定向
                view.loadUrl(url);
                return true;
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient() {
        });
        this.view = this.webView;
        // The display metrics are read once here. Later size and stick-side calculations use the
        // dimensions from construction time and swap them by isPortrait instead of measuring
        // again.
        this.windowManager = (WindowManager) this.mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        this.displayMetrics = new DisplayMetrics();
        this.windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        this.layoutParams = new WindowManager.LayoutParams();
        //设置浮窗类型
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //8.0 新特性
            this.layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                //适应9.0刘海屏
                this.layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            this.layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        this.layoutParams.packageName = this.mContext.getPackageName();
        // The window starts not focusable, so key input stays with whatever is underneath, and not
        // touch-modal, so touches outside its bounds pass through.
        this.layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        // The default size is 60% of each screen dimension. For example, a 1080x1920 display gives
        // a 648x1152 window placed at the top-left origin.
        this.layoutParams.width = (int) (displayMetrics.widthPixels * 0.6);
        this.layoutParams.height = (int) (displayMetrics.heightPixels * 0.6);
        this.layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.format = PixelFormat.TRANSLUCENT;

        // Dragging applies only while needFollowTouch is set. The listener always returns false,
        // so the WebView still receives every event for scrolling and taps.
        this.view.setOnTouchListener(new View.OnTouchListener() {
            private int downX = 0, downY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!needFollowTouch) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) event.getRawX();
                        downY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int x = (int) event.getRawX();
                        int y = (int) event.getRawY();
                        // Each move applies only the change since the previous event and then
                        // resets the reference point. For example, raw x going from 100 to 130
                        // adds 30 to layoutParams.x.
                        int stepX = x - downX;
                        int stepY = y - downY;
                        layoutParams.x += stepX;
                        layoutParams.y += stepY;
                        if (status) {
                            windowManager.updateViewLayout(view, layoutParams);
                        }
                        downX = x;
                        downY = y;
                        break;
                    case MotionEvent.ACTION_UP:
                        // On release, the window animates to the nearer horizontal edge if
                        // stick-side is on.
                        if (needStickSide) {
                            stickSideAction();
                        }
                        break;
                }
                return false;
            }
        });

        try {
            // The old window's remove() unregisters it before this instance is put under the same
            // name.
            if (windowList.containsKey(_thisName)) {
                windowList.get(_thisName).remove();
            }
            //添加view到窗口
            windowManager.addView(this.view, layoutParams);
            windowList.put(_thisName, this);
            status = true;
            // The service is started at most once across all windows, and only when the context is
            // an Activity.
            if (!openService && this.mContext instanceof Activity)  {
                // 开启前台服务
                Intent intent = new Intent(mContext, FloatWebViewService.class);
                mContext.startService(intent);
                openService = true;
            }
        } catch (Exception e) {
            Toast.makeText(this.mContext, "添加悬浮窗失败！！！！！！请检查悬浮窗权限", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Sets an absolute position in pixels, measured from the anchor chosen by the current gravity.
     */
    public FloatWebView offsetXY(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        if (status) {
            windowManager.updateViewLayout(view, layoutParams);
        }
        return this;
    }

    /**
     * Sets width and height in pixels; the LayoutParams constants MATCH_PARENT (-1) and
     * WRAP_CONTENT (-2) are also accepted here.
     */
    public FloatWebView viewSize(int w, int h) {
        layoutParams.width = w;
        layoutParams.height = h;
        if (status) {
            windowManager.updateViewLayout(view, layoutParams);
        }
        return this;
    }

    public FloatWebView noLimit(boolean noLimit) {
        if (noLimit) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        } else {
            layoutParams.flags &= (~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        if (status) {
            windowManager.updateViewLayout(view, layoutParams);
        }
        return this;
    }

    /**
     * Turning center on resets x and y to 0, so the window sits exactly centred and later offsets
     * are measured from the centre. Turning it off keeps x and y, which are then measured from the
     * top-left again.
     */
    public FloatWebView center(boolean center) {
        if (center) {
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.x = 0;
            layoutParams.y = 0;
        } else {
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        }
        if (status) {
            windowManager.updateViewLayout(view, layoutParams);
        }
        return this;
    }

    /**
     * needNoTouch stores the requested value, so show() can restore it later. While the window is
     * hidden, it is always made untouchable so the invisible area does not swallow touches.
     */
    public FloatWebView noTouch(boolean noTouch) {
        this.needNoTouch = noTouch;
        //隐藏时也不接收触摸 让触摸穿透到下层
        if (noTouch || !isShow()) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            layoutParams.flags &= (~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        if (status) {
            windowManager.updateViewLayout(view, layoutParams);
        }
        return this;
    }

    /**
     * Clearing FLAG_NOT_FOCUSABLE lets the WebView take keyboard input, for example in text
     * fields.
     */
    public FloatWebView canFocus(boolean canFocus) {
        if (canFocus) {
            layoutParams.flags &= (~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        if (status) {
            windowManager.updateViewLayout(view, layoutParams);
        }
        return this;
    }

    /**
     * Only stores the flag; the touch listener reads it on the next event.
     */
    public FloatWebView followTouch(boolean followTouch) {
        this.needFollowTouch = followTouch;
        return this;
    }

    /**
     * Enabling this snaps the window to an edge right away, and again after every drag ends.
     */
    public FloatWebView stickSide(boolean stickSide) {
        this.needStickSide = stickSide;
        if (stickSide) {
            stickSideAction();
        }
        return this;
    }

    /**
     * Computes a target x and animates to it. With top-left gravity the edges are 0 and screenW−w:
     * for screenW 1080 and w 648, t is 432, so x≤216 snaps to 0 and larger x snaps to 432. With
     * centre gravity, x is an offset from the centre, so the edges are ∓216 and the sign of x
     * picks the side.
     */
    private void stickSideAction() {
        int w = this.view.getWidth();
        int screenW;
        if (isPortrait) {
            screenW = this.displayMetrics.widthPixels;
        } else {
            screenW = this.displayMetrics.heightPixels;
        }
        int x = this.layoutParams.x;
        final int end;
        if (this.layoutParams.gravity == Gravity.CENTER) {
            if (x <= 0) {
                end = (int) ((w - screenW) * 0.5);
            } else {
                end = (int) ((screenW - w) * 0.5);
            }
        } else {
            int t = screenW - w;
            if (x <= t * 0.5) {
                end = 0;
            } else {
                end = t;
            }
        }
        // Each frame over 300 ms writes layoutParams.x. Frames stop updating the window once
        // remove() clears status, even if the animator is still running.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(x, end);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (status) {
                    int value = (int) animation.getAnimatedValue();
                    layoutParams.x = value;
                    windowManager.updateViewLayout(view, layoutParams);
                }
            }
        });
        valueAnimator.setDuration(300).start();
    }

    /**
     * Re-runs noTouch so the touchable flag follows visibility and the layout change is pushed.
     */
    public FloatWebView show() {
        this.view.setVisibility(View.VISIBLE);
        return noTouch(needNoTouch);
    }

    /**
     * Uses INVISIBLE, so the window keeps its size and position, and noTouch then makes it
     * untouchable.
     */
    public FloatWebView hide() {
        this.view.setVisibility(View.INVISIBLE);
        return noTouch(needNoTouch);
    }

    /**
     * status is cleared first so touch and animation updates stop before the view is detached.
     * After that the WebView is destroyed and unregistered, and the service is stopped once no
     * windows remain.
     */
    public FloatWebView remove() {
        status = false;
        this.windowManager.removeView(this.view);
        this.webView.destroy();
        windowList.remove(this._thisName);
        if (windowList.size() == 0 && openService && this.mContext instanceof Activity) {
            //关闭前台服务
            Intent intent = new Intent(mContext, FloatWebViewService.class);
            mContext.stopService(intent);
            openService = false;
        }
        mHandler.removeCallbacksAndMessages(null);
        return this;
    }

    public boolean isShow() {
        return this.view.getVisibility() == View.VISIBLE;
    }

    /**
     * Each bridge method parses the JSON, reads "name", and posts a message to the named window's
     * handler. Unknown names are ignored, and malformed JSON throws JSONException back to the
     * caller.
     */
    private class WebViewJsInterface {
        @JavascriptInterface
        public void remove(String json) throws JSONException {
            JSONObject param = new JSONObject(json);
            String name = param.optString("name");
            if (windowList.containsKey(name)) {
                // remove() uses an empty message because it needs no parameters.
                windowList.get(name).mHandler.sendEmptyMessage(0);
            }
        }

        @JavascriptInterface
        public void show(String json) throws JSONException {
            JSONObject param = new JSONObject(json);
            String name = param.optString("name");
            if (windowList.containsKey(name)) {
                windowList.get(name).mHandler.sendEmptyMessage(1);
            }
        }

        @JavascriptInterface
        public void hide(String json) throws JSONException {
            JSONObject param = new JSONObject(json);
            String name = param.optString("name");
            if (windowList.containsKey(name)) {
                windowList.get(name).mHandler.sendEmptyMessage(2);
            }
        }

        @JavascriptInterface
        public void offset(String json) throws JSONException {
            JSONObject param = new JSONObject(json);
            String name = param.optString("name");
            if (windowList.containsKey(name)) {
                Message msg = new Message();
                msg.what = 3;
                msg.obj = param;
                windowList.get(name).mHandler.sendMessage(msg);
            }
        }

        @JavascriptInterface
        public void size(String json) throws JSONException {
            JSONObject param = new JSONObject(json);
            String name = param.optString("name");
            if (windowList.containsKey(name)) {
                Message msg = new Message();
                msg.what = 4;
                msg.obj = param;
                windowList.get(name).mHandler.sendMessage(msg);
            }
        }

        @JavascriptInterface
        public void noTouch(String json) throws JSONException {
            JSONObject param = new JSONObject(json);
            String name = param.optString("name");
            if (windowList.containsKey(name)) {
                Message msg = new Message();
                msg.what = 5;
                msg.obj = param;
                windowList.get(name).mHandler.sendMessage(msg);
            }
        }

        @JavascriptInterface
        public void noLimit(String json) throws JSONException {
            JSONObject param = new JSONObject(json);
            String name = param.optString("name");
            if (windowList.containsKey(name)) {
                Message msg = new Message();
                msg.what = 6;
                msg.obj = param;
                windowList.get(name).mHandler.sendMessage(msg);
            }
        }

        @JavascriptInterface
        public void center(String json) throws JSONException {
            JSONObject param = new JSONObject(json);
            String name = param.optString("name");
            if (windowList.containsKey(name)) {
                Log.e("center", "center");
                Message msg = new Message();
                msg.what = 7;
                msg.obj = param;
                windowList.get(name).mHandler.sendMessage(msg);
            }
        }

        @JavascriptInterface
        public void canFocus(String json) throws JSONException {
            JSONObject param = new JSONObject(json);
            String name = param.optString("name");
            if (windowList.containsKey(name)) {
                Message msg = new Message();
                msg.what = 8;
                msg.obj = param;
                windowList.get(name).mHandler.sendMessage(msg);
            }
        }

        @JavascriptInterface
        public void followTouch(String json) throws JSONException {
            JSONObject param = new JSONObject(json);
            String name = param.optString("name");
            if (windowList.containsKey(name)) {
                Message msg = new Message();
                msg.what = 9;
                msg.obj = param;
                windowList.get(name).mHandler.sendMessage(msg);
            }
        }

        @JavascriptInterface
        public void stickSide(String json) throws JSONException {
            JSONObject param = new JSONObject(json);
            String name = param.optString("name");
            if (windowList.containsKey(name)) {
                Message msg = new Message();
                msg.what = 10;
                msg.obj = param;
                windowList.get(name).mHandler.sendMessage(msg);
            }
        }

        /**
         * 发送事件给JS
         * @param json {eventName:'',data:{}}
         * @throws JSONException
         */
        @JavascriptInterface
        public void event(String json) throws JSONException {
            // Hands the whole param to the named window, whose handler adds status, msg and
            // eventName and reports it through that window's moduleContext.
            JSONObject param = new JSONObject(json);
            String name = param.optString("name");
            if (windowList.containsKey(name)) {
                Message msg = new Message();
                msg.what = 11;
                msg.obj = param;
                windowList.get(name).mHandler.sendMessage(msg);
            }
        }

    }

}
