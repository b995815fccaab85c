/*
 * Wraps one logical Mapamundi packet as a single custom payload type. The payload holds an integer
 * id that selects the packet kind and that packet's already-encoded body bytes, so all packet
 * kinds share one channel id.
 */
package com.brinovan.mapamundi.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record MapamundiPayload(int packetId, byte[] data) implements CustomPacketPayload {
    public static final Type<MapamundiPayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("mapamundi", "protocol")
    );

    /**
     * Writes the id as a VarInt, then the body as a length-prefixed byte array, and reads them
     * back in that same order.
     */
    public static final StreamCodec<ByteBuf, MapamundiPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT,
        MapamundiPayload::packetId,
        ByteBufCodecs.BYTE_ARRAY,
        MapamundiPayload::data,
        MapamundiPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
