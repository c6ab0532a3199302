package com.beldelor.responder.data

import com.google.gson.annotations.SerializedName

/** Generic {Success, Message} response. */
data class GenericResult(
    @SerializedName(value = "Success", alternate = ["success"]) val success: Boolean = false,
    @SerializedName(value = "Message", alternate = ["message"]) val message: String? = null,
)
