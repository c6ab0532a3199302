/*
 * Runs sign-in: it checks the form, calls the login API, turns a successful reply into a Session,
 * stores it, subscribes to the session's push topics and then marks the state signed in. Each
 * failure ends with loading cleared and an error message for LoginScreen to show. The order of the
 * last three steps means the screen leaves only after the session is saved.
 */
package com.beldelor.responder.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldelor.responder.Graph
import com.beldelor.responder.data.LoginRequest
import com.beldelor.responder.data.Session
import com.beldelor.responder.push.PushTopics
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    fun login(username: String, password: String) {
        // Only the username is trimmed; the password is sent exactly as typed, spaces included.
        val user = username.trim()
        // An empty field never reaches the server.
        if (user.isEmpty() || password.isEmpty()) {
            _state.update { it.copy(error = "Enter your username and password.") }
            return
        }
        // Checked after validation, so a second tap during a request is ignored instead of
        // starting another call.
        if (_state.value.loading) return
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // Any exception from the call becomes null, so network and parsing failures all show
            // the same connection message.
            val result = runCatching { Graph.api.login(LoginRequest(user, password)) }.getOrNull()
            if (result == null) {
                _state.update { it.copy(loading = false, error = "Cannot reach the server. Check your connection.") }
                return@launch
            }
            val encUsername = result.encUsername
            val encPassword = result.encPassword
            // Success alone is not enough: a reply without both encoded credentials is treated as
            // a failure, using the server's message when it gives one.
            if (!result.success || encUsername == null || encPassword == null) {
                _state.update { it.copy(loading = false, error = result.message ?: "Sign in failed.") }
                return@launch
            }
            // The server's own credentials are kept, since they are what basicAuth() sends back.
            val session = Session(
                encUsername = encUsername,
                encPassword = encPassword,
                userId = result.userId,
                fullName = result.fullName.orEmpty(),
                roles = result.roles.orEmpty(),
                allDepartments = result.allDepartments,
                alertTypeIds = result.alertTypeIds.orEmpty(),
                topics = result.topics.orEmpty(),
            )
            // Saved before subscribing and before signedIn is set, so onSuccess never runs ahead
            // of the stored session.
            Graph.session.save(session)
            PushTopics.subscribe(Graph.app, session.topics)
            _state.update { it.copy(loading = false, signedIn = true) }
        }
    }
}
