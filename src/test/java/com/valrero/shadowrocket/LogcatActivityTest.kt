/*
 * Checks the log screen against a fake log buffer, the file named by the LOGCAT_BUFFER environment
 * variable. setUp seeds three lines under three tags, opens the screen and waits for its text view
 * to fill, and every test then reads that view through text().
 */
package com.valrero.shadowrocket

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import com.valrero.shadowrocket.AppTestSupport.toasted
import com.valrero.shadowrocket.AppTestSupport.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogcatActivityTest {
    private lateinit var activity: Activity

    private fun text() = activity.findViewById<TextView>(R.id.tv_logcat).text.toString()

    @Before
    fun setUp() {
        File(System.getenv("LOGCAT_BUFFER")).writeText("I/GoLog: go started\nD/Other: hidden\nW/tun2socks: tunnel up\n")
        activity = AppTestSupport.open(R.id.logcat)
        assertTrue(waitFor { text().isNotEmpty() })
    }

    @Test
    fun showsTheAppsTagsOnly() {
        // Only the GoLog and tun2socks lines are kept, in file order, and startsWith allows more
        // text after them.
        assertTrue(text().startsWith("I/GoLog: go started\nW/tun2socks: tunnel up\n"))
        assertFalse(text().contains("hidden"))
    }

    @Test
    fun clearEmptiesTheLog() {
        // Clearing has to empty the shown text and the buffer file alike, so the seeded line is
        // looked for in both.
        shadowOf(activity).clickMenuItem(R.id.clear_all)
        assertTrue(waitFor { !text().contains("go started") })
        assertFalse(File(System.getenv("LOGCAT_BUFFER")).readText().contains("go started"))
    }

    @Test
    fun copyPutsTheLogOnTheClipboard() {
        shadowOf(activity).clickMenuItem(R.id.copy_all)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(text(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(toasted("Copied"))
    }
}
