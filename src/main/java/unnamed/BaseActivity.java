package unnamed;

import android.app.Activity;

/**
 * Empty abstract base of the app's activities.
 */
public abstract class BaseActivity
extends Activity {
}
