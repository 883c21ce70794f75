/*
 * Stand-in for CameraX's ImageAnalysis (a device, not served here). The camera's frames come from
 * the picture named by the system property camera.picture, read into a Y plane. A new frame goes
 * out only after the previous one is closed, so one frame at most is ever waiting; with no picture
 * no frame goes out. Every frame is YUV_420_888 with the picture's size, whatever is asked for.
 */
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1;
    /** About what a camera delivers in a second; it keeps the main looper from spinning. */
    private static final long FRAME_INTERVAL_MS = 100;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Executor executor;
    private Analyzer analyzer;
    private byte[] luma;
    private int width;
    private int height;
    private boolean bound;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void clearAnalyzer() {
        analyzer = null;
    }

    @Override public void bind() throws IOException {
        var name = System.getProperty("camera.picture");
        if (name == null) return;
        var picture = ImageIO.read(new File(name));
        if (picture == null) throw new IOException("Not a picture: " + name);
        width = picture.getWidth();
        height = picture.getHeight();
        luma = new byte[width * height];
        for (var y = 0; y < height; y++) {
            for (var x = 0; x < width; x++) {
                var rgb = picture.getRGB(x, y);
                luma[y * width + x] = (byte) ((299 * (rgb >> 16 & 0xff)
                        + 587 * (rgb >> 8 & 0xff) + 114 * (rgb & 0xff)) / 1000);
            }
        }
        bound = true;
        handler.post(this::send);
    }

    @Override public void unbind() {
        bound = false;
    }

    private void send() {
        var target = analyzer;
        if (!bound || target == null) return;
        var frame = new Frame();
        executor.execute(() -> target.analyze(frame));
    }

    private final class Frame extends Image implements ImageProxy, ImageInfo {
        private final long timestamp = System.nanoTime();
        private boolean closed;

        @Override public Image getImage() {
            return this;
        }

        @Override public ImageInfo getImageInfo() {
            return this;
        }

        @Override public int getRotationDegrees() {
            return 0;
        }

        @Override public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override public int getWidth() {
            return width;
        }

        @Override public int getHeight() {
            return height;
        }

        @Override public long getTimestamp() {
            return timestamp;
        }

        @Override public int getTransform() {
            return 0;
        }

        @Override public int getScalingMode() {
            return 0;
        }

        /** The Y plane alone: the chroma planes carry nothing a QR decoder reads. */
        @Override public Plane[] getPlanes() {
            return new Plane[] {new Plane() {
                @Override public int getRowStride() {
                    return width;
                }

                @Override public int getPixelStride() {
                    return 1;
                }

                @Override public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(luma).asReadOnlyBuffer();
                }
            }};
        }

        @Override public void close() {
            if (closed) return;
            closed = true;
            handler.postDelayed(ImageAnalysis.this::send, FRAME_INTERVAL_MS);
        }
    }

    public static final class Builder {
        public Builder setResolutionSelector(ResolutionSelector selector) {
            return this;
        }

        public Builder setOutputImageFormat(int format) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
