package com.valrero.shadowrocket

import android.app.Application
import com.tencent.mmkv.MMKV
import org.solovyev.android.checkout.Billing

class AngApplication : Application() {
    /**
     * The app's one Billing. The public key is a setting this project does not hold; checkout refuses an
     * empty one, so a placeholder that is no key stands here and no purchase can verify.
     */
    private val mBilling by lazy {
        Billing(this, object : Billing.DefaultConfiguration() {
            override fun getPublicKey() = "PUBLIC_KEY_NOT_SET"
        })
    }

    override fun onCreate() {
        super.onCreate()
        Core.app = this
        com.blankj.utilcode.util.Utils.init(this)
        MMKV.initialize(this)
    }

    fun getBilling(): Billing = mBilling
}
