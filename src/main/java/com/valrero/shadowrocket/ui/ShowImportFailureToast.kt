package com.valrero.shadowrocket.ui

import android.widget.Toast
import com.valrero.shadowrocket.R
import com.valrero.shadowrocket.dto.SubscriptionItem
import me.drakeet.support.toast.ToastCompat

/**
 * Shows a toast message for a failed subscription import
 * @param pair subscription key and item
 */
suspend fun showImportFailureToast(activity:MainActivity, pair:Pair<String,SubscriptionItem>){
    // The remarks are wrapped in quotes so the failed subscription is recognizable.
    ToastCompat.makeText(
        activity,
        "\"" + pair.second.remarks + "\" " + activity.getString(R.string.toast_failure),
        Toast.LENGTH_SHORT
    ).show()
}
