/*
 * Builds ExoPlayer instances and live-configured MediaItems, with every network read going through
 * one shared OkHttp client. build uses the URL to choose between a player that handles only HLS
 * and a general player with smaller buffers, while buildMediaItem applies the same URL test on its
 * own to set live offsets. The offsets depend on two process-wide values: the slack raised by
 * bumpSlack and cleared by resetSlack, and the last HLS window passed to updateObservedWindow.
 * Both are read only inside buildMediaItem, so a change affects only items built after it.
 */
package tv.zenvilio.litriptv

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * ExoPlayer builder with LIVE-first, no internal caching.
 * - Never enables the Media3 on-disk cache.
 * - Uses LiveConfiguration with **dynamic slack bumping** for HLS.
 */
object StreamPlayerFactory {

    // --- Dynamic slack state (HLS only) ---
    @Volatile var extraSlackMs: Long = 0L
        private set
    /**
     * Stays 0 until a positive window arrives, which keeps buildMediaItem on its fixed offsets.
     */
    @Volatile var observedHlsWindowMs: Long = 0L
        private set

    /**
     * Each bumpSlack adds 5 s, so six calls reach the 30 s ceiling and later calls leave it there.
     */
    private const val SLACK_STEP_MS = 5_000L
    private const val SLACK_MAX_MS  = 30_000L

    /**
     * Observed windows from 15 s to 45 s inclusive count as short and get offsets fitted inside
     * the window.
     */
    private const val SHORT_WINDOW_MIN_MS = 15_000L
    private const val SHORT_WINDOW_MAX_MS = 45_000L
    private const val SHORT_WINDOW_SAFETY_MS = 3_000L

    /** Adds playback slack (applied to HLS only), capped at SLACK_MAX_MS. */
    fun bumpSlack(reason: String? = null) {
        extraSlackMs = (extraSlackMs + SLACK_STEP_MS).coerceAtMost(SLACK_MAX_MS)
    }

    /** Clears the accumulated slack. */
    fun resetSlack() {
        extraSlackMs = 0L
    }

    /**
     * Remembers an observed HLS live window (duration).
     * Ignores non-HLS URLs and durations <= 0.
     */
    fun updateObservedWindow(url: String, durMs: Long) {
        if (!isHlsUrl(url)) return
        if (durMs <= 0L) return
        observedHlsWindowMs = durMs
    }

    // ------------------ Networking ------------------

    private val okHttpClient: OkHttpClient by lazy {
        // Created once on first use and shared by every data source factory, so all players draw
        // on one pool that keeps up to eight idle sockets for five minutes.
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            // Read timeout disabled for long-running live streams.
            .readTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            // larger pool so HLS segment requests can reuse sockets
            .connectionPool(ConnectionPool(8, 5, TimeUnit.MINUTES))
            .build()
    }

    private fun okHttpDataSourceFactory(): DataSource.Factory =
        OkHttpDataSource.Factory(okHttpClient)
            .setUserAgent("LitrIPTV")

    // ------------------ Builders ------------------

    fun isHlsUrl(url: String): Boolean {
        val u = url.lowercase()
        return u.contains(".m3u8") || u.contains(".m3u")
    }

    fun isProbablyHls(url: String): Boolean = isHlsUrl(url)

    fun buildPlayerForUrl(context: Context, url: String): ExoPlayer = build(context, url)

    fun buildLiveMediaItem(url: String): MediaItem = buildMediaItem(url)

    /**
     * Chunkless preparation lets HLS sources prepare from playlist information without first
     * loading a media chunk.
     */
    fun buildHlsMediaSourceFactory(): HlsMediaSource.Factory {
        val ds = okHttpDataSourceFactory()
        return HlsMediaSource.Factory(ds)
            .setAllowChunklessPreparation(true)
    }

    /**
     * An HLS player is built only for URLs containing .m3u8 or .m3u, and its media source factory
     * creates only HLS sources.
     */
    fun build(context: Context, url: String): ExoPlayer =
        if (isHlsUrl(url)) buildPlayerHls(context) else buildPlayerDefault(context)

    private fun buildPlayerDefault(context: Context): ExoPlayer {
        val ds = okHttpDataSourceFactory()
        // Sets a buffer of 15 to 60 s, starts playback once 2 s is buffered or 4 s after a
        // rebuffer, and keeps 10 s of back buffer retained from a keyframe.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 60_000, 2_000, 4_000)
            .setBackBuffer(10_000, true)
            .build()

        return ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(ds))
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build()
    }

    private fun buildPlayerHls(context: Context): ExoPlayer {
        val ds = okHttpDataSourceFactory()
        // HLS buffers more deeply: 25 to 120 s, with 2.5 s needed to start, 5 s after a rebuffer
        // and 15 s of back buffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(25_000, 120_000, 2_500, 5_000)
            .setBackBuffer(15_000, true)
            .build()

        val hlsFactory = HlsMediaSource.Factory(ds)
            .setAllowChunklessPreparation(true)

        return ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(hlsFactory)
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build()
    }

    /**
     * Build a MediaItem that behaves LIVE.
     * HLS: offsets adapt to the observed sliding-window length when it is short,
     * otherwise fixed offsets plus slack.
     * Non-HLS: fixed offsets.
     */
    fun buildMediaItem(url: String): MediaItem {
        val isHls = isHlsUrl(url)
        val baseSlack = if (isHls) extraSlackMs else 0L

        // Short-window fallback ONLY if we actually observed a sliding window.
        val win = if (isHls) observedHlsWindowMs else 0L
        // A window of 0, meaning none observed, or one outside 15 to 45 s falls through to the
        // fixed branch.
        val useShortWindow = isHls && win in SHORT_WINDOW_MIN_MS..SHORT_WINDOW_MAX_MS

        val liveCfg = if (useShortWindow) {
            // For a 30 s window the raw values are 18 000, 12 000 and 27 600, and cap is 27 000,
            // so t1 = 18 000, m1 = 12 000 and x1 = 27 000. With 10 s of slack, add is limited to 9
            // 000. The results are a target of 27 000, a min of 18 000 (slack added to the min
            // stops at t1 − m1 = 6 000) and a max of 36 000.
            val target = (win * 0.6).toLong()
            val min = (win * 0.4).toLong()
            val max = (win * 0.92).toLong()

            // Because cap is at least 8 000 and t1 stays within 6 000..cap, every coerceIn below
            // gets a lower bound no greater than its upper bound, so none of them throws.
            val cap = (win - SHORT_WINDOW_SAFETY_MS).coerceAtLeast(8_000L)
            val t1 = target.coerceIn(6_000L, cap)
            val m1 = min.coerceIn(4_000L, t1.coerceAtMost(cap))
            val x1 = max.coerceIn(t1, cap)

            val addCap = (cap - t1).coerceAtLeast(0L)
            val add = baseSlack.coerceAtMost(addCap)

            MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(t1 + add)
                .setMinOffsetMs(m1 + add.coerceAtMost((t1 - m1).coerceAtLeast(0L)))
                .setMaxOffsetMs(x1 + add)
                .setMinPlaybackSpeed(0.97f)
                .setMaxPlaybackSpeed(1.03f)
                .build()
        } else {
            // The fixed offsets rise by the full slack; for non-HLS URLs the slack is 0, so they
            // stay at 25, 15 and 60 s.
            MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs((if (isHls) 40_000L else 25_000L) + baseSlack)
                .setMinOffsetMs((if (isHls) 25_000L else 15_000L) + baseSlack)
                .setMaxOffsetMs((if (isHls) 120_000L else 60_000L) + baseSlack)
                .setMinPlaybackSpeed(0.97f)
                .setMaxPlaybackSpeed(1.03f)
                .build()
        }

        return MediaItem.Builder()
            .setUri(url)
            .setLiveConfiguration(liveCfg)
            .build()
    }
}
