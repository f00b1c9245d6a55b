package com.valsatix.filmbashqurghuch.ui.screens

/** Pick the highest available video height that fits within [kbps] of estimated bandwidth. */
private fun pickHeightForKbps(kbps: Long, availableHeights: Set<Int>): Int {
    val target = when {
        kbps >= 8000 -> 1080
        kbps >= 4000 -> 720
        kbps >= 1500 -> 480
        kbps >= 700 -> 360
        kbps >= 300 -> 240
        else -> 144
    }
    // Largest available height not above the target; if every height exceeds it, the smallest one
    // is used, and an empty set yields 360. Example: 500 kbps targets 240, so {360, 720} gives
    // 360.
    return availableHeights.filter { it <= target }.maxOrNull()
        ?: availableHeights.minOrNull() ?: 360
}

/**
 * Pick the best initial quality using bandwidth info.
 * Priority: last measured speed → network capabilities hint.
 * A guess from the network capabilities is clamped to a safe ceiling (≤ 480p).
 */
private fun initialHeightHint(context: android.content.Context, availableHeights: Set<Int>): Int {
    // If we already have a measured speed from a previous visit, use it.
    LastMeasuredSpeed.kbps?.takeIf { it > 0 }?.let { kbps ->
        return pickHeightForKbps(kbps, availableHeights)
    }
    // First visit: guess from network type (optimistic but safe cap later).
    val cm = context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
        as? android.net.ConnectivityManager
    val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
    val downKbps = caps?.linkDownstreamBandwidthKbps?.toLong() ?: 0L
    val optimisticKbps = when {
        caps == null -> 0L
        // Wi-Fi link estimates are discounted harder (15%) than other transports (30%); 20000 kbps
        // on Wi-Fi becomes 3000, which picks 480.
        caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> (downKbps * 0.15).toLong()
        else -> (downKbps * 0.30).toLong()
    }
    // Cap the network-based guess at 480p; fall back to 360p when no bandwidth is known
    val heightCap = if (optimisticKbps > 0L) {
        val unclamped = pickHeightForKbps(optimisticKbps, availableHeights)
        // Even a fast link starts at 480 or below until a real speed is measured.
        minOf(unclamped, 480)
    } else 360
    // The cap is re-fitted to the available heights, so no height above it is chosen unless none
    // fit.
    return availableHeights.filter { it <= heightCap }.maxOrNull()
        ?: availableHeights.minOrNull() ?: 360
}
