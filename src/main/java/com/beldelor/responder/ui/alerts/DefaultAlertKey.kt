package com.beldelor.responder.ui.alerts

internal object DefaultAlertKey : (Any?) -> Any? {
    /**
     * Every argument, including null, maps to null.
     */
    override fun invoke(p1: Any?): Any? = null
}
