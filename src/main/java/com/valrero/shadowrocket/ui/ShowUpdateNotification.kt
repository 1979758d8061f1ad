package com.valrero.shadowrocket.ui

import com.blankj.utilcode.util.SPUtils
import com.valrero.shadowrocket.R
import com.valrero.shadowrocket.response.UpdateResponse
import com.valrero.shadowrocket.util.DialogUtils

/**
 * Shows the update notification to the user and stores the date it was shown
 * @param updateBean update config bean
 * @param nowString current date string
 * @param useChinese whether to use the Chinese content instead of the English one
 */
suspend fun showUpdateNotification(
    activity:MainActivity,
    useChinese:Boolean,
    updateBean: UpdateResponse,
    nowString:String){
    DialogUtils.showMessage( activity,
        activity.getString(R.string.notification_text),
        if (useChinese)updateBean.content else updateBean.contentEnglish)
    // Uses a separate key from "update_notification_date", so notices and update prompts are dated
    // apart.
    SPUtils.getInstance().put(
        "notification_date", nowString)
}
