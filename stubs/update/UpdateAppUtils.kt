package update

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.blankj.utilcode.util.ActivityUtils
import listener.OnBtnClickListener
import model.UiConfig
import model.UpdateConfig

/**
 * Stand-in for UpdateAppUtils (update.UpdateAppUtils), which no registry here serves: update() shows, on
 * the screen in front, a dialog with the title and content. Its update button calls the update listener
 * and, unless that returns true, fetches the apk; its cancel button calls the cancel listener and
 * closes. A forced update has no cancel button and cannot be dismissed.
 */
object UpdateAppUtils {
    private var apkUrl = ""
    private var title: CharSequence = ""
    private var content: CharSequence = ""
    private var config = UpdateConfig()
    private var cancelListener: OnBtnClickListener? = null
    private var updateListener: OnBtnClickListener? = null

    @JvmStatic
    fun getInstance() = this

    fun apkUrl(url: String) = apply { apkUrl = url }

    fun updateTitle(title: CharSequence) = apply { this.title = title }

    fun updateContent(content: CharSequence) = apply { this.content = content }

    fun updateConfig(config: UpdateConfig) = apply { this.config = config }

    fun uiConfig(uiConfig: UiConfig) = this

    fun setCancelBtnClickListener(listener: OnBtnClickListener) = apply { cancelListener = listener }

    fun setUpdateBtnClickListener(listener: OnBtnClickListener) = apply { updateListener = listener }

    fun update() {
        val activity = ActivityUtils.getTopActivity() ?: return
        val url = apkUrl
        val downloadBy = config.downloadBy
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(content)
            .setCancelable(!config.force)
            .setPositiveButton("Update") { _, _ ->
                if (updateListener?.onClick() != true) download(activity, url, downloadBy)
            }
        if (!config.force) {
            builder.setNegativeButton("Cancel") { dialog, _ ->
                cancelListener?.onClick()
                dialog.dismiss()
            }
        }
        builder.show()
    }

    private fun download(context: Context, url: String, downloadBy: Int) {
        if (downloadBy == 258) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } else {
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(DownloadManager.Request(Uri.parse(url)))
        }
    }
}
