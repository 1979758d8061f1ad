package com.valrero.shadowrocket.dto

/**
 * A saved server: its remarks, the subscription it came from and its share link.
 */
data class ServerConfig(
    val remarks: String = "",
    val subscriptionId: String = "",
    val link: String = ""
)
