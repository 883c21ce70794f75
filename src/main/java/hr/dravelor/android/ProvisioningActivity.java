/*
 * Handles two provisioning steps and always finishes at once. For the mode request it answers
 * fully managed device when that mode is allowed or no allowed list was read; otherwise it
 * finishes without a result. For the policy-compliance step, and only if the app is already device
 * owner, it keeps the pairing extras and reports success.
 */
package hr.dravelor.android;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

/** Answers Android's fully managed device provisioning requests. */
public final class ProvisioningActivity extends Activity {
    @SuppressWarnings("deprecation")
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        var request = getIntent();
        if (DevicePolicyManager.ACTION_GET_PROVISIONING_MODE.equals(request.getAction())) {
            // The allowed-modes extra is only read on Android 12 and later.
            ArrayList<Integer> allowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? request.getIntegerArrayListExtra(
                            DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES)
                    : null;
            // A null list, from older versions or from an absent extra, is treated as permitting
            // fully managed mode.
            if (allowed == null
                    || allowed.contains(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE)) {
                setResult(RESULT_OK, new Intent().putExtra(
                        DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                        DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE));
            }
        } else if (DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE.equals(request.getAction())
                && new GateController(this).owner()) {
            ProvisioningPairing.save(this, request);
            setResult(RESULT_OK);
        }
        finish();
    }
}
