package com.valrero.shadowrocket.ui

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.SPUtils
import com.valrero.shadowrocket.response.UpdateResponse
import model.UiConfig
import model.UpdateConfig
import update.UpdateAppUtils

/**
 * Shows the update dialog for the given apk and stores the date it was shown
 * @param useChinese whether to use the Chinese title and content instead of the English ones
 * @param updateBean update config bean
 * @param nowString current date string
 */

suspend fun checkUpdateTask(
    url:String,
    useChinese:Boolean,
    updateBean: UpdateResponse,
    content: String,
    nowString:String){
    // Only English falls back to updateBean fields; Chinese content comes from the caller, which
    // can add to it before this runs.
    UpdateAppUtils
        .getInstance()
        .apkUrl(url)
        .updateTitle(if(useChinese)updateBean.updateTitle else updateBean.updateTitleEnglish).updateContent(
            if(useChinese)content else updateBean.updateContentEnglish
        )
        .updateConfig(UpdateConfig().apply {
            // download mode code understood by UpdateAppUtils
            downloadBy= 258
            // Server version name and code come straight from the response.
            serverVersionName = updateBean.versionName
            serverVersionCode = updateBean.versionCode
            checkWifi = true
            // Forced only when the minimum version is above the installed one: 12 > 10 forces, 10
            // against 10 does not.
            force =updateBean.forceVersionCode> AppUtils.getAppVersionCode()
        })
        .uiConfig(
            UiConfig(
                "PLENTIFUL"
            )
        )
        .setCancelBtnClickListener(CheckUpdateCancelClickListener())
        .setUpdateBtnClickListener(CheckUpdateUpdateClickListener())
        .update()

    // Written right after update() returns, whatever the user chose in the dialog.
    SPUtils.getInstance().put("update_notification_date", nowString)
}
