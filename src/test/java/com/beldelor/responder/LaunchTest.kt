/*
 * Covers launch, sign-in and sign-out: the login screen and alarm channel on a first launch, a
 * persisted session reopening the inbox, login validation with a declined sign-out, and a
 * confirmed sign-out that clears both session and back stack.
 */
package com.beldelor.responder

import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.beldelor.responder.data.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Launch, sign in, sign out. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest : AppTest() {

    @Test
    fun launchWithoutSessionShowsLoginAndMakesTheAlarmChannel() {
        launch()
        compose.onNodeWithText("Sign in").assertExists()
        val channel = Graph.app.getSystemService(NotificationManager::class.java).getNotificationChannel("new_alerts")
        // The channel's sound must be the app's raw alarm resource, addressed by its resource id.
        assertEquals("android.resource://com.beldelor.responder/${R.raw.alarm}", channel.sound.toString())
    }

    @Test
    fun signInSavesTheSessionAndARelaunchOpensAlerts() {
        // Destroying the activity before reading a new SessionStore shows that the session
        // outlives the activity.
        signIn().pause().stop().destroy()
        assertEquals(11, SessionStore(Graph.app).current()?.userId)

        launch()
        waitText("Ana Cruz")
        compose.onNodeWithText("Fire").assertExists()
        // The inbox only loads with the saved credentials sent as Basic auth.
        waitText("Dina Lopez")
    }

    @Test
    fun wrongPasswordAndEmptyFieldsStayOnLoginAndCancelKeepsTheSession() {
        launch()
        compose.onNodeWithText("Sign in").performClick()
        // Empty fields get their own message, distinct from the wrong-password one.
        waitText("Enter your username and password.")
        compose.onNodeWithText("Username").performTextInput("fire")
        compose.onNodeWithText("Password").performTextInput("wrong")
        compose.onNodeWithText("Sign in").performClick()
        waitText("Wrong username or password.")
        assertNull(Graph.session.current())

        compose.onNodeWithText("Password").performTextReplacement("fire123")
        compose.onNodeWithText("Sign in").performClick()
        waitText("Ana Cruz")
        compose.onNodeWithContentDescription("Sign out").performClick()
        // Cancel in the sign-out confirmation must leave the session in place.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Ana Cruz").assertExists()
        assertEquals(11, Graph.session.current()?.userId)
    }

    @Test
    fun signOutAfterConfirmClearsTheSessionAndTheBackStack() {
        val activity = signIn()
        waitText("Ana Cruz")
        compose.onNodeWithContentDescription("Sign out").performClick()
        // This second Sign out is the dialog's confirm button.
        compose.onNodeWithText("Sign out").performClick()
        waitText("Sign in")
        assertNull(SessionStore(Graph.app).current())
        // With the back stack cleared, Back on the login screen finishes the activity rather than
        // returning to the inbox.
        activity.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.get().isFinishing)
    }
}
