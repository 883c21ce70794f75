package hr.dravelor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.junit.Test;

public class PairingQrTest {
    private static final String CODE = "c".repeat(43);
    private static final String KEY = "k".repeat(43);

    @Test public void readsEveryFormat() throws Exception {
        // A leading byte-order mark and a space before the prefix must still parse.
        var pipe = "\uFEFF DRAVELOR1|https://gateway.example|" + CODE + "|" + KEY;
        var json = "{\"type\":\"learning-gate-pairing\",\"gateway_url\":\"https://gateway.example\","
                + "\"pairing_code\":\"" + CODE + "\",\"recovery_code\":\"" + KEY + "\"}";
        // The provisioning form leaves out the type field and nests the fields under the
        // admin-extras key.
        var provisioning = "{\"android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE\":"
                + json.replace("\"type\":\"learning-gate-pairing\",", "") + "}";
        for (var text : new String[]{pipe, json, provisioning}) {
            var qr = PairingQr.parse(text);
            assertEquals(CODE, qr.code);
            assertEquals(KEY, qr.recovery);
        }
        // Raw bytes that do not parse give way to the raw text.
        var qr = PairingQr.fromBarcode("x".getBytes(StandardCharsets.UTF_8), pipe);
        assertEquals(CODE, qr.code);
    }

    @Test public void refusesWhatIsNotAPairingForThisGateway() {
        // In order: missing key, another gateway, empty key, too-short code, a plain URL, and JSON
        // of another type.
        for (var text : new String[]{
                "DRAVELOR1|https://gateway.example|" + CODE,
                "DRAVELOR1|https://other.example|" + CODE + "|" + KEY,
                "DRAVELOR1|https://gateway.example|" + CODE + "|",
                "DRAVELOR1|https://gateway.example|short|" + KEY,
                "https://example.com",
                "{\"type\":\"other\"}"}) {
            assertThrows(text, IllegalArgumentException.class, () -> PairingQr.parse(text));
        }
        // Broken JSON comes out as a JSONException, not an IllegalArgumentException.
        assertThrows(JSONException.class, () -> PairingQr.parse("{broken"));
        assertThrows(IllegalArgumentException.class, () -> PairingQr.fromBarcode(null, null));
    }
}
