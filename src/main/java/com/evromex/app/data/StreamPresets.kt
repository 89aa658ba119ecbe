package com.evromex.app.data

object StreamPresets {

    /** Special sentinel value meaning "use the device auto-detected recommendation". */
    const val DEVICE_MAX_INDEX = 0

    /** Master preset list: index 0 is the device-determined auto maximum. */
    val resolutions = listOf(
        StreamPreset(0, 0, 0, 0),              // 0 -> Device Maximum (auto)
        StreamPreset(2560, 1440, 60, 12_000_000), // Quad HD 60fps
        StreamPreset(1920, 1080, 60, 9_000_000),  // Full HD 60fps
        StreamPreset(1920, 1080, 60, 6_000_000),  // Full HD 60fps eco
        StreamPreset(1920, 1080, 30, 4_500_000),  // Full HD 30fps
        StreamPreset(1280, 720, 60, 4_000_000),   // HD 60fps
        StreamPreset(1280, 720, 30, 2_500_000),   // HD 30fps
        StreamPreset(854, 480, 30, 1_200_000),    // SD 30fps
    )

    fun label(
        index: Int,
        width: Int,
        height: Int,
        bitrate: Int,
        context: android.content.Context? = null
    ): String {
        if (index == DEVICE_MAX_INDEX) {
            val detected = detectDeviceMax(context)
            // Integer division truncates: 4_500_000 shows as 4 Mbps.
            val mbps = detected.bitrate / 1_000_000
            return "\u26a1 Device Recommended (${detected.width}x${detected.height} @ ${mbps} Mbps)"
        }
        // Only fps comes from the preset; size and bitrate are printed from the arguments.
        val p = resolutions.getOrNull(index) ?: StreamPreset(width, height, 30, bitrate)
        val fpsPart = if (p.fps > 0) "${p.fps}fps" else "30fps"
        return "${width}x${height} @ $fpsPart · ${bitrate / 1_000_000} Mbps"
    }

    fun getEffectivePreset(index: Int, context: android.content.Context? = null): StreamPreset {
        // Negative or too-large indices fall back to detection, the same as index 0.
        return if (index == DEVICE_MAX_INDEX || index !in resolutions.indices) {
            detectDeviceMax(context)
        } else {
            resolutions[index]
        }
    }

    /** Detect device hardware limits and return a safe recommended max. */
    fun detectDeviceMax(context: android.content.Context?): StreamPreset {
        // Without a context, this returns Full HD 30fps at 4.5 Mbps.
        if (context == null) return StreamPreset(1920, 1080, 30, 4_500_000)
        
        return runCatching {
            val wm = context.getSystemService(android.content.Context.WINDOW_SERVICE) as? android.view.WindowManager
            val metrics = android.util.DisplayMetrics()
            // If the window service is unavailable, metrics stay zero, so maxDim is 0 and the high
            // tier is never chosen.
            wm?.defaultDisplay?.getRealMetrics(metrics)
            val maxDim = maxOf(metrics.widthPixels, metrics.heightPixels)

            val am = context.getSystemService(android.content.Context.ACTIVITY_SERVICE) as? android.app.ActivityManager
            val memInfo = android.app.ActivityManager.MemoryInfo()
            am?.getMemoryInfo(memInfo)
            // totalMem is in bytes; 8 GiB gives 8192.
            val totalMemMB = memInfo.totalMem / (1024 * 1024)

            // Determine capabilities based on physical hardware specifications and RAM
            if (totalMemMB >= 6000L && maxDim >= 1900) {
                // High-end device (e.g. 6GB+ RAM and 1080p panel) -> 60fps high bitrate
                StreamPreset(1920, 1080, 60, 9_000_000)
            } else if (totalMemMB < 3500L && maxDim < 1200) {
                // Lower-end device -> Steady 30fps at SD scale
                StreamPreset(854, 480, 30, 1_200_000)
            } else {
                // Mid-range device -> Steady 60fps HD standard
                StreamPreset(1280, 720, 60, 4_000_000)
            }
        }.getOrElse {
            // Safe fallback
            StreamPreset(1280, 720, 30, 2_500_000)
        }
    }
}
