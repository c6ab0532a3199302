package com.beldelor.responder.push

import com.beldelor.responder.Graph
import com.beldelor.responder.data.Session
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM pushes. Only "new_alert" data messages produce a notification,
 * and only while a responder is signed in; anything else is ignored.
 */
class ResponderMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Device tokens aren't stored.
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (data["type"] != "new_alert") return

        val session = Graph.session.current() ?: return
        // Pushes without a numeric alertId are dropped, because the id keys both the notification
        // and its PendingIntent.
        val alertId = data["alertId"]?.toIntOrNull() ?: return
        // A missing or non-numeric type becomes 0. It still notifies all-department responders,
        // and others only if 0 is in alertTypeIds.
        val alertTypeId = data["alertTypeId"]?.toIntOrNull() ?: 0

        // Only notify for the Alert Types this responder takes, unless it covers all departments.
        if (!session.allDepartments && alertTypeId !in session.alertTypeIds) return

        Notifications.showNewAlert(applicationContext, alertId, alertTypeId)
    }
}
