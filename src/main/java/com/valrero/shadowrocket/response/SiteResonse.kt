/*
 * Describes a list of sites, each with bilingual names and descriptions, a logo, a URL and a
 * config string.
 */
package com.valrero.shadowrocket.response

class SiteResonse {
        /**
         * Starts empty, so an absent list reads as empty, not null.
         */
        val data: List<Site> = ArrayList()
        class Site {
            val name = "Google"
            val englishName = "Google"
            val logo = "https://static.example/public/raw/hotfix/logo/Google.png"
            val url = "https://www.google.com"
            val des = "未命名"
            val englishDes = "untitled"
            val config = ""
        }
    }
