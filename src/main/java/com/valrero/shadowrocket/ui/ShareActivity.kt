/*
 * Builds a promotion screen from an UpdateResponse cached in SPUtils under the key "share": a
 * linked text line, a share-intent card, a QR code of the share URL with a round logo in its
 * centre, version labels and a save-to-album action. checkUpdate fetches the update JSON from a
 * primary URL, falls back to a backup URL, caches the result under the same key and opens an
 * UpdateAppUtils dialog when the server versionCode is higher than the installed one. onCreate
 * reads the cache only once, so a newly fetched document appears only the next time the screen is
 * created.
 */
package com.valrero.shadowrocket.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LanguageUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.appbar.MaterialToolbar
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.valrero.shadowrocket.R
import com.valrero.shadowrocket.response.UpdateResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import listener.OnBtnClickListener
import model.UiConfig
import model.UpdateConfig
import update.UpdateAppUtils
import java.net.URL
import java.util.Locale

class ShareActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_global_share)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        title = getString(R.string.title_pref_promotion)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<ImageView>(R.id.tg).apply {
            setOnClickListener {
                val uri = Uri.parse(getString(R.string.telegram_url))
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.data = uri
                startActivity(intent)
            }
        }
        // The default is the JSON of an empty UpdateResponse, so the screen still builds when
        // nothing is cached. The emptiness check only skips setUp when an empty string was stored.
        val s = SPUtils.getInstance().getString("share", GsonUtils.toJson(UpdateResponse()))
        if (!TextUtils.isEmpty(s)) {
            val response = GsonUtils.fromJson(s, UpdateResponse::class.java)
            setUp(response)
        }
        findViewById<CardView>(R.id.check_update).also {
            it.setOnClickListener {
                checkUpdate()
            }
        }
    }

    private fun setUp(share: UpdateResponse) {
        val text = resources.getString(
            R.string.recommended_site_1,
            share.url,
            getString(R.string.check_history_version)
        ).also {
            // FROM_HTML_MODE_LEGACY needs API 24, so older devices use the deprecated one-argument
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                findViewById<TextView>(R.id.history_version)
                    .setText(Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY))
            } else {
                @Suppress("DEPRECATION")
                findViewById<TextView>(R.id.history_version).setText(Html.fromHtml(it))
            }
        }
        findViewById<TextView>(R.id.history_version).movementMethod =
            LinkMovementMethod.getInstance()
        findViewById<CardView>(R.id.cardView2).also {
            it.setOnClickListener {
                val intent =
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(
                        Intent.EXTRA_TEXT, getString(R.string.download_notify, share.url)
                    )
                startActivity(Intent.createChooser(intent, getString(R.string.share_title)))
            }
        }

        val width: Int = resources.getDimensionPixelSize(R.dimen.qrcode_size)
        val hints: MutableMap<EncodeHintType, Any?> = mutableMapOf()
        // An empty URL is replaced by a fixed address because ZXing rejects empty contents. The
        // matrix is requested at width by width so that each cell maps to one bitmap pixel in the
        // loop below.
        val bitMatrix = MultiFormatWriter().encode(
            if (TextUtils.isEmpty(share.url)) "https://share-site.example" else share.url,
            BarcodeFormat.QR_CODE,
            width,
            width,
            hints
        )
        // RGB_565 is enough here because only black and white pixels are written. addLogo copies
        // the result into an ARGB_8888 bitmap.
        val bitmap =
            Bitmap.createBitmap(width, width, Bitmap.Config.RGB_565)
        for (x in 0 until width) {
            for (y in 0 until width) {
                bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        val qrCodeImg = addLogo(
            bitmap,
            ImageUtils.toRound(
                BitmapFactory.decodeResource(
                    resources,
                    R.drawable.trojan_logo
                )
            )
        )
        findViewById<ImageView>(R.id.qrcode).apply {
            layoutParams = ConstraintLayout.LayoutParams(width, width)
            setImageBitmap(qrCodeImg)
        }
        // The label pairs the installed version name with the versionName from the cached
        // document, which may be empty if the cache holds only the default.
        val version = AppUtils.getAppVersionName()
        val uVersion =
            share.versionName
        findViewById<TextView>(R.id.version).text =
            getString(R.string.version_text_title, version, uVersion)
        findViewById<CardView>(R.id.cardView4).setOnClickListener {
            // Saving asks for the STORAGE permission group and writes the logo-overlaid QR bitmap
            // as a JPEG. The success toast appears only when a file is returned and exists.
            PermissionUtils.permission("STORAGE")
                .callback(object : PermissionUtils.SimpleCallback {
                    @SuppressLint("MissingPermission")
                    override fun onGranted() {
                        val file =
                            ImageUtils.save2Album(qrCodeImg, Bitmap.CompressFormat.JPEG)
                        if (file != null) {
                            if (file.exists()) {
                                ToastUtils.showLong(getString(R.string.save_qrcode_success))
                            }
                        }
                    }

                    override fun onDenied() {
                        ToastUtils.showLong(getString(R.string.storage_need))
                    }
                }).request()
        }
    }

    /**
     * Returns null when src is null or has zero size, or when drawing throws. Returns src
     * unchanged when logo is null or has zero size, and otherwise returns a new bitmap with the
     * logo centred.
     */
    private fun addLogo(src: Bitmap?, logo: Bitmap?): Bitmap? {
        if (src == null) {
            return null
        }
        if (logo == null) {
            return src
        }
        val srcWidth = src.width
        val srcHeight = src.height
        val logoWidth = logo.width
        val logoHeight = logo.height
        if (srcWidth == 0 || srcHeight == 0) {
            return null
        }
        if (logoWidth == 0 || logoHeight == 0) {
            return src
        }
        // The logo is scaled to one sixth of the QR width. With a 600 px source and a 200 px logo,
        // the factor is 600 / 6 / 200 = 0.5.
        val scaleFactor = srcWidth * 1.0f / 6 / logoWidth
        var bitmap: Bitmap? = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bitmap!!)
            canvas.drawBitmap(src, 0f, 0f, null)
            // Scaling about the centre keeps the logo centred. In the 600/200 example, the logo is
            // drawn at 200..400 in unscaled coordinates, and a 0.5 scale about 300 maps that to
            // 250..350, a 100 px logo in the middle.
            canvas.scale(scaleFactor, scaleFactor, (srcWidth / 2).toFloat(), (srcHeight / 2).toFloat())
            canvas.drawBitmap(
                logo,
                ((srcWidth - logoWidth) / 2).toFloat(),
                ((srcHeight - logoHeight) / 2).toFloat(),
                null
            )
            canvas.save()
            canvas.restore()
        } catch (e: Exception) {
            bitmap = null
            e.stackTrace
        }
        return bitmap
    }

    private fun checkUpdate() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // getResponse returns "" on any failure, which triggers the backup URL. If both
                // fail, Gson yields null for the empty text and the throw below sends control to
                // the catch block.
                var s = getResponse(getString(R.string.update_url))
                if (s.isEmpty()) {
                    s = getResponse(getString(R.string.update_url_bak))
                }
                val response = GsonUtils.fromJson(s, UpdateResponse::class.java)
                    ?: throw IllegalStateException("no update document")
                SPUtils.getInstance().put("share", GsonUtils.toJson(response))
                val isChinese = Locale.CHINA.language == LanguageUtils.getSystemLanguage().language
                // For example, a server versionCode of 12 against an installed 11 opens the
                // dialog, while an equal code shows the no-update toast instead.
                val isNeedUpdate = response.versionCode > AppUtils.getAppVersionCode()
                if (isNeedUpdate) {
                    var content = ""
                    // Devices reporting the arm64-v8a ABI get v8url plus a fixed note appended to
                    // the update text. All other devices get v7url and the plain text.
                    val cpu = if (DeviceUtils.getABIs().toList().contains("arm64-v8a")) {
                        content += response.updateContent + "\n" + "您的设备支持最新的arm64-v8a架构,将为您下载安装对应版本,运行更快速"
                        response.v8url
                    } else {
                        content = response.updateContent
                        response.v7url
                    }
                    Log.d("TAG", "cpu: $cpu")
                    // The dialog is built on the main thread in a child coroutine, because the
                    // parent runs on the IO dispatcher.
                    launch(Dispatchers.Main) {
                        val updateConfig = UpdateConfig().also {
                            it.downloadBy = 257    //下载方式
                            it.serverVersionName = response.versionName//服务器最新版本，显示在下载界面
                            it.serverVersionCode = response.versionCode//服务器最新版本，显示在下载界面
                            it.checkWifi = true
                            // For example, with forceVersionCode 10 and an installed code of 9,
                            // the update is forced.
                            it.force = response.forceVersionCode > AppUtils.getAppVersionCode()
                            it.alwaysShowDownLoadDialog = true
                            it.showNotification = false
                        }
                        UpdateAppUtils
                            .getInstance()
                            .apkUrl(cpu)
                            .updateTitle(if (isChinese) response.updateTitle else response.updateTitleEnglish)
                            .updateContent(if (isChinese) content else response.updateContentEnglish)
                            .updateConfig(updateConfig)
                            .uiConfig(UiConfig("PLENTIFUL"))
                            .setCancelBtnClickListener(object : OnBtnClickListener {
                                override fun onClick(): Boolean {
                                    return false
                                }
                            })
                            .setUpdateBtnClickListener(object : OnBtnClickListener {
                                override fun onClick(): Boolean {
                                    return false
                                }
                            })
                            .update()
                    }
                } else {
                    ToastUtils.showShort("暂无更新")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("getReponse:", "error")
                ToastUtils.showShort(R.string.toast_failure)
                // A default document is written only when no key exists, so a document cached by
                // an earlier successful check is kept.
                if (!SPUtils.getInstance().contains("share")) {
                    SPUtils.getInstance().put("share", GsonUtils.toJson(UpdateResponse()))
                }
            }
        }
    }
    private suspend fun getResponse(url: String): String {
        // The whole request is bounded at 10 seconds, and the connection also sets its own
        // 10-second connect and read timeouts.
        return withTimeout(10000) {
            try {
                val response = URL(url).openConnection().apply {
                    connectTimeout = 10000
                    readTimeout = 10000
                }.getInputStream().use { it.readBytes() }
                // The body is read fully and decoded as UTF-8 before being handed to Gson.
                return@withTimeout String(response, Charsets.UTF_8)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Any exception falls through to an empty string, which checkUpdate treats as the
            // signal to try the next URL.
            return@withTimeout ""
        }
    }
}
