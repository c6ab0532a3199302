/*
 * Renders a Sign out text button whose click sets the confirmation flag back to false before
 * calling signOut on the model.
 */
package com.beldelor.responder.ui.alerts

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AlertSignOutButton(
    model: AlertsViewModel,
    confirmSignOut: MutableState<Boolean>,
) {
    TextButton(onClick = {
        confirmSignOut.value = false
        model.signOut()
    }) {
        Text("Sign out")
    }
}
