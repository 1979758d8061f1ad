/*
 * Robolectric checks of Base64 decoding, URL validation and batch import against MMKV storage,
 * with results read back through MmkvManager.
 */
package com.valrero.shadowrocket

import com.valrero.shadowrocket.util.AngConfigManager
import com.valrero.shadowrocket.util.MmkvManager
import com.valrero.shadowrocket.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImportRulesTest {
    /**
     * Remarks of all stored servers, in stored order.
     */
    private fun remarks() = MmkvManager.decodeServerList().map { MmkvManager.decodeServerConfig(it)!!.remarks }

    @Test
    fun decodeTakesStandardOrUrlSafeBase64AndLeavesOtherTextAlone() {
        assertEquals("trojan://p@h:2#~~>?", Utils.decode("dHJvamFuOi8vcEBoOjIjfn4+Pw=="))
        // A URL-safe '-', missing padding and a trailing newline must still decode to the same
        // text.
        assertEquals("trojan://p@h:2#~~>?", Utils.decode("dHJvamFuOi8vcEBoOjIjfn4-Pw\n"))
        assertEquals("ss://k@h:1#a~?", Utils.decode("c3M6Ly9rQGg6MSNhfj8"))
        // Text containing ':' and '@' is not Base64 and comes back unchanged.
        assertEquals("vless://u@h:3#x", Utils.decode("vless://u@h:3#x"))
    }

    @Test
    fun validUrlsAreHttpOrHttpsWithAHost() {
        assertTrue(Utils.isValidUrl("https://sub.example/a"))
        assertTrue(Utils.isValidUrl("http://127.0.0.1:8000/a"))
        assertFalse(Utils.isValidUrl("ftp://sub.example/a"))
        assertFalse(Utils.isValidUrl("sub.example/a"))
    }

    @Test
    fun importTakesShareLinksWithRemarksAndReplacesTheSubscriptionsServers() {
        // Flag 0 is DEFAULT, which ends the output with a line feed; the blank line this leaves is
        // dropped by the scheme filter.
        val vmess = "vmess://" + android.util.Base64.encodeToString("""{"ps":"V"}""".toByteArray(), 0)
        // The http line is dropped and the CRLF ending is trimmed, so three links come in; %20
        // decodes to a space, and the trojan link without # gets an empty remark.
        assertEquals(3, AngConfigManager.importBatchConfig("$vmess\nhttp://not-a-link\nss://k@h:1#S%20one\r\ntrojan://p@h:2", "s"))
        assertEquals(listOf("V", "S one", ""), remarks())
        AngConfigManager.importBatchConfig("vless://u@h:3#Other", "t")
        // Replaces the three servers of s with one and leaves the server of t untouched.
        assertEquals(1, AngConfigManager.importBatchConfig("vless://u@h:4#New", "s"))
        // Null and link-free text import nothing and keep the existing servers.
        assertEquals(0, AngConfigManager.importBatchConfig(null, "s"))
        assertEquals(0, AngConfigManager.importBatchConfig("no links here", "s"))
        assertEquals(listOf("Other", "New"), remarks())
    }
}
