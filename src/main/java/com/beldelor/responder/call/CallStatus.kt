/*
 * States a call can take; Ended and Failed carry text saying why it stopped.
 */
package com.beldelor.responder.call

sealed interface CallStatus {
    data object Connecting : CallStatus
    data object Ringing : CallStatus
    data object Connected : CallStatus
    data class Ended(val reason: String) : CallStatus
    data class Failed(val message: String) : CallStatus
}
