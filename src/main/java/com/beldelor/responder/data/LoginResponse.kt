package com.beldelor.responder.data

import com.google.gson.annotations.SerializedName

/**
 * Login response. @SerializedName with alternates so both PascalCase and camelCase
 * JSON keys are accepted.
 */
data class LoginResponse(
    @SerializedName(value = "Success", alternate = ["success"]) val success: Boolean = false,
    @SerializedName(value = "Message", alternate = ["message"]) val message: String? = null,
    @SerializedName(value = "UserId", alternate = ["userId"]) val userId: Int = 0,
    @SerializedName(value = "FullName", alternate = ["fullName"]) val fullName: String? = null,

    @SerializedName(value = "Username", alternate = ["username"]) val encUsername: String? = null,
    @SerializedName(value = "Password", alternate = ["password"]) val encPassword: String? = null,

    @SerializedName(value = "Roles", alternate = ["roles"]) val roles: List<String>? = null,
    @SerializedName(value = "AllDepartments", alternate = ["allDepartments"]) val allDepartments: Boolean = false,
    @SerializedName(value = "AlertTypeIds", alternate = ["alertTypeIds"]) val alertTypeIds: List<Int>? = null,
    @SerializedName(value = "Topics", alternate = ["topics"]) val topics: List<String>? = null,
)
