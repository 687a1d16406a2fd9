// Stand-in for media3's ExoPlayer (not served here). A plain player engine: it reads the media
// through the data source chain it is given, lists the MP4's tracks plus one text group per
// subtitle configuration, selects tracks by its parameters, and keeps position, speed and volume
// on a clock that runs while playing. Nothing is decoded: a selected video track on a valid
// surface reports its format, size and first frame. Events come on the main looper.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceView;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A class here, while media3's ExoPlayer is an interface built through its Builder.
 */
public class ExoPlayer implements Player {
    public static final class Builder {
        private final DefaultMediaSourceFactory mediaSourceFactory;

        public Builder(Context context, DefaultRenderersFactory renderersFactory, DefaultMediaSourceFactory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
        }

        /**
         * The load control is dropped: the item is read whole whatever the buffer settings.
         */
        public Builder setLoadControl(DefaultLoadControl loadControl) {
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(mediaSourceFactory);
        }
    }

    private final DefaultMediaSourceFactory mediaSourceFactory;
    /**
     * Events always come on the main looper, while media3 uses the looper of the thread that built
     * the player unless one is set on the Builder.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private final Runnable endTask = this::onEnded;
    private TrackSelectionParameters trackSelectionParameters = DefaultTrackSelector.Parameters.DEFAULT;
    private AudioAttributes audioAttributes;
    private MediaItem mediaItem;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    private float volume = 1f;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private long positionMs;
    private long clockStartMs;
    private int loadGeneration;
    private long durationMs = C.TIME_UNSET;
    private List<TrackGroup> groups;
    private Tracks tracks = Tracks.EMPTY;
    private SurfaceView surfaceView;
    private VideoSize videoSize = VideoSize.UNKNOWN;
    private Format videoFormat;
    private Format audioFormat;
    private DecoderCounters videoDecoderCounters;
    private final Runnable cueTask = this::updateCues;
    private TrackGroup subtitleGroup;
    private List<SubtitleCue> subtitleCues = new ArrayList<>();
    private List<SubtitleCue> shownCues = new ArrayList<>();

    ExoPlayer(DefaultMediaSourceFactory mediaSourceFactory) {
        this.mediaSourceFactory = mediaSourceFactory;
    }

    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
        // Only stored: no audio focus is requested or handled, whatever handleAudioFocus says.
        this.audioAttributes = audioAttributes;
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.add(listener);
    }

    public TrackSelectionParameters getTrackSelectionParameters() {
        return trackSelectionParameters;
    }

    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        trackSelectionParameters = parameters;
        if (groups != null) select();
    }

    public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        this.mediaItem = mediaItem;
        positionMs = Math.max(0, startPositionMs);
        clockStartMs = SystemClock.elapsedRealtime();
    }

    public void clearMediaItems() {
        stop();
        mediaItem = null;
        positionMs = 0;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        boolean wasPlaying = isPlaying();
        positionMs = getCurrentPosition();
        clockStartMs = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        playingChanged(wasPlaying);
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public boolean isPlaying() {
        return playWhenReady && playbackState == STATE_READY;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        // A surface attached after selection reports no format, size or first frame until the next
        // selection, while media3 starts rendering to it.
        this.surfaceView = surfaceView;
    }

    public void clearVideoSurfaceView(SurfaceView surfaceView) {
        if (this.surfaceView == surfaceView) this.surfaceView = null;
    }

    /** Reads the media on a worker thread; its tracks and READY follow on the main looper. */
    public void prepare() {
        // Without an item this stays IDLE, while media3 moves an empty playlist to ENDED.
        if (released || mediaItem == null || playbackState != STATE_IDLE) return;
        setState(STATE_BUFFERING);
        int generation = ++loadGeneration;
        MediaItem item = mediaItem;
        DataSource source = mediaSourceFactory.dataSourceFactory.createDataSource();
        DataSpec spec = new DataSpec(item.uri, 0, DataSpec.LENGTH_UNSET);
        long startMs = SystemClock.elapsedRealtime();
        for (AnalyticsListener listener : analyticsListeners) {
            listener.onLoadStarted(eventTime(), new LoadEventInfo(spec, item.uri, 0, 0), new MediaLoadData(1));
        }
        // The whole item is read into memory before READY, while media3 extracts and plays while
        // it loads.
        new Thread(() -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Mp4Reader media = null;
            IOException failure = null;
            try {
                readAll(source, spec, bytes);
                media = new Mp4Reader(bytes.toByteArray());
            } catch (IOException e) {
                failure = e;
            }
            Mp4Reader loaded = media;
            IOException error = failure;
            handler.post(() -> {
                if (released || generation != loadGeneration) return;
                LoadEventInfo info = new LoadEventInfo(spec, item.uri, SystemClock.elapsedRealtime() - startMs, bytes.size());
                if (error != null) onLoadFailed(info, error);
                else onLoaded(info, loaded, item);
            });
        }, "StandInExoPlayerLoader").start();
    }

    private void onLoadFailed(LoadEventInfo info, IOException error) {
        for (AnalyticsListener listener : analyticsListeners) {
            listener.onLoadError(eventTime(), info, new MediaLoadData(1), error, false);
        }
        // Chosen by exception class alone, while media3 takes the code the source exception
        // carries, which can be finer, such as a timeout.
        int code = error instanceof HttpDataSource.InvalidResponseCodeException ? PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
            : error instanceof HttpDataSource.HttpDataSourceException ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            : error instanceof FileNotFoundException ? PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
            : error instanceof ParserException ? PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
            : PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
        PlaybackException exception = new PlaybackException("Source error", error, code);
        for (Player.Listener listener : listeners) listener.onPlayerError(exception);
        setState(STATE_IDLE);
    }

    private void onLoaded(LoadEventInfo info, Mp4Reader media, MediaItem item) {
        for (AnalyticsListener listener : analyticsListeners) {
            listener.onLoadCompleted(eventTime(), info, new MediaLoadData(1));
        }
        durationMs = media.durationMs;
        groups = new ArrayList<>(media.groups);
        for (MediaItem.SubtitleConfiguration subtitle : item.subtitleConfigurations) {
            groups.add(new TrackGroup(C.TRACK_TYPE_TEXT, new Format.Builder()
                .setId("subtitle:" + subtitle.uri)
                .setSampleMimeType(subtitle.mimeType)
                .setLanguage(subtitle.language)
                .setLabel(subtitle.label)
                .build()));
        }
        if (durationMs != C.TIME_UNSET) positionMs = Math.min(positionMs, durationMs);
        select();
        clockStartMs = SystemClock.elapsedRealtime();
        setState(STATE_READY);
        playingChanged(false);
    }

    /** Selects by the parameters: overrides first, then constraints and the preferred language. */
    private void select() {
        TrackSelectionParameters parameters = trackSelectionParameters;
        List<boolean[]> selected = new ArrayList<>();
        int videoGroup = -1;
        int audioGroup = -1;
        for (int g = 0; g < groups.size(); g++) {
            TrackGroup group = groups.get(g);
            boolean[] chosen = new boolean[group.length];
            selected.add(chosen);
            if (parameters.disabledTrackTypes.contains(group.type)) continue;
            TrackSelectionOverride override = parameters.overrides.get(group);
            if (override != null) {
                for (int index : override.trackIndices) if (index < group.length) chosen[index] = true;
                if (group.type == C.TRACK_TYPE_VIDEO) videoGroup = g;
                if (group.type == C.TRACK_TYPE_AUDIO) audioGroup = g;
            }
        }
        if (videoGroup < 0 && !parameters.disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO)) {
            videoGroup = firstOfType(C.TRACK_TYPE_VIDEO, parameters, false);
            if (videoGroup >= 0) selected.get(videoGroup)[bestVideo(groups.get(videoGroup), parameters)] = true;
        }
        if (audioGroup < 0 && !parameters.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO)) {
            audioGroup = firstOfType(C.TRACK_TYPE_AUDIO, parameters, true);
            if (audioGroup < 0) audioGroup = firstOfType(C.TRACK_TYPE_AUDIO, parameters, false);
            // Always the group's first track, while media3 scores audio tracks by language,
            // channels and bitrate, among others, and takes the best.
            if (audioGroup >= 0) selected.get(audioGroup)[0] = true;
        }
        // A text track is selected here only by an override, while media3 can also pick one by
        // preferred text language or a default or forced flag.
        List<Tracks.Group> trackGroups = new ArrayList<>();
        for (int g = 0; g < groups.size(); g++) trackGroups.add(new Tracks.Group(groups.get(g), selected.get(g)));
        tracks = new Tracks(trackGroups);
        for (Player.Listener listener : listeners) listener.onTracksChanged(tracks);
        enable(formatOf(trackGroups, videoGroup), formatOf(trackGroups, audioGroup));
        TrackGroup text = null;
        for (Tracks.Group group : trackGroups) {
            if (group.getType() == C.TRACK_TYPE_TEXT && group.isTrackSelected(0)) text = group.getMediaTrackGroup();
        }
        selectSubtitles(text);
    }

    /** A selected side-loaded subtitle is read through the same data sources, then shown as cues. */
    private void selectSubtitles(TrackGroup group) {
        if (group == subtitleGroup) return;
        subtitleGroup = group;
        subtitleCues = new ArrayList<>();
        updateCues();
        String id = group == null ? null : group.getFormat(0).id;
        if (id == null || !id.startsWith("subtitle:")) return;
        DataSource source = mediaSourceFactory.dataSourceFactory.createDataSource();
        DataSpec spec = new DataSpec(android.net.Uri.parse(id.substring("subtitle:".length())), 0, DataSpec.LENGTH_UNSET);
        new Thread(() -> {
            List<SubtitleCue> cues = new ArrayList<>();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                readAll(source, spec, bytes);
                // The bytes go to the same parse whatever the configuration's MIME type, while
                // media3 picks a parser by it.
                cues = SubtitleCue.parse(bytes.toString("UTF-8"));
            } catch (IOException e) {
                // An unreadable subtitle shows no cues, as a failed side-loaded text track does.
            }
            List<SubtitleCue> loaded = cues;
            handler.post(() -> {
                if (subtitleGroup != group) return;
                subtitleCues = loaded;
                updateCues();
            });
        }, "StandInExoPlayerSubtitles").start();
    }

    /**
     * Reads the spec to its end into bytes, and closes the source whatever happens. A failed read
     * is the error reported, even when closing fails too.
     */
    private static void readAll(DataSource source, DataSpec spec, ByteArrayOutputStream bytes) throws IOException {
        try {
            source.open(spec);
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = source.read(buffer, 0, buffer.length)) != DataSource.RESULT_END_OF_INPUT; ) {
                bytes.write(buffer, 0, read);
            }
        } catch (IOException e) {
            try {
                source.close();
            } catch (IOException closing) {
                e.addSuppressed(closing);
            }
            throw e;
        }
        source.close();
    }

    /** Sends the cues at the position when they change, and wakes at the next cue boundary. */
    private void updateCues() {
        handler.removeCallbacks(cueTask);
        long position = getCurrentPosition();
        List<SubtitleCue> active = new ArrayList<>();
        long next = Long.MAX_VALUE;
        for (SubtitleCue cue : subtitleCues) {
            if (cue.startMs <= position && position < cue.endMs) active.add(cue);
            if (cue.startMs > position) next = Math.min(next, cue.startMs);
            if (cue.endMs > position) next = Math.min(next, cue.endMs);
        }
        if (!active.equals(shownCues)) {
            shownCues = active;
            List<Cue> cues = new ArrayList<>();
            for (SubtitleCue cue : active) cues.add(new Cue(cue.text, null));
            CueGroup group = new CueGroup(cues, position * 1000);
            for (Player.Listener listener : listeners) listener.onCues(group);
        }
        if (isPlaying() && next != Long.MAX_VALUE) {
            handler.postDelayed(cueTask, (long) Math.ceil((next - position) / playbackParameters.speed));
        }
    }

    /** The first group of the type, in the preferred audio language when inLanguage is set. */
    private int firstOfType(int type, TrackSelectionParameters parameters, boolean inLanguage) {
        for (int g = 0; g < groups.size(); g++) {
            if (groups.get(g).type == type && (!inLanguage || matches(groups.get(g), parameters))) return g;
        }
        return -1;
    }

    /** The largest track within the size limits, else the smallest one, as media3 falls back to. */
    private static int bestVideo(TrackGroup group, TrackSelectionParameters parameters) {
        int best = -1;
        int smallest = 0;
        for (int i = 0; i < group.length; i++) {
            Format format = group.getFormat(i);
            if (format.height < group.getFormat(smallest).height) smallest = i;
            if (format.width <= parameters.maxVideoWidth && format.height <= parameters.maxVideoHeight
                    && (best < 0 || format.height > group.getFormat(best).height)) best = i;
        }
        return best >= 0 ? best : smallest;
    }

    private static boolean matches(TrackGroup group, TrackSelectionParameters parameters) {
        String preferred = parameters.preferredAudioLanguage;
        String language = group.getFormat(0).language;
        // A track tagged en-US does not match a preferred en here, while media3 also ranks such
        // partial matches, below exact ones.
        return preferred != null && language != null
            && (preferred.equalsIgnoreCase(language) || preferred.toLowerCase().startsWith(language.toLowerCase() + "-"));
    }

    private static Format formatOf(List<Tracks.Group> groups, int index) {
        if (index < 0) return null;
        Tracks.Group group = groups.get(index);
        for (int i = 0; i < group.length; i++) if (group.isTrackSelected(i)) return group.getTrackFormat(i);
        return null;
    }

    /** Enables the renderers of the selected formats; video renders only on a valid surface. */
    private void enable(Format video, Format audio) {
        if (audio != null && audio != audioFormat) {
            audioFormat = audio;
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onAudioDecoderInitialized(eventTime(), decoderName(audio), 0);
                listener.onAudioInputFormatChanged(eventTime(), audio);
            }
        }
        Surface surface = surfaceView == null ? null : surfaceView.getHolder().getSurface();
        if (video == null || video == videoFormat || surface == null || !surface.isValid()) return;
        videoFormat = video;
        videoDecoderCounters = new DecoderCounters();
        for (AnalyticsListener listener : analyticsListeners) {
            listener.onVideoDecoderInitialized(eventTime(), decoderName(video), 0);
            listener.onVideoInputFormatChanged(eventTime(), video);
        }
        videoSize = new VideoSize(video.width, video.height, 1f);
        for (Player.Listener listener : listeners) listener.onVideoSizeChanged(videoSize);
        // Fixed at one, while media3 counts buffers as they pass.
        videoDecoderCounters.queuedInputBufferCount = 1;
        videoDecoderCounters.renderedOutputBufferCount = 1;
        for (AnalyticsListener listener : analyticsListeners) {
            listener.onRenderedFirstFrame(eventTime(), surface, SystemClock.elapsedRealtime());
        }
    }

    private static String decoderName(Format format) {
        // Built from the MIME type, while media3 reports the name of the codec it actually
        // created.
        return "c2.standin." + format.sampleMimeType;
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (isPlaying()) {
            position += (long) ((SystemClock.elapsedRealtime() - clockStartMs) * playbackParameters.speed);
        }
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    public long getDuration() {
        return durationMs;
    }

    /** The whole item is read at once, so all of it after the position is buffered. */
    public long getTotalBufferedDuration() {
        return groups == null || durationMs == C.TIME_UNSET ? 0 : durationMs - getCurrentPosition();
    }

    public boolean isCurrentMediaItemSeekable() {
        return groups != null;
    }

    public int getCurrentMediaItemIndex() {
        return 0;
    }

    public void seekTo(int mediaItemIndex, long positionMs) {
        // The mediaItemIndex is ignored.
        this.positionMs = Math.max(0, durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
        clockStartMs = SystemClock.elapsedRealtime();
        // There is no BUFFERING in between, while media3 reports a seek outside IDLE as BUFFERING
        // until it is ready again.
        if (playbackState == STATE_ENDED && this.positionMs < durationMs) {
            setState(STATE_READY);
            playingChanged(false);
        } else {
            scheduleEnd();
        }
    }

    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        positionMs = getCurrentPosition();
        clockStartMs = SystemClock.elapsedRealtime();
        this.playbackParameters = playbackParameters;
        scheduleEnd();
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
    }

    public VideoSize getVideoSize() {
        return videoSize;
    }

    public Format getVideoFormat() {
        return videoFormat;
    }

    public Format getAudioFormat() {
        return audioFormat;
    }

    public DecoderCounters getVideoDecoderCounters() {
        return videoDecoderCounters;
    }

    public Tracks getCurrentTracks() {
        return tracks;
    }

    /** Back to IDLE: the read is dropped, and the item's tracks and formats with it. */
    public void stop() {
        boolean wasPlaying = isPlaying();
        positionMs = getCurrentPosition();
        loadGeneration++;
        handler.removeCallbacks(endTask);
        groups = null;
        subtitleGroup = null;
        subtitleCues = new ArrayList<>();
        handler.removeCallbacks(cueTask);
        durationMs = C.TIME_UNSET;
        videoFormat = null;
        audioFormat = null;
        videoDecoderCounters = null;
        videoSize = VideoSize.UNKNOWN;
        if (tracks != Tracks.EMPTY) {
            tracks = Tracks.EMPTY;
            for (Player.Listener listener : listeners) listener.onTracksChanged(tracks);
        }
        setState(STATE_IDLE);
        playingChanged(wasPlaying);
    }

    public void release() {
        stop();
        released = true;
        listeners.clear();
        analyticsListeners.clear();
    }

    private void setState(int state) {
        if (playbackState == state) return;
        playbackState = state;
        for (Player.Listener listener : listeners) listener.onPlaybackStateChanged(state);
    }

    private void playingChanged(boolean wasPlaying) {
        if (isPlaying() != wasPlaying) {
            for (Player.Listener listener : listeners) listener.onIsPlayingChanged(isPlaying());
        }
        scheduleEnd();
    }

    private void scheduleEnd() {
        updateCues();
        handler.removeCallbacks(endTask);
        if (isPlaying() && durationMs != C.TIME_UNSET) {
            handler.postDelayed(endTask, (long) Math.ceil((durationMs - getCurrentPosition()) / playbackParameters.speed));
        }
    }

    private void onEnded() {
        positionMs = durationMs;
        clockStartMs = SystemClock.elapsedRealtime();
        setState(STATE_ENDED);
        for (Player.Listener listener : listeners) listener.onIsPlayingChanged(false);
    }

    private AnalyticsListener.EventTime eventTime() {
        return new AnalyticsListener.EventTime(SystemClock.elapsedRealtime(), getCurrentPosition());
    }
}
