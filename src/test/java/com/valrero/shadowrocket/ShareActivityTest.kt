/*
 * Tests the share screen, which reads the app's latest version and download address from the share
 * preference. setUp clears the preferences, marks today's update check as done, seeds that
 * preference with version 2.0 and a download URL, and then opens the screen. click() taps a view
 * by id. The tests follow each card and button to what it starts, requests or shows, and check the
 * results through Robolectric's shadows and the toasts.
 */
package com.valrero.shadowrocket

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.text.Spanned
import android.text.style.URLSpan
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.TimeUtils
import com.valrero.shadowrocket.AppTestSupport.serve
import com.valrero.shadowrocket.AppTestSupport.toasted
import com.valrero.shadowrocket.AppTestSupport.waitFor
import com.valrero.shadowrocket.ui.ShareActivity
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // The main screen's own daily check has run today.
        val today = TimeUtils.getNowString(SimpleDateFormat("yyyy-MM-dd", Locale.US))
        SPUtils.getInstance().clear()
        SPUtils.getInstance().put("update_notification_date", today)
        SPUtils.getInstance().put("share", """{"url":"https://dl.example/app","versionName":"2.0"}""")
        activity = AppTestSupport.open(R.id.share)
    }

    private fun click(id: Int) = activity.findViewById<android.view.View>(id).performClick()

    @Test
    fun showsQrCodeWithLogoVersionAndHistoryLink() {
        val qrcode = (activity.findViewById<ImageView>(R.id.qrcode).drawable as BitmapDrawable).bitmap
        // The bitmap must be as wide as the qrcode_size dimension and carry exactly the given
        // colour at its centre.
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.qrcode_size), qrcode.width)
        assertEquals(Color.rgb(0xF5, 0x7C, 0x00), qrcode.getPixel(qrcode.width / 2, qrcode.height / 2))
        // Latest is the versionName from the share preference, set to 2.0 in setUp.
        assertEquals("Installed 1.0, latest 2.0", activity.findViewById<TextView>(R.id.version).text.toString())
        val history = activity.findViewById<TextView>(R.id.history_version).text as Spanned
        assertEquals("https://dl.example/app", history.getSpans(0, history.length, URLSpan::class.java).single().url)
    }

    @Test
    fun shareCardOpensChooserWithDownloadText() {
        click(R.id.cardView2)
        // The card starts a chooser whose wrapped send intent carries the download text with the
        // preference's URL.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Download Shadowrocket: https://dl.example/app", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun saveCardAsksForStorageAndToastsWhenDenied() {
        click(R.id.cardView4)
        val permissions = AppTestSupport.next(activity)
        val request = shadowOf(permissions).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        // Every requested permission is answered -1, Android's PERMISSION_DENIED, which must end
        // in the storage toast.
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { -1 })
        assertTrue(waitFor { toasted("Saving needs the storage permission") })
    }

    @Test
    fun telegramImageOpensTelegramLink() {
        click(R.id.tg)
        assertEquals("https://t.me/example", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun checkUpdateShowsDialogForNewerVersionElseToasts() {
        // The primary update address offers versionCode 20 with separate v7 and v8 download URLs.
        serve("update.example/android/update.json",
            """{"versionCode":20,"updateTitleEnglish":"Version 2","updateContentEnglish":"Faster","v7url":"https://dl.example/v7","v8url":"https://dl.example/v8"}""")
        click(R.id.check_update)
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        // The fetched answer is also written back into the share preference.
        assertTrue(SPUtils.getInstance().getString("share").contains("\"versionCode\":20"))
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val download = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Update hands the URL to DownloadManager, picking the v8 one on a device that supports
        // arm64-v8a and the v7 one otherwise.
        val expected = if (Build.SUPPORTED_ABIS.contains("arm64-v8a")) "https://dl.example/v8" else "https://dl.example/v7"
        assertTrue(waitFor { shadowOf(download).requestCount == 1 })
        assertEquals(expected, shadowOf(shadowOf(download).getRequest(0)).uri.toString())

        // A versionCode of 1 is not newer, so the same button toasts instead of showing a dialog.
        serve("update.example/android/update.json", """{"versionCode":1}""")
        click(R.id.check_update)
        assertTrue(waitFor { toasted("暂无更新") })
    }

    @Test
    fun failedCheckLeavesScreenOpenable() {
        SPUtils.getInstance().remove("share")
        click(R.id.check_update) // neither update address answers
        // Even a failed check writes a value back to the share preference, and a fresh screen must
        // then open without throwing.
        assertTrue(waitFor { SPUtils.getInstance().contains("share") })
        Robolectric.buildActivity(ShareActivity::class.java).setup()
    }
}
