/*
 * Tests the subscription list screen and its edit screen. setUp stores an Alpha subscription with
 * a URL and a URL-less Group holding one server, then opens the list. list() lays the recycler
 * out, and row() finds a view inside the row at a position. edit() takes the activity the list
 * started for a result, builds the edit screen from that intent, fills any given fields and taps a
 * menu action. It then hands the edit screen's result back, so each change makes the same round
 * trip as on a device.
 */
package com.valrero.shadowrocket

import android.view.View
import android.widget.EditText
import com.blankj.utilcode.util.SPUtils
import com.valrero.shadowrocket.AppTestSupport.laidOut
import com.valrero.shadowrocket.AppTestSupport.serve
import com.valrero.shadowrocket.AppTestSupport.texts
import com.valrero.shadowrocket.AppTestSupport.toasted
import com.valrero.shadowrocket.AppTestSupport.waitFor
import com.valrero.shadowrocket.dto.SubscriptionItem
import com.valrero.shadowrocket.ui.SubEditActivity
import com.valrero.shadowrocket.ui.SubSettingActivity
import com.valrero.shadowrocket.util.AngConfigManager
import com.valrero.shadowrocket.util.MmkvManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubSettingActivityTest {
    private val links = "trojan://p@h:1#S1\nss://x@h:2#S2"
    private lateinit var activity: SubSettingActivity

    @Before
    fun setUp() {
        SPUtils.getInstance().clear()
        MmkvManager.encodeSubscription("a", SubscriptionItem("Alpha", "https://sub.example/alpha"))
        MmkvManager.encodeSubscription("g", SubscriptionItem("Group"))
        AngConfigManager.importBatchConfig("vless://u@h:3#G1", "g")
        activity = AppTestSupport.open(R.id.sub_setting) as SubSettingActivity
    }

    private fun list() = laidOut(activity.findViewById(R.id.recycler_view))

    private fun row(position: Int, id: Int) = list().findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(id)

    private fun edit(action: Int, remarks: String? = null, url: String? = null) {
        val request = shadowOf(activity).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(SubEditActivity::class.java, request.intent).setup().get()
        remarks?.let { edit.findViewById<EditText>(R.id.et_remarks).setText(it) }
        url?.let { edit.findViewById<EditText>(R.id.et_url).setText(it) }
        shadowOf(edit).clickMenuItem(action)
        shadowOf(activity).receiveResult(request.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
    }

    @Test
    fun listsRemarksUrlCountAndUpdateTime() {
        val rows = texts(list())
        assertEquals(listOf("Alpha", "https://sub.example/alpha"), rows.take(2))
        // The third text starts with the server count, 0 for Alpha, and goes on to the update
        // time. The row itself is passed as the message for a failing check.
        assertTrue(rows[2], rows[2].startsWith("0个配置更新于"))
        // The Group row has no URL line and no update time, and its update button is gone.
        assertEquals(listOf("Group", "1个配置"), rows.drop(3))
        assertEquals(View.GONE, row(1, R.id.layout_update).visibility)
    }

    @Test
    fun tapTogglesEnabledAndGroupRowsOnlyToast() {
        AngConfigManager.importBatchConfig(links, "a")
        row(0, R.id.info_container).performClick()
        // Tapping Alpha disables it, unselects the row and removes the servers imported under it,
        // and a second tap selects it again.
        assertFalse(MmkvManager.decodeSubViaSubId("a").enabled)
        assertFalse(row(0, R.id.info_container).isSelected)
        assertEquals(listOf<String>(), MmkvManager.decodeServerListViaSub("a"))
        row(0, R.id.info_container).performClick()
        assertTrue(row(0, R.id.info_container).isSelected)

        // A group row only toasts on tap and keeps its server.
        row(1, R.id.info_container).performClick()
        assertTrue(toasted("分组只可以删除哦"))
        assertEquals(1, MmkvManager.decodeServerListViaSub("g").size)
    }

    @Test
    fun updateButtonImportsTheRowOrToastsFailure() {
        // Flag 0 is Base64.DEFAULT, which ends the encoded body with a line break, unlike the
        // NO_WRAP bodies elsewhere.
        serve("sub.example/alpha", android.util.Base64.encodeToString(links.toByteArray(), 0))
        row(0, R.id.layout_update).performClick()
        assertTrue(waitFor { toasted("2 servers updated") })
        assertEquals(2, MmkvManager.decodeServerListViaSub("a").size)
        assertTrue(MmkvManager.decodeSubViaSubId("a").updateTime > 0)

        // Once the address stops answering, the update toasts a failure and keeps the two servers
        // already stored.
        serve("sub.example/alpha", null)
        row(0, R.id.layout_update).performClick()
        assertTrue(waitFor { toasted("Failed") })
        assertEquals(2, MmkvManager.decodeServerListViaSub("a").size)
    }

    @Test
    fun addEditAndDeleteReturnToTheList() {
        serve("sub.example/new", links)
        shadowOf(activity).clickMenuItem(R.id.add_config)
        // Remarks of one space count as empty, so the save is refused and only the two setUp
        // subscriptions remain.
        edit(R.id.save_config, remarks = " ")
        assertTrue(toasted("Remarks must not be empty"))
        assertEquals(2, MmkvManager.decodeSubscriptions().size)

        shadowOf(activity).clickMenuItem(R.id.add_config)
        edit(R.id.save_config, "New", "https://sub.example/new")
        assertTrue(texts(list()).contains("New"))
        // The saved subscription updates itself once its row is bound.
        assertTrue(waitFor { list(); toasted("2 servers updated") })

        // Positions are looked up by id in activity.subscriptions because the added subscription
        // can shift the rows.
        row(activity.subscriptions.indexOfFirst { it.first == "a" }, R.id.layout_edit).performClick()
        edit(R.id.save_config, "Renamed")
        // Only the remarks were typed, so the URL keeps the value the edit screen was opened with.
        assertEquals("Renamed", MmkvManager.decodeSubViaSubId("a").remarks)
        assertEquals("https://sub.example/alpha", MmkvManager.decodeSubViaSubId("a").url)

        row(activity.subscriptions.indexOfFirst { it.first == "g" }, R.id.layout_edit).performClick()
        // Deleting the group also removes its server and its row.
        edit(R.id.del_config)
        assertEquals(listOf<String>(), MmkvManager.decodeServerListViaSub("g"))
        assertFalse(texts(list()).contains("Group"))
    }
}
