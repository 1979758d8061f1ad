/*
 * Toasts a success or failure message for a migration result; only on success does it also ask the
 * activity's view model to reload the server list, after the toast.
 */
package com.valrero.shadowrocket.ui

import android.widget.Toast
import com.valrero.shadowrocket.R
import me.drakeet.support.toast.ToastCompat

suspend fun showMigrationResult(result: Boolean, activity: MainActivity) {
    if (result) {
        ToastCompat.makeText(
            activity,
            activity.getString(R.string.migration_success),
            Toast.LENGTH_SHORT
        ).show()
        activity.mainViewModel.reloadServerList()
    } else {
        ToastCompat.makeText(
            activity,
            activity.getString(R.string.migration_fail),
            Toast.LENGTH_SHORT
        ).show()
    }
}
