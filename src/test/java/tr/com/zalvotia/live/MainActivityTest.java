/*
 * Launches MainActivity under Robolectric the way the launcher would and checks that it reaches
 * the resumed state; launch() is shared by the trim tests and example.
 */
package tr.com.zalvotia.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Opens the activity as Android does, from the package's launcher intent.
    static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("tr.com.zalvotia.live");
        // Fails early if the manifest's launcher entry points at another class, before any
        // activity is built.
        assertEquals("tr.com.zalvotia.live.MainActivity", intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the returned activity is already resumed.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void launcherIntentOpensMainActivity() {
        assertTrue(launch().isResumed());
    }
}
