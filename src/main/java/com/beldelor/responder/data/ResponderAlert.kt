package com.beldelor.responder.data

import com.google.gson.annotations.SerializedName

/**
 * One responder alert. Every field has a default so missing JSON keys stay at 0/null.
 *
 * @SerializedName declares the exact JSON key ("AlertId", ...); `alternate`
 * also accepts the lowercase form.
 */
data class ResponderAlert(
    @SerializedName(value = "AlertId", alternate = ["alertId"]) val alertId: Int = 0,
    @SerializedName(value = "TypeId", alternate = ["typeId"]) val typeId: Int = 0,
    @SerializedName(value = "Type", alternate = ["type"]) val type: String? = null,
    @SerializedName(value = "StatusId", alternate = ["statusId"]) val statusId: Int = 0,
    @SerializedName(value = "Status", alternate = ["status"]) val status: String? = null,
    @SerializedName(
        value = "CreatedDateStr", alternate = ["createdDateStr"]
    ) val createdDateStr: String? = null,
    @SerializedName(value = "CitizenId", alternate = ["citizenId"]) val citizenId: Int = 0,
    @SerializedName(value = "CitizenName", alternate = ["citizenName"]) val citizenName: String? = null,
    @SerializedName(value = "ContactNo", alternate = ["contactNo"]) val contactNo: String? = null,
    @SerializedName(value = "Lat", alternate = ["lat"]) val lat: Double = 0.0,
    @SerializedName(value = "Long", alternate = ["long"]) val long: Double = 0.0,
    @SerializedName(value = "Remarks", alternate = ["remarks"]) val remarks: String? = null,
    @SerializedName(value = "FloodLevel", alternate = ["floodLevel"]) val floodLevel: String? = null,
    @SerializedName(value = "ImageUrl", alternate = ["imageUrl"]) val imageUrl: String? = null,
    @SerializedName(value = "ThumbnailUrl", alternate = ["thumbnailUrl"]) val thumbnailUrl: String? = null,
    @SerializedName(value = "UnreadCount", alternate = ["unreadCount"]) val unreadCount: Int = 0,
) {
    /** True unless both coordinates are 0. */
    val hasLocation: Boolean get() = lat != 0.0 || long != 0.0
}
