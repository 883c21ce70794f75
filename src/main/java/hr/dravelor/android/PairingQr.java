/*
 * Turns scanned QR content into a pairing code and recovery key. fromBarcode chooses between a
 * barcode's raw bytes and its decoded text. parse detects the pipe-separated or JSON layout, and
 * validate accepts only the fixed gateway URL plus two 43-character codes of letters, digits,
 * underscore and hyphen. Every rejection is an IllegalArgumentException carrying a message for the
 * screen, except malformed JSON, which surfaces as JSONException.
 */
package hr.dravelor.android;

import android.app.admin.DevicePolicyManager;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accepts "DRAVELOR1|url|code|recovery", a JSON object with type learning-gate-pairing, or
 * provisioning JSON carrying the same keys inside its admin-extras bundle.
 */
final class PairingQr {
    private static final String FORMAT = "DRAVELOR1|";
    final String code;
    final String recovery;

    private PairingQr(String code, String recovery) {
        this.code = code;
        this.recovery = recovery;
    }

    static PairingQr fromBarcode(byte[] rawBytes, String rawValue) throws JSONException {
        // Prefer the raw bytes; fall back to rawValue when they do not parse.
        if (rawBytes != null && rawBytes.length > 0) {
            var payload = new String(rawBytes, StandardCharsets.UTF_8);
            try {
                return parse(payload);
            } catch (JSONException | IllegalArgumentException error) {
                // Rethrow when there is no different text to try.
                if (rawValue == null || rawValue.equals(payload)) throw error;
            }
        }
        if (rawValue == null) {
            // This message equals the scanner's initial problem text, so a code with no readable
            // content leaves the status unchanged.
            throw new IllegalArgumentException("QR je pronađen. Čitam njegov sadržaj…");
        }
        return parse(rawValue);
    }

    static PairingQr parse(String contents) throws JSONException {
        var value = contents.trim();
        if (value.startsWith("\uFEFF")) value = value.substring(1).trim();
        if (value.startsWith(FORMAT)) {
            // A limit of -1 keeps trailing empty fields. "DRAVELOR1|u|c|" gives four parts
            // with an empty recovery value, which validate() rejects.
            var parts = value.split("\\|", -1);
            if (parts.length != 4) {
                throw new IllegalArgumentException(
                        "Learning Gate QR ima nepotpun sadržaj. Izradi novi QR u panelu.");
            }
            return validate(parts[1], parts[2], parts[3]);
        }
        if (!value.startsWith("{")) {
            throw new IllegalArgumentException(
                    "Očitan je drugi QR. Skeniraj veliki Android QR na stranici Uređaji.");
        }
        var qr = new JSONObject(value);
        // A top-level object with the pairing type is used as is; otherwise the nested
        // admin-extras object is read, and a missing or non-object value gives null.
        var provisioning = "learning-gate-pairing".equals(qr.optString("type")) ? qr
                : qr.optJSONObject(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        if (provisioning == null) {
            throw new IllegalArgumentException("QR ne sadrži Learning Gate podatke za uparivanje.");
        }
        // optString returns an empty string for a missing key, which validate then rejects.
        return validate(provisioning.optString(ProvisioningPairing.URL),
                provisioning.optString(ProvisioningPairing.CODE),
                provisioning.optString(ProvisioningPairing.RECOVERY));
    }

    private static PairingQr validate(String gateway, String code, String recovery) {
        // Only an exact match passes, so a trailing slash, another scheme or another host fails.
        if (!"https://gateway.example".equals(gateway)) {
            throw new IllegalArgumentException(
                    "Ovaj QR nije za gateway.example. Izradi novi QR na toj domeni.");
        }
        // Length is checked exactly: 42 or 44 allowed characters fail, as does any other character
        // such as "+" or "=".
        if (!code.matches("[A-Za-z0-9_-]{43}") || !recovery.matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException(
                    "Learning Gate QR nema valjan kod ili ključ za oporavak. Izradi novi QR.");
        }
        return new PairingQr(code, recovery);
    }
}
