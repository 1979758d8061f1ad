/*
 * Tests the site grid, which shows a site list cached in the site preference and refreshes it in
 * two steps. First comes an index whose content field is Base64 JSON naming the list address in
 * data, then the list's own data array. setUp caches one site and serves null at the index, and
 * serveIndex wraps a JSON text in that envelope.
 */
package com.valrero.shadowrocket

import android.app.Activity
import android.util.Base64
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPUtils
import com.valrero.shadowrocket.AppTestSupport.laidOut
import com.valrero.shadowrocket.AppTestSupport.serve
import com.valrero.shadowrocket.AppTestSupport.texts
import com.valrero.shadowrocket.AppTestSupport.toasted
import com.valrero.shadowrocket.AppTestSupport.waitFor
import com.valrero.shadowrocket.ui.SiteNavigationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SiteNavigationActivityTest {
    private val index = "config.sitelist.example/config/trojansitelist.json"

    @Before
    fun setUp() {
        SPUtils.getInstance().clear()
        SPUtils.getInstance().put("site", """[{"name":"缓存","englishName":"Cached","des":"","logo":"http://127.0.0.1:9/c.png","url":"https://cached.example"}]""")
        serve(index, null)
    }

    private fun list(activity: Activity) = laidOut(activity.findViewById(R.id.recycler_view))

    private fun serveIndex(json: String) =
        serve(index, """{"content":"${Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP)}"}""")

    @Test
    fun showsCachedListAtOnceWithEmptyFieldsHidden() {
        // Of the cached entry only its English name shows, since its empty description is hidden.
        assertEquals(listOf("Cached"), texts(list(AppTestSupport.open(R.id.site_navigation))))
    }

    @Test
    fun refreshFetchesIndexThenListAndCachesIt() {
        serve("list.example/sites.json", """{"data":[{"name":"谷歌","englishName":"Search","des":"搜索","englishDes":"Find things","logo":"http://127.0.0.1:9/s.png","url":"https://search.example"}]}""")
        serveIndex("""{"data":"https://list.example/sites.json"}""")
        val activity = AppTestSupport.open(R.id.site_navigation)
        // The refreshed row shows the English name and description, and the fetched list replaces
        // the cache in the site preference.
        assertTrue(waitFor { texts(list(activity)) == listOf("Search", "Find things") })
        assertTrue(SPUtils.getInstance().getString("site").contains("https://search.example"))
    }

    @Test
    fun indexWithoutDataKeepsCachedList() {
        serveIndex("{}")
        val activity = AppTestSupport.open(R.id.site_navigation)
        // An index with no data field leaves the cached row in place after the wait.
        waitFor(2) { false }
        assertEquals(listOf("Cached"), texts(list(activity)))
    }

    @Test
    fun tapOpensCustomTabOrToastsUrl() {
        val activity = AppTestSupport.open(R.id.site_navigation)
        val row = list(activity).findViewHolderForAdapterPosition(0)!!.itemView
        row.performClick()
        assertEquals("https://cached.example", shadowOf(activity).nextStartedActivity.dataString)
        // With checkActivities on, Robolectric throws when no activity can take the intent, so the
        // second tap must fall back to a toast of the URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        row.performClick()
        assertTrue(toasted("https://cached.example"))
    }

    @Test
    fun refreshedListReachesGridOnlyWithItsNotice() {
        // The screen is only created, not started, so the adapter is taken before any refresh
        // runs.
        val screen = Robolectric.buildActivity(SiteNavigationActivity::class.java).create()
        val adapter = screen.get().findViewById<RecyclerView>(R.id.recycler_view).adapter!!
        serve("list.example/sites.json", """{"data":[{"url":"https://a.example"},{"url":"https://b.example"}]}""")
        serveIndex("""{"data":"https://list.example/sites.json"}""")
        screen.start().resume()
        val end = System.currentTimeMillis() + 10000
        // Polls the preference from the test thread every 20 ms, for up to ten seconds, without
        // running the main looper, until the refreshed list has been stored.
        while (!SPUtils.getInstance().getString("site").contains("b.example") && System.currentTimeMillis() < end) Thread.sleep(20)
        // The main thread has not run since: the grid still counts the cached list.
        assertEquals(1, adapter.itemCount)
        // The grid's count changes only after this, which shows the stored list reaches it through
        // the main thread.
        assertTrue(waitFor { adapter.itemCount == 2 })
    }
}
