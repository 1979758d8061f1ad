/*
 * A form for one subscription's remarks and URL, with save and delete actions that both end the
 * screen. The id comes from the caller or is made once per screen, and every read and write goes
 * through MmkvManager under that id. Save returns the id in the result; delete returns RESULT_OK
 * with no data.
 */
package com.valrero.shadowrocket.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import com.google.android.material.appbar.MaterialToolbar
import com.valrero.shadowrocket.R
import com.valrero.shadowrocket.util.MmkvManager
import java.util.UUID
import me.drakeet.support.toast.ToastCompat

/**
 * Edits the subscription that the "subId" extra names, or a new one. An empty URL makes a group.
 */
class SubEditActivity : BaseActivity() {
    /**
     * This is lazy so that one random id is made once and then shared by load, save and delete; a
     * new id is a UUID without its dashes, 32 hex characters.
     */
    private val subId by lazy { intent.getStringExtra("subId") ?: UUID.randomUUID().toString().replace("-", "") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_edit)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        title = getString(R.string.title_sub_edit)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // An unknown id decodes to a default item, so a new subscription opens with empty fields.
        val item = MmkvManager.decodeSubViaSubId(subId)
        findViewById<EditText>(R.id.et_remarks).setText(item.remarks)
        findViewById<EditText>(R.id.et_url).setText(item.url)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.action_sub_edit, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.save_config -> {
            saveSubscription()
            true
        }
        R.id.del_config -> {
            // This also drops every server imported under this id; for a new id nothing is stored,
            // so nothing changes.
            MmkvManager.removeSubscription(subId)
            setResult(RESULT_OK)
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun saveSubscription() {
        val remarks = findViewById<EditText>(R.id.et_remarks).text.toString().trim()
        // Remarks are required; the URL may be left empty.
        if (remarks.isEmpty()) {
            ToastCompat.makeText(this, R.string.sub_remarks_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // enabled and updateTime are kept from the stored item.
        val item = MmkvManager.decodeSubViaSubId(subId).apply {
            this.remarks = remarks
            url = findViewById<EditText>(R.id.et_url).text.toString().trim()
        }
        MmkvManager.encodeSubscription(subId, item)
        setResult(RESULT_OK, Intent().putExtra("subId", subId))
        finish()
    }
}
