package com.valrero.shadowrocket

import android.content.ComponentName
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.android.vending.billing.InAppBillingServiceStandIn
import com.blankj.utilcode.util.SPUtils
import com.valrero.shadowrocket.AppTestSupport.waitFor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DonateActivityTest {
    /**
     * Clears the preferences so that "profile" starts absent and each test sets its own value.
     */
    @Before
    fun setUp() = SPUtils.getInstance().clear()

    private fun log(activity: android.app.Activity) = activity.findViewById<TextView>(R.id.billing_log).text.toString()

    @Test
    fun inventoryEnablesButtonsAndEmptyHistoryClearsProfile() {
        val activity = AppTestSupport.open(R.id.donate)
        // Waits for both the enabled button and the preference write; contains() tells a written
        // false apart from a missing key.
        assertTrue(waitFor { activity.findViewById<Button>(R.id.donate3).isEnabled && SPUtils.getInstance().contains("profile") })
        assertFalse(SPUtils.getInstance().getBoolean("profile", true))
        assertTrue(log(activity).contains("d: Running pending request: GetPurchaseHistoryRequest(inapp)"))
    }

    @Test
    fun refusedPurchaseChangesNothing() {
        // Preset to true so the test can show that a refused purchase leaves it unchanged.
        SPUtils.getInstance().put("profile", true)
        val activity = AppTestSupport.open(R.id.donate)
        assertTrue(waitFor { activity.findViewById<Button>(R.id.donate2).isEnabled })
        activity.findViewById<Button>(R.id.donate2).performClick()
        assertTrue(waitFor { log(activity).contains("e: Error response: ERROR in PurchaseRequest request") })
        // The error path must not go on to request the purchase history.
        assertFalse(log(activity).contains("GetPurchaseHistoryRequest"))
        assertTrue(SPUtils.getInstance().getBoolean("profile"))
    }

    @Test
    fun buttonsStayDisabledWithoutInAppBilling() {
        val main = AppTestSupport.launch().get()
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
            ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
            object : InAppBillingServiceStandIn() {
                override fun isBillingSupported(apiVersion: Int, packageName: String?, type: String?) = 3
            })
        shadowOf(main).clickMenuItem(R.id.donate)
        val activity = AppTestSupport.next(main)
        assertTrue(waitFor { log(activity).contains("Removing pending request: BillingSupportedRequest(inapp)") })
        // Runs the looper for a full second with no exit condition, so a button enabled late would
        // still be caught.
        waitFor(1) { false }
        assertFalse(activity.findViewById<Button>(R.id.donate1).isEnabled)
    }
}
