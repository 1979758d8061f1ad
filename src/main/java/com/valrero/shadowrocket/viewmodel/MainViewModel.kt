/*
 * Holds the main screen's guid list through configuration changes and refills it from storage on
 * request.
 */
package com.valrero.shadowrocket.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.valrero.shadowrocket.Core
import com.valrero.shadowrocket.util.MmkvManager

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The guids of the saved servers, in their stored order.
     */
    val serverList = MutableLiveData<MutableList<String>>(mutableListOf())

    fun reloadServerList() {
        // The flag is cleared before the read, so a write that lands during the read sets it again
        // and causes the next reload.
        Core.serverDataChange = false
        serverList.value = MmkvManager.decodeServerList()
    }
}
