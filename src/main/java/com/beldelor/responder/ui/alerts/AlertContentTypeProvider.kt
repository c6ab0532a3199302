/*
 * Turns an index into a content type by applying the given function to the alert at that position.
 */
package com.beldelor.responder.ui.alerts

import com.beldelor.responder.data.ResponderAlert

internal class AlertContentTypeProvider(
    private val contentType: (ResponderAlert) -> Any?,
    private val items: List<ResponderAlert>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? =
        contentType(items[p1])
}
