/*
 * Carries an update check's result: the force and ad flags, a version name and codes, bilingual
 * titles and texts, and download links, with Gson mapping each JSON key through its
 * SerializedName.
 */
package com.valrero.shadowrocket.response

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor, letting Gson keep these
 * defaults for keys missing from the JSON.
 */
data class UpdateResponse(
        @SerializedName("force") val force: Int = 0,
        @SerializedName("ad") val ad: Int = 0,
        @SerializedName("versionName") val versionName: String = "",
        @SerializedName("updateContent") val updateContent: String = "",
        @SerializedName("updateContentEnglish") val updateContentEnglish: String = "",
        @SerializedName("updateTitle") val updateTitle: String = "",
        @SerializedName("updateTitleEnglish") val updateTitleEnglish: String = "",
        @SerializedName("versionCode") val versionCode: Int = 0,
        @SerializedName("forceVersionCode") val forceVersionCode: Int = 0,
        @SerializedName("url") val url: String = "https://update.example/",
        @SerializedName("v7url") val v7url: String = "https://update.example/android/v7",
        @SerializedName("v8url") val v8url: String = "https://update.example/android/v8",
        @SerializedName("content") val content: String = "",
        @SerializedName("contentEnglish") val contentEnglish: String = ""
    )
