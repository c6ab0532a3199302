/*
 * Robolectric tests of the voice-call flows, run through the real UI against the in-process
 * backend. Each test opens alert 101 and starts a call from its detail or chat screen, plays the
 * citizen through citizen() requests, and checks both the screen text and what the backend
 * recorded in its events and calls lists. Timeouts are driven by advance(), which moves the main
 * looper's clock, while waitFor polls in real time for network results.
 */
package com.beldelor.responder

import android.Manifest.permission.RECORD_AUDIO
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.beldelor.responder.call.CallViewModel
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Outgoing call, answered call. */
@RunWith(RobolectricTestRunner::class)
class CallTest : AppTest() {

    /**
     * Read fresh each time, so assertions see the current audio mode and speaker state.
     */
    private val audio get() = Graph.app.getSystemService(AudioManager::class.java)

    private fun callFromDetail() {
        // Granted beforehand so the call starts without a permission prompt.
        shadowOf(Graph.app).grantPermissions(RECORD_AUDIO)
        openAlert101("Call")
    }

    private fun ringing() {
        waitText("Ringing the citizen…")
        waitFor { citizen("alerts/101/events").contains("ring Ana Cruz") }
    }

    /**
     * Runs the main looper forward in virtual time, firing timers such as the call clock and ring
     * timeout without real waiting.
     */
    private fun advance(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    @Test
    fun anAnsweredCallRunsItsTimerAndHangingUpReportsItsSeconds() {
        callFromDetail()
        ringing()
        // Audio is switched to communication mode while still ringing, not only once answered.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        citizen("alerts/101/answer")
        waitText("00:00")
        advance(5)
        waitText("00:05")
        compose.onNodeWithContentDescription("Mute").performClick()
        waitFor { compose.onAllNodesWithContentDescription("Unmute").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Loudspeaker").performClick()
        assertTrue(audio.isSpeakerphoneOn)

        compose.onNodeWithContentDescription("End call").performClick()
        waitText("Call ended.")
        waitFor { citizen("alerts/101/events").contains("ended") }
        // Five virtual seconds between answer and hang-up are reported as exactly 5.
        waitFor { citizen("calls").contains("\"outcome\":\"answered\",\"seconds\":5") }
        // After the ended message, two more seconds return to the detail screen, shown by the
        // contact number.
        advance(2)
        waitText("0917 555 0101")
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }

    @Test
    fun aDeclinedCallSaysSoAndIsReported() {
        callFromDetail()
        ringing()
        citizen("alerts/101/decline")
        waitText("The citizen declined the call.")
        waitFor { citizen("calls").contains("declined") }
    }

    @Test
    fun noAnswerIn60SecondsIsMissed() {
        callFromDetail()
        ringing()
        // 61 seconds passes the 60-second ring limit by one, so the call counts as missed.
        advance(61)
        waitText("No answer.")
        waitFor { citizen("calls").contains("missed") }
    }

    @Test
    fun callingNotConfiguredShowsTheHintAndStaysUntilClosed() {
        backend.roomsEnabled = false
        callFromDetail()
        waitText("Voice calling is switched off on this server.")
        compose.onNodeWithText("Close").performClick()
        waitText("0917 555 0101")
    }

    @Test
    fun answeringTheCitizenRingsNothingAndGivesUpAfter30SecondsAlone() {
        shadowOf(Graph.app).grantPermissions(RECORD_AUDIO)
        openAlert101("Chat")
        // Waits until the chat is listening on alert 101, so the citizen's call arrives as the
        // in-chat prompt.
        waitFor { backend.listeners(101) == 1 }
        citizen("alerts/101/call")
        waitText("Answer")
        compose.onNodeWithText("Answer").performClick()
        waitText("Joining the citizen's call…")
        advance(31)
        waitText("The citizen is no longer on the line.")
        assertFalse(citizen("alerts/101/events").contains("ring"))
        // Answering joins without ringing, and giving up after 31 seconds alone leaves no call
        // record at all.
        assertEquals("[]", citizen("calls"))
    }

    @Test
    fun hangingUpBeforeTheCallTokenArrivesJoinsNoRoom() {
        signIn()
        val store = ViewModelStore()
        // Built outside any screen, so hangUp can be called straight after start, before the call
        // token can come back.
        val call = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[CallViewModel::class.java]
        call.start(101, answering = false)
        call.hangUp()
        // About two seconds of real time, draining the main looper, gives any late join a chance
        // to happen.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        assertEquals(0, backend.inRoom(101))
        // Clearing the store ends the view model so nothing of it outlives the test.
        store.clear()
    }
}
