/*
 * Immutable value pairing an alert id with the caller's display name.
 */
package com.beldelor.responder.hub

data class IncomingCall(val alertId: Int, val callerName: String)
