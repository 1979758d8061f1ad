/*
 * Shows the app's own logcat output, limited to three tags, with menu actions that clear the log
 * and copy it. logcat() shows a progress bar, then runs the logcat command on a background
 * dispatcher, clearing the buffer first if asked. It reads the whole dump and switches to the main
 * thread, where it fills the text view, hides the progress bar and scrolls to the bottom.
 */
package com.valrero.shadowrocket.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.ScrollingMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.valrero.shadowrocket.R
import com.valrero.shadowrocket.util.Utils
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.drakeet.support.toast.ToastCompat

class LogcatActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logcat)
        title = getString(R.string.title_logcat)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The first load shows the existing buffer without clearing it.
        logcat(false)
    }

    private fun logcat(shouldFlushLog: Boolean) {
        try {
            findViewById<ProgressBar>(R.id.pb_waiting).visibility = View.VISIBLE
            // Runs in lifecycleScope, so the work is cancelled when the activity is destroyed; the
            // blocking process reads stay off the main thread.
            lifecycleScope.launch(Dispatchers.Default) {
                if (shouldFlushLog) {
                    // waitFor() makes the clear finish before the dump starts, so the dump holds
                    // only lines logged after the clear.
                    Runtime.getRuntime().exec(arrayOf("logcat", "-c")).waitFor()
                }
                // -d dumps the buffer and exits, -v time prefixes each line with a timestamp, and
                // -s hides every tag except the three listed; readText() waits until the process
                // closes its output.
                val text = Runtime.getRuntime()
                    .exec(
                        arrayOf(
                            "logcat",
                            "-d",
                            "-v",
                            "time",
                            "-s",
                            "GoLog,tun2socks,com.valrero.shadowrocket"
                        )
                    )
                    .inputStream
                    .bufferedReader()
                    .use { it.readText() }

                // View updates must run on the main thread; this launch is a child of the
                // background coroutine, so it is cancelled with it.
                launch(Dispatchers.Main) {
                    findViewById<TextView>(R.id.tv_logcat).text = text
                    findViewById<TextView>(R.id.tv_logcat).movementMethod =
                        ScrollingMovementMethod()
                    findViewById<ProgressBar>(R.id.pb_waiting).visibility = View.GONE
                    // Posting delays the scroll until after the new text has been laid out, so
                    // fullScroll reaches the real bottom.
                    Handler(Looper.getMainLooper()).post {
                        findViewById<ScrollView>(R.id.sv_logcat).fullScroll(
                            View.FOCUS_DOWN
                        )
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_logcat, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.clear_all -> {
                // Clears the device log buffer, then reloads, so the view shows only lines logged
                // after this point.
                logcat(true)
                true
            }
            R.id.copy_all -> {
                // Copies the text as it is shown now, not a fresh dump.
                Utils.setClipboard(this, findViewById<TextView>(R.id.tv_logcat).text.toString())
                ToastCompat.makeText(
                    this, R.string.toast_success,
                    Toast.LENGTH_SHORT
                ).show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
