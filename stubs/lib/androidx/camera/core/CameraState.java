/* Stand-in for CameraX's CameraState (a device, not served here). */
package androidx.camera.core;

public final class CameraState {
    private final Type type;

    public enum Type { OPEN }

    public abstract static class StateError {
        public abstract int getCode();

        public abstract Throwable getCause();
    }

    public CameraState(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /** The stand-in camera reports an unreadable picture when it is bound, never later. */
    public StateError getError() {
        return null;
    }
}
