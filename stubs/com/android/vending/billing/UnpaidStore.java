package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for the store app behind IInAppBillingService, for runs with no store (tests).
 * It answers unpaid: nothing is owned, and its purchase screen ends cancelled. It holds no key and
 * signs nothing. Only a test's own call to answerWithPurchase (with purchase data and a signature
 * the test made) makes it own a purchase and finish the next purchase screen with it.
 */
public class UnpaidStore extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final ArrayList<String> ownedData = new ArrayList<String>();
    private final ArrayList<String> ownedSignatures = new ArrayList<String>();
    private String answerData;
    private String answerSignature;

    public UnpaidStore(Context context) {
        this.context = context;
    }

    /** Test only: the store owns this purchase and the next purchase screen returns it. */
    public void answerWithPurchase(String purchaseData, String signature) {
        ownedData.add(purchaseData);
        ownedSignatures.add(signature);
        answerData = purchaseData;
        answerSignature = signature;
    }

    /** The result code the purchase screen of the last buy intent ends with. */
    public int getBuyResultCode() {
        return (answerData == null) ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
    }

    /** The data the purchase screen of the last buy intent ends with. */
    public Intent getBuyResultData() {
        Intent data = new Intent();
        if (answerData == null) {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
        } else {
            data.putExtra("RESPONSE_CODE", OK);
            data.putExtra("INAPP_PURCHASE_DATA", answerData);
            data.putExtra("INAPP_DATA_SIGNATURE", answerSignature);
        }
        return data;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Unlike the store, "subs" is answered unavailable.
        return (apiVersion >= 3 && "inapp".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        // Type and payload are ignored, and ITEM_ALREADY_OWNED is never answered, unlike the
        // store.
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending").putExtra("sku", sku);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
                               String continuationToken) {
        // Type and continuationToken are ignored: all owned items come in one answer, with no
        // continuation token.
        ArrayList<String> skus = new ArrayList<String>();
        for (String data : ownedData) {
            skus.add(field(data, "productId"));
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (int i = 0; i < ownedData.size(); i++) {
            String data = ownedData.get(i);
            if (purchaseToken.equals(field(data, "purchaseToken")) || purchaseToken.equals(field(data, "token"))) {
                ownedData.remove(i);
                ownedSignatures.remove(i);
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    private static String field(String json, String name) {
        try {
            return new JSONObject(json).optString(name);
        } catch (JSONException e) {
            return "";
        }
    }
}
