package unnamed;

import java.io.Closeable;

public final class CloseHelpers {
    /**
     * Closes, keeping a close failure as suppressed by the given error.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        }
        catch (Throwable closeError) {
            // The close failure never replaces cause; it is only attached as suppressed.
            cause.addSuppressed(closeError);
        }
    }
}
