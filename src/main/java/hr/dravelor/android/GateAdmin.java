/*
 * On completed provisioning, stores the pairing extras from the intent, but only when the app has
 * become device owner.
 */
package hr.dravelor.android;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public final class GateAdmin extends DeviceAdminReceiver {
    @Override public void onProfileProvisioningComplete(Context context, Intent intent) {
        if (new GateController(context).owner()) ProvisioningPairing.save(context, intent);
    }
}
