package com.beldelor.responder.data

/**
 * Alert workflow statuses that matter to a responder, with their numeric ids and labels.
 */
enum class AlertStatus(val id: Int, val label: String) {
    /**
     * Ids are not in declaration order, so match by id, not ordinal.
     */
    Pending(1, "Pending"),
    Ongoing(6, "Ongoing"),
    Verified(7, "Verified"),
    Done(4, "Done"),
    Rejected(2, "Rejected");

    companion object {
        /**
         * Unlisted ids, such as 3 or 5, give null.
         */
        fun of(id: Int): AlertStatus? = entries.firstOrNull { it.id == id }
    }
}
