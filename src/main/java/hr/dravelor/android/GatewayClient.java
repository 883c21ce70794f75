package hr.dravelor.android;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway's device API. Requests run off the main thread; callers apply the results with a
 * listener on the main executor. The base URL is read from the system property gateway.url.
 */
final class GatewayClient {
    private static final Executor NETWORK = Executors.newCachedThreadPool();

    private GatewayClient() {
    }

    /** The gateway answered, but not with 200: a used or unknown code, or an unknown token. */
    static final class Refused extends IOException {
        Refused(int status) {
            super("Gateway answered HTTP " + status);
        }
    }

    /** Exchanges a pairing code for the device token. */
    static Task<String> pair(String code) {
        return Tasks.call(NETWORK, () -> request("POST", "/api/device/pair", null,
                new JSONObject().put("pairing_code", code)).getString("token"));
    }

    /** The running session: {"session": id, "milliseconds": remaining}, or {} when none runs. */
    static Task<JSONObject> session(String token) {
        return Tasks.call(NETWORK, () -> request("GET", "/api/device/session", token, null));
    }

    private static JSONObject request(String method, String path, String token, JSONObject body)
            throws IOException, JSONException {
        var url = new URL(System.getProperty("gateway.url", "https://gateway.example") + path);
        var connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod(method);
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (var out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() != 200) {
                throw new Refused(connection.getResponseCode());
            }
            try (var in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
