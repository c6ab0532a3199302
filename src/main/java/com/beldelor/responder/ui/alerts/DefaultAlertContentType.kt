/*
 * A content-type function that returns null for every input.
 */
package com.beldelor.responder.ui.alerts

internal object DefaultAlertContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
