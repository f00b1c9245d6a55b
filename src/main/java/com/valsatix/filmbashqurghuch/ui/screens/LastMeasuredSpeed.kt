package com.valsatix.filmbashqurghuch.ui.screens

/**
 * The last network speed the player measured, kept for the process so the next player visit can
 * pick its first quality from it (null until a speed is measured).
 */
object LastMeasuredSpeed {
    @Volatile
    var kbps: Long? = null
        private set

    fun setKbps(v: Long) {
        kbps = v
    }
}
