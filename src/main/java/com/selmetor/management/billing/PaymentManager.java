/*
 * Wraps the platform in-app billing service for one-time items. startSetup binds to the store's
 * billing service and confirms that it supports API version 3; the bound handle is then shared by
 * the inventory query, the purchase flow and consumption. A purchase starts in launchPurchaseFlow,
 * which remembers the request code and listener, and ends when the hosting activity passes its
 * result to handleActivityResult, which checks the signature and the developer payload. Developer
 * payloads are Base64-encoded JSON objects with keys data0, data1 and so on. Consumed purchases
 * whose payload matches the current user are saved locally through PurchaseCursorUtil.
 */
package com.selmetor.management.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.selmetor.framework.cloud.Purchase;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.content.BaseCursorUtil;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state covers a single bound service and at most one pending purchase flow, since each
 * launch overwrites requestCode and purchaseListener.
 */
public final class PaymentManager {

    private static final String TAG_PAYMENT_MANGER = "PaymentManger";
    private static final String SETUP_SUCCESSFUL = "Setup successful.";
    private static final String UNABLE_TO_BUY_ITEM = "Unable to buy item";

    /**
     * Action used to find and bind the billing service; startSetup also pins it to the store
     * package, so only that package's service is resolved.
     */
    private static final String APP_BILLING_SERVICE = "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * The code for the In App Billing API.
     */
    private static final int API_VERSION = 3;
    /**
     * The item type, in app purchase - one time in app item.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * The response bundle's request
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * The response bundle list of purchases possibly containing multiple
     * purchases.
     */
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    /**
     * The response bundle list of purchase datas possibly containing multiple
     * purchases.
     */
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    /**
     * The response bundle list of signatures possibly containing multiple
     * purchases.
     */
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    /**
     * The continuation token, pass in the next query to continue, if any
     */
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    /**
     * The response code for ok
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * The response code for operations cancelled by user
     */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /**
     * The response code for when the service is not available.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The response code for when the items we try to buy are not available
     */
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    /**
     * The response code for when a development error was made, wrong
     * sku/intent/packagename/binding
     */
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

    /**
     * The response code for when an error occurs
     */
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * The response code for when an item is already owned
     */
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * The response code for when an item is not owned yet
     */
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * The response bundle for the buy intent
     */
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    /**
     * The response bundle for when purchasing
     */
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    /**
     * The response bundle for when purchasing, includes the signature
     */
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * The key to get the token.
     */
    private static final transient String KEY_TOKEN = "token";
    /**
     * The key to get the package name.
     */
    private static final transient String KEY_PACKAGE_NAME = "packageName";
    /**
     * The key to get the developer payload.
     */
    private static final transient String KEY_DEVELOPER_PAYLOAD = "developerPayload";
    /**
     * The key to get the order id.
     */
    private static final transient String KEY_ORDER_ID = "orderId";
    /**
     * The key to get the product id.
     */
    private static final transient String KEY_PRODUCT_ID = "productId";
    /**
     * The key to get the purchase time.
     */
    private static final transient String KEY_PURCHASE_TIME = "purchaseTime";
    /**
     * The key to get the purchase state.
     */
    private static final transient String KEY_PURCHASE_STATE = "purchaseState";
    /**
     * The key to get the purchase token.
     */
    private static final transient String KEY_PURCHASE_TOKEN = "purchaseToken";

    public static final String SKU_PROJ_RPT = "project_reports_02";

    /**
     * Distributor label stored on purchases that are saved after consumption.
     */
    private static final String DISTRIBUTOR_GOOGLE = "Google";

    /**
     * Becomes true only after the service confirms version 3 support; startSetup skips its work
     * while it is true, and dispose clears it.
     */
    private boolean setupDone = false;
    /**
     * Bound service handle, assigned on connection and cleared on disconnection or dispose; every
     * query, purchase and consume call goes through it, so each of them needs setup to have
     * connected first.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Public key passed to PaymentSecure.verifyPurchase for every signature check.
     */
    private String signatureBase64;
    /**
     * Local error codes count down from this base, so they never overlap the service's own
     * response codes 0 to 8 defined above.
     */
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;
    /**
     * MessageFormat pattern for payload keys: index 0 gives data0 and index 1 gives data1.
     */
    private static final String DATA_0 = "data{0}";
    private static final String MSG_ENC_FAILED = "Encoding Dev Payload failed";
    private static final String MSG_ERROR_CONSUMING = "Error Consuming purchase";
    private static final String MSG_JSON_EXCEPTION = "JSON Exception";
    private static final String MSG_REMOTE_EXCEPTION_CON = "Remote exception while consuming purchase";
    private static final String MSG_REMOTE_EXCEPTION_INV = "Remote exception while refreshing inventory";
    private static final String MSG_SUCCESS_CONSUMED = "Successfully Consumed";
    private static final String UTF_8 = "UTF-8";
    /**
     * Listener and request code of the most recent launchPurchaseFlow call, read back by
     * handleActivityResult; a new launch overwrites both.
     */
    private PurchaseListener purchaseListener;
    private int requestCode;

    /**
     * The key is only stored here; nothing is bound until startSetup.
     */
    public PaymentManager(String base64EncodedPublicKey) {
        signatureBase64 = base64EncodedPublicKey;
    }

    public void startSetup(final OnPaymentSetupListener listener) {
        // Prevent duplicate setup....
        if (!setupDone) {
            // setupDone becomes true only inside onServiceConnected, after support is confirmed,
            // so this guard skips setup only once that has happened; calls made before then each
            // build a new connection.
            serviceConnection = newServiceInstance(listener);
            Intent serviceIntent = new Intent(APP_BILLING_SERVICE);
            // Implicit service intents need an explicit package before the platform will bind
            // them.
            serviceIntent.setPackage("com.android.vending");
            Context context = SelmetorApplication.getContext();
            // Resolving the intent first lets the method report BILLING_UNAVAILABLE at once when
            // no app provides the service, instead of waiting for a connection that never arrives.
            List<ResolveInfo> intentServices = context.getPackageManager()
                    .queryIntentServices(serviceIntent, 0);
            if ((intentServices != null) && !intentServices.isEmpty()) {
                // service available to handle that Intent
                context.bindService(serviceIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // With no listener, this failure is not reported anywhere.
                if (listener != null) {
                    // No Services available.
                    ManagerResult result = new ManagerResult(
                            BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service not available");
                    listener.onSetupFinished(result);
                }
            }

        }
    }

    /**
     * Setup finishes asynchronously: the listener is notified from onServiceConnected, after the
     * service has answered isBillingSupported, not from startSetup itself.
     */
    private ServiceConnection newServiceInstance(final OnPaymentSetupListener listener) {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder binder) {
                // The handle is stored before the support check, so it stays set even when the
                // check fails, while setupDone does not.
                service = IInAppBillingService.Stub.asInterface(binder);
                Context context = SelmetorApplication.getContext();
                String packageName = context.getPackageName();
                String errorMessage;
                try {
                    // check for v3 in-app billing support
                    int response = service.isBillingSupported(API_VERSION,
                            packageName, ITEM_TYPE_INAPP);
                    // Any non-zero code, such as 3 for billing unavailable, is passed to the
                    // listener unchanged, and setup stays incomplete.
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        if (listener != null)
                            listener.onSetupFinished(new ManagerResult(
                                    response,
                                    "Error checking for billing v3 support."));

                        return;
                    }
                    setupDone = true;
                } catch (RemoteException e) {
                    // A remote failure is reported as IABHELPER_REMOTE_EXCEPTION (-1001) rather
                    // than as a service code.
                    errorMessage = "Remote Exception while setting up in-app billing";
                    if (listener != null) {
                        ManagerResult result = new ManagerResult(
                                IABHELPER_REMOTE_EXCEPTION, errorMessage);
                        listener.onSetupFinished(result);
                    }
                    Log.e(TAG_PAYMENT_MANGER, errorMessage, e);
                    return;
                }

                // Reached only when the support check returned 0.
                if (listener != null) {
                    listener.onSetupFinished(new ManagerResult(
                            BILLING_RESPONSE_RESULT_OK, SETUP_SUCCESSFUL));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the handle is cleared; setupDone stays true, so startSetup will not bind
                // again after the service drops.
                service = null;
            }
        };
    }

    /**
     * Unbinds only when setup had completed; setupDone is reset in every case, so a later
     * startSetup can run again.
     */
    public void dispose() {
        if (setupDone && (serviceConnection != null)) {
            Context context = SelmetorApplication.getContext();
            context.unbindService(serviceConnection);
            serviceConnection = null;
            service = null;
        }
        setupDone = false;
    }

    /**
     * Runs queryInventory on an AsyncTask worker; the task has no onPostExecute, so the listener
     * is called on that background thread, not the main thread.
     */
    public void queryInventoryAsync(final InventoryListener inventoryListener) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                queryInventory(inventoryListener);
                return null;
            }
        };
        task.execute();
    }

    /**
     * Queries the in-app purchase item inventory.
     *
     * @param inventoryListener The listener to be called once the request has been completed
     */
    public void queryInventory(final InventoryListener inventoryListener) {
        // A null token fetches the first page; each response may carry a token for the next one.
        String continueToken = null;
        // One inventory is shared by all pages and handed to the listener even on failure, so an
        // error result can arrive with the purchases gathered before it.
        Inventory invetory = new Inventory();
        try {
            do {
                Bundle purchases = service.getPurchases(API_VERSION,
                        SelmetorApplication.getContext().getPackageName(), ITEM_TYPE_INAPP,
                        continueToken);

                // A missing code counts as OK; see getResponseCodeFromBundle.
                int response = getResponseCodeFromBundle(purchases);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    ManagerResult result = new ManagerResult(
                            response, "Could not get purchases");
                    inventoryListener.onInventoryListener(result, invetory);
                    return;
                }

                // Checked after the response code, because an error bundle need not carry the
                // lists.
                if (isPurchaseDataMissing(purchases)) {
                    ManagerResult result = new ManagerResult(
                            IABHELPER_BAD_RESPONSE,
                            "Bundle returned from getPurchases() doesn't contain required fields.");
                    inventoryListener.onInventoryListener(result, invetory);
                    return;
                }

                ArrayList<String> purchaseDataList = purchases
                        .getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = purchases
                        .getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

                // The data and signature lists are read in pairs by index: entry i of one belongs
                // to entry i of the other.
                for (int i = 0, len = purchaseDataList.size(); i < len; i++) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    // A single failed signature stops the whole query, so later purchases on this
                    // page or on following pages are not added.
                    if (!PaymentSecure.verifyPurchase(signatureBase64, purchaseData, signature)) {
                        ManagerResult result = new ManagerResult(
                                IABHELPER_VERIFICATION_FAILED,
                                "Purchase Verification Failed for: " + purchaseData);
                        inventoryListener.onInventoryListener(result, invetory);
                        return;
                    }
                    Purchase purchase = getPurchase(purchaseData,
                            ITEM_TYPE_INAPP, signature);
                    // Keyed by SKU, so a SKU seen twice keeps the later purchase.
                    invetory.addPurchase(purchase);
                }
                // The loop ends when this token is null or empty; with two pages, for example, it
                // stops after the second response omits the token.
                continueToken = purchases
                        .getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            String msg = "Remote exception while refreshing inventory";
            Log.e(TAG_PAYMENT_MANGER, msg, e);
            ManagerResult result = new ManagerResult(
                    IABHELPER_REMOTE_EXCEPTION, msg);
            inventoryListener.onInventoryListener(result, invetory);
            return;
        } catch (JSONException e) {
            String msg = "JSON Exception";
            Log.e(TAG_PAYMENT_MANGER, msg, e);
            // JSON parse failures from getPurchase are reported as IABHELPER_MISSING_TOKEN
            // (-1007).
            ManagerResult result = new ManagerResult(IABHELPER_MISSING_TOKEN,
                    msg);
            inventoryListener.onInventoryListener(result, invetory);
            return;
        }
        // Reached only after every page was read and every signature verified.
        ManagerResult result = new ManagerResult(BILLING_RESPONSE_RESULT_OK,
                "Inventory fetch successful");
        inventoryListener.onInventoryListener(result, invetory);
    }


    /**
     * Checks whether the bundle lacks any of the required response fields.
     *
     * @param purchases
     */
    public boolean isPurchaseDataMissing(Bundle purchases) {
        // True if any of the three lists is absent; queryInventory's index loop needs all three.
        return !(purchases.containsKey(RESPONSE_INAPP_ITEM_LIST)
                && purchases.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) && purchases
                .containsKey(RESPONSE_INAPP_SIGNATURE_LIST));
    }

    /**
     * Gets the response code from the bundle. The response code comes back as
     * different types in different situations, so we need to handle the
     * different varieties.
     *
     * @param b
     * @return An int value that is the response code.
     */
    protected int getResponseCodeFromBundle(Bundle b) {
        // The code may be boxed as an Integer or as a Long.
        Object responseCode = b
                .get(PaymentManager.RESPONSE_CODE);
        if (responseCode == null) {
            // An absent code is treated as success.
            return BILLING_RESPONSE_RESULT_OK;
        } else if (responseCode instanceof Integer) {
            return (Integer) responseCode;
        } else if (responseCode instanceof Long) {
            // A Long is narrowed by the cast, so 5L becomes 5.
            return (int) ((Long) responseCode).longValue();
        } else {
            // Unexpected
            String msg = "Unexpected type for bundle response code.";
            Log.e(TAG_PAYMENT_MANGER, msg);
            // Any other type, such as a String, ends with an unchecked exception that the callers
            // in this class do not catch.
            throw new RuntimeException(msg + ": " + responseCode.getClass().getName());
        }
    }

    /**
     * Marks the in-app purchase item as consumed, a consumed item can be
     * repurchased.
     *
     * @param purchase
     */
    public void consumeAsync(Purchase purchase) {
        // A new listener is built for each call and receives this same purchase; on success it
        // saves the purchase locally.
        ConsumptionListener consumptionListener = getConsumptionListener(purchase);
        String token = purchase.getToken();
        String sku = purchase.getSku();

        // A null or empty token cannot be consumed, so the listener gets IABHELPER_MISSING_TOKEN
        // and the service is never called.
        if (TextUtils.isEmpty(token)) {
            ManagerResult result = new ManagerResult(
                    IABHELPER_MISSING_TOKEN,
                    "Token missing for item sku:" + sku);
            consumptionListener.onConsumed(result, purchase);
            Log.e(TAG_PAYMENT_MANGER,
                    "Token missing for item sku:" + sku);
            return;
        }

        try {
            // Consume the item
            String packageName = SelmetorApplication.getContext().getPackageName();
            // The service call runs directly on the calling thread, and the listener runs before
            // this method returns.
            int response = service.consumePurchase(API_VERSION,
                    packageName, token);

            // A non-zero code, such as 8 for item not owned, is passed through with a generic
            // failure message.
            boolean equalsConsume = (response == BILLING_RESPONSE_RESULT_OK);
            ManagerResult result = new ManagerResult(
                    response,
                    equalsConsume ? "Successfully Consumed"
                            : "Error Consuming purchase");
            consumptionListener.onConsumed(result, purchase);
        } catch (RemoteException e) {
            String msg = "Remote exception while consuming purchase";
            Log.e(TAG_PAYMENT_MANGER, msg, e);
            ManagerResult result = new ManagerResult(IABHELPER_REMOTE_EXCEPTION, msg);
            consumptionListener.onConsumed(result, purchase);
        }
    }

    /**
     * Opens the store's buy screen. The outcome arrives later through the activity's
     * onActivityResult, which must pass its arguments to handleActivityResult. extraData is sent
     * as the developer payload and is normally built with getEncodedPayload, so that verifyPayload
     * can match it.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseListener listener, String extraData) {
        try {
            // Get purchase intent (buy intent) from Google
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION,
                    activity.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // Get status from buy intent response
            int response = getResponseCodeFromBundle(buyIntentBundle);
            // When the buy intent is refused, the listener gets the service code and a null
            // purchase, and the stored request code and listener stay as they were.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                String msg = "Unable to buy item";
                Log.e(TAG_PAYMENT_MANGER, msg);
                ManagerResult result = new ManagerResult(response, msg);
                listener.onPurchaseFinished(result, null);
                return;
            }

            // Stored only once the buy intent is valid, so that handleActivityResult matches a
            // result to this launch.
            this.requestCode = requestCode;
            purchaseListener = listener;
            // Launch purchase flow
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // The three zeros are the flags mask, flag values and extra flags; the empty Intent
            // adds no fill-in data.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    requestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                    Integer.valueOf(0));
        } catch (IntentSender.SendIntentException e) {
            // Both catch branches only log; the listener gets no callback in these cases.
            Log.e(TAG_PAYMENT_MANGER, "SendIntentException while launching purchase flow for sku " + sku);
        } catch (RemoteException e) {
            Log.e(TAG_PAYMENT_MANGER, "Could not purchase item: " + sku, e);
        }
    }

    /**
     * Returns false only when the request code differs from the last launch's, so the caller can
     * route other activity results; every other path returns true, after notifying the listener if
     * one is set.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.requestCode != requestCode)
            return false;

        if (data == null) {
            String msg = "Null data in activity result";
            Log.e(TAG_PAYMENT_MANGER, msg);
            ManagerResult result = new ManagerResult(
                    IABHELPER_BAD_RESPONSE, "Null data in IAB result");
            if (purchaseListener != null)
                purchaseListener.onPurchaseFinished(result, null);
            return true;
        }

        int responseCode = getResponseCodeFromIntent(data);
        // The signed purchase JSON and its signature; both are required before any outcome below
        // is considered.
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // This check comes before the resultCode branches, so a cancelled flow whose intent lacks
        // these extras is reported as IABHELPER_UNKNOWN_ERROR, not as a cancellation.
        if ((purchaseData == null) || (dataSignature == null)) {
            String msg = "BUG: either purchaseData or dataSignature is null.";
            Log.e(TAG_PAYMENT_MANGER, msg);
            ManagerResult result = new ManagerResult(IABHELPER_UNKNOWN_ERROR,
                    "IAB returned null purchaseData or dataSignature");
            if (purchaseListener != null)
                purchaseListener.onPurchaseFinished(result, null);
            return true;
        }

        Purchase purchase = null;
        // Both the activity result and the service's RESPONSE_CODE must be OK.
        if ((resultCode == Activity.RESULT_OK) && (responseCode == BILLING_RESPONSE_RESULT_OK)) {
            // The signature is checked before parsing, so unverified data is never turned into a
            // Purchase.
            if (!PaymentSecure.verifyPurchase(signatureBase64, purchaseData, dataSignature)) {
                String msg = "Purchase signature verification failed";
                Log.e(TAG_PAYMENT_MANGER, msg);
                ManagerResult result = new ManagerResult(IABHELPER_VERIFICATION_FAILED,
                        "Purchase Verification Failed for: " + purchaseData);
                if (purchaseListener != null)
                    purchaseListener.onPurchaseFinished(result, null);
                return true;
            }
            try {
                purchase = getPurchase(purchaseData, ITEM_TYPE_INAPP, dataSignature);
            } catch (JSONException e) {
                String msg = "Failed to parse data";
                Log.e(TAG_PAYMENT_MANGER, msg);
                ManagerResult result = new ManagerResult(
                        IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data.");
                if (purchaseListener != null)
                    purchaseListener.onPurchaseFinished(result, null);
                return true;
            }

            // The payload check ties the purchase to the current user; a purchase whose payload
            // was built for another user is rejected even though its signature is valid.
            boolean verifiedPayload = verifyPayload(purchase);
            if (!verifiedPayload) {
                String msg = "Signature verification failed for sku " + purchase.getSku();
                Log.e(TAG_PAYMENT_MANGER, msg);
                ManagerResult result = new ManagerResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku());
                if (purchaseListener != null)
                    purchaseListener.onPurchaseFinished(result, null);
                return true;
            }

            // Success
            ManagerResult result = new ManagerResult(BILLING_RESPONSE_RESULT_OK, "Success");
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFinished(result, purchase);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The activity succeeded but the service reported an error; its code, such as 7 for
            // already owned, is passed through.
            ManagerResult result = new ManagerResult(responseCode, "Problem purchashing item.");
            if (purchaseListener != null)
                purchaseListener.onPurchaseFinished(result, null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Reported as -1005 whatever the service's response code was.
            ManagerResult result = new ManagerResult(IABHELPER_USER_CANCELLED, "User cancelled.");
            if (purchaseListener != null)
                purchaseListener.onPurchaseFinished(result, null);
        } else {
            ManagerResult result = new ManagerResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            if (purchaseListener != null)
                purchaseListener.onPurchaseFinished(result, null);
        }
        return true;
    }

    /**
     * Gets the response code from the Intent.
     *
     * @param intent
     * @return The response code, OK if the intent has none.
     */
    int getResponseCodeFromIntent(Intent intent) {
        // A null code is logged as a known issue and treated as OK; otherwise this matches
        // getResponseCodeFromBundle.
        Object responseCode = intent.getExtras().get(
                PaymentManager.RESPONSE_CODE);
        if (responseCode == null) {
            Log.e(TAG_PAYMENT_MANGER,
                    "Intent with no response code, assuming OK (known issue)");
            return BILLING_RESPONSE_RESULT_OK;
        } else if (responseCode instanceof Integer) {
            return ((Integer) responseCode).intValue();
        } else if (responseCode instanceof Long) {
            return (int) ((Long) responseCode).longValue();
        } else {
            Log.e(TAG_PAYMENT_MANGER,
                    "Unexpected type for intent response code.");
            Log.e(TAG_PAYMENT_MANGER, responseCode.getClass().getName());
            throw new RuntimeException(
                    "Unexpected type for intent response code: "
                            + responseCode.getClass().getName());
        }
    }

    /**
     * Verifies that the non-empty developer payload is the same for the current
     * user.
     *
     * @param p
     * @return True if payload is for the current user.
     */
    public static boolean verifyPayload(Purchase p) {
        String currentId = ApplicationSettings.getCurrentUserId(SelmetorApplication.getContext());
        String developerPayload = p.getDeveloperPayload();
        // A missing or empty payload always fails, so purchases launched without extraData never
        // verify.
        if ((developerPayload == null)
                || (developerPayload.length() == 0)) {
            return false;
        } else {
            // Both sides are Base64-encoded before the comparison, so the result is the same as a
            // direct string match of data0 against the current user id. For example, a payload
            // from getEncodedPayload("u42") decodes to {"data0":"u42"} and passes only while the
            // current user id is u42.
            String encodedId = Base64.encode(currentId.getBytes());
            // If decoding fails, this is an empty string; parsing it below throws JSONException,
            // so the method returns false.
            String decodedPayload = getDecodePayload(developerPayload);
            boolean equals = false;
            try {
                JSONObject payloadLoad = new JSONObject(decodedPayload);
                // optString returns an empty string when data0 is absent, and that matches only an
                // empty user id.
                String data0 = payloadLoad.optString(MessageFormat
                        .format(DATA_0, 0));
                equals = encodedId.equals(Base64.encode(data0.getBytes()));
            } catch (JSONException e) {
                Log.e(TAG_PAYMENT_MANGER, "Verification failed");
            }
            return equals;
        }
    }

    /**
     * Builds a Purchase from the purchase JSON; only unparseable text throws, and missing fields
     * fall back to the defaults of the opt getters.
     */
    public Purchase getPurchase(String origJson, String itemType, String signature)
            throws JSONException {
        Purchase purchase = new Purchase();
        purchase.setSignature(signature);
        purchase.setItemType(itemType);

        JSONObject json = new JSONObject(origJson);
        purchase.setOrderId(json.optString(KEY_ORDER_ID));
        purchase.setPackageName(json.optString(KEY_PACKAGE_NAME));
        purchase.setSku(json.optString(KEY_PRODUCT_ID));
        // A missing purchaseTime gives 0, which is a Date at the epoch.
        purchase.setPurchaseTime(new Date(json.optLong(KEY_PURCHASE_TIME)));
        purchase.setPurchaseState(json.optInt(KEY_PURCHASE_STATE));
        purchase.setDeveloperPayload(json.optString(KEY_DEVELOPER_PAYLOAD));
        // Prefers the token key and falls back to purchaseToken; if neither is present the token
        // is empty, and consumeAsync rejects it.
        purchase.setToken(json.optString(KEY_TOKEN, json.optString(KEY_PURCHASE_TOKEN)));
        return purchase;
    }

    /**
     * The returned listener saves a consumed purchase only when the result succeeded and the
     * payload matches the current user.
     */
    public ConsumptionListener getConsumptionListener(Purchase purchase) {
        ConsumptionListener consumptionListener = new ConsumptionListener() {
            @Override
            public void onConsumed(ManagerResult result, Purchase p) {
                Log.d(TAG_PAYMENT_MANGER, "Consumption Listener: " + p.getDeveloperPayload());
                if (!result.isSuccessful()) {
                    Log.w(TAG_PAYMENT_MANGER, "Purchase not Successful: " + p.getDeveloperPayload());
                } else {
                    boolean verifyPayload = verifyPayload(p);
                    if (!verifyPayload) {
                        Log.w(TAG_PAYMENT_MANGER, "Purchase not verified");
                    } else {
                        PurchaseCursorUtil purchaseCursorUtil = PurchaseCursorUtil.getInstance();
                        // Existing local rows are looked up by purchase token, so consuming the
                        // same token again does not insert a second row.
                        String purchaseWhere = BaseCursorUtil.getWhereEqualToString("purchase_token", p.getToken());
                        ContentResolver cr = SelmetorApplication.getContext().getContentResolver();
                        Purchase[] purchaseItems = purchaseCursorUtil.getItems(cr, purchaseWhere);
                        Log.i(TAG_PAYMENT_MANGER, "purchase payload: " + p.getDeveloperPayload());
                        if (purchaseItems.length == 0) {
                            // Set only for new rows: a random server id, the distributor label,
                            // the current user id and sync status new, with the original JSON
                            // stored as empty.
                            p.setServerId(UUID.randomUUID().toString());
                            p.setDistributor(DISTRIBUTOR_GOOGLE);
                            p.setSelmetorUserID(ApplicationSettings.getCurrentUserId(SelmetorApplication.getContext()));
                            p.setOriginalJson("");
                            p.setSyncStatus("new");
                            purchaseCursorUtil.insertItemInBackground(cr, p);
                            Log.w(TAG_PAYMENT_MANGER, "Purchase with payload: " + p.getDeveloperPayload());
                        }

                    }
                }
            }
        };
        return consumptionListener;
    }

    /**
     * Puts each value into a JSON object under data0, data1 and so on, in argument order, then
     * Base64-encodes the object's text. For example, ("u42", "x") gives
     * {"data0":"u42","data1":"x"} before encoding. A null element is left out by putOpt but still
     * uses up its index. No arguments, or a JSON failure, gives an empty string.
     */
    public static final String getEncodedPayload(String... datas) {
        if ((datas == null) || (datas.length == 0))
            return "";
        try {
            JSONObject payloadLoad = new JSONObject();
            int index = 0;
            for (String data : datas) {
                payloadLoad.putOpt(
                        MessageFormat.format(DATA_0, index++), data);
            }
            String originPayload = payloadLoad.toString();
            // getBytes uses the platform's default charset, which is UTF-8 on Android, and
            // getDecodePayload decodes with the same charset.
            return Base64.encode(originPayload.getBytes());
        } catch (JSONException e) {
            Log.e(TAG_PAYMENT_MANGER, "Encoding Dev Payload failed", e);
            return "";
        }
    }

    /**
     * Reverses getEncodedPayload's Base64 step; null, empty or undecodable input gives an empty
     * string instead of an exception.
     */
    public static final String getDecodePayload(String payload) {
        if ((payload == null) || (payload.length() == 0))
            return "";
        String originPayload = "";
        try {
            byte[] decodedPayload = Base64.decode(payload);
            originPayload = new String(decodedPayload, "UTF-8");
        } catch (Base64DecoderException e) {
            Log.e(TAG_PAYMENT_MANGER, "Decoding failed", e);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG_PAYMENT_MANGER, "Unsupported Charset", e);
        }
        return originPayload;
    }

    /**
     * Receives the purchase outcome; info is non-null only on the success path of
     * handleActivityResult.
     */
    public interface PurchaseListener {
        /**
         * Called once the purchase request is complete.
         *
         * @param result the result of the purchase request
         * @param info the purchase information.
         */
        void onPurchaseFinished(ManagerResult result, Purchase info);
    }

    /**
     * Implemented by getConsumptionListener, whose listener consumeAsync uses on every call.
     */
    public interface ConsumptionListener {
        /**
         * Called once the consumption request is complete.
         *
         * @param result the result of the consumption request
         * @param info the purchase information.
         */
        void onConsumed(ManagerResult result, Purchase info);

    }

    /**
     * The interface used to listen for the inventory request.
     *
     * @see #queryInventory(InventoryListener)
     * @see #queryInventoryAsync(InventoryListener)
     */
    public interface InventoryListener {
        /**
         * Called once the inventory request is complete.
         *
         * @param result the result of the inventory request
         * @param invetory the inventory information.
         */
        void onInventoryListener(ManagerResult result, Inventory invetory);
    }

    /**
     * The interface used for listening to the result of the payment setup process.
     *
     * @see #startSetup(OnPaymentSetupListener)
     */
    public interface OnPaymentSetupListener {
        /**
         * Called once the setup is complete.
         *
         * @param result the result of the setup process.
         */
        void onSetupFinished(ManagerResult result);
    }
}
