/*
 * Steps screen brightness and music volume, writing straight to the icons, seek bars, boost level
 * and loudness enhancer held as shared members of VideoPlayerActivity. adjustVolume moves the
 * stream through AudioManager and, at the stream's maximum, switches to a 0–10 software boost.
 * adjustBrightness moves a level between -1 and 30 and maps it onto the window's screenBrightness.
 * Each resulting level goes to the BrightnessVolumeListener, and a delayed task on this object's
 * Handler hides the volume overlay again.
 */
package app.ui

import android.app.Activity
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.view.View
import com.zenlavex.offline.R
import com.zenlavex.offline.ui.player.VideoPlayerActivity

public class BrightnessVolumeControl(private val activity: Activity, private val mBrightnessVolumeInterface: BrightnessVolumeListener) {
        /**
         * A Handler built without a Looper uses the calling thread's looper, so this object must
         * be created on a thread that has one, such as the main thread.
         */
        private val handler = Handler()
        /**
         * Hides only the volume views; nothing in this class hides the brightness views.
         */
        private var hideOverlayTask: Runnable = Runnable {
            VideoPlayerActivity.volumeIcon.visibility = View.GONE
            VideoPlayerActivity.volumeSeekBar.visibility = View.GONE
        }
        /**
         * Ranges from -1 to 30, where -1 means no window override.
         */
        var brightnessLevel = 0

        fun adjustVolume(audioManager: AudioManager, increase: Boolean, allowBoost: Boolean, showUI: Boolean) {
            VideoPlayerActivity.volumeIcon.visibility = View.VISIBLE
            VideoPlayerActivity.volumeSeekBar.visibility = View.VISIBLE

            val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            val volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

            // The icon follows the volume read before this call's change, so raising from silence
            // still shows the mute icon for that step.
            if (volume != 0) VideoPlayerActivity.volumeIcon.setImageResource(
                R.drawable.ic_audio_select
            )
            else VideoPlayerActivity.volumeIcon.setImageResource(R.drawable.ic_mute_volume)

            // Any volume below the top clears the boost, so boosting always restarts from zero.
            if (volume != volumeMax) VideoPlayerActivity.savedLevel = 0

            val canBoost = allowBoost && VideoPlayerActivity.loudnessEnhancer != null


            // At maximum, an increase raises savedLevel by one up to 10, but only when boosting is
            // allowed and an enhancer exists. A decrease lowers it toward 0. The gain is
            // savedLevel × 200 millibels, so level 3 gives 600 mB. The listener receives max plus
            // boost, so a 15-step stream at boost 3 reports 18.
            if (volume == volumeMax && (VideoPlayerActivity.savedLevel != 0 || increase)) {
                if (canBoost && increase && VideoPlayerActivity.savedLevel < 10) VideoPlayerActivity.savedLevel =
                    VideoPlayerActivity.savedLevel + 1
                else if (!increase && VideoPlayerActivity.savedLevel > 0) VideoPlayerActivity.savedLevel =
                    VideoPlayerActivity.savedLevel - 1

                if (VideoPlayerActivity.loudnessEnhancer != null) try {
                    VideoPlayerActivity.loudnessEnhancer!!
                        .setTargetGain(VideoPlayerActivity.savedLevel * 200)
                } catch (e: RuntimeException) {
                    e.printStackTrace()
                }

                mBrightnessVolumeInterface.onVolumeChange(volumeMax + VideoPlayerActivity.savedLevel)
            }else{
                // savedLevel is always 0 in this branch, so the final setEnabled below leaves the
                // enhancer off.
                if (VideoPlayerActivity.loudnessEnhancer != null) VideoPlayerActivity.loudnessEnhancer!!
                    .setEnabled(false)

                val flags = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
                audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    if (increase) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
                    flags
                )
                val volumeNow = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                // If a raise left the stream unchanged above its minimum, a second raise is sent
                // with FLAG_SHOW_UI, showing the system volume panel. In that case no level is
                // reported and the hide task is not re-armed.
                if (increase && volume == volumeNow && !isMinVolume(audioManager)) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI or AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)
                } else {
                    mBrightnessVolumeInterface.onVolumeChange(volumeNow)
                    if (showUI) {
                        // Removing the pending task first means the overlay hides 3 s after the
                        // last change.
                        handler.removeCallbacks(hideOverlayTask)
                        handler.postDelayed(hideOverlayTask, 3000)
                    }
                }
            }

            if (VideoPlayerActivity.loudnessEnhancer != null) VideoPlayerActivity.loudnessEnhancer!!
                .setEnabled(
                    VideoPlayerActivity.savedLevel > 0
                )
        }

    fun isMaxVolume(audioManager: AudioManager): Boolean {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == audioManager.getStreamMaxVolume(
            AudioManager.STREAM_MUSIC
        )
    }

    fun isMinVolume(audioManager: AudioManager): Boolean {
        val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // getStreamMinVolume exists only from API 28; on earlier versions the minimum is treated
        // as 0.
        val volumeMin = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) audioManager.getStreamMinVolume(
            AudioManager.STREAM_MUSIC
        ) else 0)
        return volume == volumeMin
    }

    fun adjustBrightness(increase: Boolean, allowMin: Boolean) {
        VideoPlayerActivity.brightnessSeekBar.visibility = View.VISIBLE
        VideoPlayerActivity.brightnessIcon.visibility = View.VISIBLE

        val newLevel = brightnessLevel + if (increase) 1 else -1

        // Below 0, the level snaps to -1 only when allowMin is set. Otherwise the step is dropped,
        // and 31 is dropped too, so increases stop at 30.
        if (allowMin && newLevel < 0) this.brightnessLevel = -1
        else if (newLevel in 0..30) this.brightnessLevel = newLevel

        // A negative screenBrightness removes the window override, so the system brightness
        // applies.
        if (this.brightnessLevel == -1 && allowMin) this.applyScreenBrightness(-1f)
        else if (this.brightnessLevel != -1) this.applyScreenBrightness(brightnessFromLevel(this.brightnessLevel))

        if (this.brightnessLevel == -1 && allowMin) VideoPlayerActivity.brightnessIcon.setImageResource(
            R.drawable.ic_auto_brightness
        )
        else {
            VideoPlayerActivity.brightnessIcon.setImageResource(R.drawable.ic_brightness_select)
            mBrightnessVolumeInterface.onBrightnessChange(this.brightnessLevel)
        }
    }

    fun applyScreenBrightness(f: Float) {
        val window = activity.window
        val attributes = window.attributes
        attributes.screenBrightness = f
        window.attributes = attributes
    }

    fun brightnessFromLevel(level: Int): Float {
        // Squares a linear ramp: level 0 gives 0.064² ≈ 0.0041, level 10 gives 0.376² ≈ 0.141, and
        // level 30 gives 1.0.
        val value = level * 0.031200000000000002 + 0.064
        return (value * value).toFloat()
    }
}
