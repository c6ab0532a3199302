package com.beldelor.responder.data

import com.google.gson.annotations.SerializedName

/** Call token response; `configured` tells whether calling is set up. */
data class CallTokenResponse(
    @SerializedName("configured") val configured: Boolean = false,
    @SerializedName("url") val url: String? = null,
    @SerializedName("roomName") val roomName: String? = null,
    @SerializedName("token") val token: String? = null,
    @SerializedName("hint") val hint: String? = null,
)
