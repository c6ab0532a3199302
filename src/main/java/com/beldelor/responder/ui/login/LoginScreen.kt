/*
 * Draws the sign-in form and hands the entered username and password to LoginViewModel. The
 * fields' text is held in the screen, while loading, error and signedIn come from the view model's
 * state. When signedIn turns true, a keyed effect calls onSuccess, which is the only way this
 * screen leaves. While a sign-in is running, the button is disabled and shows a small spinner in
 * place of its label.
 */
package com.beldelor.responder.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beldelor.responder.ui.AppBackground
import com.beldelor.responder.ui.BrandBlue
import com.beldelor.responder.ui.StatusBarIcons

/** Username and password form; onSuccess runs once the session is saved. */
@Composable
fun LoginScreen(
    onSuccess: () -> Unit,
    vm: LoginViewModel = viewModel(),
) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Both fields use rememberSaveable, so their text, the password included, survives rotation
    // and is written to saved instance state.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    StatusBarIcons(lightIcons = false)

    // Fires once when signedIn becomes true; the view model sets it only after the session is
    // stored.
    LaunchedEffect(state.signedIn) { if (state.signedIn) onSuccess() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackground)
            .safeDrawingPadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("Responder", color = BrandBlue, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium)
        Text("Sign in to see your department's alerts.", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.size(24.dp))
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("Username") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.size(8.dp))
        // The password is masked on screen and gets a password keyboard; the real text is still
        // passed as entered.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // The error text, with its spacer, appears only while the view model holds an error, so
        // the layout closes up once it clears.
        state.error?.let {
            Spacer(Modifier.size(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.size(16.dp))
        // Disabled while loading, which together with the view model's own check keeps one sign-in
        // in flight.
        Button(
            onClick = { vm.login(username, password) },
            enabled = !state.loading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The spinner replaces the label at 20 dp so the button keeps its height.
            if (state.loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            else Text("Sign in")
        }
    }
}
