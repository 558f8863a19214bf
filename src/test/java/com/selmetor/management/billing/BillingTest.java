/*
 * Drives PaymentManager against a store double under Robolectric. setUp registers UnpaidStore as
 * the service bound by the billing intent. setUpManager connects a manager and runs the main
 * looper until its setup callback fires. buy follows the purchase screen's path from launch
 * through handleActivityResult to consume. The callbacks report through the lastResult and
 * lastPurchase fields. chartCount and storedPurchases measure the effect of a buy: the chart slots
 * loaded for work w1, and the purchase rows held by the content provider.
 */
package com.selmetor.management.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.UnpaidStore;
import com.selmetor.engine.framework.android.model.InformationStep;
import com.selmetor.engine.framework.android.provider.GraphFlowLoader;
import com.selmetor.engine.framework.api.graph.Graph;
import com.selmetor.framework.cloud.Purchase;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.ProviderStart;
import com.selmetor.management.library.steps.GraphFileCacheAdapter;
import com.selmetor.management.library.work.WorkReportLoader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String USER = "ann@example.com";
    private static final String PROJECT = "p1";
    private static final String WORK = "w1";
    /** The key HomeMultipane hands PaymentManager. */
    private static final String APP_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /**
     * The same request code goes to launchPurchaseFlow and to handleActivityResult.
     */
    private static final int REQUEST = 10001;

    private Application app;
    private UnpaidStore store;
    /**
     * Written by whichever callback ran last; each assertion reads the most recent value.
     */
    private ManagerResult lastResult;
    private Purchase lastPurchase;

    @Before
    public void setUp() throws Exception {
        app = (Application) SelmetorApplication.getContext();
        // Creates the providers that the purchase and report queries below go through.
        ProviderStart.createAll(app);
        // AsyncTask work runs inline on the calling thread, so loaders and manager tasks are done
        // before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The account's name is the same USER that the developer payloads are built from.
        shadowOf(AccountManager.get(app)).addAccount(new Account(USER, "com.selmetor.management.library"));
        // The host's part: the store app answers the billing intent with its binder.
        store = new UnpaidStore(app);
        // The package manager must resolve the bind intent to this component, and binding that
        // intent hands over the store object as the service.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = name.getPackageName();
        info.serviceInfo.name = name.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, store);
    }

    private PaymentManager setUpManager(String key) {
        PaymentManager manager = new PaymentManager(key);
        manager.startSetup(result -> lastResult = result);
        // The setup result is posted to the main looper; idling it runs that callback so
        // lastResult is set before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastResult.isSuccessful());
        return manager;
    }

    /** The buy button's path: launch, the store's screen answers, the result is handed back, then consume. */
    private void buy(PaymentManager manager) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Reset so that a failed buy leaves null here instead of a purchase from an earlier call.
        lastPurchase = null;
        manager.launchPurchaseFlow(activity, PaymentManager.SKU_PROJ_RPT, REQUEST, (result, info) -> {
            lastResult = result;
            lastPurchase = info;
        }, PaymentManager.getEncodedPayload(USER, PROJECT));
        // Launching only asks the activity to start the store's IntentSender; the store's canned
        // result is delivered by hand on the next line.
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        manager.handleActivityResult(REQUEST, store.getBuyResultCode(), store.getBuyResultData());
        // Consumption happens only when a purchase was returned.
        if (lastPurchase != null) {
            manager.consumeAsync(lastPurchase);
        }
    }

    private int chartCount() {
        WorkReportLoader loader = new WorkReportLoader(app);
        loader.setBasePath(GraphFileCacheAdapter.getBasePath(PROJECT));
        loader.setFilename(GraphFileCacheAdapter.getFlowFileName(WORK));
        loader.setWorkId(WORK);
        loader.setProjectId(PROJECT);
        // The work report's graph data holds one entry per chart slot, so 0 means the charts stay
        // closed.
        return loader.loadInBackground().getGraphData().length;
    }

    private int storedPurchases() {
        return PurchaseCursorUtil.getInstance().getItems(app.getContentResolver(), "").length;
    }

    @Test
    public void unpaidStoreOwnsNothingSoNoChartsAndABuyRecordsNothing() {
        PaymentManager manager = setUpManager(APP_KEY);
        // A one-element array lets the lambda hand the inventory out.
        Inventory[] inventory = new Inventory[1];
        manager.queryInventory((result, inv) -> {
            lastResult = result;
            inventory[0] = inv;
        });
        assertTrue(lastResult.isSuccessful());
        assertNull(inventory[0].getPurchase(PaymentManager.SKU_PROJ_RPT));
        assertEquals(0, chartCount());

        buy(manager);
        assertFalse(lastResult.isSuccessful());
        assertNull(lastPurchase);
        assertEquals(0, storedPurchases());
    }

    @Test
    public void purchaseTheTestSignedIsStoredOnlyUnderItsKeyAndOpensTheCharts() throws Exception {
        // The template flow for w1 is loaded, given an InformationStep and saved, so the report
        // later has two steps.
        Graph graph = new GraphFlowLoader(app).load(GraphFileCacheAdapter.getBasePath(PROJECT), GraphFileCacheAdapter.getFlowFileName(WORK));
        graph.addStep(InformationStep.class);
        GraphFileCacheAdapter.saveFlow(graph.getFlow(), PROJECT, WORK);

        // A fresh RSA key pair per run; only its public key can verify the signature made below.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The purchase data carries the same encoded payload that buy sends, so the payload check
        // passes and only the signature decides.
        JSONObject data = new JSONObject().put("orderId", "o1").put("packageName", app.getPackageName())
                .put("productId", PaymentManager.SKU_PROJ_RPT).put("purchaseTime", 1000L).put("purchaseState", 0)
                .put("developerPayload", PaymentManager.getEncodedPayload(USER, PROJECT)).put("purchaseToken", "t1");
        // The signature covers the UTF-8 bytes of the exact JSON string the store returns, so
        // verification sees the same bytes.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.toString().getBytes("UTF-8"));
        String signature = Base64.encode(signer.sign());
        // The store answers the next buy with this data and signature.
        store.answerWithPurchase(data.toString(), signature);

        // The app's own key does not verify the test's signature: nothing is stored.
        assertFalse(PaymentSecure.verifyPurchase(APP_KEY, data.toString(), signature));
        buy(setUpManager(APP_KEY));
        assertEquals(PaymentManager.IABHELPER_VERIFICATION_FAILED, lastResult.getResponse());
        assertEquals(0, storedPurchases());
        assertEquals(0, chartCount());

        // The test's public key, Base64-encoded as APP_KEY is passed, verifies the signature, so
        // the purchase is stored and the charts open.
        buy(setUpManager(Base64.encode(keys.getPublic().getEncoded())));
        assertTrue(lastResult.isSuccessful());
        Purchase[] stored = PurchaseCursorUtil.getInstance().getItems(app.getContentResolver(), "");
        assertEquals(1, stored.length);
        assertEquals("t1", stored[0].getToken());
        assertEquals(USER, stored[0].getSelmetorUserID());
        assertEquals(2, chartCount()); // one chart slot per step: the template's confirm step and the new one
    }

    @Test
    public void payloadOfAnotherUserFailsVerification() {
        Purchase purchase = new Purchase();
        purchase.setDeveloperPayload(PaymentManager.getEncodedPayload(USER, PROJECT));
        // The payload built for USER, the account added in setUp, passes; one built for another
        // address with the same project fails.
        assertTrue(PaymentManager.verifyPayload(purchase));
        purchase.setDeveloperPayload(PaymentManager.getEncodedPayload("bob@example.com", PROJECT));
        assertFalse(PaymentManager.verifyPayload(purchase));
        purchase.setDeveloperPayload("");
        assertFalse(PaymentManager.verifyPayload(purchase));
    }
}
