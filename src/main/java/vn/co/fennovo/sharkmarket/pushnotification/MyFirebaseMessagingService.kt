/*
 * Receives Firebase Cloud Messaging callbacks for the app. For a data payload, it enqueues a
 * one-time MyWorker job. For a notification payload, it sends a local broadcast with a non-empty
 * body so an on-screen popup can show it. It also posts a system notification that opens
 * MainActivity with the title, body and the data "link" value. A refreshed registration token is
 * passed to TokenRepository.
 */
package vn.co.fennovo.sharkmarket.pushnotification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import data.TokenRepository
import org.koin.android.ext.android.get
import logging.Logger
import vn.co.fennovo.sharkmarket.R
import vn.co.fennovo.sharkmarket.features.main.MainActivity
import java.util.Random
import java.util.UUID

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /** Resolved lazily from the dependency container. */
    private val tokenRepository: TokenRepository? by lazy(LazyThreadSafetyMode.NONE) {
        get<TokenRepository>()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Logger.log(TAG, "From: "+remoteMessage.from)
        Logger.log(TAG, "collapseKey: "+remoteMessage.collapseKey)
        Logger.log(TAG, "data: "+remoteMessage.data)
        Logger.log(TAG, "notification: "+remoteMessage.notification)
        // Any non-empty data map schedules one background job, whether or not a notification
        // payload came with it.
        if (remoteMessage.data.isNotEmpty()) WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.from(MyWorker::class.java))
        // Check if message contains a notification payload.
        val notification = remoteMessage.notification
        if (notification != null) {
            Logger.log(TAG, "Message Notification Body: ${notification.body}")
            val notificationBody = notification.body
            // The popup broadcast is sent only when the body has text; a null or empty body skips
            // it, but the system notification below is still posted.
            if (notificationBody?.isNotEmpty() == true) {
                val intent = Intent("SHOW_PUSH_NOTIFICATION_POPUP")
                intent.putExtra("PUSH_NOTIFICATION_MESSAGES", notification.body!!)
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            }
        }
        if (notification != null) {
            remoteMessage.toIntent()
            // Title or body may be missing; the notification shows without it.
            val title = notification.title
            val message = notification.body
            val data = remoteMessage.data
            val mainIntent = Intent(this, MainActivity::class.java)
            val bundle = Bundle()
            bundle.putString("KEY_TITLE", title)
            bundle.putString("KEY_BODY", message)
            bundle.putString("link", data["link"])
            // A fresh random action makes each Intent compare as different, so Android creates a
            // new PendingIntent for every message. Without it, an earlier notification's extras
            // could be reused for a new message.
            mainIntent.action = UUID.randomUUID().toString()
            mainIntent.putExtras(bundle)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // From Android 12 (S), a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
            // is used. Older versions get FLAG_ONE_SHOT, so the intent can fire only once. The
            // random request code keeps each PendingIntent distinct as well.
            val pi: PendingIntent? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.getActivity(
                        this, Random().nextInt(),
                        mainIntent, PendingIntent.FLAG_IMMUTABLE
                    )
                } else {
                    PendingIntent.getActivity(
                        this, Random().nextInt(),
                        mainIntent, PendingIntent.FLAG_ONE_SHOT
                    )
                }
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // The builder and the channel below must use this same id; on Oreo and later, a
            // notification whose channel does not exist is not shown.
            val notificationChannelId = "vn.co.fennovo.sharkmarket.channel"
            val notificationBuilder: NotificationCompat.Builder =
                NotificationCompat.Builder(this, notificationChannelId)
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
            notificationBuilder.setContentTitle(title)
            notificationBuilder.setContentText(message)
            notificationBuilder.setAutoCancel(true)
            notificationBuilder.setSound(soundUri)
            notificationBuilder.setContentIntent(pi)

            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel =
                    NotificationChannel(notificationChannelId, "sharkmarket", importance)
                // Creating a channel that already exists with this id does not reset it, so
                // calling this for every message is tolerated.
                notificationManager.createNotificationChannel(channel)
            }
            // A random notification id keeps each message as its own entry rather than replacing
            // the previous one.
            notificationManager.notify(Random().nextInt(), notificationBuilder.build())
        }
    }

    override fun onNewToken(token: String) {
        Logger.log(TAG, "Refreshed token")
        Logger.log(TAG, "sendRegistrationTokenToServer()")
        // Only a non-empty token is sent, and nothing happens if the repository is null.
        if (token.isNotEmpty()) {
            tokenRepository?.sendRegistrationToken(token)
        }
    }

    companion object
    {
        private const val TAG = "MyFirebaseMsgService"
    }
}
