/*
 * save filters the admin-extras bundle that comes with provisioning and writes the accepted values
 * to the preferences returned by pending, where other code can read them.
 */
package hr.dravelor.android;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PersistableBundle;

/**
 * Keeps the pairing code and recovery key handed over in the provisioning
 * extras until the app is paired.
 */
final class ProvisioningPairing {
    static final String URL = "gateway_url";
    static final String CODE = "pairing_code";
    static final String RECOVERY = "recovery_code";
    private static final String PREFS = "provisioning";

    private ProvisioningPairing() {
    }

    static SharedPreferences pending(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void save(Context context, Intent source) {
        // Once DeviceStore reports pairing, new provisioning extras are ignored.
        if (new DeviceStore(context).paired()) return;
        var values = (PersistableBundle) source.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        if (values == null) return;
        var code = values.getString(CODE, "");
        // The code must be 32 to 200 characters long and the URL must match exactly; either
        // failure returns early and leaves earlier pending values as they were.
        if (code.length() < 32 || code.length() > 200) return;
        if (!"https://gateway.example".equals(values.getString(URL))) return;
        // A recovery value that is not 43 letters, digits, underscores or hyphens is written as
        // null, which removes that key instead of storing it.
        var recovery = values.getString(RECOVERY, "");
        pending(context).edit()
                .putString(URL, "https://gateway.example")
                .putString(CODE, code)
                .putString(RECOVERY, recovery.matches("[A-Za-z0-9_-]{43}") ? recovery : null)
                .commit();
    }
}
