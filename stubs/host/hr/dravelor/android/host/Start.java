/*
 * The start on this machine, in place of a device: installs the stand-ins (AndroidKeyStore, the
 * gateway server), points gateway.url at the gateway stand-in, makes the app device owner as
 * provisioning does, launches the launcher activity in Robolectric and prints what the screen
 * shows. Run it with: mvn -B test -Dtest=Start
 */
package hr.dravelor.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import hr.dravelor.android.GateAdmin;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class Start {
    /** Installs the stand-ins and the device state that provisioning leaves behind. */
    public static GatewayServer install() throws Exception {
        AndroidKeyStoreProvider.install();
        var gateway = new GatewayServer();
        System.setProperty("gateway.url", gateway.url());
        var app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, GateAdmin.class));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        return gateway;
    }

    /** The texts on screen, top to bottom: labels, buttons and the hints of empty fields. */
    public static List<String> screen(Activity activity) {
        var texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof EditText field && field.length() == 0) {
            texts.add(String.valueOf(field.getHint()));
        } else if (view instanceof TextView text) {
            texts.add(text.getText().toString());
        } else if (view instanceof ViewGroup group) {
            for (var i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    @Test public void start() throws Exception {
        var gateway = install();
        var app = RuntimeEnvironment.getApplication();
        var launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        var activity = Robolectric.buildActivity(Class.forName(launch.getComponent()
                .getClassName()).asSubclass(Activity.class), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Gateway stand-in: " + gateway.url());
        screen(activity).forEach(text -> System.out.println("| " + text));
        gateway.stop();
    }
}
