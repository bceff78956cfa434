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
    @Test
    public void launcherIntentOpensMainActivity() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("tr.com.zalvotia.live");
        assertEquals("tr.com.zalvotia.live.MainActivity", intent.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(MainActivity.class, intent).setup().get().isResumed());
    }
}
