/*
 * Sells three in-app donation products through the Checkout billing library and records any
 * donation as a boolean "profile" flag in shared preferences. onCreate restarts the activity
 * checkout, registers the purchase flow and loads the inventory; the donate buttons stay disabled
 * until the inventory reports in-app support. A click picks a SKU and starts a purchase once
 * billing is ready. A successful purchase is then consumed, and a successful consume sets the
 * flag. When the flag is not yet set, the whole purchase history is also queried, and any past
 * purchase sets it.
 */
package com.valrero.shadowrocket.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.appbar.MaterialToolbar
import com.valrero.shadowrocket.Core
import com.valrero.shadowrocket.R
import org.solovyev.android.checkout.ActivityCheckout
import org.solovyev.android.checkout.Billing
import org.solovyev.android.checkout.BillingRequests
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.EmptyRequestListener
import org.solovyev.android.checkout.Inventory
import org.solovyev.android.checkout.Logger
import org.solovyev.android.checkout.ProductTypes
import org.solovyev.android.checkout.Purchase
import org.solovyev.android.checkout.Purchases
import org.solovyev.android.checkout.RequestListener

class DonateActivity : BaseActivity(), View.OnClickListener {
    private var mPurchase: Purchase? = null
    /**
     * Built at construction with this activity; onCreate starts it and onDestroy stops it, so
     * billing calls only work between those two points.
     */
    private val mCheckout: ActivityCheckout = Checkout.forActivity(this, Core.app.getBilling())
    private var mInventory: Inventory? = null
    /**
     * InventoryCallback reads this when the inventory loads, so unless a click has already changed
     * it, the lookup is for PURCHASE_A.
     */
    private var sku: String = PURCHASE_A

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_global_donation)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        title = getString(R.string.title_pref_donate)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Button>(R.id.donate1)?.setOnClickListener(this)
        findViewById<Button>(R.id.donate2)?.setOnClickListener(this)
        findViewById<Button>(R.id.donate3)?.setOnClickListener(this)
        // Disabled until InventoryCallback confirms that in-app products are supported.
        findViewById<Button>(R.id.donate1).isEnabled = false
        findViewById<Button>(R.id.donate2).isEnabled = false
        findViewById<Button>(R.id.donate3).isEnabled = false
        // Sets the logger on Billing itself, not on this checkout; the main-thread wrapper is
        // needed because BillingLogger writes into a TextView.
        Billing.setLogger(Billing.newMainThreadLogger(BillingLogger(findViewById(R.id.billing_log))))
        // stop() comes before start() so the checkout begins from a stopped state.
        mCheckout.stop()
        mCheckout.start()
        // Must exist before onClick passes mCheckout.purchaseFlow to a purchase request;
        // onActivityResult results reach its PurchaseListener.
        mCheckout.createPurchaseFlow(PurchaseListener())
        mInventory = mCheckout.makeInventory()
        mInventory?.let { mInventory ->
            mInventory.load(
                Inventory.Request.create()
                    .loadAllPurchases()
                    .loadSkus(ProductTypes.IN_APP, PURCHASE_A, PURCHASE_B, PURCHASE_C),
                InventoryCallback()
            )
        }
        // Runs only while the flag is false or absent, so once a donation is recorded, later
        // visits skip the history query.
        if (!SPUtils.getInstance().getBoolean("profile", false)) {
            mCheckout.whenReady(HistoryListener())
        }
    }



    override fun onDestroy() {
        mCheckout.stop()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this forward, the purchase screen's result never reaches PurchaseListener.
        mCheckout.onActivityResult(requestCode, resultCode, data)
    }

    override fun onClick(v: View?) {
        v?.let {
            // Any other view id leaves sku as it was, so the purchase reuses the previous choice.
            when (it.id) {
                R.id.donate1 -> sku = PURCHASE_A
                R.id.donate2 -> sku = PURCHASE_B
                R.id.donate3 -> sku = PURCHASE_C
            }
            // The listener reads the sku field when onReady fires, not when the click happens, so
            // a second click before billing is ready changes which product is bought.
            mCheckout.whenReady(object : Checkout.EmptyListener() {
                override fun onReady(requests: BillingRequests) {
                    requests.purchase(
                        ProductTypes.IN_APP,
                        sku,
                        null,
                        mCheckout.purchaseFlow
                    )
                }
            })
        }
    }

    private inner class InventoryCallback : Inventory.Callback {
        override fun onLoaded(products: Inventory.Products) {
            val product = products[ProductTypes.IN_APP]
            // When in-app billing is unsupported, the buttons stay disabled and mPurchase is not
            // set.
            if (!product.supported) {
                return
            }
            findViewById<Button>(R.id.donate1).isEnabled = true
            findViewById<Button>(R.id.donate2).isEnabled = true
            findViewById<Button>(R.id.donate3).isEnabled = true
            mPurchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED)
        }
    }

    private inner class PurchaseListener : EmptyRequestListener<Purchase>() {
        public override fun onSuccess(purchase: Purchase) {
            mPurchase = purchase
            ToastUtils.showShort(getString(R.string.handle_deal))
            mCheckout.whenReady(object : Checkout.EmptyListener() {
                override fun onReady(requests: BillingRequests) {
                    // Consuming the purchase lets the same product be bought again, and its
                    // success is what records the donation.
                    requests.consume(purchase.token, ConsumeListener())
                }
            })
        }

        override fun onError(response: Int, e: Exception) {
        }
    }

    private inner class ConsumeListener : EmptyRequestListener<Any>() {
        public override fun onSuccess(result: Any) {
            mPurchase = null
            ToastUtils.showLong(getString(R.string.purchase_success_title))
            //callback donate success
            SPUtils.getInstance().put("profile", true)
        }
    }

    /**
     * Implements every Logger level by passing a one-letter level name to log(), with null when no
     * throwable is given.
     */
    private inner class BillingLogger internal constructor(private val mView: TextView) : Logger {
        override fun v(tag: String, msg: String) {
            log("v", tag, msg, null)
        }

        private fun log(level: String, tag: String, msg: String, e: Throwable?) {
            // Only lines tagged "Checkout" reach the view; all other tags are dropped.
            if ("Checkout" != tag) {
                return
            }
            // Entries are separated by newlines, with no leading newline before the first one.
            if (mView.text.isNotEmpty()) {
                mView.append("\n")
            }
            mView.append("$level: $msg")
            if (e == null) {
                return
            }
            val message = e.message
            mView.append("\n")
            // A throwable with a null or empty message is shown by its simple class name instead.
            mView.append(if (TextUtils.isEmpty(message)) e.javaClass.simpleName else message)
        }

        override fun v(tag: String, msg: String, tr: Throwable) {
            log("v", tag, msg, tr)
        }

        override fun d(tag: String, msg: String) {
            log("d", tag, msg, null)
        }

        override fun d(tag: String, msg: String, tr: Throwable) {
            log("d", tag, msg, tr)
        }

        override fun i(tag: String, msg: String) {
            log("i", tag, msg, null)
        }

        override fun i(tag: String, msg: String, tr: Throwable) {
            log("i", tag, msg, tr)
        }

        override fun w(tag: String, msg: String) {
            log("w", tag, msg, null)
        }

        override fun w(tag: String, msg: String, tr: Throwable) {
            log("w", tag, msg, tr)
        }

        override fun e(tag: String, msg: String) {
            log("e", tag, msg, null)
        }

        override fun e(tag: String, msg: String, tr: Throwable) {
            log("e", tag, msg, tr)
        }
    }

    inner class HistoryListener : Checkout.EmptyListener(), RequestListener<Purchases> {

        override fun onReady(billingRequests: BillingRequests) {
            // The whole history is loaded only after the feature check succeeds; if that check
            // fails, the flag is left unchanged.
            billingRequests.isGetPurchaseHistorySupported(
                ProductTypes.IN_APP,
                // loads the purchase history once the feature is known to be supported
                object : EmptyRequestListener<Any>() {
                    override fun onSuccess(result: Any) {
                        // Passing this@HistoryListener as the listener sends the loaded Purchases
                        // to onSuccess below.
                        billingRequests.getWholePurchaseHistory(ProductTypes.IN_APP, null, this@HistoryListener)
                    }
                }
            )
        }

        override fun onSuccess(list: Purchases) {
            // A history with at least one entry sets the flag to true; an empty history writes
            // false.
            if (list.list.size > 0) {
                ToastUtils.showShort(getString(R.string.donated_ever))
                SPUtils.getInstance().put("profile", true)
            } else {
                SPUtils.getInstance().put("profile", false)
            }
        }

        override fun onError(response: Int, e: Exception) {
        }

    }

    companion object {
        //平台商品ID
        private val PURCHASE_A = "purchase_a"
        private val PURCHASE_B = "purchase_b"
        private val PURCHASE_C = "purchase_c"
    }
}
