/*
 * Common abstract parent for activities, adding nothing to Activity itself.
 */
package unnamed;

import android.app.Activity;

public abstract class BaseActivity extends Activity {
}
