/*
 * Prints what trimVideo returns for the file named by the video property, cut between the startMs
 * and endMs properties, in a launched MainActivity.
 */
package tr.com.zalvotia.live;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// mvn -B -q test -Dtest=TrimVideoExample -Dvideo=clip.mp4 -DstartMs=500 -DendMs=2500
@RunWith(RobolectricTestRunner.class)
public class TrimVideoExample {
    @Test
    public void trim() throws Exception {
        System.out.println(MainActivityTest.launch().trimVideo(
                new File(System.getProperty("video")), Long.getLong("startMs"), Long.getLong("endMs")));
    }
}
