/*
 * One screen recording: the MediaProjection draws into an H.264 encoder's input surface through a
 * virtual display, the page's own sound (16-bit little-endian mono PCM at sampleRate, pushed in
 * chunks) goes through an AAC encoder, and both are muxed into the MP4 file given. stop() ends it
 * and returns the recorded length in milliseconds (0 when nothing was recorded); a second call only
 * returns it again. onEnded runs once when the recording ends by itself: the projection stopped
 * by the system or the user, or an encoder failing.
 */
package ng.com.hotseat.app;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records the screen and HotSeat's own sound into one MP4.
 */
final class ScreenRecording {

  private static final String VIDEO_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
  private static final String AUDIO_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
  /** The longer side of the recorded picture, at most. */
  private static final int LONGEST_SIDE = 1280;
  private static final int VIDEO_BITRATE = 4_000_000;
  private static final int AUDIO_BITRATE = 128_000;
  /** Samples in one AAC frame. */
  private static final int AAC_FRAME = 1024;
  /** A gap in the pushed sound longer than this is left silent, so sound stays in step. */
  private static final long AUDIO_GAP_US = 200_000;
  private static final long DRAIN_TIMEOUT_US = 10_000;
  /** How long stop() waits for the encoders to hand over their last frames. */
  private static final long STOP_WAIT_MS = 3000;

  private final Context context;
  private final MediaProjection projection;
  private final int sampleRate;
  private final File file;
  private final Runnable onEnded;

  /** The projection's callbacks arrive here; the encoders are drained on their own thread. */
  private final HandlerThread callbacks = new HandlerThread("HotSeatRecording");
  private final Thread drainer = new Thread(this::drain, "HotSeatRecordingDrain");
  private MediaCodec video;
  private MediaCodec audio;
  private Surface surface;
  private VirtualDisplay display;
  private MediaMuxer muxer;

  /** Guards the muxer and the tracks (the drain thread); input guards feeding the sound encoder. */
  private final Object lock = new Object();
  private final Object input = new Object();
  private int videoTrack = -1;
  private int audioTrack = -1;
  private boolean muxing = false;
  private boolean videoDone = false;
  private boolean audioDone = false;
  /** Samples that came out of an encoder before the muxer could start. */
  private final List<Object[]> waiting = new ArrayList<>();
  private long firstUs = -1;
  private long lastUs = -1;
  /** Where the next pushed sound goes on the recording's clock. */
  private long audioUs = -1;

  private volatile boolean stopping = false;
  private final AtomicBoolean ended = new AtomicBoolean(false);
  private long durationMs = -1;

  private final MediaProjection.Callback projectionCallback =
      new MediaProjection.Callback() {
        @Override
        public void onStop() {
          endedByItself();
        }
      };

  ScreenRecording(
      Context context, MediaProjection projection, int sampleRate, File file, Runnable onEnded) {
    this.context = context;
    this.projection = projection;
    this.sampleRate = sampleRate;
    this.file = file;
    this.onEnded = onEnded;
  }

  /** Sets up the encoders, the muxer and the virtual display, and starts recording. */
  void start() throws IOException {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    float scale = Math.min(1f, (float) LONGEST_SIDE / Math.max(metrics.widthPixels, metrics.heightPixels));
    // Encoders want sizes in whole macroblocks.
    int width = Math.max(16, Math.round(metrics.widthPixels * scale) & ~15);
    int height = Math.max(16, Math.round(metrics.heightPixels * scale) & ~15);

    callbacks.start();
    Handler handler = new Handler(callbacks.getLooper());

    MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_TYPE, width, height);
    videoFormat.setInteger(
        MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BITRATE);
    videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
    videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
    video = MediaCodec.createEncoderByType(VIDEO_TYPE);
    video.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    surface = video.createInputSurface();

    MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_TYPE, sampleRate, 1);
    audioFormat.setInteger(
        MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
    audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
    audio = MediaCodec.createEncoderByType(AUDIO_TYPE);
    audio.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

    muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

    video.start();
    audio.start();
    // The projection must have a callback before it hands out a display.
    projection.registerCallback(projectionCallback, handler);
    display =
        projection.createVirtualDisplay(
            "HotSeatRecording",
            width,
            height,
            metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            surface,
            null,
            handler);
    // A moment of silence, so the sound track exists even before the page sends any.
    writeAudio(new byte[AAC_FRAME * 2]);
    drainer.start();
  }

  /** A chunk of the page's sound: 16-bit little-endian mono PCM at the recording's sample rate. */
  void writeAudio(byte[] pcm) {
    synchronized (input) {
      if (stopping || audio == null || pcm == null) return;
      long now = System.nanoTime() / 1000;
      if (audioUs < 0 || now - audioUs > AUDIO_GAP_US) audioUs = now;
      try {
        int offset = 0;
        while (offset < pcm.length) {
          int index = audio.dequeueInputBuffer(DRAIN_TIMEOUT_US);
          // The encoder is full: drop the rest of this chunk rather than hold up the page.
          if (index < 0) return;
          ByteBuffer buffer = audio.getInputBuffer(index);
          int size = Math.min(buffer.remaining(), pcm.length - offset) & ~1;
          buffer.put(pcm, offset, size);
          audio.queueInputBuffer(index, 0, size, audioUs, 0);
          audioUs += size / 2 * 1_000_000L / sampleRate;
          offset += size;
        }
      } catch (RuntimeException e) {
        Log.w("HotSeat", "Couldn't record the sound", e);
      }
    }
  }

  /** Runs on the recording's thread: moves encoded frames into the muxer until both ends arrive. */
  private void drain() {
    try {
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      while (true) {
        synchronized (lock) {
          if (video == null) return;
          if (!videoDone) videoDone = drainOne(video, true, info);
          if (!audioDone) audioDone = drainOne(audio, false, info);
          if (videoDone && audioDone) return;
        }
        Thread.sleep(5);
      }
    } catch (InterruptedException e) {
      // stop() gave up waiting.
    } catch (RuntimeException e) {
      Log.w("HotSeat", "The recording's encoder failed", e);
      endedByItself();
    }
  }

  /** Drains what one encoder has ready; true once its stream has ended. */
  private boolean drainOne(MediaCodec codec, boolean isVideo, MediaCodec.BufferInfo info) {
    while (true) {
      int index = codec.dequeueOutputBuffer(info, 0);
      if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return false;
      if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        int track = muxer.addTrack(codec.getOutputFormat());
        if (isVideo) videoTrack = track;
        else audioTrack = track;
        startMuxing();
        continue;
      }
      if (index < 0) continue;
      ByteBuffer output = codec.getOutputBuffer(index);
      boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
      if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && output != null) {
        MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
        copy.set(0, info.size, info.presentationTimeUs, info.flags);
        ByteBuffer data = ByteBuffer.allocate(info.size);
        output.position(info.offset).limit(info.offset + info.size);
        data.put(output).flip();
        if (muxing) write(isVideo, data, copy);
        else waiting.add(new Object[] {isVideo, data, copy});
      }
      codec.releaseOutputBuffer(index, false);
      if (end) return true;
    }
  }

  /** The muxer starts once both tracks are known, and takes what waited for it. */
  private void startMuxing() {
    if (muxing || videoTrack < 0 || audioTrack < 0) return;
    muxer.start();
    muxing = true;
    for (Object[] sample : waiting) {
      write((Boolean) sample[0], (ByteBuffer) sample[1], (MediaCodec.BufferInfo) sample[2]);
    }
    waiting.clear();
  }

  private void write(boolean isVideo, ByteBuffer data, MediaCodec.BufferInfo info) {
    muxer.writeSampleData(isVideo ? videoTrack : audioTrack, data, info);
    long end = info.presentationTimeUs + (isVideo ? 0 : AAC_FRAME * 1_000_000L / sampleRate);
    if (firstUs < 0 || info.presentationTimeUs < firstUs) firstUs = info.presentationTimeUs;
    if (end > lastUs) lastUs = end;
  }

  /** The projection or an encoder ended the recording: tell the owner, once, unless it stopped it. */
  private void endedByItself() {
    if (stopping || !ended.compareAndSet(false, true)) return;
    onEnded.run();
  }

  /** Ends the recording and releases all it holds; the recorded length in milliseconds. */
  synchronized long stop() {
    if (durationMs >= 0) return durationMs;
    stopping = true;
    try {
      projection.unregisterCallback(projectionCallback);
    } catch (RuntimeException ignored) {
    }
    if (display != null) display.release();
    synchronized (input) {
      try {
        if (video != null) video.signalEndOfInputStream();
        int index = audio == null ? -1 : audio.dequeueInputBuffer(DRAIN_TIMEOUT_US);
        if (index >= 0) {
          audio.queueInputBuffer(
              index, 0, 0, Math.max(audioUs, 0), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
      } catch (RuntimeException e) {
        // The encoders are broken: the drain thread stops on its own, or is stopped below.
      }
    }
    if (drainer.isAlive() && Thread.currentThread() != drainer) {
      try {
        drainer.join(STOP_WAIT_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      drainer.interrupt();
    }
    callbacks.quitSafely();
    synchronized (input) {
      synchronized (lock) {
        boolean wrote = muxing && lastUs > firstUs;
        durationMs = wrote ? (lastUs - firstUs) / 1000 : 0;
        release(wrote);
      }
    }
    try {
      projection.stop();
    } catch (RuntimeException ignored) {
    }
    return durationMs;
  }

  private void release(boolean wrote) {
    for (MediaCodec codec : new MediaCodec[] {video, audio}) {
      if (codec == null) continue;
      try {
        codec.stop();
      } catch (RuntimeException ignored) {
      }
      codec.release();
    }
    if (surface != null) surface.release();
    if (muxer != null) {
      try {
        if (muxing) muxer.stop();
      } catch (RuntimeException e) {
        // A muxer that got no frame can't be stopped cleanly.
        if (wrote) Log.w("HotSeat", "Couldn't finish the recording", e);
      }
      muxer.release();
    }
    video = null;
    audio = null;
  }
}
