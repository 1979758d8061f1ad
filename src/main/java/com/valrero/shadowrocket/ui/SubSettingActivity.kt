/*
 * Lists the stored subscriptions and opens the edit screen for a new one. The list is a snapshot
 * from MmkvManager that is taken in onCreate and again after each successful edit result, and then
 * the whole adapter is redrawn. Request code 1982 ties the result back to the add action.
 */
package com.valrero.shadowrocket.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.valrero.shadowrocket.R
import com.valrero.shadowrocket.dto.SubscriptionItem
import com.valrero.shadowrocket.util.MmkvManager

class SubSettingActivity : BaseActivity() {
    /**
     * Pairs of id and item; the list is replaced as a whole rather than changed in place.
     */
    var subscriptions: List<Pair<String, SubscriptionItem>> = listOf()
    private val adapter by lazy { SubSettingRecyclerAdapter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_setting)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        title = getString(R.string.title_sub_setting)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        subscriptions = MmkvManager.decodeSubscriptions()
        findViewById<RecyclerView>(R.id.recycler_view).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.action_sub_setting, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.add_config -> {
            // With no subId extra, the edit screen makes a new id.
            startActivityForResult(Intent(this, SubEditActivity::class.java), 1982)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A back press or the up arrow leaves the result as not OK, and nothing here changes.
        if (requestCode == 1982 && resultCode == RESULT_OK) {
            // After a delete the result carries no data, so the id passed on below is null.
            subscriptions = MmkvManager.decodeSubscriptions()
            // The saved subscription updates itself when its row is bound.
            adapter.updateSub(data?.getStringExtra("subId"))
            adapter.notifyDataSetChanged()
        }
    }
}
