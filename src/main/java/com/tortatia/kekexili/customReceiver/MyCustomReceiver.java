/*
 * Turns LeanCloud push broadcasts into a system notification and relays taps on it back into the
 * app. A push with action com.tortatia.UPDATE_STATUS carries a JSON string whose title and alert
 * fields fill the notification. The notification's content intent targets this same receiver with
 * action notification_clicked and carries the raw JSON. On that click broadcast the notification
 * is cancelled, the JSON is parsed again and the map is posted on the default EventBus as a
 * ReceiverEvent. A notification_cancelled broadcast only cancels by the id it carries.
 */
package com.tortatia.kekexili.customReceiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import cn.leancloud.chatkit.event.ReceiverEvent;

import com.tortatia.kekexili.R;
import com.google.gson.Gson;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives broadcast action when push data arrives from LeanCloud Server.
 *
 */
public class MyCustomReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.tortatia.UPDATE_STATUS")) {
            String intentString = intent.getExtras().getString("com.avos.avoscloud.Data");
            System.out.println(intentString);
            showNotification(context, intentString);
        } else if (action.equals("notification_cancelled")) {
            // The id extra is stored under the class's simple name, so this key matches what
            // showNotification writes; -1 means the extra is absent and nothing is cancelled.
            int notificationId = intent.getIntExtra("MyCustomReceiver", -1);
            if(-1 != notificationId){
                NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
            }
        } else if(action.equals("notification_clicked")){
            int notificationId = intent.getIntExtra("MyCustomReceiver", -1);
            if(-1 != notificationId){
                NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
            }
            String parameter = intent.getStringExtra("parameter");
            System.out.println(parameter);
            Map<String, String> map = parseJson(parameter);
            EventBus.getDefault().post(new ReceiverEvent(map));
        }
    }

    private void showNotification(Context context, String intentString) {
        Intent notificationIntent = new Intent(context, MyCustomReceiver.class);
        notificationIntent.setAction("notification_clicked");
        // Always stores 1, the same id passed to notify below, so the click handler cancels
        // exactly this notification.
        notificationIntent.putExtra(MyCustomReceiver.class.getSimpleName(), 1);
        notificationIntent.putExtra("parameter", intentString);
        // Request code 0 is reused for every push, so FLAG_UPDATE_CURRENT replaces the extras of
        // any earlier pending intent with the newest JSON.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Map<String, String> map = parseJson(intentString);
        String title = map.get("title");
        String alert = map.get("alert");
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context).setContentTitle(title)
                .setContentText(alert).setSmallIcon(R.drawable.lcim_group_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.lcim_chat_voice_bg))
                .setContentIntent(pendingIntent);
        // A fixed id means each new push replaces the previous notification rather than stacking.
        manager.notify(1, builder.build());
    }

    // Parses a JSON object string into a map.
    public static Map parseJson(String s) {
        return new Gson().fromJson(s, Map.class);
    }
}
