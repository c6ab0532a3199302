package com.beldelor.responder.data

import com.google.gson.annotations.SerializedName

/**
 * Body of the login call: Gson writes this as {"Username": ..., "Password": ...}.
 */
data class LoginRequest(
    @SerializedName("Username") val username: String,
    @SerializedName("Password") val password: String,
)
