/*
 * Hosts the whole Compose UI in one navigation graph and routes notification taps into it. A
 * tapped alert id arrives in the launch intent or through onNewIntent and is stored in the
 * observable pendingAlertId. A LaunchedEffect keyed on that value consumes it and opens the alert
 * detail. The start destination depends on whether Graph.session holds a current session, and
 * login and logout both clear the back stack through replaceAll.
 */
package com.beldelor.responder

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.beldelor.responder.call.CallScreen
import com.beldelor.responder.push.Notifications
import com.beldelor.responder.push.PushTopics
import com.beldelor.responder.ui.ResponderTheme
import com.beldelor.responder.ui.alerts.AlertsScreen
import com.beldelor.responder.ui.chat.ChatScreen
import com.beldelor.responder.ui.detail.AlertDetailScreen
import com.beldelor.responder.ui.login.LoginScreen

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so setting it from onNewIntent restarts the LaunchedEffect below; null means
     * there is nothing to open.
     */
    private var pendingAlertId by mutableStateOf<Int?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Only on a fresh start, so a recreated activity does not reopen the alert from its
        // original intent or subscribe again.
        if (savedInstanceState == null) {
            pendingAlertId = alertIdFrom(intent)
            // Re-subscribe to the session's push topics on launch.
            Graph.session.current()?.let { PushTopics.subscribe(this, it.topics) }
        }
        setContent {
            ResponderTheme {
                val navController = rememberNavController()
                // Signed-in users skip the login screen.
                val start = if (Graph.session.current() != null) Routes.ALERTS else Routes.LOGIN

                // Opens the alert from a tapped notification; the id is dropped when no one is signed in.
                LaunchedEffect(pendingAlertId) {
                    val id = pendingAlertId
                    if (id != null) {
                        // Cleared before navigating so one id is handled once; a later tap with
                        // the same id, say 5, still changes the key from null to 5 and fires
                        // again.
                        pendingAlertId = null
                        if (Graph.session.current() != null) {
                            navController.navigate(Routes.alert(id)) { launchSingleTop = true }
                        }
                    }
                }

                NavHost(navController, startDestination = start) {
                    composable(Routes.LOGIN) {
                        LoginScreen(onSuccess = { navController.replaceAll(Routes.ALERTS) })
                    }
                    composable(Routes.ALERTS) {
                        AlertsScreen(
                            onOpenAlert = { id -> navController.navigate(Routes.alert(id)) },
                            onLogout = { navController.replaceAll(Routes.LOGIN) },
                        )
                    }
                    composable(
                        Routes.ALERT,
                        arguments = listOf(navArgument("id") { type = NavType.IntType }),
                    ) { entry ->
                        val id = entry.arguments?.getInt("id") ?: 0
                        AlertDetailScreen(
                            alertId = id,
                            onBack = { navController.popBackStack() },
                            onOpenChat = { chatId -> navController.navigate(Routes.chat(chatId)) },
                            onOpenCall = { callId -> navController.navigate(Routes.call(callId, false)) },
                        )
                    }
                    composable(
                        Routes.CHAT,
                        arguments = listOf(navArgument("id") { type = NavType.IntType }),
                    ) { entry ->
                        ChatScreen(
                            alertId = entry.arguments?.getInt("id") ?: 0,
                            onBack = { navController.popBackStack() },
                            onOpenCall = { callId, answering -> navController.navigate(Routes.call(callId, answering)) },
                        )
                    }
                    composable(
                        Routes.CALL,
                        arguments = listOf(
                            navArgument("id") { type = NavType.IntType },
                            navArgument("answering") { type = NavType.BoolType; defaultValue = false },
                        ),
                    ) { entry ->
                        CallScreen(
                            alertId = entry.arguments?.getInt("id") ?: 0,
                            answering = entry.arguments?.getBoolean("answering") ?: false,
                            onClose = { navController.popBackStack() },
                        )
                    }
                }
            }
        }
    }

    // A notification tapped while the activity already exists arrives here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without a positive alert id leaves any pending value untouched.
        alertIdFrom(intent)?.let { pendingAlertId = it }
    }

    /**
     * getIntExtra yields 0 when the extra is absent, so takeIf turns 0 and negative ids into null;
     * a null intent also gives null.
     */
    private fun alertIdFrom(intent: Intent?): Int? =
        intent?.getIntExtra(Notifications.EXTRA_ALERT_ID, 0)?.takeIf { it > 0 }
}

/** Replace the whole back stack with one destination. */
private fun NavHostController.replaceAll(route: String) {
    navigate(route) {
        // Popping up to the graph's own id inclusively removes every entry, so Back from the new
        // destination leaves the app instead of returning to the old screen.
        popUpTo(graph.id) { inclusive = true }
        launchSingleTop = true
    }
}
