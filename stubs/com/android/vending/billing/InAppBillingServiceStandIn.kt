/*
 * Returns fixed bundles built by response() and noPurchases(), and keeps no state between calls.
 */
package com.android.vending.billing

import android.os.Bundle

/**
 * Stand-in for Google Play's billing service (action com.android.vending.billing.InAppBillingService.BIND,
 * package com.android.vending), which checkout binds. It answers unpaid: in-app billing supported, the
 * asked products listed, no purchases, an empty history, every purchase refused. The start and the tests
 * hand it to Robolectric's bindService.
 */
open class InAppBillingServiceStandIn : IInAppBillingService.Stub() {
    override fun isBillingSupported(apiVersion: Int, packageName: String?, type: String?) = OK

    override fun isBillingSupportedExtraParams(apiVersion: Int, packageName: String?, type: String?, extraParams: Bundle?) = OK

    override fun stub(apiVersion: Int, packageName: String?, type: String?) = OK

    /**
     * Every requested id gets the same $1.00 USD listing titled with the id, whereas Play answers
     * with each product's own details.
     */
    override fun getSkuDetails(apiVersion: Int, packageName: String?, type: String?, skusBundle: Bundle?): Bundle {
        val skus = skusBundle?.getStringArrayList("ITEM_ID_LIST").orEmpty()
        return response(OK).apply {
            putStringArrayList("DETAILS_LIST", ArrayList(skus.map {
                """{"productId":"$it","type":"$type","price":"$1.00","price_amount_micros":1000000,"price_currency_code":"USD","title":"$it","description":"$it"}"""
            }))
        }
    }

    override fun getPurchases(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?) = noPurchases()

    override fun getPurchaseHistory(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?, extraParams: Bundle?) = noPurchases()

    override fun getBuyIntent(apiVersion: Int, packageName: String?, sku: String?, type: String?, developerPayload: String?) = response(ERROR)

    override fun getBuyIntentToReplaceSkus(apiVersion: Int, packageName: String?, oldSkus: MutableList<String>?, newSku: String?, type: String?, developerPayload: String?) = response(ERROR)

    override fun getBuyIntentExtraParams(apiVersion: Int, packageName: String?, sku: String?, type: String?, developerPayload: String?, extraParams: Bundle?) = response(ERROR)

    override fun consumePurchase(apiVersion: Int, packageName: String?, purchaseToken: String?) = ITEM_NOT_OWNED

    private fun response(code: Int) = Bundle().apply { putInt("RESPONSE_CODE", code) }

    private fun noPurchases() = response(OK).apply {
        putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList())
        putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList())
        putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList())
    }

    private companion object {
        const val OK = 0
        const val ERROR = 6
        const val ITEM_NOT_OWNED = 8
    }
}
