package tr.com.zalvotia.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// clip.mp4: H.264 10 fps with keyframes at 0, 1, 2 and 3 s (the last frame), AAC 8 kHz (128 ms frames).
@RunWith(RobolectricTestRunner.class)
public class TrimVideoTest {
    private final MainActivity activity = MainActivityTest.launch();

    private static File clip(String name) {
        return new File("src/test/resources/clips/" + name);
    }

    private void assertFails(String name, long startMs, long endMs, String message) throws Exception {
        try {
            activity.trimVideo(clip(name), startMs, endMs);
            fail();
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
        assertArrayEquals(new String[0], activity.getCacheDir().list((dir, file) -> file.startsWith("arya_trim_")));
    }

    @Test
    public void cutStartsAtNextKeyframe() throws Exception {
        Map<String, Object> result = activity.trimVideo(clip("clip.mp4"), 700, 2500);
        assertArrayEquals(new String[] {"outputPath", "durationMs", "outputBytes", "videoCodec",
                "keyframeAdjustedMs", "videoFrames", "audioFrames"}, result.keySet().toArray());
        File output = new File((String) result.get("outputPath"));
        assertEquals(activity.getCacheDir(), output.getParentFile());
        assertTrue(output.getName().matches("arya_trim_[-0-9a-f]{36}\\.mp4"));
        // Video frames 1.0 s to 2.4 s, audio frames 1.024 s to 2.432 s.
        assertEquals(1440L, result.get("durationMs"));
        assertEquals(output.length(), result.get("outputBytes"));
        assertEquals("h264", result.get("videoCodec"));
        assertEquals(1000L, result.get("keyframeAdjustedMs"));
        assertEquals(15, result.get("videoFrames"));
        assertEquals(12, result.get("audioFrames"));
    }

    // bframes.mp4: H.264 10 fps with B-frames, keyframes at 0.2, 1.2 and 2.2 s, no audio.
    @Test
    public void bFramesAreKept() throws Exception {
        Map<String, Object> result = activity.trimVideo(clip("bframes.mp4"), 700, 2200);
        // Frames 1.2 s to 2.1 s, in decode order the last at 2.0 s.
        assertEquals(10, result.get("videoFrames"));
        assertEquals(940L, result.get("durationMs"));
    }

    @Test
    public void missingFileAnswersNull() throws Exception {
        assertNull(activity.trimVideo(clip("missing.mp4"), 0, 2000));
        assertEquals("Kaynak video okunamadi.", ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1).msg);
    }

    @Test
    public void rejectedSourcesAndCuts() throws Exception {
        assertFails("mpeg4.mp4", 0, 2000, "Kaynak video H.264 degil.");
        assertFails("ac3.mp4", 0, 2000, "Kaynak ses AAC degil.");
        // The keyframe at 2 s is less than 0.9 s before 2.8 s.
        assertFails("clip.mp4", 1500, 2800, "Kesim icin anahtar kare yok.");
        // The cut from the keyframe at 3 s holds that one frame only.
        assertFails("clip.mp4", 2500, 9000, "Video karesi kopyalanamadi.");
    }
}
