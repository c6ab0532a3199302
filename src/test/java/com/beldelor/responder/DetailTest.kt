/*
 * Checks the alert detail screen: alert 101's fields, the clearing of its notification, the reason
 * shown for another department's alert or an unreachable server, and a status change that is
 * saved, or left unchanged when the save fails.
 */
package com.beldelor.responder

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.beldelor.responder.push.Notifications
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Alert detail, status changes. */
@RunWith(RobolectricTestRunner::class)
class DetailTest : AppTest() {

    @Test
    fun detailShowsTheAlertAndCancelsItsNotification() {
        shadowOf(Graph.app).grantPermissions(POST_NOTIFICATIONS)
        signIn()
        waitText("Dina Lopez")
        // Posted directly under id 101, so opening the row can be seen to cancel it.
        Notifications.showNewAlert(Graph.app, 101, 1)
        compose.onNodeWithText("Dina Lopez").performClick()
        waitText("0917 555 0101")
        listOf("Fire", "#101", "Pending", "2026-12-16 08:05", "Smoke from the kitchen next door", "10.3157, 123.8854")
            .forEach { compose.onNodeWithText(it).assertExists() }
        assertNull(shadowOf(Graph.app.getSystemService(NotificationManager::class.java)).getNotification(101))

        compose.onNodeWithContentDescription("Back").performClick()
        waitText("Total: 2")
    }

    @Test
    fun anotherDepartmentsAlertAndAnUnreachableServerSayWhy() {
        val activity = signIn()
        activity.newIntent(Intent().putExtra("alertId", 105))
        waitText("This alert is not in your department.")
        backend.unreachable = true
        activity.newIntent(Intent().putExtra("alertId", 102))
        waitText("Cannot load the alert. Check your connection.")
    }

    @Test
    fun aStatusChangeIsSavedAndAFailureKeepsTheOldStatus() {
        openAlert101()
        // Picks the clickable Done status button rather than a plain Done label, scrolling it into
        // view first.
        compose.onNode(hasText("Done") and hasClickAction()).performScrollTo().performClick()
        waitText("Marked Done.")
        // Two Done texts: the button and the status now shown.
        compose.onAllNodesWithText("Done").assertCountEquals(2)
        assertEquals(4, runBlocking { Graph.api.alert(101) }.statusId)

        compose.onNodeWithContentDescription("Back").performClick()
        // Done is not among the inbox's default active statuses, so the Done tab is opened to find
        // the alert again.
        compose.onNodeWithText("Done").performClick()
        waitText("Dina Lopez")
        compose.onNodeWithText("Dina Lopez").performClick()
        waitText("0917 555 0101")
        backend.unreachable = true
        compose.onNodeWithText("Rejected").performScrollTo().performClick()
        waitText("Could not update the status. Try again.")
        // The failed Rejected change leaves Done displayed.
        compose.onAllNodesWithText("Done").assertCountEquals(2)
    }
}
