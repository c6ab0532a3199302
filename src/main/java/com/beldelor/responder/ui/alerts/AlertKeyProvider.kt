/*
 * Turns an index into a key by applying the given function to the alert at that position.
 */
package com.beldelor.responder.ui.alerts

import com.beldelor.responder.data.ResponderAlert

internal class AlertKeyProvider(
    private val key: (ResponderAlert) -> Any,
    private val items: List<ResponderAlert>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any =
        key(items[p1])
}
