package com.valrero.shadowrocket.response

/**
 * The decoded site index: data is the URL of the site list.
 */
class SiteListResonse {
    val data: String? = null
}
