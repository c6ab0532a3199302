package com.beldelor.responder

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.content.Intent
import android.os.Looper
import backend.Backend
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the app as Android joins it, against the backend stand-in started in-process. */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun freshBackendAndNoSession() {
        backend.load()
        runBlocking { Graph.session.clear() }
    }

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /** Closes what the test opened, so no screen or connection of it outlives the test. */
    @After
    fun closeActivitiesAndHub() {
        launched.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        runBlocking { Graph.hub.stop() }
        // Robolectric drops what is left queued, and Compose's snapshot notices must not be lost.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }

    /** Waits in real time, running what the network handed to the main thread meanwhile. */
    fun waitFor(millis: Long = 5_000, condition: () -> Boolean) =
        compose.waitUntil(millis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    fun waitText(text: String, millis: Long = 5_000) =
        waitFor(millis) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Signs in as the seeded fire responder through the Login screen and waits for the inbox. */
    fun signIn(): ActivityController<MainActivity> {
        val activity = launch()
        compose.onNodeWithText("Username").performTextInput("fire")
        compose.onNodeWithText("Password").performTextInput("fire123")
        compose.onNodeWithText("Sign in").performClick()
        // The inbox opens only once the session is written, so no write is left pending.
        waitText("Active")
        return activity
    }

    /** Signs in, opens alert #101 from the inbox and then, if given, the detail's action. */
    fun openAlert101(action: String? = null) {
        signIn()
        waitText("Dina Lopez")
        compose.onNodeWithText("Dina Lopez").performClick()
        waitText("0917 555 0101")
        action?.let { compose.onNodeWithContentDescription(it).performClick() }
    }

    /** Plays the citizen on the stand-in. */
    fun citizen(path: String, body: String = "{}"): String {
        val request = Request.Builder().url("http://127.0.0.1:${backend.port}/citizen/$path")
        if (path.endsWith("events") || path == "calls") request.get()
        else request.post(body.toRequestBody("application/json".toMediaType()))
        return http.newCall(request.build()).execute().use { it.body!!.string() }
    }

    companion object {
        private val http = OkHttpClient()
        val backend: Backend by lazy {
            Backend().also {
                it.start(0)
                System.setProperty("responder.api", "http://127.0.0.1:${it.port}/")
                System.setProperty("responder.hub", "http://127.0.0.1:${it.port}/chathub")
            }
        }
    }
}
