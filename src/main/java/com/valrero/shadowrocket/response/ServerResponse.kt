/*
 * Holds one file entry's metadata and optional content as read-only fields defaulting to null,
 * with link strings nested in LinksBean.
 */
package com.valrero.shadowrocket.response

class ServerResponse {
    val type: String? = null
    val encoding: String? = null
    /**
     * Defaults to 0, so a missing size reads the same as an empty entry.
     */
    val size = 0
    val name: String? = null
    val path: String? = null
    val content: String? = null
    val sha: String? = null
    val url: String? = null
    val html_url: String? = null
    val download_url: String? = null
    val _links: LinksBean? = null

    class LinksBean {
        val self: String? = null
        val html: String? = null
    }
}
