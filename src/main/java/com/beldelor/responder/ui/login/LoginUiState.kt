package com.beldelor.responder.ui.login

/**
 * Sign-in form state; signedIn turns true once the session is saved.
 */
data class LoginUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val signedIn: Boolean = false,
)
