package flipboard.gui

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * An inline video inside a flippable page: a [VideoView] that plays only while its page is active
 * (and auto-play is on or playback was resumed), sized by the video's aspect ratio, and that
 * reports every change of its playback state on [videoStateObservable].
 */
class FLFlippableVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    enum class VideoState {
        Idle, Preparing, Prepared, Playing, Paused, Buffering, Buffered, Stopped, Error
    }

    class VideoStateMessage(val state: VideoState)

    private val videoView = VideoView(context)
    private val stateSubject = BehaviorSubject.createDefault(VideoStateMessage(VideoState.Idle))

    /**
     * The playback states, starting with the current one for each new subscriber.
     */
    val videoStateObservable: Observable<VideoStateMessage> = stateSubject.hide()

    private var videoUrl: String? = null
    private var videoWidth = 0
    private var videoHeight = 0
    private var autoPlay = false
    private var pageActive = false
    private var prepared = false
    /** Set by resumePlayback, so an explicit resume plays even with auto-play off. */
    private var playRequested = false

    init {
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        videoView.setOnPreparedListener { player ->
            prepared = true
            player.isLooping = true
            player.setOnInfoListener { _, what, _ ->
                when (what) {
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> emit(VideoState.Buffering)
                    MediaPlayer.MEDIA_INFO_BUFFERING_END -> emit(VideoState.Buffered)
                }
                false
            }
            emit(VideoState.Prepared)
            updatePlayback()
        }
        videoView.setOnCompletionListener {
            emit(VideoState.Stopped)
        }
        videoView.setOnErrorListener { _, _, _ ->
            prepared = false
            emit(VideoState.Error)
            // Handled here, so the VideoView shows no dialog of its own.
            true
        }
    }

    /**
     * Loads a new video; null stops and clears the current one. Setting the same URL again keeps
     * the loaded video.
     */
    fun setVideoUrl(url: String?) {
        if (url == videoUrl) {
            return
        }
        videoUrl = url
        prepared = false
        playRequested = false
        if (url == null) {
            videoView.stopPlayback()
            emit(VideoState.Stopped)
        } else {
            emit(VideoState.Preparing)
            videoView.setVideoURI(Uri.parse(url))
        }
    }

    /**
     * The video's size in pixels; only its ratio is used, to give the view its height from its
     * width. A zero size lets the view fill what its parent gives.
     */
    fun setVideoSize(width: Int, height: Int) {
        if (videoWidth != width || videoHeight != height) {
            videoWidth = width
            videoHeight = height
            requestLayout()
        }
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
        updatePlayback()
    }

    /**
     * With controls, a tap on the video shows play, pause and seek controls.
     */
    fun setControlsEnabled(enabled: Boolean) {
        videoView.setMediaController(if (enabled) MediaController(context).also { it.setAnchorView(this) } else null)
    }

    /**
     * Only the active page plays; leaving the page pauses the video.
     */
    fun setPageActive(active: Boolean) {
        pageActive = active
        if (!active) {
            playRequested = false
        }
        updatePlayback()
    }

    fun resumePlayback() {
        playRequested = true
        updatePlayback()
    }

    fun pausePlayback() {
        playRequested = false
        if (videoView.isPlaying) {
            videoView.pause()
            emit(VideoState.Paused)
        }
    }

    private fun updatePlayback() {
        val shouldPlay = pageActive && (autoPlay || playRequested)
        if (!prepared) {
            return
        }
        if (shouldPlay && !videoView.isPlaying) {
            videoView.start()
            emit(VideoState.Playing)
        } else if (!shouldPlay && videoView.isPlaying) {
            videoView.pause()
            emit(VideoState.Paused)
        }
    }

    private fun emit(state: VideoState) {
        stateSubject.onNext(VideoStateMessage(state))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (videoWidth > 0 && videoHeight > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY &&
            MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            var height = width * videoHeight / videoWidth
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = minOf(height, MeasureSpec.getSize(heightMeasureSpec))
            }
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onDetachedFromWindow() {
        pausePlayback()
        super.onDetachedFromWindow()
    }
}
