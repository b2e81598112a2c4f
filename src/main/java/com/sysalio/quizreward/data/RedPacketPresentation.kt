/*
 * Reduces the packet's state flags to a single availability value for display.
 */
package com.sysalio.quizreward.data

fun packetAvailability(
    configured: Boolean,
    blocked: Boolean,
    remaining: Int,
    waitSeconds: Long,
    anyAdLoading: Boolean
): PacketAvailability {
    // The first matching check wins, so with remaining 0 and waitSeconds 5 the result is
    // EXHAUSTED, not WAITING.
    return if (!configured) {
        PacketAvailability.UNAVAILABLE
    } else if (blocked) {
        PacketAvailability.BLOCKED
    } else if (remaining <= 0) {
        PacketAvailability.EXHAUSTED
    } else if (anyAdLoading) {
        PacketAvailability.BUSY
    } else if (waitSeconds > 0) {
        PacketAvailability.WAITING
    } else {
        PacketAvailability.READY
    }
}
