/*
 * Downloads a subscription URL's text, decodes it with Utils.decode and passes the result to the
 * activity's batch import under the pair's key.
 */
package com.valrero.shadowrocket.ui

import com.valrero.shadowrocket.dto.SubscriptionItem
import com.valrero.shadowrocket.util.Utils
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun CoroutineScope.importConfigViaSub(
    urlString:String,
    activity: MainActivity,
    pair: Pair<String, SubscriptionItem>){
    val result = try {
        URL(urlString).readText()
    } catch (e: Exception) {
        e.printStackTrace()
        // Toasts need the main thread, and the return below skips the import entirely.
        launch(Dispatchers.Main) {
            showImportFailureToast(activity, pair)
        }
        return
    }
    activity.importBatchConfig(Utils.decode(result), pair.first)
}
