/*
 * Robolectric tests of ProvisioningActivity and of when ProvisioningPairing keeps pairing extras.
 * One test checks that a provisioning-mode request is answered only when fully managed mode is
 * allowed. The other sends the extras both to the compliance activity and as a
 * provisioning-complete broadcast to GateAdmin, and checks the kept code after each step as the
 * device becomes device owner and then paired.
 */
package hr.dravelor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    private static final String CODE = "c".repeat(43);
    private final Context app = RuntimeEnvironment.getApplication();

    private Activity provision(Intent request) {
        return Robolectric.buildActivity(ProvisioningActivity.class, request).setup().get();
    }

    /**
     * Offers exactly one allowed mode, so each call tests a single case.
     */
    private Activity offer(int allowedMode) {
        return provision(new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
                .putIntegerArrayListExtra(
                        DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES,
                        new ArrayList<>(List.of(allowedMode))));
    }

    @Test public void offersFullyManagedModeOnlyWhenAllowed() {
        var allowed = offer(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
        assertEquals(Activity.RESULT_OK, shadowOf(allowed).getResultCode());
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE, shadowOf(allowed)
                .getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));

        var refused = offer(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE);
        // When the mode is not allowed, the activity cancels and returns no intent at all.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertNull(shadowOf(refused).getResultIntent());
    }

    private static Intent extras(String action, String url, String code) {
        var extras = new PersistableBundle();
        extras.putString(ProvisioningPairing.URL, url);
        extras.putString(ProvisioningPairing.CODE, code);
        extras.putString(ProvisioningPairing.RECOVERY, "k".repeat(43));
        return new Intent(action)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
    }

    private String kept() {
        return ProvisioningPairing.pending(app).getString(ProvisioningPairing.CODE, null);
    }

    private void complete(String url, String code) {
        app.sendBroadcast(extras(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE, url, code)
                .setComponent(new ComponentName(app, GateAdmin.class)));
        // The broadcast is delivered on the main looper, so the receiver has run only after idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void keepsValidPairingExtrasOnlyForTheDeviceOwner() {
        var compliance = DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE;
        provision(extras(compliance, "https://gateway.example", CODE));
        complete("https://gateway.example", CODE);
        // Before the app is device owner, neither the compliance activity nor the broadcast keeps
        // anything.
        assertNull("not device owner", kept());

        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, GateAdmin.class));
        provision(extras(compliance, "https://other.example", CODE));
        // As device owner, extras naming another gateway and a 31-character code are both refused.
        complete("https://gateway.example", "c".repeat(31));
        assertNull("other gateway, short code", kept());

        var answer = provision(extras(compliance, "https://gateway.example", CODE));
        assertEquals(Activity.RESULT_OK, shadowOf(answer).getResultCode());
        assertEquals(CODE, kept());
        // After the kept values are cleared, the completion broadcast alone keeps the code again.
        ProvisioningPairing.pending(app).edit().clear().commit();
        complete("https://gateway.example", CODE);
        assertEquals(CODE, kept());

        // Writing a gateway url into the "device" preferences makes the device count as paired,
        // and from then on a new code is not kept.
        app.getSharedPreferences("device", Context.MODE_PRIVATE).edit()
                .putString("url", "https://gateway.example").commit();
        ProvisioningPairing.pending(app).edit().clear().commit();
        complete("https://gateway.example", "d".repeat(43));
        assertNull("already paired", kept());
    }
}
