/*
 * Shows each subscription from the activity's subscriptions list as a row. Each bind reloads the
 * stored SubscriptionItem through MmkvManager. Tapping a row flips its enabled flag and writes it
 * back to the "SUB" MMKV store. The update button, or a pending id set through updateSub, spins
 * the icon and calls importConfigViaSub, which downloads the URL on the IO dispatcher and hands
 * the decoded text to importBatchConfig. importBatchConfig saves the update time and reports the
 * server count, then onUpdateFinish stops the spin, clears the pending id and rebinds every row.
 */
package com.valrero.shadowrocket.ui

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.valrero.shadowrocket.R
import com.valrero.shadowrocket.dto.SubscriptionItem
import com.valrero.shadowrocket.util.AngConfigManager
import com.valrero.shadowrocket.util.MmkvManager
import com.valrero.shadowrocket.util.Utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import me.drakeet.support.toast.ToastCompat

import java.net.URL

class SubSettingRecyclerAdapter(val activity: SubSettingActivity) : RecyclerView.Adapter<SubSettingRecyclerAdapter.BaseViewHolder>() {
    private var mActivity: SubSettingActivity = activity
    /**
     * Loaded once on first use, and the same Animation instance is started on whichever update
     * icon is being refreshed.
     */
    private val rotateAnimation: Animation by lazy { AnimationUtils.loadAnimation(mActivity, R.anim.rotate_anim) }
    /**
     * Toggles and successful imports write the subscription here as Gson JSON, keyed by the
     * subscription id.
     */
    internal val subStorage by lazy { MMKV.mmkvWithID("SUB", MMKV.MULTI_PROCESS_MODE) }
     /**
      * Id of a subscription to refresh automatically on its next bind. An empty value means no
      * refresh is pending.
      */
     private var needUpdateSubId:String = ""

    open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {}

    override fun getItemCount() = mActivity.subscriptions.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // onCreateViewHolder only creates MainViewHolder, so this branch handles every row.
        if (holder is MainViewHolder) {
            val item_id = mActivity.subscriptions[position].first
            val sub = MmkvManager.decodeSubViaSubId(item_id)

            holder.name.text = sub.remarks
            holder.url.text = sub.url
            holder.info_container.setSelected(sub.enabled)
            // A disabled subscription has its servers removed whenever its row is bound.
            if(!sub.enabled) MmkvManager.removeServerViaSubid(item_id)
            holder.info_container.setOnClickListener {
                // Subscriptions without a URL cannot be toggled. The tap only shows a toast.
                if(sub.url.isEmpty()){
                    ToastUtils.showShort("分组只可以删除哦")
                    return@setOnClickListener
                }

                // Re-reads the stored item instead of using the captured sub, so fields saved
                // since the bind are kept. The new flag is the inverse of the row's selected
                // state, and notifyItemChanged rebinds the row to show it.
                val item = MmkvManager.decodeSubViaSubId(item_id)
                item.enabled = !holder.info_container.isSelected
                subStorage?.encode(item_id, Gson().toJson(item))
                notifyItemChanged(position )
            }

            val serverCount = MmkvManager.decodeServerListViaSub(item_id).size
            if(sub.url.isEmpty()){
                holder.des.text = "$serverCount"+"个配置"
                holder.url.visibility = View.GONE

            }else{
                // For example, 3 servers updated at some time show the count, the update text and
                // a time formatted as "MM-dd HH:mm".
                holder.des.text = "$serverCount"+"个配置"+"更新于"+ TimeUtils.millis2String(sub.updateTime, "MM-dd HH:mm")
                holder.url.visibility = View.VISIBLE
            }
            holder.layout_update.visibility = if (sub.url.isEmpty()) View.GONE else View.VISIBLE

            holder.layout_edit.setOnClickListener {
                // The edit screen's result comes back to SubSettingActivity under request code
                // 1982.
                mActivity.startActivityForResult(
                    Intent(mActivity, SubEditActivity::class.java).putExtra("subId", item_id),
                    1982
                )
            }

            // Only an enabled subscription with a URL is auto-refreshed. onUpdateFinish clears
            // needUpdateSubId before it rebinds, so the rebind does not start the refresh again.
            if(item_id == needUpdateSubId && sub.enabled &&sub.url.isNotEmpty()){
                holder.img_update.startAnimation(rotateAnimation)
                importConfigViaSub(item_id, sub,holder.img_update)
            }

            holder.layout_update.setOnClickListener {
                holder.img_update.startAnimation(rotateAnimation)
                importConfigViaSub(item_id, sub,holder.img_update)
            }
        }
    }

    /**
     * A null id becomes empty, which means no refresh. This only takes effect on the next bind,
     * because nothing is notified here.
     */
    fun updateSub(subId:String?){
        needUpdateSubId = subId.orEmpty()
    }

    /**
     * Returns true as soon as the download is launched, not when the import succeeds. If remarks
     * or the URL is empty, or the URL is invalid, it stops the animation and returns false.
     */
    fun importConfigViaSub(subid: String , sub: SubscriptionItem,layoutUpdate: ImageView): Boolean {

            try {
                if (TextUtils.isEmpty(sub.remarks) || TextUtils.isEmpty(sub.url)) {
                    onUpdateFinish(layoutUpdate)
                    return false
                }

                val url = sub.url
                if (!Utils.isValidUrl(url)) {
                    onUpdateFinish(layoutUpdate)
                    return false
                }
                Log.d("Main", url)
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    // When the download fails, finishing is posted to the UI thread, but the empty
                    // text is still passed on to importBatchConfig.
                    val configText = try {
                        URL(url).readText()
                    } catch (e: Exception) {
                        activity.runOnUiThread {
                            onUpdateFinish(layoutUpdate)
                        }
                        e.printStackTrace()
                        ""
                    }
                    importBatchConfig(Utils.decode(configText), subid,layoutUpdate)
                }
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                onUpdateFinish(layoutUpdate)
            }
            return false
    }

    /**
     * Called on the IO coroutine, so both import attempts run off the main thread. Only the toast
     * and the stored-item update switch to Main.
     */
    fun importBatchConfig(server: String?, subid: String = MmkvManager.decodeCurrentSub(), layoutUpdate: ImageView) {
        var count = AngConfigManager.importBatchConfig(server, subid)
        // Retry with the decoded text when the raw text yields no servers
        if (count <= 0) {
            count = AngConfigManager.importBatchConfig(Utils.decode(server!!), subid)
        }

        activity.lifecycleScope.launch(Dispatchers.Main) {
            if (count > 0) {
                ToastCompat.makeText(
                    activity,
                    activity.getString(R.string.update_servers, count),
                    Toast.LENGTH_SHORT
                ).show()

                // After a successful import, the subscription is stamped with the current time and
                // forced to enabled.
                val item = MmkvManager.decodeSubViaSubId(subid)
                item.updateTime = System.currentTimeMillis()
                item.enabled = true
                subStorage?.encode(subid, Gson().toJson(item))
                onUpdateFinish(layoutUpdate)
            } else {
                ToastCompat.makeText(activity, R.string.toast_failure, Toast.LENGTH_SHORT).show()
                onUpdateFinish(layoutUpdate)
            }
        }
    }

    /**
     * Clears the pending id before the posted full refresh, so rebound rows do not start another
     * update.
     */
    internal fun onUpdateFinish(layoutUpdate: ImageView) {
        layoutUpdate.clearAnimation()
        needUpdateSubId = ""
        Handler(Looper.getMainLooper()).post {
            notifyDataSetChanged()
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return MainViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_recycler_sub_setting, parent, false)
        )
    }

    /**
     * Looks up the row's views once, when the holder is created.
     */
    class MainViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tv_name)
        val url: TextView = itemView.findViewById(R.id.tv_url)
        val des: TextView = itemView.findViewById(R.id.tv_des)
        val layout_edit: LinearLayout = itemView.findViewById(R.id.layout_edit)
        val layout_update: LinearLayout = itemView.findViewById(R.id.layout_update)
        val img_update: ImageView = itemView.findViewById(R.id.img_update)
        val info_container: LinearLayout = itemView.findViewById(R.id.info_container)
    }
}
