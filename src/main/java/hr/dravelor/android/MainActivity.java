/*
 * Builds a screen in code with a status line, three buttons and a recovery key field, and connects
 * it to the gateway, the device store and the gate. Each resume calls gate.lock, then pairs with a
 * code kept by ProvisioningPairing if the device is not yet paired, and otherwise checks the
 * session. Both gateway calls run as GatewayClient tasks whose listeners run on the main executor,
 * so views, store and gate change only on the main thread. The QR scanner takes over the content
 * view while it is open, and closing it puts the saved layout back.
 */
package hr.dravelor.android;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * The gate's own screen: pairs the device with the gateway, asks it for the running session and
 * turns the gate off with the recovery key. Every resume locks the device when it is blocked.
 */
public final class MainActivity extends ComponentActivity {
    private static final String TAG = "DraveLorMain";
    /**
     * Request code that onRequestPermissionsResult checks, so answers to any other permission
     * request are ignored.
     */
    private static final int CAMERA_REQUEST = 1;
    private GateController gate;
    private DeviceStore store;
    private Executor mainExecutor;
    /**
     * Kept so that closeScanner can restore this layout after the scanner's view has replaced it.
     */
    private LinearLayout layout;
    private TextView status;
    private EditText recovery;
    /**
     * Non-null only while the scanner view is shown; closeScanner uses the null to make a repeated
     * close do nothing.
     */
    private QrScanner scanner;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gate = new GateController(this);
        store = new DeviceStore(this);
        // Task listeners get this executor, so results are applied on the main thread, where the
        // views may be touched.
        mainExecutor = ContextCompat.getMainExecutor(this);

        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        layout.addView(status);
        // The tests find buttons by these exact labels, so changing a label also means changing
        // MainActivityTest.
        addButton("Skeniraj QR za uparivanje", this::openScanner);
        addButton("Provjeri sesiju", this::checkSession);
        recovery = new EditText(this);
        recovery.setHint("Ključ za oporavak");
        layout.addView(recovery);
        addButton("Isključi zaštitu", this::disable);
        setContentView(layout);
    }

    private void addButton(String text, Runnable action) {
        var button = new Button(this);
        button.setText(text);
        button.setOnClickListener(view -> action.run());
        layout.addView(button);
    }

    @Override protected void onResume() {
        super.onResume();
        // The lock is applied from the stored state before any gateway answer comes back, and
        // GatewayClient allows up to 15 s each for the connection and the read.
        gate.lock(this);
        var pending = ProvisioningPairing.pending(this);
        var code = pending.getString(ProvisioningPairing.CODE, null);
        // checkSession() itself asks an unpaired device to scan the pairing QR.
        if (!store.paired() && code != null) {
            pair(code, pending.getString(ProvisioningPairing.RECOVERY, null));
        } else {
            checkSession();
        }
    }

    private void openScanner() {
        // Without the camera permission this asks for it and returns. onRequestPermissionsResult
        // calls back in here once it is granted, so the scanner is only built while the permission
        // is held.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
            return;
        }
        scanner = new QrScanner(this, qr -> {
            // Closing first puts the main layout back, so the status text that pair sets is
            // visible.
            closeScanner();
            pair(qr.code, qr.recovery);
        }, this::closeScanner);
        setContentView(scanner.view());
        scanner.start();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        if (requestCode != CAMERA_REQUEST) return;
        // The results array is empty when Android cancels the request, which counts as a refusal
        // here.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            openScanner();
        } else {
            status.setText("Bez kamere nije moguće skenirati QR.");
        }
    }

    private void closeScanner() {
        if (scanner == null) return;
        scanner.close();
        scanner = null;
        setContentView(layout);
    }

    private void pair(String code, String recoveryKey) {
        status.setText("Uparivanje s gatewayem…");
        GatewayClient.pair(code).addOnCompleteListener(mainExecutor, task -> {
            if (!task.isSuccessful()) {
                // Nothing is stored, so a kept provisioning code is tried again on the next resume.
                Log.w(TAG, "Pairing failed", task.getException());
                // Refused means the gateway answered with a status other than 200. Any other
                // failure, such as no connection, a timeout or unreadable JSON, is reported as an
                // unreachable gateway.
                status.setText(task.getException() instanceof GatewayClient.Refused
                        ? "Gateway je odbio kod za uparivanje. Izradi novi QR u panelu."
                        : "Gateway nije dostupan. Pokušaj ponovno.");
                return;
            }
            try {
                // The kept provisioning values are cleared only after the token is saved and the
                // gate is enabled, so a failure in either step leaves the code for the next
                // resume.
                store.save(task.getResult());
                // A kept provisioning code can come without a recovery key, and then the gate is
                // not enabled here.
                if (recoveryKey != null) gate.enable(recoveryKey);
                // commit writes before it returns, unlike apply, so the cleared code is on disk
                // before the screen reports success.
                ProvisioningPairing.pending(this).edit().clear().commit();
                status.setText("Uređaj je uparen.");
            } catch (Exception error) {
                Log.w(TAG, "Pairing could not be kept", error);
                status.setText("Uparivanje nije spremljeno. Zatraži novi kod.");
            }
            // This is reached after a stored pairing and after a failed storage step, but not
            // after a failed request, which returned above.
            gate.lock(this);
        });
    }

    private void checkSession() {
        String token;
        // Reading the token can throw. That case is reported apart from a null token, which means
        // the device was never paired.
        try {
            token = store.token();
        } catch (Exception error) {
            Log.w(TAG, "Device token could not be opened", error);
            status.setText("Token uređaja nije moguće otvoriti. Upari uređaj ponovno.");
            return;
        }
        if (token == null) {
            status.setText("Uređaj nije uparen. Skeniraj QR za uparivanje.");
            return;
        }
        status.setText("Provjera sesije…");
        GatewayClient.session(token).addOnCompleteListener(mainExecutor, task -> {
            if (task.isSuccessful()) {
                applySession(task.getResult());
            } else {
                Log.w(TAG, "Session check failed", task.getException());
                status.setText(task.getException() instanceof GatewayClient.Refused
                        ? "Gateway ne prepoznaje uređaj. Upari ga ponovno."
                        : "Gateway nije dostupan. Pokušaj ponovno.");
            }
        });
    }

    private void applySession(JSONObject session) {
        // For the empty answer {}, optString gives "" and optLong gives 0, so only the else-if
        // branch below can act.
        var id = session.optString("session");
        var milliseconds = session.optLong("milliseconds");
        // A running session is stored and granted. With no session, a previously stored one is
        // forgotten and the grant is reset. With neither, nothing changes.
        if (!id.isEmpty()) {
            store.session(id);
            gate.grant(id, milliseconds);
        } else if (store.session() != null) {
            store.session(null);
            gate.resetGrant();
        }
        // Locking after the grant state changes makes the lock follow the new session.
        gate.lock(this);
        if (gate.blocked()) {
            status.setText("Uređaj je zaključan. Vrijeme se odobrava u panelu.");
        } else if (!gate.enabled()) {
            status.setText("Zaštita je isključena.");
        } else {
            // The end time comes from the local clock when the answer is applied. For example,
            // with 60000 ms at 14:00 the screen shows 14:01.
            status.setText("Uređaj je slobodan do " + DateFormat.getTimeFormat(this)
                    .format(new Date(System.currentTimeMillis() + milliseconds)) + ".");
        }
    }

    private void disable() {
        // Spaces around the typed key are dropped; a key that is blank after trimming only brings
        // up the prompt.
        var key = recovery.getText().toString().trim();
        if (key.isEmpty()) {
            status.setText("Upiši ključ za oporavak.");
            return;
        }
        // With the gate already off, the key is not checked at all.
        if (!gate.enabled()) {
            status.setText("Zaštita nije uključena.");
            return;
        }
        try {
            // A wrong key gives false and leaves the field as it is; only a successful disable
            // clears it.
            if (gate.disable(key)) {
                recovery.setText("");
                status.setText("Zaštita je isključena.");
            } else {
                status.setText("Ključ za oporavak nije ispravan.");
            }
        } catch (Exception error) {
            Log.w(TAG, "Gate could not be turned off", error);
            status.setText("Zaštitu nije moguće isključiti.");
        }
    }
}
