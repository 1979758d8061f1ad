/*
 * Saved subscription; only enabled ones with a non-empty url get refreshed.
 */
package com.valrero.shadowrocket.dto

data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var enabled: Boolean = true,
    var updateTime: Long = 0L
)
