/*
 * Shows a two-column grid of sites, each opening its link in a Custom Tab. On create, the grid is
 * filled from a JSON list cached in SPUtils under "site". On every resume, checkUpdate fetches an
 * index over IO and decodes its Base64 content to find the list URL. It then fetches that list,
 * caches it and swaps it into data on the main thread. SiteAdapter reads the activity's data field
 * directly, so each replacement of data is followed by notifyDataSetChanged on the main thread.
 */
package com.valrero.shadowrocket.ui

import android.content.ActivityNotFoundException
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LanguageUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.android.gms.common.util.Base64Utils
import com.google.android.material.appbar.MaterialToolbar
import com.valrero.shadowrocket.R
import com.valrero.shadowrocket.response.ServerResponse
import com.valrero.shadowrocket.response.SiteListResonse
import com.valrero.shadowrocket.response.SiteResonse

import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class SiteNavigationActivity : BaseActivity(){
    /**
     * Shared by onCreate, checkUpdate's main-thread block and SiteAdapter. It is replaced whole,
     * never changed in place, and starts empty, so getItemCount is 0 until a list arrives.
     */
    private var data: List<SiteResonse.Site> = mutableListOf()
    private val adapter = SiteAdapter()

    /**
     * Built lazily on the first launchUrl call. With COLOR_SCHEME_SYSTEM, the tab picks the light
     * or dark toolbar colour from the device theme.
     */
    private val customTabsIntent by lazy {
        CustomTabsIntent.Builder().apply {
            setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM)
            setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT,
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(ContextCompat.getColor(this@SiteNavigationActivity, R.color.light_color_primary)).build())
            setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK,
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(ContextCompat.getColor(this@SiteNavigationActivity, R.color.dark_color_primary)).build())
        }.build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_site_navigation)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        title = getString(R.string.site_navigation)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            GridLayoutManager(this, 2)

        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        // Shows the cached list before the network refresh runs. A null or empty value leaves data
        // empty.
        SPUtils.getInstance().getString("site").apply {
            if (!TextUtils.isEmpty(this)) {
                data = GsonUtils.fromJson(this,
                    GsonUtils.getListType(SiteResonse.Site::class.java)
                )
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen fetches both URLs again.
        checkUpdate()
    }

    // The index response holds Base64 JSON naming the URL of the actual site list
    private fun checkUpdate() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Any failure in network, Base64 or JSON parsing lands in the empty catch, leaving the
            // current list on screen.
            try {
              val index=  getResponse(
                "https://config.sitelist.example/config/trojansitelist.json"
                )
                val serverResponse = GsonUtils.fromJson(index, ServerResponse::class.java)
                // A null data field ends the refresh quietly and keeps the current list. A null
                // content throws and falls into the catch.
                val configUrl = GsonUtils.fromJson(
                    String(Base64Utils.decode(serverResponse.content!!), StandardCharsets.UTF_8), SiteListResonse::class.java
                ).data?: return@launch
                val response = getResponse(
                    configUrl
                )
                // The adapter reads data on the main thread, so the new list replaces it there,
                // together with its notify.
                val list =  GsonUtils.fromJson(response,SiteResonse::class.java).data
                // The list is cached on the IO thread before the main-thread swap, so the next
                // onCreate starts from it.
                SPUtils.getInstance().put("site", GsonUtils.toJson(list))
                launch(Dispatchers.Main) {
                    data = list
                    adapter.notifyDataSetChanged()
                }
            } catch (_: Exception) {
            }
        }
    }
    /**
     * Called from item click listeners. If no activity can handle the intent, the URL is shown in
     * a long toast instead.
     */
    fun launchUrl(uri:String) {
        try {
            customTabsIntent.launchUrl(this, Uri.parse(uri))
        } catch (e: ActivityNotFoundException) {
            ToastUtils.showLong(uri)
        }
    }
    /**
     * withTimeout only cancels at suspension points, and the blocking connect and read inside
     * never suspend, so the connection's own 10 s timeouts bound a stalled host.
     */
    private suspend fun getResponse(url: String) = withTimeout(10000) {
        // The whole body is read as one String. Kotlin's bufferedReader defaults to UTF-8, and use
        // closes the reader even when reading fails.
        URL(url).openConnection().apply {
            connectTimeout = 10000
            readTimeout = 10000
            connect()
        }.getInputStream().bufferedReader().use { it.readText() }
    }

    /**
     * Looks up the three item views once per inflated row, so binds skip findViewById.
     */
    private inner class SiteViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon:ImageView = view.findViewById(R.id.itemicon)
        val title:TextView = view.findViewById(R.id.title)
        val subtitle:TextView = view.findViewById(R.id.subtitle)
    }

    private inner class SiteAdapter : RecyclerView.Adapter<SiteViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SiteViewHolder {
            return SiteViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_site_item,parent,false))
        }

        override fun onBindViewHolder(holder: SiteViewHolder, position: Int) {
            data[position].run {
                holder.icon.load(logo)
                // Worked out on each bind from the system language: zh of any region shows name
                // and des, and every other language shows englishName and englishDes.
                val isZh = LanguageUtils.getSystemLanguage().language == Locale.CHINA.language
                // Visibility follows the name and des fields whichever language is shown.
                if(TextUtils.isEmpty(this.name)){
                    holder.title.visibility=View.GONE
                }else{
                    holder.title.visibility=View.VISIBLE
                    holder.title.text = if(isZh) this.name else this.englishName
                }
                if(TextUtils.isEmpty(this.des)){
                    holder.subtitle.visibility=View.GONE
                }else{
                    holder.subtitle.visibility=View.VISIBLE
                    holder.subtitle.text = if(isZh) this.des else this.englishDes
                }
                // Set again on every bind, so a recycled holder opens the url of its current item.
                holder.itemView.setOnClickListener {
                    launchUrl(this.url)
                }
            }

        }

        /**
         * Reads data at call time, so the count matches the rows only once notifyDataSetChanged
         * has followed a replacement.
         */
        override fun getItemCount() : Int = data.size

    }
}
