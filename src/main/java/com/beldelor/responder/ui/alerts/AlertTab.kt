package com.beldelor.responder.ui.alerts

/** The three inbox views and the status code each one queries. */
enum class AlertTab(val label: String, val status: Int) {
    /**
     * Each status value is passed unchanged as the alerts query filter.
     */
    Active("Active", 0),
    Done("Done", 4),
    Rejected("Rejected", 2),
}
