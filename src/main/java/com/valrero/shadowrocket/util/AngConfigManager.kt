package com.valrero.shadowrocket.util

import com.google.gson.JsonParser
import com.valrero.shadowrocket.dto.ServerConfig
import java.net.URLDecoder
import java.util.UUID

object AngConfigManager {
    private val schemes = listOf("vmess://", "vless://", "ss://", "trojan://")

    /**
     * Imports every share link in the text, one a line, as a server of subid, replacing that
     * subscription's earlier servers. Returns how many came in.
     */
    fun importBatchConfig(server: String?, subid: String): Int {
        val links = server.orEmpty().lines().map { it.trim() }.filter { line -> schemes.any { line.startsWith(it) } }
        if (links.isEmpty()) {
            return 0
        }
        MmkvManager.removeServerViaSubid(subid)
        links.forEach {
            MmkvManager.encodeServerConfig(UUID.randomUUID().toString().replace("-", ""), ServerConfig(remarks(it), subid, it))
        }
        return links.size
    }

    /**
     * The link's #fragment, URL-decoded; for vmess the "ps" field of its Base64 JSON.
     */
    private fun remarks(link: String): String = try {
        if (link.startsWith("vmess://")) {
            JsonParser.parseString(Utils.decode(link.removePrefix("vmess://"))).asJsonObject.get("ps")?.asString.orEmpty()
        } else {
            URLDecoder.decode(link.substringAfter('#', ""), "UTF-8")
        }
    } catch (e: Exception) {
        ""
    }
}
