/*
 * Plays one audio source between a cue start and a cue end, decoding it on a background thread
 * with MediaExtractor and MediaCodec. setSource converts its millisecond arguments to microseconds
 * and calls start, which stops any earlier thread and runs run on a new one; run opens the first
 * audio track, loops decodeStep until reachedEnd or stopRequested, then releases everything. Each
 * step queues input only while the decoded span stays less than 75 ms ahead of elapsed wall time,
 * passes decoded output through audioSink.e, and hands any non-empty result to player.k. pause,
 * resume and seekTo only set fields that the decode loop reads at its next step, and the listener
 * is called back from the decode thread.
 */
package com.talvafen.panther.sdk.audioengine;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.talvafen.panther.sdk.feature.player.cast.BALCastPlayerManager;

import java.nio.ByteBuffer;

import timber.log.Timber;

import unnamed.ce;
import unnamed.rp3;

/**
 * Implements Runnable so that run is the body of the thread created by start; each call to start
 * creates a new thread.
 */
public class AudioDecoder implements Runnable {

    /**
     * Decode-ahead margin in microseconds, 75 ms; it is also subtracted from the start clock when
     * the first sample arrives, so playback counts as already 75 ms in.
     */
    public static final int AHEAD_TIME_US = 75000;
    /**
     * Timeouts are in microseconds (1 ms for input, 10 ms for output), so a single step blocks for
     * at most about 11 ms in the codec.
     */
    public static final int INPUT_TIMEOUT_US = 1000;
    public static final int OUTPUT_TIMEOUT_US = 10000;

    public static final String TAG = "AE.AudioDecoder";

    public final rp3 player;
    public Context context;

    public final BALCastPlayerManager castManager;

    public String sourceUrl;
    /**
     * Microseconds of source time, because setSource multiplies its millisecond argument by 1000.
     */
    public long cueStartTime;
    /**
     * Milliseconds relative to the cue start; null means no seek is waiting.
     */
    public Long pendingSeek;
    /**
     * Microseconds, compared directly against extractor sample times.
     */
    public long cueEndTime = 0L;
    /**
     * Microseconds; run lowers it to the track's own duration when that is shorter.
     */
    public long totalDuration = 0L;
    public float volume;
    public boolean playing;
    public boolean stopRequested;
    public boolean reachedEnd = false;
    /**
     * Ensures onPlayBackEnded fires at most once per run, which resets it.
     */
    public boolean endNotified = false;
    public MediaExtractor extractor = null;
    public MediaCodec codec = null;
    public ByteBuffer[] inputBuffers = null;
    public ByteBuffer[] outputBuffers = null;
    public MediaCodec.BufferInfo bufferInfo = null;
    public int sampleRate = 0;
    public int channelCount = 0;

    public ce audioSink;
    public Thread decodeThread;
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Source time in µs of the last sample queued to the codec.
     */
    public long lastSampleTime;
    /**
     * Set to -1 by run, pause, resume and seekTo, meaning no sample has been queued since the last
     * re-anchor.
     */
    public long firstSampleTime;
    /**
     * Clock value in µs that is treated as the start of playback; -1 until the first sample after
     * a re-anchor.
     */
    public long playbackStartClock;

    /**
     * A value above zero marks a fade that is waiting to be applied; applyFadeOut sets it to -1.
     */
    public long fadeOutClock;
    public long fadeOutDuration;
    public long expirationClock;
    public long expirationOffset;
    public AudioManager.CrossFade fadeType;
    public Listener listener;

    public AudioDecoder(Context context, rp3 player) {
        this.context = context;
        this.player = player;
        // Shared singleton whose playing delay is subtracted from reported positions.
        castManager = BALCastPlayerManager.Companion.getInstance();
    }

    public final void decodeStep() {
        // Read once per step so that the first-sample anchor uses the time at which this step
        // began.
        long clockMicroseconds = AudioManager.clockMicroseconds();
        // pendingSeek is in milliseconds from the cue start while the extractor works in
        // microseconds of the source, so 1,500 ms becomes the cue start plus 1,500,000 µs.
        if (pendingSeek != null) {
            long seekSourceTimeUs = getCueStart() + pendingSeek * 1000;
            // SEEK_TO_NEXT_SYNC lands on the first sync sample at or after the target, so playback
            // may resume slightly later than requested.
            extractor.seekTo(seekSourceTimeUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
            pendingSeek = null;
        }
        // Until a first sample is anchored, input is always requested; after that it is requested
        // only when elapsed + 75 ms exceeds the decoded span, e.g. 200,000 + 75,000 > 250,000 µs,
        // so one more sample is read.
        boolean needData = playing && ((playbackStartClock < 0 && firstSampleTime < 0)
                || getElapsedMicros() + AHEAD_TIME_US > getDecodedSpan());

        if (needData) {
            int inIndex = codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
            if (inIndex >= 0) {
                ByteBuffer destBuffer = inputBuffers[inIndex];
                destBuffer.clear();
                int sampleSize = extractor.readSampleData(destBuffer, 0);
                // A negative size means the extractor has no more samples, so an empty buffer
                // flagged end-of-stream is queued to let the codec flag its final output.
                if (sampleSize < 0) {
                    codec.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    lastSampleTime = extractor.getSampleTime();
                    // On the first sample after start, seek or resume, the clock is anchored 75 ms
                    // in the past and onPlayerReady fires, so it fires again at every re-anchor.
                    if (firstSampleTime < 0L) {
                        firstSampleTime = lastSampleTime;
                        playbackStartClock = clockMicroseconds - AHEAD_TIME_US;
                        if (listener != null) {
                            listener.onPlayerReady(this);
                        }
                    }
                    // Source sample time is used as the presentation time, so output times stay in
                    // source microseconds.
                    codec.queueInputBuffer(inIndex, 0, sampleSize, lastSampleTime, 0);
                    extractor.advance();
                }
            }
        }

        // While fadeType is NonLinear, every step posts applyFadeOut to the main thread 100 ms
        // later; once one post has run, fadeOutClock is -1 and later posts return at once.
        if (fadeType == AudioManager.CrossFade.NonLinear) {
            handler.postDelayed(() -> applyFadeOut(), 100L);
        }
        int outIndex = codec.dequeueOutputBuffer(bufferInfo, OUTPUT_TIMEOUT_US);
        switch (outIndex) {
            // Refreshes the cached array, because output indices refer to the array the codec
            // currently returns.
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                outputBuffers = codec.getOutputBuffers();
                break;
            // Rebuilds audioSink from the rate and channel count the codec actually produces, with
            // 44100 Hz stereo as the target format.
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                MediaFormat newFormat = codec.getOutputFormat();
                sampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channelCount = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                audioSink = new ce(player, sampleRate, channelCount, getSampleRate(), getChannels());
                Timber.d("INFO_OUTPUT_FORMAT_CHANGED: " + newFormat);
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                // waiting.  ok.
                break;
            // A non-negative index names a filled output buffer; it must be released even when it
            // is empty or playback is paused.
            default:
                ByteBuffer buffer = outputBuffers[outIndex];
                if (bufferInfo.size > 0) {
                    // Narrows the buffer to the valid bytes that the codec reported.
                    buffer.position(bufferInfo.offset);
                    buffer.limit(bufferInfo.offset + bufferInfo.size);
                    // While paused, decoded output is dropped rather than passed on.
                    if (playing) {
                        ByteBuffer destBuffer = audioSink.e(buffer);
                        if (destBuffer != null && destBuffer.limit() != 0) {
                            player.k(destBuffer);
                            player.q(true);
                        }
                    }
                    buffer.clear();
                }

                // Released without rendering, since the codec was configured with no surface.
                codec.releaseOutputBuffer(outIndex, false);
                break;
        }
        // past the cue end and either the stream has ended or the player reports it is done
        if ((getCurrentPosition() >= getCueEnd()) && ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || player.i())) {
            reachedEnd = true;
        }

        // Called every step while paused or ended, not only on the transition.
        if (!playing || reachedEnd) {
            player.q(false);
        }
        notifyEndIfComplete();

        // While paused, the thread sleeps 100 ms per step to avoid spinning; an interrupt from
        // stop only cuts the sleep short, and the loop exits through stopRequested.
        if (!playing) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * Runs on the main looper; it passes the fade duration in µs to player.o once and then clears
     * the pending flag.
     */
    public final void applyFadeOut() {
        if (fadeOutClock <= 0) {
            return;
        }

        player.o(fadeOutDuration);
        fadeOutClock = -1L;
    }

    /**
     * Ends playback once the clock reaches the expiration point; e.g. setExpiration(2000) at clock
     * C ends it once the clock reaches C + 2,000,000. Otherwise it ends once the position passes
     * the cue end.
     */
    public final void checkExpiration(long clock) {
        if (expirationClock > 0 && clock >= expirationClock + expirationOffset) {
            reachedEnd = true;
            expirationClock = -1L;
        } else if (getCurrentPosition() >= getCueEnd()) {
            reachedEnd = true;
        }
    }

    /**
     * Requires a listener, no earlier notice and an active state; a cue end of zero never triggers
     * the callback.
     */
    public final void notifyEndIfComplete() {
        if (listener != null &&
                !endNotified && playing) {
            long currentPosition = getCurrentPosition();
            long completeTime = getCueEnd();
            if (completeTime > 0 && currentPosition >= completeTime) {
                Timber.v("Player - Cast: position %s", currentPosition);
                Timber.v("Player - Cast: completeTime %s", completeTime);
                endNotified = true;
                listener.onPlayBackEnded(this);
                Timber.v("Player - Cast: Processing playback end");
            }
        }
    }

    /**
     * Returns 0 until a first sample has anchored playbackStartClock.
     */
    public final long getElapsedMicros() {
        if (playbackStartClock < 0) {
            return 0;
        }
        return AudioManager.clockMicroseconds() - playbackStartClock;
    }

    /**
     * Returns 0 until anchored, and for a last sample earlier than the first, so the throttle
     * keeps requesting data.
     */
    public final long getDecodedSpan() {
        if (firstSampleTime < 0 || lastSampleTime < firstSampleTime) {
            return 0L;
        } else {
            return lastSampleTime - firstSampleTime;
        }
    }

    /**
     * Position is the last queued sample time minus the cast playing delay in µs; e.g. 10,000,000
     * µs with a 300 ms delay gives 9,700,000. It tracks queued input, which runs ahead of decoded
     * output.
     */
    public final long getSamplePosition() {
        if (lastSampleTime < 0) {
            return 0L;
        }
        long playingDelayUs = castManager.getPlayingDelay() * 1000L;
        if (playingDelayUs > 0) {
            // When the queued samples reach the cue end during a delay, the delay is stopped and,
            // if the cast player is ready, restarted, and its new countdown value is used.
            if (lastSampleTime >= cueEndTime) {
                // stop current delay
                castManager.stopPlayingDelay();
                if (BALCastPlayerManager.Companion.getInstance().isCastPlayerReadyToPlay()) {
                    playingDelayUs = castManager.launchPlayingDelayCountDown() * 1000L;
                }
            }

        } else {
            // the playingDelayUs might be negative, so just make it 0
            if (playingDelayUs < 0) {
                castManager.setPlayingDelay(0);
                playingDelayUs = 0L;
            }
        }
        return lastSampleTime - playingDelayUs;
    }

    public final long getCueStart() {
        // Clamps the cue start to the range from 0 to totalDuration µs; if totalDuration is 0 (for
        // example, 0 was passed to setSource), the cue start is always 0.
        return Math.max(0, Math.min(cueStartTime, totalDuration));
    }

    public final long getCueEnd() {
        return cueEndTime;
    }

    public final long getCurrentPosition() {
        return getSamplePosition();
    }

    public int getChannels() {
        return 2;
    }

    /**
     * Microseconds between the cue end and the clamped cue start.
     */
    public long getDuration() {
        return getCueEnd() - getCueStart();
    }

    /**
     * Microseconds since the clamped cue start, including the cast delay adjustment.
     */
    public long getPosition() {
        return getSamplePosition() - getCueStart();
    }

    public int getSampleRate() {
        return 44100;
    }

    /**
     * True only while playing, not ended, and the decode thread is alive and not interrupted.
     */
    public boolean isDecoding() {
        return playing && !reachedEnd && decodeThread != null && decodeThread.isAlive() && !decodeThread.isInterrupted();
    }

    /**
     * Clearing the anchors makes the throttle re-anchor on the first sample after resume.
     */
    public void pause() {
        Timber.d("pause");
        playing = false;
        playbackStartClock = -1;
        firstSampleTime = -1L;
    }

    public void resume(long position) {
        // The position is in ms from the cue start, and only a positive value queues a seek, so 0
        // continues from the extractor's current place.
        if (position > 0) {
            pendingSeek = position;
        }
        player.p(volume);
        playing = true;
        playbackStartClock = -1;
        firstSampleTime = -1L;
    }

    @Override
    public void run() {
        Timber.d("run");
        // Resets per-run state so that a restarted thread never sees the timing, fade or end flags
        // from the earlier run.
        firstSampleTime = -1L;
        lastSampleTime = 0L;
        playbackStartClock = -1L;
        endNotified = false;
        reachedEnd = false;
        expirationClock = -1L;
        fadeOutClock = -1L;
        expirationOffset = 0L;
        fadeOutDuration = 0L;
        player.p(volume);
        if (sourceUrl != null) {
            try {
                extractor = new MediaExtractor();
                extractor.setDataSource(sourceUrl);
                Timber.d("opened extractor for " + sourceUrl);
            } catch (Exception e) {
                Timber.e("Unable to open extractor for " + sourceUrl);
                if (extractor != null) {
                    extractor.release();
                }
                extractor = null;
            }
        }
        if (extractor != null) {
            try {
                int numTracks = extractor.getTrackCount();
                for (int i = 0; i < numTracks; i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    // Selects the first track whose MIME type starts with audio and ignores the
                    // rest; with no audio track, codec stays null and an error is reported.
                    if (mime.startsWith("audio")) {
                        extractor.selectTrack(i);
                        codec = MediaCodec.createDecoderByType(mime);
                        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        // Keeps the smaller of the caller's duration and the track's duration,
                        // both in µs.
                        totalDuration = Math.min(totalDuration, format.getLong(MediaFormat.KEY_DURATION));
                        codec.configure(format, null, null, 0);
                        // Initial sink built from the track format; it is replaced if the codec
                        // later reports a different output format.
                        audioSink = new ce(player, sampleRate, channelCount,
                                getSampleRate(), getChannels());
                        break;
                    }
                }
            } catch (Exception e) {
                Timber.e("Failed to initialize decoder: " + e);
            }
        }
        if (codec != null) {
            Timber.d("Starting decoding audio " + sampleRate + " " + channelCount +
                    " duration: " + totalDuration);
            try {
                codec.start();
                // Buffer arrays are fetched after start, because the indices returned by dequeue
                // refer to them.
                inputBuffers = codec.getInputBuffers();
                outputBuffers = codec.getOutputBuffers();
                bufferInfo = new MediaCodec.BufferInfo();
                try {
                    // An exception inside the loop reports onPlayerError and ends the loop; the
                    // teardown below still runs.
                    while (!reachedEnd && !stopRequested) {
                        decodeStep();
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onPlayerError(this);
                    }
                    Timber.e("Exception decoding: " + e);
                }
                player.q(false);
                // Final check for the end notice, which still needs playing to be true.
                notifyEndIfComplete();
            } catch (Exception e) {
                if (listener != null) {
                    listener.onPlayerError(this);
                }
            }
        } else {
            if (listener != null) {
                listener.onPlayerError(this);
            }
        }
        Timber.v("Shutting Down Audio Decoder");
        // stop and release are each guarded separately, so release is still attempted if stop
        // throws; the fields are nulled so a later run starts fresh.
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception ignore) {
            }
            try {
                codec.release();
            } catch (Exception ignore) {
            }
            codec = null;
        }
        if (extractor != null) {
            try {
                extractor.release();
            } catch (Exception ignore) {
            }
            extractor = null;
        }
        inputBuffers = null;
        outputBuffers = null;
        bufferInfo = null;
        sampleRate = 0;
        channelCount = 0;

    }

    /**
     * The value is in milliseconds from the cue start and is applied on the decode thread at the
     * next step.
     */
    public void seekTo(Long timeMillis) {
        // Also clears the anchors, so the throttle and onPlayerReady restart with the first sample
        // after the seek.
        pendingSeek = timeMillis;
        playbackStartClock = -1;
        firstSampleTime = -1L;
    }

    public void setExpiration(long expirationMillis) {
        expirationClock = AudioManager.clockMicroseconds();
        // Stores the current clock and the offset in µs; checkExpiration compares against their
        // sum.
        expirationOffset = expirationMillis * 1000;
    }

    public void setFadeOut(long durationMillis, AudioManager.CrossFade fadeType) {
        // Stores the current clock only as a positive pending flag; decodeStep applies the fade
        // only when fadeType is NonLinear.
        fadeOutClock = AudioManager.clockMicroseconds();
        fadeOutDuration = durationMillis * 1000;
        this.fadeType = fadeType;
    }

    /**
     * Times arrive in milliseconds and are stored in µs, except the seek, which stays in ms
     * relative to the cue start and is applied at the first step; the decoder restarts
     * immediately.
     */
    public void setSource(String url, long cueStartTimeMillis, long seekMillis, long cueEndTimeMillis,
                          long totalDurationMillis, float gain) {
        Timber.d("setSource: " + url + " cue ms: " + cueStartTimeMillis + " seek from cue ms: " + seekMillis);
        sourceUrl = url;
        cueStartTime = cueStartTimeMillis * 1000;
        pendingSeek = seekMillis;
        cueEndTime = cueEndTimeMillis * 1000;
        totalDuration = totalDurationMillis * 1000;
        volume = gain;
        start();
    }

    public void start() {
        // Stops any earlier thread first so that only one decode thread runs at a time.
        stop();
        player.p(volume);
        playing = true;
        stopRequested = false;
        Timber.d("start");
        decodeThread = new Thread(this, TAG);
        decodeThread.start();
        // Resets the cast delay so positions start without an offset.
        castManager.setPlayingDelay(0);
        player.q(true);
        reachedEnd = false;
    }

    public void stop() {
        Timber.d("stop");
        // Sets stopRequested, interrupts any pause sleep, then joins, so the caller blocks until
        // run has finished its teardown.
        if (decodeThread != null && decodeThread.isAlive()) {
            // Wait for the thread to exit
            stopRequested = true;
            if (!decodeThread.isInterrupted()) {
                decodeThread.interrupt();
            }
            try {
                decodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Runs even when no thread was alive.
        player.n();
        player.q(false);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * True once onPlayBackEnded has fired during the current run.
     */
    public boolean playEnded() {
        return endNotified;
    }

    /**
     * onPlayerReady, onPlayBackEnded and onPlayerError are called from the decode thread, not the
     * main thread.
     */
    public interface Listener {
        void onPlayBackEnded(AudioDecoder decoder);

        void onPlayerError(AudioDecoder decoder);

        void onPlayerReady(AudioDecoder decoder);

        void onPlayerSeekAction(long seekTo);
    }
}
