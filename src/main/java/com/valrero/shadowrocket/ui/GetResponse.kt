/*
 * Reads a URL's whole body as text; any exception yields an empty string.
 */
package com.valrero.shadowrocket.ui

import java.net.URL

suspend fun getResponse(urlString:String):String{
    return try {
        URL(urlString).readText()
    } catch (e: Exception) {
        e.printStackTrace()
        return ""
    }
}
