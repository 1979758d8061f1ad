/*
 * Shows a titled message with a single OK button whose only effect is to dismiss the dialog.
 */
package com.valrero.shadowrocket.util

import android.app.Activity
import androidx.appcompat.app.AlertDialog

object DialogUtils {
    fun showMessage(activity: Activity, title: String, message: String) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }
}
