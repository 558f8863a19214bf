/*
 * Holds purchases keyed by SKU; adding another purchase with the same SKU replaces the first, and
 * an unknown SKU looks up as null.
 */
package com.selmetor.management.billing;

import com.selmetor.framework.cloud.Purchase;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();
    public void addPurchase( Purchase purchase ){
        purchaseMap.put(purchase.getSku(), purchase);
    }
    public Purchase getPurchase(String sku){
        return purchaseMap.get(sku);
    }
}
