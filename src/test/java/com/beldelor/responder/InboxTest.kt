package com.beldelor.responder

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beldelor.responder.data.Session
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Inbox, new-alert ring. */
@RunWith(RobolectricTestRunner::class)
class InboxTest : AppTest() {

    @Test
    fun eachTabListsTheDepartmentsAlertsAndARowOpensItsDetail() {
        signIn()
        waitText("Dina Lopez")
        // A single row node must hold the type with its id, the status and the number 2.
        compose.onNode(hasText("Fire #101") and hasText("Pending") and hasText("2")).assertExists()
        compose.onNodeWithText("Eli Ramos").assertExists()
        compose.onNodeWithText("Total: 2").assertExists()
        compose.onNodeWithText("Hana Villa").assertDoesNotExist()

        // Each tab reloads with its own status filter, so the total follows the tab.
        compose.onNodeWithText("Done").performClick()
        waitText("Fe Garcia")
        compose.onNodeWithText("Total: 1").assertExists()
        compose.onNodeWithText("Rejected").performClick()
        waitText("Gil Torres")
        compose.onNodeWithText("Gil Torres").performClick()
        waitText("Alert #104")
    }

    @Test
    fun unreachableServerShowsAnErrorAndRejectedCredentialsSignOut() {
        signIn()
        waitText("Dina Lopez")
        backend.unreachable = true
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitText("Cannot load alerts. Check your connection.")
        backend.unreachable = false

        runBlocking { Graph.session.save(Session("x", "y", 11, "Ana Cruz", emptyList(), true, emptyList(), emptyList())) }
        launch()
        waitText("Sign in")
    }

    @Test
    fun aNewPendingAlertRingsOnceAndOnlyWithThePermission() {
        val app = shadowOf(Graph.app)
        app.grantPermissions(POST_NOTIFICATIONS)
        val manager = Graph.app.getSystemService(NotificationManager::class.java)
        signIn()
        waitText("Dina Lopez")
        // Alerts already present at sign-in must not ring.
        assertEquals(0, shadowOf(manager).allNotifications.size)

        citizenAlertShown("Ivy Cruz", total = 3)
        val ring = shadowOf(manager).getNotification(106)
        assertEquals("New Fire alert", ring.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("new_alerts", ring.channelId)

        manager.cancelAll()
        citizenAlertShown("Jo Cruz", total = 4)
        // Alert 106 was already seen, so only the new 107 rings.
        assertEquals(listOf(107), shadowOf(manager).activeNotifications.map { it.id })

        manager.cancelAll()
        // Without the permission, the refresh that finds the next new alert must post nothing.
        app.denyPermissions(POST_NOTIFICATIONS)
        citizenAlertShown("Kim Cruz", total = 5)
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }

    /**
     * Waiting for the new total ensures the refresh has loaded before notifications are checked.
     */
    private fun citizenAlertShown(name: String, total: Int) {
        citizen("alerts", """{"TypeId":1,"CitizenName":"$name"}""")
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitText("Total: $total")
    }
}
