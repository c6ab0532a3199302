package com.beldelor.responder

import androidx.compose.ui.test.onNodeWithText
import com.beldelor.responder.data.Session
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest : AppTest() {

    @Test
    fun launchShowsLoginWithoutSessionAndAlertsWithOne() {
        launch()
        compose.onNodeWithText("Sign in").assertExists()

        runBlocking { Graph.session.save(Session("u", "p", 11, "Ana Cruz", listOf("Fire"), false, listOf(1), emptyList())) }
        launch()
        waitText("Ana Cruz")
    }
}
