/*
 * Builds and posts high-priority alarm notifications for new alerts on the new_alerts channel.
 * That channel must exist, via createChannels, before showNewAlert's notifications can appear. The
 * alert id serves as the notification id, the PendingIntent request code and the intent extra.
 * Because of that, cancelAlert removes exactly what showNewAlert posted for that id.
 */
package com.beldelor.responder.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.beldelor.responder.MainActivity
import com.beldelor.responder.R
import com.beldelor.responder.ui.AlertTypes

/**
 * "New alert" notifications fired from the FCM push path. The channel plays the
 * bundled alarm sound and vibrates.
 */
object Notifications {

    const val CHANNEL_NEW_ALERTS = "new_alerts"
    const val EXTRA_ALERT_ID = "alertId"

    fun createChannels(context: Context) {
        // Resource URI of the bundled raw alarm sound; the channel applies it to every
        // notification posted on it.
        val soundUri = Uri.parse("android.resource://${context.packageName}/${R.raw.alarm}")
        val channel = NotificationChannel(
            CHANNEL_NEW_ALERTS,
            "New emergency alerts",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Rings when a citizen sends an alert to your department"
            enableVibration(true)
            // Pattern alternates off and on durations in milliseconds: no delay, then three 600 ms
            // buzzes separated by 300 ms pauses.
            vibrationPattern = longArrayOf(0, 600, 300, 600, 300, 600)
            setSound(
                soundUri,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
        }
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }

    /** PendingIntent to MainActivity carrying the alert id for deep-linking. */
    fun openAlertIntent(context: Context, alertId: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on top and delivers the
            // extra to it, instead of stacking a new instance.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_ALERT_ID, alertId)
        }
        // Using alertId as the request code keeps one PendingIntent per alert; FLAG_UPDATE_CURRENT
        // refreshes its extras if the same alert is posted again.
        return PendingIntent.getActivity(
            context,
            alertId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    fun showNewAlert(context: Context, alertId: Int, alertTypeId: Int) {
        // Without POST_NOTIFICATIONS granted, the alert is dropped silently, with nothing posted
        // or retried.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val type = AlertTypes.name(alertTypeId)
        val notification = NotificationCompat.Builder(context, CHANNEL_NEW_ALERTS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("New $type alert")
            .setContentText("Alert #$alertId. Tap to open it.")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(openAlertIntent(context, alertId))
            .build()

        // The id is alertId, so a repeat push for the same alert replaces the old notification
        // instead of adding a second.
        NotificationManagerCompat.from(context).notify(alertId, notification)
    }

    fun cancelAlert(context: Context, alertId: Int) {
        NotificationManagerCompat.from(context).cancel(alertId)
    }
}
