/*
 * Holds the device in lock task mode until a timed grant is active, using device-owner powers.
 * enable stores a salted PBKDF2 hash of a recovery password, which turns the gate on. grant sets a
 * deadline on the elapsed-realtime clock, arms an alarm and lifts lock task. blocked is true once
 * that deadline passes, when no deadline is stored, or when DeviceStore is unpaired. lock pins the
 * given activity while blocked, and WakeReceiver reacts to the alarm and to boot by relaunching
 * MainActivity or re-arming the alarm. All state lives in the private "gate" preferences, which
 * disable clears after checking the password.
 */
package hr.dravelor.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class GateController {
    private static final String RELOCK = "hr.dravelor.android.RELOCK";
    private final Context context;
    private final SharedPreferences prefs;
    private final DevicePolicyManager policies;
    private final AlarmManager alarms;
    private final String app;
    private final ComponentName admin;

    GateController(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("gate", Context.MODE_PRIVATE);
        policies = context.getSystemService(DevicePolicyManager.class);
        alarms = context.getSystemService(AlarmManager.class);
        app = context.getPackageName();
        admin = new ComponentName(context, GateAdmin.class);
    }

    boolean owner() { return policies.isDeviceOwnerApp(app); }

    boolean enabled() {
        return owner() && prefs.contains("recovery");
    }

    boolean canSchedule() {
        // Before Android 12 exact alarms need no separate grant, so the permission check is only
        // made from S on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms();
    }

    boolean blocked() {
        // A missing deadline reads as 0, so an enabled gate with no grant is blocked; with a
        // stored deadline of 1_060_000 it stays open until elapsedRealtime reaches that value.
        return enabled() && (SystemClock.elapsedRealtime() >= prefs.getLong("deadline", 0)
                || !new DeviceStore(context).paired());
    }

    void enable(String password) throws Exception {
        var salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        var hash = Base64.encodeToString(derive(password, salt), Base64.NO_WRAP);
        // Removing the old deadline makes a freshly enabled gate start blocked; commit is used so
        // a failed write is detected and reported by throwing.
        if (!prefs.edit()
                .putString("recovery", hash)
                .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .remove("deadline")
                .commit()) {
            throw new IllegalStateException();
        }
    }

    boolean disable(String password) throws Exception {
        var salt = Base64.decode(prefs.getString("salt", ""), Base64.NO_WRAP);
        var expected = Base64.decode(prefs.getString("recovery", ""), Base64.NO_WRAP);
        // isEqual takes the same time wherever the bytes differ; a wrong password returns false
        // and leaves every stored value untouched.
        if (!MessageDigest.isEqual(expected, derive(password, salt))) return false;
        // Clearing removes the salt and recovery hash together with the grant.
        if (!prefs.edit().clear().commit()) throw new IllegalStateException();
        alarms.cancel(alarm());
        release();
        return true;
    }

    // Slow key derivation makes offline guessing of a stolen settings file costly.
    private static byte[] derive(String password, byte[] salt) throws Exception {
        // Iteration count and key length must stay the same between enable and disable, or stored
        // hashes stop matching.
        var spec = new PBEKeySpec(password.toCharArray(), salt, 210_000, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).getEncoded();
        } finally {
            // Wipes the spec's copy of the password characters even when derivation throws.
            spec.clearPassword();
        }
    }

    // Each session can grant access only once.
    void grant(String sessionId, long milliseconds) {
        // granted_session survives resetGrant and expiry, so the last session id cannot grant
        // again until disable clears the preferences.
        if (!enabled() || milliseconds <= 0 || sessionId.isEmpty()
                || sessionId.equals(prefs.getString("granted_session", ""))) return;
        // Example: at elapsedRealtime 1_000_000, grant("a", 60_000) stores deadline 1_060_000.
        var deadline = SystemClock.elapsedRealtime() + milliseconds;
        // The alarm and the unlock only follow a successful commit, so grant never lifts lock task
        // without a stored deadline.
        if (!prefs.edit().putLong("deadline", deadline)
                .putString("granted_session", sessionId).commit()) return;
        schedule(deadline);
        release();
    }

    void resetGrant() {
        if (!enabled()) return;
        // Without a deadline the gate is blocked at once, but this method does not pin the screen
        // itself.
        prefs.edit().remove("deadline").commit();
        alarms.cancel(alarm());
    }

    private void schedule(long deadline) {
        var alarm = alarm();
        // Exact alarms may be denied; fall back to an inexact alarm then.
        if (canSchedule()) {
            try {
                // This call can still throw SecurityException if the exact-alarm grant is
                // withdrawn after canSchedule, in which case the inexact alarm is set instead.
                alarms.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        deadline, alarm);
                return;
            } catch (SecurityException ignored) {
            }
        }
        alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                deadline, alarm);
    }

    private PendingIntent alarm() {
        // The intent and request code are the same on every call, so cancel matches the alarm that
        // schedule set.
        var intent = new Intent(context, WakeReceiver.class).setAction(RELOCK);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
    }

    private void release() {
        if (owner() && policies.isLockTaskPermitted(app)) {
            // An empty allowlist takes the app out of lock task, letting the user leave it.
            policies.setLockTaskPackages(admin, new String[0]);
        }
    }

    void lock(Activity activity) {
        // Nothing is pinned unless blocked, nor while the keyguard is locked.
        if (!blocked() || context.getSystemService(KeyguardManager.class).isKeyguardLocked()) return;
        // Features and allowlist are only set when the app is not yet permitted; before P there
        // are no lock-task features to set, and before R the value 0 turns every optional feature
        // off.
        if (!policies.isLockTaskPermitted(app)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                var features = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? DevicePolicyManager.LOCK_TASK_FEATURE_BLOCK_ACTIVITY_START_IN_TASK : 0;
                policies.setLockTaskFeatures(admin, features);
            }
            // The app must be allowlisted before startLockTask so it enters lock task mode rather
            // than screen pinning.
            policies.setLockTaskPackages(admin, new String[]{app});
        }
        if (context.getSystemService(ActivityManager.class).getLockTaskModeState()
                != ActivityManager.LOCK_TASK_MODE_LOCKED) {
            activity.startLockTask();
        }
    }

    /**
     * Handles the RELOCK alarm and boot completion, and does nothing while the gate is off.
     */
    public static final class WakeReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            var gate = new GateController(context);
            if (!gate.enabled()) return;
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                // elapsedRealtime restarts at boot, so a stored deadline no longer means anything;
                // removing it leaves the device blocked, and the session is dropped too.
                gate.prefs.edit().remove("deadline").commit();
                new DeviceStore(context).session(null);
            }
            if (gate.blocked()) {
                context.startActivity(new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else {
                // When not blocked, the alarm is armed again for the stored deadline.
                gate.schedule(gate.prefs.getLong("deadline", 0));
            }
        }
    }
}
