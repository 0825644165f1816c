package com.jaldevik.dwf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = MessagingService.class.getName();

    /**
     * Called when a message is received
     * We only handle the data message
     *
     * @param remoteMessage the message
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            String type = remoteMessage.getData().get("type");
            String playerUsername = remoteMessage.getData().get("player_username");

            // Create a notification with only data payload (type the notification on the app's side)
            if (type == null) {
                return;
            }

            // An invite without a username is dropped. A message with any type other than invite
            // or turn shows nothing.
            if ("invite".equals(type) && playerUsername != null) {
                // Game invitation
                sendNotification(
                        getApplication().getString(R.string.game_invite),
                        playerUsername + " " + getApplication().getString(R.string.invited_to_join_game),
                        remoteMessage);
            }

            if ("turn".equals(type)) {
                // Your turn !
                sendNotification(
                        getString(R.string.your_turn),
                        getString(R.string.choose_domino_play),
                        remoteMessage);
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message NotificationActor Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title the notification title
     * @param body the notification body (text)
     * @param remoteMessage the FCM remote message
     */
    private void sendNotification(String title, String body, RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, AndroidLauncher.class);
        // If the launcher is already in the task, activities above it are cleared instead of
        // starting a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // type and data are passed as raw strings for the launcher to read.
        intent.putExtra("type", remoteMessage.getData().get("type"));
        intent.putExtra("data", remoteMessage.getData().get("data"));

        // FLAG_ONE_SHOT lets this intent fire only once; FLAG_UPDATE_CURRENT gives it this message's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getApplication().getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // With the fixed id 0, each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
