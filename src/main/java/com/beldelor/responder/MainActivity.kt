package com.beldelor.responder

/** Replace the whole back stack with one destination. */
private fun androidx.navigation.NavHostController.replaceAll(route: String) {
    navigate(route) {
        // Inclusive pop clears the start destination too, leaving only the new route.
        popUpTo(graph.id) { inclusive = true }
        launchSingleTop = true
    }
}
