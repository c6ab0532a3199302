package com.beldelor.responder.data

import com.google.gson.annotations.SerializedName

/**
 * Paginated alerts envelope: { Total: N, Items: [...] } (PascalCase keys; camelCase
 * `total`/`items` are accepted as well).
 */
data class AlertsPage(
    @SerializedName(value = "Total", alternate = ["total"]) val total: Int = 0,
    @SerializedName(value = "Items", alternate = ["items"]) val items: List<ResponderAlert>? = null,
)
