/*
 * Plays one video, passed as a URI string in the "path" intent extra, with ExoPlayer and a
 * progressive media source, and shows an interstitial ad when the user pauses a ready video. The
 * player is built in onResume and torn down in onPause and onStop. releasePlayer stores the
 * playback position in currentPosition before freeing the player, and the next onResume seeks back
 * to it. currentPosition is also saved in the instance-state bundle under "position" and read back
 * in onCreate, so the position survives recreation. The activity listens to its own player, but
 * only state changes and errors have bodies.
 */
package com.dravanex.pinterestdownloader.activity

import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.dravanex.pinterestdownloader.R
import com.dravanex.pinterestdownloader.util.SettingUtils

class PlayVideoActivity : AppCompatActivity(), Player.EventListener {
    companion object {
        const val TAG = "PlayVideoActivity"
    }

    /**
     * Set from the "path" extra in onCreate and dereferenced with !! in initializePlayer, so it
     * must hold a value before onResume runs.
     */
    var uri: Uri? = null
    /**
     * Non-null only between initializePlayer and releasePlayer, and each resume builds a new
     * instance.
     */
    var player: SimpleExoPlayer? = null
    lateinit var playerView: PlayerView
    /**
     * Stays null when SettingUtils.isRemoveAds() returns true, and onPlayerStateChanged then never
     * shows an ad.
     */
    var mInterstitialAd: InterstitialAd? = null
    /**
     * Position in milliseconds, as ExoPlayer reports it. For example, pausing at 12 s stores
     * 12000, and onResume seeks there.
     */
    var currentPosition: Long = 0;
    var videoSource: ProgressiveMediaSource? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play_video)

        // On recreation this restores the value from onSaveInstanceState. On a first launch it
        // stays 0, so playback starts at the beginning.
        savedInstanceState?.let {
            currentPosition = it.getLong("position")
        }

        playerView = findViewById(R.id.player_view)

        // If the extra is absent, uri keeps its null default.
        val uriString = intent.getStringExtra("path")
        if (uriString != null) {
            uri = Uri.parse(uriString)
            if (uri == null) {
                finish()
            }
        }

        if (!SettingUtils.isRemoveAds()) {
            mInterstitialAd = InterstitialAd(this)
            mInterstitialAd!!.adUnitId = getString(R.string.interstitial_id)
            mInterstitialAd!!.loadAd(AdRequest.Builder().build())
            // When the ad is dismissed, a new one is requested so that a later pause can find a
            // loaded ad.
            mInterstitialAd!!.adListener = object : AdListener() {
                override fun onAdClosed() {
                    mInterstitialAd!!.loadAd(AdRequest.Builder().build())
                }
            }
        }
    }

    /**
     * Builds a new player on every call. Callers pair it with releasePlayer so that only one
     * instance is held at a time.
     */
    private fun initializePlayer() {
        val bandwidthMeter = DefaultBandwidthMeter.Builder(this).build()
        val videoTrackSelectionFactory =
                AdaptiveTrackSelection.Factory()

        val trackSelector = DefaultTrackSelector(this, videoTrackSelectionFactory)
        player = SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build()

        playerView.player = player

        val dataSource = DefaultDataSourceFactory(
                this,
                Util.getUserAgent(this, "PinterestDownloader")
        )

        val extractorsFactory = DefaultExtractorsFactory()
        // A progressive source reads one media file rather than an adaptive stream. The extractors
        // factory picks a container parser from the file's content.
        videoSource = ProgressiveMediaSource.Factory(dataSource, extractorsFactory).createMediaSource(MediaItem.fromUri(uri!!))

        // Because playWhenReady is true, playback starts once buffering reaches READY. Adding the
        // listener routes state changes to onPlayerStateChanged.
        player!!.prepare(videoSource!!)
        player!!.playWhenReady = true
        player!!.addListener(this)
    }

    override fun onResume() {
        super.onResume()
        initializePlayer()
        // Seeking happens after the player is built, because initializePlayer replaces any earlier
        // instance.
        player?.seekTo(currentPosition)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the value captured by the last releasePlayer call; the live player's position is
        // not read here.
        outState.putLong("position", currentPosition)
        Log.d(TAG, "position :${currentPosition}")
    }

    override fun onPause() {
        super.onPause()
        if (playerView != null) {
            playerView.onPause()
        }
        // onStop repeats this release. By then player is null, so the second call does nothing and
        // keeps the position captured here.
        releasePlayer()
    }

    override fun onStop() {
        super.onStop()
        if (playerView != null) {
            playerView.onPause()
        }
        releasePlayer()
    }

    /**
     * Reads the position before release and before nulling the field. The null check turns
     * repeated calls into no-ops.
     */
    fun releasePlayer() {
        if (player != null) {
            currentPosition = player!!.currentPosition
            player!!.release()
            player = null
            videoSource = null
        }
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        Log.d(TAG, "onPlayerError() : $error")
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // playWhenReady false with STATE_READY means a loaded video is paused, for example by the
        // pause control. The ad shows only if it has finished loading; otherwise nothing happens
        // until the next pause.
        if (playWhenReady == false && playbackState == Player.STATE_READY) {
            if (mInterstitialAd != null) {
                if (mInterstitialAd!!.isLoaded) {
                    mInterstitialAd!!.show()
                }
            }
        }

        Log.d(TAG, "playWhenReady : $playWhenReady,State : $playbackState")
    }

    override fun onLoadingChanged(isLoading: Boolean) {

    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
    }

    override fun onPositionDiscontinuity(reason: Int) {
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
    }

    override fun onSeekProcessed() {
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
    }

    override fun onTimelineChanged(
            timeline: Timeline,
            manifest: Any?,
            reason: Int
    ) {
    }

    override fun onTracksChanged(
            trackGroups: TrackGroupArray,
            trackSelections: TrackSelectionArray
    ) {
    }
}
