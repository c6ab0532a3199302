/*
 * Route patterns for the nav graph, with builders that fill them; call(7, true) gives
 * call/7?answering=true.
 */
package com.beldelor.responder

internal object Routes {
    const val LOGIN = "login"
    const val ALERTS = "alerts"
    const val ALERT = "alert/{id}"
    const val CHAT = "chat/{id}"
    const val CALL = "call/{id}?answering={answering}"
    fun alert(id: Int) = "alert/$id"
    fun chat(id: Int) = "chat/$id"
    fun call(id: Int, answering: Boolean) = "call/$id?answering=$answering"
}
