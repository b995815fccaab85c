/*
 * Immutable snapshot of one temporary ping as sent to a viewer: owner, dimension, block position
 * and ticks left.
 */
package com.brinovan.mapamundi.ping;

import java.util.UUID;

public record TemporaryPingData(
        UUID ownerId,
        String ownerName,
        String dimensionId,
        int blockX,
        int blockY,
        int blockZ,
        int remainingTicks
) {
    public static final int MAX_OWNER_NAME = 64;
    public static final int MAX_DIMENSION_ID = 256;

    public TemporaryPingData {
        ownerName = ownerName == null ? "" : ownerName;
        dimensionId = dimensionId == null ? "" : dimensionId;
        // Negative counts become 0, so a ping reads as having zero ticks left rather than a
        // negative number.
        remainingTicks = Math.max(0, remainingTicks);
    }
}
