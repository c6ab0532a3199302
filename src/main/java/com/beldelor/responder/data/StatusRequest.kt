/*
 * Request body carrying one status id, serialized by Gson as StatusId.
 */
package com.beldelor.responder.data

import com.google.gson.annotations.SerializedName

data class StatusRequest(
    @SerializedName("StatusId") val statusId: Int,
)
