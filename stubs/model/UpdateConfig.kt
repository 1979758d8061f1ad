package model

/**
 * Stand-in for UpdateAppUtils' model.UpdateConfig (no registry here serves the library).
 * downloadBy: 257 hands the apk to the system's DownloadManager, 258 opens it in the browser.
 */
class UpdateConfig {
    var downloadBy = 257
    var serverVersionName = ""
    var serverVersionCode = 0
    var checkWifi = false
    var force = false
    var alwaysShowDownLoadDialog = false
    var showNotification = true
}
