// Stand-in for the device's MediaExtractor under Robolectric: mp4parser reads the MP4's tracks.
package shadows;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.mp4parser.boxes.iso14496.part12.CompositionTimeToSample;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ShadowMediaExtractor {
    private List<Track> tracks;
    // Each track's sample presentation times in µs, in decode order.
    private long[][] times;
    // Each selected track and the index of its next sample.
    private final TreeMap<Integer, Integer> cursors = new TreeMap<>();

    @Implementation
    protected void setDataSource(String path) throws IOException {
        // Reads the file through mp4parser, so only a local MP4 path works, unlike Android's
        // MediaExtractor, which also takes other containers and URLs.
        tracks = MovieCreator.build(path).getTracks();
        times = new long[tracks.size()][];
        for (int track = 0; track < tracks.size(); track++) {
            long[] durations = tracks.get(track).getSampleDurations();
            long timescale = tracks.get(track).getTrackMetaData().getTimescale();
            List<CompositionTimeToSample.Entry> offsets = tracks.get(track).getCompositionTimeEntries();
            int[] offset = offsets == null || offsets.isEmpty() ? new int[durations.length] : CompositionTimeToSample.blowupCompositionTimes(offsets);
            times[track] = new long[durations.length];
            long ticks = 0;
            for (int i = 0; i < durations.length; i++) {
                times[track][i] = (ticks + offset[i]) * 1_000_000 / timescale;
                ticks += durations[i];
            }
        }
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        Track track = tracks.get(index);
        String type = track.getSampleEntries().get(0).getType();
        String mime = type.equals("avc1") || type.equals("avc3") ? MediaFormat.MIMETYPE_VIDEO_AVC
                : type.equals("mp4a") ? MediaFormat.MIMETYPE_AUDIO_AAC
                : (track.getHandler().equals("vide") ? "video/" : "audio/") + type;
        // The format carries only the MIME type, unlike Android, which also fills in keys such as
        // duration, dimensions or sample rate.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        cursors.put(index, 0);
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (int track : cursors.keySet()) {
            int count = times[track].length;
            // Any mode other than next or previous sync leaves the track at its first sample,
            // unlike Android, where SEEK_TO_CLOSEST_SYNC goes to the nearest sync sample.
            int found = mode == MediaExtractor.SEEK_TO_NEXT_SYNC ? count : 0;
            for (int i = 0; i < count; i++) {
                if (!isSync(track, i)) continue;
                long time = times[track][i];
                if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC && time >= timeUs) { found = i; break; }
                if (mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC && time <= timeUs) found = i;
            }
            cursors.put(track, found);
        }
    }

    // The selected track whose next sample comes first, or -1 when all are read.
    @Implementation
    protected int getSampleTrackIndex() {
        int next = -1;
        for (int track : cursors.keySet()) {
            int sample = cursors.get(track);
            if (sample < times[track].length && (next < 0 || times[track][sample] < times[next][cursors.get(next)])) next = track;
        }
        return next;
    }

    @Implementation
    protected long getSampleTime() {
        int track = getSampleTrackIndex();
        return track < 0 ? -1 : times[track][cursors.get(track)];
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int track = getSampleTrackIndex();
        if (track < 0) return -1;
        ByteBuffer data = tracks.get(track).getSamples().get(cursors.get(track)).asByteBuffer();
        int size = data.remaining();
        buffer.position(offset);
        buffer.put(data).flip().position(offset);
        return size;
    }

    @Implementation
    protected int getSampleFlags() {
        int track = getSampleTrackIndex();
        return track < 0 ? -1 : isSync(track, cursors.get(track)) ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected boolean advance() {
        int track = getSampleTrackIndex();
        if (track < 0) return false;
        cursors.put(track, cursors.get(track) + 1);
        return getSampleTrackIndex() >= 0;
    }

    private boolean isSync(int track, int sample) {
        long[] sync = tracks.get(track).getSyncSamples();
        return sync == null || Arrays.binarySearch(sync, sample + 1) >= 0;
    }
}
