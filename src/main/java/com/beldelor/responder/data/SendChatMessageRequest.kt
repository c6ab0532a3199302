package com.beldelor.responder.data

import com.google.gson.annotations.SerializedName

/**
 * Body of a chat message send; `userId` identifies who is replying.
 */
data class SendChatMessageRequest(
    @SerializedName("AlertApiMessageId") val alertApiMessageId: Int,
    @SerializedName("Message") val message: String,
    @SerializedName("UserId") val userId: Int,
    @SerializedName("CitizenId") val citizenId: Int? = null
)
