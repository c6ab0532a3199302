/*
 * Feeds new_alert data messages to ResponderMessagingService and checks what gets posted, then
 * opens alert 101 from the notification's intent, both in a running activity and on a fresh
 * launch.
 */
package com.beldelor.responder

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import com.beldelor.responder.push.Notifications
import com.beldelor.responder.push.ResponderMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Push notifications and opening the alert from one. */
@RunWith(RobolectricTestRunner::class)
class PushTest : AppTest() {

    private val manager get() = shadowOf(Graph.app.getSystemService(NotificationManager::class.java))

    /**
     * A fresh service per push, given a RemoteMessage built in place of one from FCM.
     */
    private fun push(alertId: String, alertTypeId: String) =
        Robolectric.setupService(ResponderMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("responder").setData(
                mapOf("type" to "new_alert", "alertId" to alertId, "alertTypeId" to alertTypeId),
            ).build(),
        )

    @Test
    fun aNewAlertPushOfTheRespondersTypeIsPostedWhileSignedIn() {
        shadowOf(Graph.app).grantPermissions(POST_NOTIFICATIONS)
        push("101", "1")
        // Signed out, a push posts nothing.
        assertEquals(0, manager.allNotifications.size)

        signIn()
        push("105", "2")
        push("101", "1")
        // The type 2 push for 105 is not this responder's type, so only 101 is posted.
        assertEquals(1, manager.allNotifications.size)
        val posted = manager.getNotification(101)
        assertEquals("New Fire alert", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Alert #101. Tap to open it.", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("new_alerts", posted.channelId)
        assertEquals(R.drawable.ic_notification, posted.smallIcon.resId)
    }

    @Test
    fun tappingTheNotificationOpensTheAlertWhenOpenAndOnAFreshLaunch() {
        // The Intent saved in the PendingIntent, which a tap would send.
        val tap = shadowOf(Notifications.openAlertIntent(Graph.app, 101)).savedIntent
        val open = signIn()
        open.newIntent(tap)
        waitText("0917 555 0101")

        open.pause().stop().destroy()
        // The same intent on a cold start must also open the alert.
        launch(tap)
        waitText("0917 555 0101")
    }
}
