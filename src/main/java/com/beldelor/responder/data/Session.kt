/*
 * Holds the logged-in responder's identity, roles and alert filters, and derives a label for the
 * departments they cover.
 */
package com.beldelor.responder.data

/** The logged-in responder's session. */
data class Session(
    /** Encrypted username/password. */
    val encUsername: String,
    val encPassword: String,
    val userId: Int,
    val fullName: String,
    val roles: List<String>,
    val allDepartments: Boolean,
    val alertTypeIds: List<Int>,
    val topics: List<String>,
) {
    /**
     * allDepartments takes precedence over roles; otherwise the roles are joined with commas, so
     * ["Fire", "Rescue"] gives "Fire, Rescue".
     */
    val departmentLabel: String
        get() = if (allDepartments) "All departments" else roles.joinToString(", ")
}
