/*
 * Drives the main screen through its saved-server list, swipe deletion, subscription update,
 * start-up update check and legacy link migration. setUp clears the shared preferences and serves
 * null at both update addresses, so the start-up check finds nothing unless a test serves one.
 * Servers and subscriptions are put straight into storage through AngConfigManager and MmkvManager
 * before launch. The tests then read storage back to see what the screen committed.
 */
package com.valrero.shadowrocket

import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPUtils
import com.valrero.shadowrocket.AppTestSupport.laidOut
import com.valrero.shadowrocket.AppTestSupport.launch
import com.valrero.shadowrocket.AppTestSupport.serve
import com.valrero.shadowrocket.AppTestSupport.texts
import com.valrero.shadowrocket.AppTestSupport.toasted
import com.valrero.shadowrocket.AppTestSupport.waitFor
import com.valrero.shadowrocket.dto.SubscriptionItem
import com.valrero.shadowrocket.ui.MainActivity
import com.valrero.shadowrocket.util.AngConfigManager
import com.valrero.shadowrocket.util.MmkvManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() {
        SPUtils.getInstance().clear()
        serve("update.example/android/update.json", null)
        serve("update-bak.example/android/update.json", null)
    }

    private fun rows(activity: MainActivity) = texts(laidOut(activity.findViewById(R.id.recycler_view)))

    @Test
    fun listsSavedServersAndFollowsChangesOnReturn() {
        AngConfigManager.importBatchConfig("trojan://p@h:1#One\nss://x@h:2#Two", "sub")
        val controller = launch()
        assertEquals(listOf("One", "Two"), rows(controller.get() as MainActivity))
        AngConfigManager.importBatchConfig("vless://u@h:3#Three", "other")
        // After a pause and resume, the list also shows the server imported while the screen was
        // open, placed after the first two.
        controller.pause().resume()
        assertEquals(listOf("One", "Two", "Three"), rows(controller.get() as MainActivity))
    }

    @Test
    fun swipeDeletesUnlessUndone() {
        AngConfigManager.importBatchConfig("trojan://p@h:1#One\nss://x@h:2#Two", "sub")
        val activity = launch().get() as MainActivity
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Laying the list out first creates the view holders that swipe() looks up by position.
        rows(activity)
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // The callback is private in ItemTouchHelper, so it is read by reflection and its onSwiped
        // is called directly in place of a drag gesture. Idling the main looper then lets the list
        // and the snackbar settle.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        fun swipe(position: Int) {
            callback.onSwiped(list.findViewHolderForAdapterPosition(position)!!, ItemTouchHelper.LEFT)
            shadowOf(Looper.getMainLooper()).idle()
        }

        swipe(0)
        // The filter drops the snackbar's message and its action label in either case, so only
        // server names are compared.
        assertEquals(listOf("Two"), rows(activity).filter { it != activity.getString(R.string.server_deleted) && it != "UNDO" && it != "Undo" })
        activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // After Undo and five idle seconds the row is back and storage still holds both servers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf("One", "Two"), rows(activity))
        assertEquals(2, MmkvManager.decodeServerList().size)

        // Position 1 goes first so that position 0 still names the other row. Both swipes then
        // outlast their snackbars and leave storage empty.
        swipe(1)
        swipe(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf<String>(), MmkvManager.decodeServerList())
    }

    @Test
    fun updatesEveryEnabledSubscription() {
        val links = "trojan://p@h:1#A1\nvless://u@h:2#A2"
        // Alpha serves its links Base64-encoded, Beta's address is never served, and Gamma serves
        // plain links but is disabled. So only Alpha's two servers should arrive, Beta should
        // toast a failure, and Gamma should stay empty.
        serve("sub.example/a", Base64.encodeToString(links.toByteArray(), Base64.NO_WRAP))
        serve("sub.example/c", links)
        MmkvManager.encodeSubscription("a", SubscriptionItem("Alpha", "https://sub.example/a"))
        MmkvManager.encodeSubscription("b", SubscriptionItem("Beta", "https://sub.example/missing"))
        MmkvManager.encodeSubscription("c", SubscriptionItem("Gamma", "https://sub.example/c", enabled = false))
        val activity = launch().get() as MainActivity
        shadowOf(activity).clickMenuItem(R.id.sub_update)
        assertTrue(waitFor { toasted("2 servers updated") && toasted("\"Beta\" Failed") })
        assertEquals(listOf("A1", "A2"), rows(activity))
        assertEquals(listOf<String>(), MmkvManager.decodeServerListViaSub("c"))
    }

    @Test
    fun checksForUpdateOnceADayThenShowsTheNotice() {
        // Only the backup update address answers, with versionCode 20, while the primary one stays
        // null from setUp.
        serve("update-bak.example/android/update.json",
            """{"versionCode":20,"updateTitleEnglish":"Version 2","updateContentEnglish":"Faster","contentEnglish":"Hello"}""")
        fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { texts(it.window!!.decorView) }
        launch()
        assertTrue(waitFor { dialog() != null })
        assertEquals(listOf("Version 2", "Faster", "Cancel", "Update"), dialog())
        ShadowDialog.getLatestDialog().dismiss()
        // A second launch shows the notice from contentEnglish instead of the update dialog, and a
        // third launch shows nothing.
        launch()
        assertTrue(waitFor { dialog() != null })
        assertEquals(listOf("Notice", "Hello", "OK"), dialog())
        ShadowDialog.getLatestDialog().dismiss()
        launch()
        // The condition never holds, so this call only lets the wait run out before checking that
        // no dialog came up.
        waitFor(2) { false }
        assertEquals(null, dialog())
    }

    @Test
    fun migratesLegacyLinksAtStart() {
        // The legacy value holds two links: a vmess one whose Base64 JSON carries the name in ps,
        // and a trojan one whose percent-encoded fragment must decode to Old trojan.
        SPUtils.getInstance().put(MainActivity.LEGACY_CONFIGS, "vmess://" +
            Base64.encodeToString("""{"ps":"Old vmess"}""".toByteArray(), Base64.NO_WRAP) + "\ntrojan://p@h:1#Old%20trojan")
        val activity = launch().get() as MainActivity
        assertTrue(waitFor { rows(activity).size == 2 })
        assertEquals(listOf("Old vmess", "Old trojan"), rows(activity))
        assertTrue(toasted(activity.getString(R.string.migration_success)))
        // Migration also deletes the legacy key and files both servers under the default
        // subscription.
        assertFalse(SPUtils.getInstance().contains(MainActivity.LEGACY_CONFIGS))
        assertEquals(2, MmkvManager.decodeServerListViaSub(Core.defaultSubUUID).size)
    }
}
