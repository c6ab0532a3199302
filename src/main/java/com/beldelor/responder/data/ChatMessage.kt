package com.beldelor.responder.data

import com.google.gson.annotations.SerializedName

/** A single in-app chat message. */
data class ChatMessage(
    @SerializedName(value = "ChatMessageId", alternate = ["chatMessageId"]) val chatMessageId: Int = 0,
    @SerializedName(value = "AlertApiMessageId", alternate = ["alertApiMessageId"]) val alertApiMessageId: Int = 0,
    @SerializedName(value = "Message", alternate = ["message"]) val message: String = "",
    @SerializedName(value = "IsSentByCitizen", alternate = ["isSentByCitizen"]) val isSentByCitizen: Boolean = false,
    @SerializedName(value = "CitizenId", alternate = ["citizenId"]) val citizenId: Int? = null,
    @SerializedName(value = "UserId", alternate = ["userId"]) val userId: Int? = null,
    @SerializedName(value = "SenderName", alternate = ["senderName"]) val senderName: String? = null,
    @SerializedName(value = "SentDateStr", alternate = ["sentDateStr"]) val sentDateStr: String? = null,
)
