package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.util.Properties

/**
 * Stand-in for MMKV (com.tencent.mmkv): the served jar's native library does not load on the JVM.
 * Each id keeps its keys in a properties file under the app's files/mmkv, written on every change.
 */
class MMKV private constructor(private val file: File) {
    private val values = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    @Synchronized
    fun encode(key: String, value: String): Boolean {
        values.setProperty(key, value)
        return save()
    }

    @Synchronized
    fun decodeString(key: String): String? = values.getProperty(key)

    @Synchronized
    fun removeValueForKey(key: String) {
        values.remove(key)
        save()
    }

    @Synchronized
    fun allKeys(): Array<String> = values.stringPropertyNames().sorted().toTypedArray()

    private fun save(): Boolean {
        file.outputStream().use { values.store(it, null) }
        return true
    }

    companion object {
        const val MULTI_PROCESS_MODE = 2
        private var root: File? = null
        private val instances = HashMap<String, MMKV>()

        fun initialize(context: Context): String {
            root = File(context.filesDir, "mmkv").apply { mkdirs() }
            instances.clear()
            return root!!.path
        }

        @Synchronized
        fun mmkvWithID(mmapID: String, mode: Int): MMKV =
            File(root, mmapID).let { instances.getOrPut(it.path) { MMKV(it) } }
    }
}
