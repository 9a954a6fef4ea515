package app.ui

/**
 * Automatic brightness (-1) is never passed to onBrightnessChange.
 */
interface BrightnessVolumeListener {
    /**
     * @param level brightness level, at most 30
     */
    fun onBrightnessChange(level: Int)

    /**
     * @param level stream volume, plus the boost level when at maximum volume
     */
    fun onVolumeChange(level: Int)
}
