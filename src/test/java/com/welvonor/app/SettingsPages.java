/*
 * Registers settings pages with Robolectric's package manager so that the plugins' fallback chains
 * can be walked one page at a time. only() turns checking on and then adds its actions. add()
 * registers more pages later in the same test.
 */
package com.welvonor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Makes startActivity fail for every page but those added here, as on a device that lacks them. */
final class SettingsPages {
    private SettingsPages() {}

    static void only(String... actions) {
        // With checking on, startActivity throws ActivityNotFoundException for an intent that
        // resolves to no activity, so only() with no arguments leaves every page unopenable.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        add(actions);
    }

    static void add(String... actions) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String action : actions) {
            ComponentName page = new ComponentName("com.android.settings", action);
            pm.addActivityIfNotPresent(page);
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(page, filter);
            // A filter without a data scheme matches only intents without data, so this copy lets
            // intents that carry a package: URI resolve to the page too.
            IntentFilter withPackage = new IntentFilter(filter);
            withPackage.addDataScheme("package");
            pm.addIntentFilterForActivity(page, withPackage);
        }
    }
}
