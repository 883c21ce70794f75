/*
 * Robolectric tests that drive MainActivity against a gateway started by Start.install before each
 * test. Each test takes a fresh pairing QR from it and splits it, so qr[2] is the pairing code and
 * qr[3] the recovery key. The activity is reached either by scanning a picture, whose file path is
 * put in the camera.picture system property, or through provisioning extras handed to
 * ProvisioningActivity, and it is then driven by clicking buttons by label. Gateway answers arrive
 * on other threads, so await idles the main looper and polls until a condition holds.
 */
package hr.dravelor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;

import hr.dravelor.android.host.GatewayServer;
import hr.dravelor.android.host.Start;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests read the activity's results through their own gate and store built on the
     * application context.
     */
    private final GateController gate = new GateController(app);
    private final DeviceStore store = new DeviceStore(app);
    private GatewayServer gateway;
    private String[] qr;
    private MainActivity activity;

    @Before public void install() throws Exception {
        gateway = Start.install();
        // split takes a regex, so the pipe is escaped; a bare "|" would split between every
        // character.
        qr = gateway.pairingQr().split("\\|");
    }

    @After public void stop() {
        gateway.stop();
        // Cleared so that a later test does not scan this test's picture.
        System.clearProperty("camera.picture");
    }

    /**
     * Up to 500 rounds with 10 ms sleeps, roughly five seconds plus idle time, before failing.
     * Each round runs the main-looper work, which includes the task listeners that MainActivity
     * posts through its main executor.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (var tries = 0; tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    private void awaitText(String text) throws InterruptedException {
        await(() -> Start.screen(activity).contains(text));
    }

    private void click(String label) {
        // Only the first button whose text equals the label is clicked.
        for (var view : activity.getWindow().getDecorView().getTouchables()) {
            if (view instanceof Button button && label.contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        }
        fail("no button " + label);
    }

    private void type(String text) {
        for (var view : activity.getWindow().getDecorView().getTouchables()) {
            // Sets every EditText; MainActivity has only the recovery key field.
            if (view instanceof EditText field) field.setText(text);
        }
    }

    private void scan(String text) throws Exception {
        // Each module of the 300x300 matrix becomes one pixel: black (0) where set, white
        // (0xffffff) elsewhere.
        var matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        var picture = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (var y = 0; y < 300; y++) {
            for (var x = 0; x < 300; x++) picture.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
        }
        var file = File.createTempFile("pairing", ".png");
        file.deleteOnExit();
        ImageIO.write(picture, "png", file);
        // The picture path is set before the activity is built and the scan button clicked, since
        // this property is how the test supplies the camera picture.
        System.setProperty("camera.picture", file.getPath());
        // setup runs onCreate through onResume, so the resume's own session check also runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click("Skeniraj QR za uparivanje");
    }

    /** Keeps the provisioning extras with this code, as the device owner does, and starts the app. */
    private void provisionAndStart(String code) throws Exception {
        var extras = new PersistableBundle();
        // The same gateway as in pairingQr's text; ProvisioningTest shows that extras naming
        // another gateway are not kept.
        extras.putString(ProvisioningPairing.URL, "https://gateway.example");
        extras.putString(ProvisioningPairing.CODE, code);
        extras.putString(ProvisioningPairing.RECOVERY, qr[3]);
        Robolectric.buildActivity(ProvisioningActivity.class,
                new Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE).putExtra(
                        DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras))
                .setup();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void pairFromExtras() throws Exception {
        provisionAndStart(qr[2]);
        // Pairing finishes on a network thread, so the test waits for the store rather than for a
        // screen text.
        await(store::paired);
    }

    private void grant() throws Exception {
        // Grants a 60 s session, then asks for it through the button and waits until the gate is
        // no longer blocked.
        gateway.grant(qr[2], 60_000);
        click("Provjeri sesiju");
        await(() -> !gate.blocked());
    }

    private boolean lockTaskPermitted() {
        return app.getSystemService(DevicePolicyManager.class).isLockTaskPermitted(
                app.getPackageName());
    }

    @Test public void scanningThePairingQrPairsAndLocks() throws Exception {
        scan(String.join("|", qr));
        awaitText("Uređaj je uparen.");
        assertEquals(gateway.token(qr[2]), store.token());
        assertTrue(gate.enabled());
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED,
                app.getSystemService(ActivityManager.class).getLockTaskModeState());
    }

    @Test public void scannerRefusesAForeignQrAndReportsMissingFrames() throws Exception {
        scan("https://example.com");
        awaitText("Očitan je drugi QR. Skeniraj veliki Android QR na stranici Uređaji.");
        click("Zatvori skener");
        System.clearProperty("camera.picture");
        click("Skeniraj QR za uparivanje");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        awaitText("Kamera prikazuje sliku, ali Android ne šalje kadrove skeneru.");
    }

    @Test public void pairsFromTheKeptProvisioningExtras() throws Exception {
        pairFromExtras();
        assertEquals(gateway.token(qr[2]), store.token());
        assertTrue(gate.blocked());
        assertNull(ProvisioningPairing.pending(app).getString(ProvisioningPairing.CODE, null));
    }

    @Test public void refusedOrUnreachableGatewayLeavesTheDeviceUnpaired() throws Exception {
        // A code of the usual 43 characters that the gateway never issued, so the answer is a
        // refusal rather than a network error.
        provisionAndStart("u".repeat(43));
        awaitText("Gateway je odbio kod za uparivanje. Izradi novi QR u panelu.");
        // Nothing is expected to listen on loopback port 1, so the connection fails. The refused
        // code is still kept, so the next resume tries it again and reaches this other message.
        System.setProperty("gateway.url", "http://127.0.0.1:1");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitText("Gateway nije dostupan. Pokušaj ponovno.");
        assertFalse(store.paired());
        assertFalse(gate.enabled());
    }

    @Test public void grantReleasesTheLockUntilTheGatewayEndsIt() throws Exception {
        pairFromExtras();
        grant();
        assertFalse(lockTaskPermitted());
        var alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // After a grant, the next scheduled alarm carries the RELOCK action.
        assertEquals("hr.dravelor.android.RELOCK", shadowOf(alarms.peekNextScheduledAlarm()
                .operation).getSavedIntent().getAction());

        // Ending the session makes the next check answer {}, which clears the stored session,
        // blocks the gate again and leaves no alarm.
        gateway.end(qr[2]);
        click("Provjeri sesiju");
        await(gate::blocked);
        assertNull(store.session());
        assertTrue(lockTaskPermitted());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test public void relockAlarmAndRebootBlockTheDeviceAgain() throws Exception {
        pairFromExtras();
        grant();
        var alarms = shadowOf(app.getSystemService(AlarmManager.class));
        var shell = shadowOf(app);
        shell.clearNextStartedActivities();

        // An early alarm is armed again for the same deadline and starts nothing.
        var alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shell.getNextStartedActivity());
        assertEquals(alarm.getTriggerAtMs(), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Moves the clock forward by exactly the time left, so the next firing is no longer early
        // and starts MainActivity.
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.getTriggerAtMs()
                - SystemClock.elapsedRealtime()));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(),
                shell.getNextStartedActivity().getComponent().getClassName());

        grant();
        // A boot after a fresh grant blocks the device again, forgets the session and starts
        // MainActivity.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gate.blocked());
        assertNull(store.session());
        assertEquals(MainActivity.class.getName(),
                shell.getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void recoveryKeyTurnsTheGateOff() throws Exception {
        pairFromExtras();
        // The first click has an empty field, so only the prompt appears and the gate is left
        // alone.
        click("Isključi zaštitu");
        awaitText("Upiši ključ za oporavak.");
        // A key of plausible length that does not match is rejected and leaves the gate enabled.
        type("w".repeat(43));
        click("Isključi zaštitu");
        awaitText("Ključ za oporavak nije ispravan.");
        assertTrue(gate.enabled());
        type(qr[3]);
        click("Isključi zaštitu");
        awaitText("Zaštita je isključena.");
        assertFalse(gate.enabled());
        assertFalse(lockTaskPermitted());
    }
}
