/*
 * Shows the saved servers as a swipe-to-delete list and runs subscription imports, a one-time
 * migration and an update check. The adapter reads and changes the very list held in
 * MainViewModel.serverList, and each new value set there redraws all rows. Storage writes set
 * Core.serverDataChange, so onResume reloads only after something changed the servers. A deletion
 * hides the row first and reaches storage only when the Snackbar ends without Undo. Background
 * work runs on IO and switches to Main for any UI.
 */
package com.valrero.shadowrocket.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LanguageUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.TimeUtils
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.valrero.shadowrocket.Core
import com.valrero.shadowrocket.R
import com.valrero.shadowrocket.response.UpdateResponse
import com.valrero.shadowrocket.util.AngConfigManager
import com.valrero.shadowrocket.util.MmkvManager
import com.valrero.shadowrocket.util.Utils
import com.valrero.shadowrocket.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.drakeet.support.toast.ToastCompat

class MainActivity : BaseActivity() {
    val mainViewModel: MainViewModel by viewModels()
    private val adapter by lazy { MainRecyclerAdapter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // With no drag directions and both swipe directions, any horizontal swipe deletes the row,
        // and onMove refuses reordering.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                removeServer(viewHolder.bindingAdapterPosition)
            }
        }).attachToRecyclerView(recyclerView)
        // This fires for every new list value, including the reload just below, so the whole list
        // is redrawn rather than diffed.
        mainViewModel.serverList.observe(this) { adapter.notifyDataSetChanged() }
        mainViewModel.reloadServerList()
        lifecycleScope.launch(Dispatchers.IO) {
            migrateLegacyConfigs()
            checkForUpdate()
        }
    }

    override fun onResume() {
        super.onResume()
        // MmkvManager sets this flag whenever the stored server list is written, and
        // reloadServerList clears it, so returning from a screen that changed nothing keeps the
        // current list.
        if (Core.serverDataChange) {
            mainViewModel.reloadServerList()
        }
    }

    /**
     * Takes the row off the list at once; Undo puts it back, any other end of the Snackbar deletes it.
     */
    private fun removeServer(position: Int) {
        // This is a single (position, guid) pair; the position is kept so the guid can go back
        // where it was.
        val removed = listOf(position to adapter.removeAt(position))
        Snackbar.make(findViewById(R.id.recycler_view), R.string.server_deleted, Snackbar.LENGTH_LONG)
            .setAction(R.string.undo) { RecyclerUndoFunction(adapter)(removed) }
            .addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    // A timeout, a swipe-away, a newer Snackbar replacing this one and any other
                    // end without the action all confirm the deletion.
                    if (event != DISMISS_EVENT_ACTION) RecyclerCommitFunction(adapter)(removed)
                }
            })
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.sub_update -> {
            // Groups (empty URL) and disabled subscriptions are skipped; each remaining one runs
            // in its own IO coroutine, so several imports can run at once.
            MmkvManager.decodeSubscriptions().forEach {
                if (it.second.enabled && it.second.url.isNotEmpty()) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        importConfigViaSub(it.second.url, this@MainActivity, it)
                    }
                }
            }
            true
        }
        R.id.sub_setting -> open(SubSettingActivity::class.java)
        R.id.share -> open(ShareActivity::class.java)
        R.id.donate -> open(DonateActivity::class.java)
        R.id.site_navigation -> open(SiteNavigationActivity::class.java)
        R.id.logcat -> open(LogcatActivity::class.java)
        else -> super.onOptionsItemSelected(item)
    }

    private fun open(screen: Class<*>): Boolean {
        startActivity(Intent(this, screen))
        return true
    }

    /**
     * Runs the import on the caller's thread and posts only the toast and the list reload to the
     * main thread.
     */
    fun importBatchConfig(server: String?, subid: String) {
        // An attempt that finds no links leaves the subscription's servers untouched, so the retry
        // starts from the same state. Example: a Base64 body has no line beginning with a scheme,
        // so count is 0 here and the decoded text is tried.
        var count = AngConfigManager.importBatchConfig(server, subid)
        // Retry with the decoded text when the raw text yields no servers
        if (count <= 0) {
            count = AngConfigManager.importBatchConfig(Utils.decode(server.orEmpty()), subid)
        }
        lifecycleScope.launch(Dispatchers.Main) {
            if (count > 0) {
                ToastCompat.makeText(this@MainActivity, getString(R.string.update_servers, count), Toast.LENGTH_SHORT).show()
            } else {
                ToastCompat.makeText(this@MainActivity, R.string.toast_failure, Toast.LENGTH_SHORT).show()
            }
            mainViewModel.reloadServerList()
        }
    }

    /**
     * Moves the share links that an earlier version kept in the preferences under LEGACY_CONFIGS,
     * one a line, into the current group.
     */
    private suspend fun migrateLegacyConfigs() {
        val legacy = SPUtils.getInstance().getString(LEGACY_CONFIGS)
        if (legacy.isEmpty()) {
            return
        }
        val count = AngConfigManager.importBatchConfig(legacy, MmkvManager.decodeCurrentSub())
        // The key is removed whatever the count, so a value that yields no links is not retried on
        // every start.
        SPUtils.getInstance().remove(LEGACY_CONFIGS)
        withContext(Dispatchers.Main) { showMigrationResult(count > 0, this@MainActivity) }
    }

    /**
     * Once a day: the update dialog when a newer version is out, else the notice.
     */
    private suspend fun checkForUpdate() {
        var text = getResponse(getString(R.string.update_url))
        if (text.isEmpty()) {
            text = getResponse(getString(R.string.update_url_bak))
        }
        val bean = try {
            GsonUtils.fromJson(text, UpdateResponse::class.java)
        } catch (e: Exception) {
            null
        } ?: return
        // Today's date as year-month-day; comparing it with the saved dates limits each prompt to
        // once a day.
        val now = TimeUtils.getNowString(SimpleDateFormat("yyyy-MM-dd", Locale.US))
        val useChinese = Locale.CHINA.language == LanguageUtils.getSystemLanguage().language
        // An update takes precedence: the notice is considered only when no newer version is due
        // or the update prompt already ran today.
        if (bean.versionCode > AppUtils.getAppVersionCode() && SPUtils.getInstance().getString("update_notification_date") != now) {
            val url = if (DeviceUtils.getABIs().toList().contains("arm64-v8a")) bean.v8url else bean.v7url
            withContext(Dispatchers.Main) { checkUpdateTask(url, useChinese, bean, bean.updateContent, now) }
        } else if ((if (useChinese) bean.content else bean.contentEnglish).isNotEmpty() &&
            SPUtils.getInstance().getString("notification_date") != now) {
            withContext(Dispatchers.Main) { showUpdateNotification(this@MainActivity, useChinese, bean, now) }
        }
    }

    /**
     * Rows are guids that are looked up in storage at bind time; removeAt, undo and commit split a
     * deletion into hiding, restoring and persisting.
     */
    class MainRecyclerAdapter(private val activity: MainActivity) : RecyclerView.Adapter<MainRecyclerAdapter.MainViewHolder>() {
        /**
         * This is read again on every access; the !! relies on the LiveData holding a list, which
         * it does from construction on.
         */
        private val servers get() = activity.mainViewModel.serverList.value!!

        override fun getItemCount() = servers.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            MainViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_recycler_main, parent, false))

        override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
            // A guid whose stored config is gone gets null remarks and shows an empty row.
            holder.name.text = MmkvManager.decodeServerConfig(servers[position])?.remarks
        }

        fun removeAt(position: Int): String {
            // Only the in-memory list changes here; storage keeps the server until commit.
            val guid = servers.removeAt(position)
            notifyItemRemoved(position)
            return guid
        }

        /**
         * Puts the removed (position, guid) pairs back in place.
         */
        fun undo(removed: List<Pair<Int, String>>) {
            // Ascending order keeps each saved position valid on reinsertion: restoring (1,b)
            // before (3,d) rebuilds [a,b,c,d] from [a,c].
            removed.sortedBy { it.first }.forEach {
                servers.add(it.first, it.second)
                notifyItemInserted(it.first)
            }
        }

        /**
         * Deletes the removed servers from storage.
         */
        fun commit(removed: List<Pair<Int, String>>) {
            removed.forEach { MmkvManager.removeServer(it.second) }
        }

        class MainViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val name: TextView = itemView.findViewById(R.id.tv_name)
        }
    }

    companion object {
        const val LEGACY_CONFIGS = "legacy_configs"
    }
}
