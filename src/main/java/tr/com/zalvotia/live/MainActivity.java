/*
 * Cuts a stretch of an H.264 video, with optional AAC audio, into a new MP4 in the app cache. It
 * copies the compressed samples as they are, without decoding or re-encoding them. A first
 * extractor checks the track formats and finds the keyframe where the cut must begin. A second
 * extractor then feeds samples from that keyframe into a MediaMuxer, shifting their timestamps so
 * the output starts at zero. The method returns a map describing the written file, or null when
 * the source cannot be read; unsupported or failed cuts throw, and output written during the copy
 * stage is deleted.
 */
package tr.com.zalvotia.live;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.UUID;

import unnamed.BaseActivity;
import unnamed.KeyValue;
import unnamed.Lists;
import unnamed.Logger;
import unnamed.Maps;
import unnamed.Strings;

public final class MainActivity extends BaseActivity {
    public static final int ZERO = 0;

    public final String videoTrimDir = "arya_live_music/video_trim";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * startMs and endMs are positions in the source in milliseconds; besides returning null for an
     * unreadable file, the method throws IllegalArgumentException, IllegalStateException or
     * IOException.
     */
    public final LinkedHashMap<String, Object> trimVideo(
            File inputFile, long startMs, long endMs) throws IOException {
        if (!inputFile.exists() || !inputFile.isFile() || !inputFile.canRead()) {
            Logger.log("Kaynak video okunamadi.");
            return null;
        }
        // Extractor and muxer timestamps are in microseconds, so 12 500 ms becomes 12 500 000 µs.
        long startUs = startMs * 1000L;
        long endUs = endMs * 1000L;

        MediaExtractor probe = new MediaExtractor();
        int videoTrack = -1;
        int audioTrack = -1;
        try {
            probe.setDataSource(inputFile.getAbsolutePath());
            for (int i = 0; i < probe.getTrackCount(); i++) {
                MediaFormat format = probe.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) mime = "";
                // The first AVC track is taken as video; the first audio track of any type is kept
                // and then must pass the AAC check below.
                if (videoTrack < 0 && mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) videoTrack = i;
                if (audioTrack < 0 && mime.startsWith("audio/")) audioTrack = i;
            }
            if (videoTrack < 0) throw new IllegalArgumentException("Kaynak video H.264 degil.");
            MediaFormat videoFormat = probe.getTrackFormat(videoTrack);
            if (audioTrack >= 0 && !Strings.equal(probe.getTrackFormat(audioTrack).getString(MediaFormat.KEY_MIME), MediaFormat.MIMETYPE_AUDIO_AAC))
                throw new IllegalArgumentException("Kaynak ses AAC degil.");

            // The cut starts at the first keyframe at or after the requested start.
            probe.selectTrack(videoTrack);
            // Only the video track is selected here, so the sample time after the seek is the
            // keyframe's time.
            probe.seekTo(startUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
            long keyframeUs = probe.getSampleTime();
            // A negative time means no keyframe follows the start. At least 0.9 s must remain
            // before the end: with end 10 000 ms, a keyframe at 9 200 000 µs is rejected because
            // it is not below 9 100 000.
            if (keyframeUs < 0 || keyframeUs >= endUs - 900_000) throw new IllegalArgumentException("Kesim icin anahtar kare yok.");
            // Length is capped at 59.7 s from the keyframe: keyframe 3 000 000 and end 90 000 000
            // give stop 62 700 000.
            long stopUs = Math.min(endUs, keyframeUs + 59_700_000);

            // This extractor selects both tracks, so its samples come interleaved from both.
            MediaExtractor copy = new MediaExtractor();
            MediaMuxer muxer = null;
            boolean muxerStarted = false;
            boolean success = false;
            File outputFile = new File(getCacheDir(), "arya_trim_" + UUID.randomUUID() + ".mp4");
            long lastVideoTimeUs = 0;
            int videoSamples = 0;
            int audioSamples = 0;
            try {
                copy.setDataSource(inputFile.getAbsolutePath());
                copy.selectTrack(videoTrack);
                if (audioTrack >= 0) copy.selectTrack(audioTrack);
                // Audio samples earlier than keyframeUs may still be returned after this seek; the
                // loop skips them.
                copy.seekTo(keyframeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                int videoOut = muxer.addTrack(videoFormat);
                int audioOut = audioTrack >= 0 ? muxer.addTrack(copy.getTrackFormat(audioTrack)) : -1;
                int rotation = videoFormat.containsKey(MediaFormat.KEY_ROTATION) ? videoFormat.getInteger(MediaFormat.KEY_ROTATION) : 0;
                // Rotation is passed to the muxer only when it is a right angle.
                if (Lists.of(0, 90, 180, 270).contains(rotation)) muxer.setOrientationHint(rotation);
                muxer.start();
                // Tracks must be added before start(); the flag lets the finally block stop a
                // started muxer.
                muxerStarted = true;
                // The sample buffer holds at least 4 MiB, grows to the largest declared input
                // size, and anything above 24 MiB is rejected.
                int maxInput = 4 * 1024 * 1024;
                for (int track : Lists.of(videoTrack, audioTrack)) {
                    if (track >= 0) {
                        MediaFormat format = copy.getTrackFormat(track);
                        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) maxInput = Math.max(maxInput, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
                if (maxInput > 24 * 1024 * 1024) throw new IllegalArgumentException("Buyuk video karesi.");
                ByteBuffer buffer = ByteBuffer.allocateDirect(maxInput);
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // Last written output time per slot, 0 for video and 1 for audio.
                long[] lastOutputUs = {-1, -1};
                while (true) {
                    int track = copy.getSampleTrackIndex();
                    if (track < 0) break;
                    long timeUs = copy.getSampleTime();
                    // Copying of every track ends at the first sample, from any track, at or past
                    // stopUs.
                    if (timeUs >= stopUs) break;
                    if (timeUs < keyframeUs) { copy.advance(); continue; }
                    int outTrack = track == videoTrack ? videoOut : track == audioTrack ? audioOut : -1;
                    if (outTrack < 0) { copy.advance(); continue; }
                    int slot = track == videoTrack ? 0 : 1;
                    // Times are made relative to the keyframe: a sample at 3 040 000 with keyframe
                    // 3 000 000 is written at 40 000.
                    long outputTimeUs = timeUs - keyframeUs;
                    // Skip audio samples whose timestamps do not increase; video comes in decode
                    // order, where B-frames go back in time.
                    if (slot == 1 && outputTimeUs <= lastOutputUs[slot]) { copy.advance(); continue; }
                    buffer.clear();
                    int size = copy.readSampleData(buffer, ZERO);
                    if (size < ZERO) break;
                    info.set(ZERO, size, outputTimeUs, copy.getSampleFlags());
                    muxer.writeSampleData(outTrack, buffer, info);
                    lastOutputUs[slot] = outputTimeUs;
                    // The maximum is kept because video arrives in decode order, where the last
                    // sample is not always the latest.
                    if (slot == 0) { videoSamples++; lastVideoTimeUs = Math.max(lastVideoTimeUs, outputTimeUs); } else audioSamples++;
                    copy.advance();
                }
                // Fewer than two copied video samples fails the cut, and the finally block removes
                // the file.
                if (videoSamples < 2) throw new IllegalArgumentException("Video karesi kopyalanamadi.");
                muxer.stop();
                muxer.release();
                // Latest video timestamp plus an allowance for the last frame.
                long durationMs = lastVideoTimeUs / 1000 + 40;
                // The 60 000 ms ceiling sits above the longest result, 59 700 + 40 ms; files under
                // 1024 bytes are rejected.
                if (durationMs < 900 || 60_000 < durationMs || !outputFile.exists() || outputFile.length() < 1024)
                    throw new IllegalStateException("Cikti dosyasi dogrulanamadi.");
                // Once set, the finally block keeps the output file instead of deleting it.
                success = true;
                // keyframeAdjustedMs reports where in the source the cut really began, which can
                // be later than startMs.
                KeyValue[] entries = new KeyValue[] {
                        new KeyValue("outputPath", outputFile.getAbsolutePath()),
                        new KeyValue("durationMs", durationMs),
                        new KeyValue("outputBytes", outputFile.length()),
                        new KeyValue("videoCodec", "h264"),
                        new KeyValue("keyframeAdjustedMs", keyframeUs / 1000),
                        new KeyValue("videoFrames", videoSamples),
                        new KeyValue("audioFrames", audioSamples)
                };
                LinkedHashMap<String, Object> result = new LinkedHashMap<>(Maps.mapCapacity(entries.length));
                // LinkedHashMap keeps the entries' order.
                for (int index = 0; index < entries.length; index++) {
                    KeyValue entry = entries[index];
                    result.put((String) entry.key, entry.value);
                }
                return result;
            } finally {
                // Each cleanup call has its own catch, so a failure in one does not skip the later
                // ones.
                try { copy.release(); } catch (Exception ignored) {}
                if (muxerStarted && muxer != null) try { muxer.stop(); } catch (Exception ignored) {}
                if (muxer != null) try { muxer.release(); } catch (Exception ignored) {}
                if (!success) outputFile.delete();
            }
        } finally {
            // The probe extractor is released on every exit, including the format checks that
            // throw before the copy begins.
            try { probe.release(); } catch (Exception ignored) {}
        }
    }
}
