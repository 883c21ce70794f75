/*
 * Stand-in for ML Kit's BarcodeScanner, whose decoder is native Android code that cannot load
 * here: it hands the frame's Y plane to ZXing and finds every QR code in it. QR is the only format
 * it reads; all potential barcodes makes ZXing try harder. The raw bytes are the QR's byte-mode
 * data, or null when it holds none.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class BarcodeScanner implements Closeable {
    private final boolean readsQr;
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private boolean closed;

    BarcodeScanner(BarcodeScannerOptions options) {
        readsQr = (options.formats & Barcode.FORMAT_QR_CODE) != 0;
        if (options.allPotentialBarcodes) hints.put(DecodeHintType.TRY_HARDER, true);
    }

    public Task<List<Barcode>> process(InputImage input) {
        if (closed) return Tasks.forException(new IllegalStateException("Scanner is closed"));
        var found = new ArrayList<Barcode>();
        if (!readsQr) return Tasks.forResult(found);
        try {
            var image = input.getMediaImage();
            var plane = image.getPlanes()[0];
            var buffer = plane.getBuffer();
            var luma = new byte[buffer.remaining()];
            buffer.get(luma);
            var source = new PlanarYUVLuminanceSource(luma, plane.getRowStride(),
                    image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
            for (var result : new QRCodeMultiReader()
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints)) {
                found.add(new Barcode(result.getText(), rawBytes(result)));
            }
        } catch (NotFoundException none) {
            // A frame without a QR code is an empty result, not an error.
        } catch (RuntimeException error) {
            return Tasks.forException(error);
        }
        return Tasks.forResult(found);
    }

    @SuppressWarnings("unchecked")
    private static byte[] rawBytes(Result result) {
        var metadata = result.getResultMetadata();
        var segments = metadata == null ? null
                : (List<byte[]>) metadata.get(ResultMetadataType.BYTE_SEGMENTS);
        if (segments == null) return null;
        var bytes = new ByteArrayOutputStream();
        segments.forEach(bytes::writeBytes);
        return bytes.toByteArray();
    }

    @Override public void close() {
        closed = true;
    }
}
