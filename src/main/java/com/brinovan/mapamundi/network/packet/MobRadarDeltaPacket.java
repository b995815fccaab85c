/*
 * Sends the client incremental changes to a mob radar for one map, dimension and layer. Each
 * packet carries settings, a sequence number, reset and clear flags, and three lists: additions
 * with names and positions, movements with positions, and removals by entity id. encode truncates
 * each list to its cap, while decode rejects a count above the cap through readCount. Positions
 * travel as fixed-point ints at 1/16-block precision through writePosition and readPosition, so
 * decoded coordinates are rounded. handle queues the packet for ClientPacketHandlers.
 */
package com.brinovan.mapamundi.network.packet;

import com.brinovan.mapamundi.client.network.ClientPacketHandlers;
import com.brinovan.mapamundi.network.LegacyNetworkContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

public record MobRadarDeltaPacket(
    long mapId,
    String dimensionId,
    int layer,
    int radiusBlocks,
    boolean passiveNeutralEnabled,
    boolean hostileEnabled,
    int sequence,
    boolean reset,
    boolean clear,
    List<Addition> additions,
    List<Movement> movements,
    List<Integer> removals
) {
    private static final int MAX_DIMENSION_LENGTH = 128;
    private static final int MAX_NAME_LENGTH = 96;
    private static final int MAX_ADDITIONS = 256;
    private static final int MAX_MOVEMENTS = 256;
    private static final int MAX_REMOVALS = 256;
    /**
     * Sixteen steps per block. toFixed multiplies by this and fromFixed divides by it.
     */
    private static final double FIXED_POINT_SCALE = 16.0;

    /**
     * Normalizes input before any encode. A null dimension becomes an empty string, and a negative
     * radius or sequence becomes 0, so the values sent as VarInts are never negative.
     */
    public MobRadarDeltaPacket {
        dimensionId = dimensionId != null ? dimensionId : "";
        radiusBlocks = Math.max(0, radiusBlocks);
        sequence = Math.max(0, sequence);
        // The record holds unmodifiable copies. List.copyOf rejects null lists and null elements,
        // so each list argument and every removal id must be non-null.
        additions = List.copyOf(additions);
        movements = List.copyOf(movements);
        removals = List.copyOf(removals);
    }

    public static void encode(final MobRadarDeltaPacket packet, final FriendlyByteBuf buffer) {
        buffer.writeVarLong(packet.mapId);
        buffer.writeUtf(packet.dimensionId, MAX_DIMENSION_LENGTH);
        buffer.writeVarInt(packet.layer);
        buffer.writeVarInt(packet.radiusBlocks);
        buffer.writeBoolean(packet.passiveNeutralEnabled);
        buffer.writeBoolean(packet.hostileEnabled);
        buffer.writeVarInt(packet.sequence);
        buffer.writeBoolean(packet.reset);
        buffer.writeBoolean(packet.clear);

        // Entries past the cap are dropped silently rather than rejected, which keeps the written
        // count within what decode's readCount accepts. For example, 300 additions send only the
        // first 256.
        final int additionCount = Math.min(MAX_ADDITIONS, packet.additions.size());
        buffer.writeVarInt(additionCount);
        for (int index = 0; index < additionCount; index++) {
            final Addition addition = packet.additions.get(index);
            buffer.writeVarInt(addition.entityId());
            // Addition's constructor has already cut the name to the same limit used here.
            buffer.writeUtf(addition.displayName(), MAX_NAME_LENGTH);
            buffer.writeBoolean(addition.translatable());
            // Positions lose precision here: each axis is rounded to the nearest 1/16 block.
            writePosition(
                buffer,
                addition.blockX(),
                addition.blockY(),
                addition.blockZ()
            );
            buffer.writeBoolean(addition.hostile());
        }

        final int movementCount = Math.min(MAX_MOVEMENTS, packet.movements.size());
        buffer.writeVarInt(movementCount);
        for (int index = 0; index < movementCount; index++) {
            final Movement movement = packet.movements.get(index);
            buffer.writeVarInt(movement.entityId());
            writePosition(
                buffer,
                movement.blockX(),
                movement.blockY(),
                movement.blockZ()
            );
        }

        // Removals are entity ids only, written in list order after the additions and movements.
        final int removalCount = Math.min(MAX_REMOVALS, packet.removals.size());
        buffer.writeVarInt(removalCount);
        for (int index = 0; index < removalCount; index++) {
            buffer.writeVarInt(packet.removals.get(index));
        }
    }

    /**
     * Reads the fields in exactly the order encode writes them. Each list count is validated
     * before its list is allocated.
     */
    public static MobRadarDeltaPacket decode(final FriendlyByteBuf buffer) {
        final long mapId = buffer.readVarLong();
        final String dimensionId = buffer.readUtf(MAX_DIMENSION_LENGTH);
        final int layer = buffer.readVarInt();
        final int radiusBlocks = buffer.readVarInt();
        final boolean passiveNeutralEnabled = buffer.readBoolean();
        final boolean hostileEnabled = buffer.readBoolean();
        final int sequence = buffer.readVarInt();
        final boolean reset = buffer.readBoolean();
        final boolean clear = buffer.readBoolean();

        // The label only goes into the exception message when the count is out of range.
        final int additionCount = readCount(buffer, MAX_ADDITIONS, "adiciones");
        final List<Addition> additions = new ArrayList<>(additionCount);
        for (int index = 0; index < additionCount; index++) {
            final int entityId = buffer.readVarInt();
            final String displayName = buffer.readUtf(MAX_NAME_LENGTH);
            final boolean translatable = buffer.readBoolean();
            final Position position = readPosition(buffer);
            final boolean hostile = buffer.readBoolean();
            additions.add(new Addition(
                entityId,
                displayName,
                translatable,
                position.blockX(),
                position.blockY(),
                position.blockZ(),
                hostile
            ));
        }

        final int movementCount = readCount(buffer, MAX_MOVEMENTS, "movimientos");
        final List<Movement> movements = new ArrayList<>(movementCount);
        for (int index = 0; index < movementCount; index++) {
            final int entityId = buffer.readVarInt();
            final Position position = readPosition(buffer);
            movements.add(new Movement(
                entityId,
                position.blockX(),
                position.blockY(),
                position.blockZ()
            ));
        }

        final int removalCount = readCount(buffer, MAX_REMOVALS, "eliminaciones");
        final List<Integer> removals = new ArrayList<>(removalCount);
        for (int index = 0; index < removalCount; index++) {
            removals.add(buffer.readVarInt());
        }

        // The canonical constructor runs again here, so the decoded lists become unmodifiable
        // copies as well.
        return new MobRadarDeltaPacket(
            mapId,
            dimensionId,
            layer,
            radiusBlocks,
            passiveNeutralEnabled,
            hostileEnabled,
            sequence,
            reset,
            clear,
            additions,
            movements,
            removals
        );
    }

    public static void handle(
        final MobRadarDeltaPacket packet,
        final Supplier<LegacyNetworkContext> contextSupplier
    ) {
        final LegacyNetworkContext context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandlers.handleMobRadarDelta(packet));
        context.setPacketHandled(true);
    }

    /**
     * Always writes three ints, twelve bytes, per position, in x, y, z order.
     */
    private static void writePosition(
        final FriendlyByteBuf buffer,
        final double blockX,
        final double blockY,
        final double blockZ
    ) {
        buffer.writeInt(toFixed(blockX));
        buffer.writeInt(toFixed(blockY));
        buffer.writeInt(toFixed(blockZ));
    }

    /**
     * The three readInt calls are arguments evaluated left to right, so x, y and z come back in
     * the order writePosition wrote them.
     */
    private static Position readPosition(final FriendlyByteBuf buffer) {
        return new Position(
            fromFixed(buffer.readInt()),
            fromFixed(buffer.readInt()),
            fromFixed(buffer.readInt())
        );
    }

    // Fixed-point encoding with 1/16 block precision, clamped to the int range.
    private static int toFixed(final double value) {
        // For example, 10.53 gives 168.48, which rounds to 168 and decodes as 10.5, and -0.03
        // rounds to 0. Math.round of NaN returns 0, so NaN is sent as zero.
        final long fixed = Math.round(value * FIXED_POINT_SCALE);
        // Values beyond about plus or minus 134 million blocks (Integer.MAX_VALUE / 16) are pinned
        // to the int limits instead of wrapping around.
        final long clamped = Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, fixed));
        return (int) clamped;
    }

    private static double fromFixed(final int value) {
        // The division is exact for every int, so 168 always comes back as exactly 10.5.
        return value / FIXED_POINT_SCALE;
    }

    private static int readCount(
        final FriendlyByteBuf buffer,
        final int maximum,
        final String description
    ) {
        final int count = buffer.readVarInt();
        // Negative counts are rejected too, since a VarInt can decode to a negative int.
        if (count < 0 || count > maximum) {
            throw new IllegalArgumentException(
                "Cantidad inválida de " + description + ": " + count
            );
        }
        return count;
    }

    /**
     * A mob newly inside the radar, with its display name, a translatable flag sent alongside the
     * name, its position and a hostile flag.
     */
    public record Addition(
        int entityId,
        String displayName,
        boolean translatable,
        double blockX,
        double blockY,
        double blockZ,
        boolean hostile
    ) {
        /**
         * A null name becomes empty, and a longer name is cut to its first MAX_NAME_LENGTH chars,
         * so encode's writeUtf with that same limit is never given a longer string.
         */
        public Addition {
            displayName = displayName != null ? displayName : "";
            if (displayName.length() > MAX_NAME_LENGTH) {
                displayName = displayName.substring(0, MAX_NAME_LENGTH);
            }
        }
    }

    /**
     * A new position for a mob the client already has, identified by entity id.
     */
    public record Movement(
        int entityId,
        double blockX,
        double blockY,
        double blockZ
    ) {}

    /**
     * Private holder so readPosition can return all three decoded axes at once.
     */
    private record Position(
        double blockX,
        double blockY,
        double blockZ
    ) {}
}
