package com.selmetor.management.library.content;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/**
 * The host's part for tests: the platform creates every provider of the app when its process
 * starts, so each provider has created its table before the first query (the joins with profile
 * and the raw queries rely on that). Robolectric creates a provider only on its first use.
 * A new process also starts without RawQueryProvider's process-wide database, whereas Robolectric
 * keeps static fields from test to test, pointing at the previous test's database. Each provider
 * is built afresh: one Robolectric made for a load the previous test left running sits on that
 * test's database.
 */
public final class ProviderStart {

    private ProviderStart() {
    }

    @SuppressWarnings("unchecked")
    public static void createAll(Context context) throws Exception {
        // Cleared before the providers are built, so they open this test's database instead of the
        // one a static field kept from the previous test.
        RawQueryProvider.db = null;
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            // create(provider) passes the manifest entry, so the provider is registered under its
            // declared authority.
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }
}
