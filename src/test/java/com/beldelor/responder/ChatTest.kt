package com.beldelor.responder

import android.Manifest.permission.RECORD_AUDIO
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Chat, incoming call, hub upkeep. */
@RunWith(RobolectricTestRunner::class)
class ChatTest : AppTest() {

    private fun openChat() {
        openAlert101("Chat")
        waitText("Two people, on the second floor.")
        waitFor { backend.listeners(101) == 1 }
    }

    private fun send(text: String) {
        compose.onNodeWithText("Message").performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun historyThenALiveCitizenMessageMarkedReadThenASend() {
        openChat()
        // A smaller top in root coordinates means higher on screen, so the citizen's seeded line
        // must sit above the reply.
        val top = { text: String -> compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("There is smoke coming from next door.") < top("A fire crew is on the way. Is anyone inside?"))

        citizen("alerts/101/messages", """{"Message":"Please hurry"}""")
        waitText("Please hurry")
        // unreadCount rises with each citizen message and is zeroed only by a MarkAsRead route
        // ending in true, so reaching 0 shows the live message was marked read.
        waitFor { runBlocking { Graph.api.alert(101) }.unreadCount == 0 }

        send("On our way")
        waitText("On our way")
        compose.onAllNodesWithText("On our way").assertCountEquals(1)
    }

    @Test
    fun blankSendsNothingAndAFailedSendKeepsTheText() {
        openChat()
        compose.onNodeWithContentDescription("Send").performClick()
        assertEquals(3, runBlocking { Graph.api.messages(101) }.size)

        backend.unreachable = true
        send("Hello")
        waitText("Not sent. Check your connection and try again.")
        compose.onNodeWithText("Hello").assertExists()
    }

    @Test
    fun theCitizensCallPromptsOnItsOwnAlertAndAnswerJoinsWithoutRinging() {
        shadowOf(Graph.app).grantPermissions(RECORD_AUDIO)
        openChat()
        // The app has joined only 101's group, so this 102 call reaches no socket and the prompt
        // that appears must be 101's.
        citizen("alerts/102/call")
        citizen("alerts/101/call")
        waitText("Dina Lopez is calling about alert #101.")
        compose.onNodeWithText("Answer").performClick()
        waitText("Joining the citizen's call…")
        assertEquals("[]", citizen("alerts/101/events"))
    }

    @Test
    fun aDroppedHubRejoinsAndLeavingTheChatLeavesTheGroup() {
        openChat()
        backend.dropHubConnections()
        waitFor { backend.listeners(101) == 0 }
        waitFor(10_000) { backend.listeners(101) == 1 }
        citizen("alerts/101/messages", """{"Message":"Still here"}""")
        waitText("Still here")

        compose.onNodeWithContentDescription("Back").performClick()
        waitFor { backend.listeners(101) == 0 }
    }

    @Test
    fun aHubDroppedWhileTheServerIsDownRejoinsOnceItIsBack() {
        openChat()
        backend.unreachable = true
        backend.dropHubConnections()
        // Reconnect attempts made during these 4 seconds are dropped, so the later rejoin shows
        // the app keeps trying after failed attempts.
        Thread.sleep(4_000)
        backend.unreachable = false
        waitFor(10_000) { backend.listeners(101) == 1 }
    }
}
