// Stand-in for the channel to the document UI (the renderer, not part of this project): it logs each call.
package unnamed;

import android.util.Log;

public class Bridge {
    public void call(String method, Object argument, Callback reply) {
        // No UI answers here, so reply is never invoked.
        Log.i("Bridge", method + " " + argument);
    }
}
