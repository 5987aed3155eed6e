/*
 * Foreground service that keeps the app process running while floating windows exist; FloatWebView
 * starts it and stops it. On creation it posts a low-priority notification, and tapping it
 * relaunches the app. It also copies orientation changes into FloatWebView.isPortrait for
 * stick-side calculations.
 */
package com.dorrobex.modulefloatwebview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class FloatWebViewService extends Service {

    public static final int MANAGER_NOTIFICATION_ID = 0x00001001;

    private static final String NOTIFICATION_CHANNEL_ID = "FloatWebViewService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification is posted once per service instance, so repeated startService calls
        // only reach onStartCommand.
        addForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only portrait and landscape change the flag; any other orientation value leaves the
        // previous setting in place.
        switch (newConfig.orientation) {
            //竖屏
            case Configuration.ORIENTATION_PORTRAIT:
                FloatWebView.isPortrait = true;
                break;
            //横屏
            case Configuration.ORIENTATION_LANDSCAPE:
                FloatWebView.isPortrait = false;
                break;
            default:
                break;
        }
    }

    // 添加前台服务所需的通知
    private void addForegroundNotification() {
        // On API 26+ the channel must exist before a notification is built on it, so it is
        // registered first.
        createNotificationChannel();
        // 创建 Notification.Builder 对象
        Resources resources = getResources();
        Bitmap favicon = ((BitmapDrawable) resources.getDrawable(R.drawable.favicon)).getBitmap();
        NotificationCompat.Builder builder = new NotificationCompat
                .Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.favicon)
                .setLargeIcon(favicon)
                // 设置通知栏大标题
                .setContentTitle("悬浮窗")
                // 设置通知栏中小标题
                .setContentText("开启通知栏以确保悬浮窗在内存不足时不被系统关闭")
                // 设置显示的时间
                .setWhen(System.currentTimeMillis())
                // 设置通知的优先级
                .setPriority(NotificationCompat.PRIORITY_LOW)
                // 点击后不自动消失
                .setAutoCancel(false);
        //点击事件
        Intent notificationIntent = getStartAppIntent(getApplicationContext());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and refreshes its
        // extras on every call.
        PendingIntent sender = PendingIntent.getActivity(
                getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(sender);

        Notification notification = builder.build();
        startForeground(MANAGER_NOTIFICATION_ID, notification);
    }

    // 创建通知通道
    private void createNotificationChannel() {
        // Channels exist only on API 26+. Creating a channel again with the same id does not add a
        // duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;//设置重要性
            //构建通知通道class
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "悬浮窗服务", importance);
            channel.setDescription("悬浮窗前台服务程序通道");
            channel.setShowBadge(false);
            //注册通道 让系统创建出来
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    //获取激活停靠APP的Intent
    private Intent getStartAppIntent(Context context) {
        // Returns null when the package has no launcher activity. NEW_TASK is added because the
        // intent is started from outside an Activity.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }
        return launchIntent;
    }

}
