/*
 * Shows a close button, a status line and a camera preview, and reads QR codes from the back
 * camera until one yields a pairing. start creates the ML Kit decoder, then binds preview and
 * analysis to the activity's lifecycle once the camera provider is ready. Frames reach readFrame
 * on the main executor and are decoded one at a time. acceptBarcodes hands the first PairingQr
 * that parses to the callback, after which frames are dropped. Camera state changes drive the
 * status text and a four-second watch for frames that never arrive. close stops analysis and frees
 * camera and decoder, waiting for a decode still in flight.
 */
package hr.dravelor.android;

import android.media.Image;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.json.JSONException;

/**
 * Camera view that scans QR codes and hands over the first valid pairing QR.
 * CameraX delivers frames for analysis on the main executor.
 */
final class QrScanner {
    private static final String TAG = "DraveLorScanner";
    private final ComponentActivity activity;
    private final Consumer<PairingQr> onPairingCode;
    private final Executor mainExecutor;
    private final LinearLayout layout;
    private final TextView status;
    private final PreviewView viewfinder;
    /**
     * Posted when the camera opens with no frame yet; reportMissingFrame rechecks the flags
     * because a frame or close may come while it waits.
     */
    private final Runnable frameTimeout = this::reportMissingFrame;
    private final Observer<CameraState> cameraObserver = this::onCameraState;
    private ProcessCameraProvider provider;
    private LiveData<CameraState> cameraState;
    private Preview preview;
    private ImageAnalysis analysis;
    private BarcodeScanner decoder;
    /**
     * Set by the first analyzed frame; it cancels and suppresses the missing-frame message.
     */
    private boolean receivedFrame;
    /**
     * Set once a pairing is handed over; later frames are closed unread.
     */
    private boolean accepted;
    /**
     * Set by any decoder or camera failure; later frames are closed unread and the status keeps
     * the error text.
     */
    private boolean failed;
    /**
     * Set by close; after it, callbacks only release the camera.
     */
    private boolean closed;
    /**
     * True while a decode holds a frame open; close then leaves releasing the camera to that
     * decode's listener.
     */
    private boolean processingFrame;

    QrScanner(ComponentActivity activity, Consumer<PairingQr> onPairingCode,
              Runnable onClose) {
        this.activity = activity;
        this.onPairingCode = onPairingCode;
        mainExecutor = ContextCompat.getMainExecutor(activity);

        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // On Android 15 and later, pad the scanner by the system bars and cutouts.
        layout.setOnApplyWindowInsetsListener((target, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                var bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                target.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            }
            return insets;
        });

        var close = new Button(activity);
        close.setText("Zatvori skener");
        close.setOnClickListener(button -> onClose.run());
        layout.addView(close);

        status = new TextView(activity);
        status.setText("Pokretanje kamere…");
        // A polite live region lets accessibility services announce each status change.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        layout.addView(status);

        viewfinder = new PreviewView(activity);
        // COMPATIBLE mode renders the preview through a TextureView.
        viewfinder.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        viewfinder.setScaleType(PreviewView.ScaleType.FIT_CENTER);
        // Height 0 with weight 1 makes the preview fill the space left below the button and
        // status.
        layout.addView(viewfinder, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1));
    }

    LinearLayout view() {
        return layout;
    }

    void start() {
        try {
            // Potential barcodes are also returned when they cannot be decoded, so their raw bytes
            // and text can be null.
            var decoderOptions = new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .enableAllPotentialBarcodes()
                    .build();
            decoder = BarcodeScanning.getClient(decoderOptions);
        } catch (RuntimeException error) {
            // With no decoder the camera is never started, and the status keeps this message.
            failed = true;
            Log.w(TAG, "Could not initialize barcode scanner", error);
            status.setText("Dekoder QR koda nije se pokrenuo.");
            return;
        }

        ListenableFuture<ProcessCameraProvider> pending =
                ProcessCameraProvider.getInstance(activity);
        pending.addListener(() -> {
            // The provider can arrive after close or after the activity is destroyed; binding is
            // skipped then.
            if (closed || activity.isDestroyed()) return;
            try {
                provider = pending.get();
                preview = new Preview.Builder().build();
                preview.setSurfaceProvider(viewfinder.getSurfaceProvider());

                // Analyze frames near 1280x720, keeping only the latest one.
                var imageSize = new ResolutionSelector.Builder()
                        .setAspectRatioStrategy(
                                AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
                        .setResolutionStrategy(new ResolutionStrategy(
                                new Size(1280, 720),
                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                        .build();
                analysis = new ImageAnalysis.Builder()
                        .setResolutionSelector(imageSize)
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                // Frames are analyzed on the main executor, the same one that runs the decode
                // listeners and provider callback.
                analysis.setAnalyzer(mainExecutor, this::readFrame);
                // Binding to the activity's lifecycle lets CameraX stop and restart the camera
                // with it.
                var camera = provider.bindToLifecycle(
                        activity,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        analysis);
                // Watch the camera state to report errors and frames that never arrive.
                cameraState = camera.getCameraInfo().getCameraState();
                cameraState.observe(activity, cameraObserver);
            } catch (InterruptedException error) {
                // Restores the interrupt flag before reporting the failure.
                Thread.currentThread().interrupt();
                cameraFailed(error);
            } catch (Exception error) {
                cameraFailed(error);
            }
        }, mainExecutor);
    }

    private void onCameraState(CameraState state) {
        if (closed || failed) return;
        // Each OPEN before the first frame restarts the four-second timer, removing any pending
        // one first.
        if (state.getType() == CameraState.Type.OPEN && !receivedFrame) {
            status.setText("Kamera je otvorena. Čekam kadar za analizu…");
            layout.removeCallbacks(frameTimeout);
            layout.postDelayed(frameTimeout, 4000);
        }
        var error = state.getError();
        // Camera errors are shown without setting failed, so frames that still arrive are
        // analyzed.
        if (error != null) {
            Log.w(TAG, "Camera state error " + error.getCode(), error.getCause());
            status.setText("Android prijavljuje grešku kamere ("
                    + error.getCode() + ").");
        }
    }

    private void reportMissingFrame() {
        if (closed || receivedFrame || failed) return;
        Log.w(TAG, "Camera opened without delivering a frame for analysis");
        status.setText("Kamera prikazuje sliku, ali Android ne šalje kadrove skeneru.");
    }

    private void readFrame(ImageProxy frame) {
        // Skipped frames must still be closed; with KEEP_ONLY_LATEST an unclosed frame holds back
        // every newer one.
        if (closed || accepted || failed) {
            frame.close();
            return;
        }
        if (!receivedFrame) {
            receivedFrame = true;
            layout.removeCallbacks(frameTimeout);
            status.setText("Skener prima kadrove. Tražim QR kod…");
        }
        try {
            Image image = frame.getImage();
            // A frame without a media image counts as a decoder error and stops analysis.
            if (image == null) throw new IllegalStateException("Camera frame has no media image");
            // The frame stays open until the decoder finishes, so no newer
            // frame is analyzed in the meantime.
            var input = InputImage.fromMediaImage(image,
                    frame.getImageInfo().getRotationDegrees());
            processingFrame = true;
            decoder.process(input)
                    .addOnCompleteListener(mainExecutor, task -> {
                        // The frame is closed first so analysis can move on; if close ran during
                        // the decode, this listener releases the camera.
                        frame.close();
                        processingFrame = false;
                        if (closed) {
                            releaseCamera();
                        } else if (task.isSuccessful()) {
                            acceptBarcodes(task.getResult());
                        } else {
                            reportDecoderError(task.getException());
                        }
                    });
        } catch (RuntimeException error) {
            // A synchronous failure closes the frame here, since no completion listener will.
            frame.close();
            processingFrame = false;
            reportDecoderError(error);
        }
    }

    private void acceptBarcodes(List<Barcode> barcodes) {
        // An empty result leaves the status unchanged.
        if (barcodes.isEmpty()) return;
        // firstProblem ends as the outcome of the last QR-format code: the JSON message once such
        // a code is seen, replaced by the thrown message on IllegalArgumentException. Example: one
        // code for another gateway shows the gateway mismatch message.
        var firstProblem = "QR je pronađen. Čitam njegov sadržaj…";
        for (var barcode : barcodes) {
            if (barcode.getFormat() != Barcode.FORMAT_QR_CODE) continue;
            firstProblem = "Očitan je neispravan JSON QR. Skeniraj veliki Android QR na stranici Uređaji.";
            try {
                var pairing = PairingQr.fromBarcode(barcode.getRawBytes(), barcode.getRawValue());
                // accepted is set before the callback so frames decoded after this one are
                // dropped.
                accepted = true;
                onPairingCode.accept(pairing);
                return;
            } catch (JSONException ignored) {
                // Keep trying any other code in the same camera frame.
            } catch (IllegalArgumentException error) {
                firstProblem = error.getMessage();
            }
        }
        // Status and log only change when the message differs, so one rejected code is not logged
        // on every frame; only lengths are logged, not the content.
        if (!firstProblem.contentEquals(status.getText())) {
            var first = barcodes.get(0);
            var raw = first.getRawBytes();
            var value = first.getRawValue();
            Log.d(TAG, "QR not accepted: rawBytes=" + (raw == null ? 0 : raw.length)
                    + ", rawTextChars=" + (value == null ? 0 : value.length()));
            status.setText(firstProblem);
        }
    }

    private void reportDecoderError(Exception error) {
        // A decoder failure ends this scanner's analysis; every later frame is closed unread.
        failed = true;
        Log.w(TAG, "Barcode analysis failed", error);
        status.setText("Kadrovi stižu, ali dekoder ih ne može obraditi. Zatvori skener i pokušaj ponovno.");
    }

    private void cameraFailed(Exception error) {
        failed = true;
        Log.w(TAG, "QR camera failed", error);
        status.setText("Kamera se nije mogla otvoriti. Zatvori skener i pokušaj ponovno.");
    }

    void close() {
        // Repeated calls do nothing.
        if (closed) return;
        closed = true;
        layout.removeCallbacks(frameTimeout);
        if (cameraState != null) cameraState.removeObserver(cameraObserver);
        // Stop admitting new frames before unbinding. A decode already in
        // flight releases the camera once it has closed its frame.
        if (analysis != null) analysis.clearAnalyzer();
        // Stops new frames first; a decode in flight releases the camera after closing its frame.
        if (!processingFrame) releaseCamera();
    }

    private void releaseCamera() {
        // analysis is only set after provider, so a non-null analysis means provider is set too.
        if (analysis != null) provider.unbind(preview, analysis);
        if (decoder != null) decoder.close();
    }

}
