/*
 * Receives Firebase Cloud Messaging pushes and turns them into a system notification, but only
 * while the stored IS_LOGIN flag is true. onMessageReceived takes the title, body and click action
 * from the notification payload, using the app name when no title is given, and hands them to
 * sendNotification. sendNotification makes sure the channel exists on Android O and later, then
 * posts with a fixed id. Token refreshes are logged and passed to sendRegistrationToServer, which
 * only logs them.
 */
package kr.co.obriria.ubioalpetamobile.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kr.co.obriria.ubioalpetamobile.Constants
import kr.co.obriria.ubioalpetamobile.MainActivity
import kr.co.obriria.ubioalpetamobile.R
import kr.co.obriria.ubioalpetamobile.utils.PreferenceHelper

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val preferenceHelper = PreferenceHelper(baseContext)
        // The flag lives in the PreferenceHelper file, so once it is cleared there every later
        // push is dropped here.
        if (!preferenceHelper.getBoolean(Constants.IS_LOGIN)) {
            return
        }
        val data = remoteMessage.data
        if (data.isNotEmpty()) {

        }
        // A message with no notification block still produces a notification, with an empty body
        // and the app name as its title.
        val clickAction = remoteMessage.notification?.clickAction ?: ""
        val body = remoteMessage.notification?.body ?: ""
        val title = remoteMessage.notification?.title ?: getString(R.string.app_name)
        sendNotification(body, title, remoteMessage.data, clickAction)


    }

    override fun onNewToken(token: String) {

        Log.d(TAG, "Refreshed token: $token")
        sendRegistrationToServer(token)
    }

    private fun handleNow() {
        Log.d(TAG, "Short lived task is done.")
    }

    private fun sendRegistrationToServer(token: String?) {
        Log.d(TAG, "sendRegistrationTokenToServer($token)")
    }

    private fun sendNotification(messageBody: String, messageTitle: String, data: Map<String, String>, clickAction: String) {
        val intent = Intent(this, MainActivity::class.java)

        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Request code 0 with FLAG_CANCEL_CURRENT makes each new notification cancel the previous
        // PendingIntent, so only the latest tap target stays valid.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val channelId = getString(R.string.default_notification_channel_id)
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Channel ubio alpeta",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.enableVibration(true)
            channel.description = "ubio alpeta"
            channel.setShowBadge(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // Creating a channel again with the same id does not reset the importance or other
            // settings the user has chosen.
            notificationManager.createNotificationChannel(channel)
        }
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(messageTitle)
            .setContentText(messageBody)
            .setSound(defaultSoundUri)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorSplash))
        }
        // The fixed id 0 makes each new notification replace the one before it instead of
        // stacking.
        notificationManager.notify(0, notificationBuilder.build())
    }

    companion object {

        private const val TAG = "MyFirebaseMsgService"
    }
}
