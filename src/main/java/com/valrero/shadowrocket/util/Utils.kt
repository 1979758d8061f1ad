/*
 * Stateless helpers for Base64 subscription text, URL checks and the clipboard.
 */
package com.valrero.shadowrocket.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import java.net.URL

object Utils {
    /**
     * Base64 text (standard or URL-safe, padded or not) to UTF-8; text that is not Base64 comes back
     * unchanged.
     */
    fun decode(text: String): String {
        // URL-safe characters are mapped to the standard alphabet and whitespace is stripped;
        // padding then rounds the length up to a multiple of 4, so 19 characters become 20 with
        // one '='.
        val clean = text.trim().replace('-', '+').replace('_', '/').filterNot { it.isWhitespace() }
        return try {
            String(java.util.Base64.getDecoder().decode(clean.padEnd((clean.length + 3) / 4 * 4, '=')), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            // Input that is not Base64 comes back as given, untrimmed.
            text
        }
    }

    fun isValidUrl(value: String?): Boolean = try {
        // ftp fails on the protocol test; text without a scheme makes URL throw and so gives
        // false.
        URL(value).let { (it.protocol == "http" || it.protocol == "https") && it.host.isNotEmpty() }
    } catch (e: Exception) {
        false
    }

    fun setClipboard(context: Context, content: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(null, content))
    }
}
