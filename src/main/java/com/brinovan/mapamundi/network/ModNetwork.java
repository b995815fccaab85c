/*
 * Maps each logical packet class to a numeric id, a travel direction, an encoder, a decoder and a
 * handler, and routes all of them through the single MapamundiPayload channel. Sending looks up
 * the packet's exact class, checks that it travels in the expected direction, encodes it into a
 * byte array and wraps it with its id. Receiving looks up the id, disconnects the peer if the id
 * is unknown or arrives from the wrong side, then decodes the body and invokes the handler with a
 * fresh LegacyNetworkContext. Both lookup tables are filled lazily by registerLogicalPackets,
 * which each public entry point calls before touching them.
 */
package com.brinovan.mapamundi.network;

import com.brinovan.mapamundi.MapamundiMod;
import com.brinovan.mapamundi.network.packet.AllWaypointsSnapshotPacket;
import com.brinovan.mapamundi.network.packet.CreateWaypointPacket;
import com.brinovan.mapamundi.network.packet.DeleteWaypointPacket;
import com.brinovan.mapamundi.network.packet.MapDataBatchPacket;
import com.brinovan.mapamundi.network.packet.MobRadarDeltaPacket;
import com.brinovan.mapamundi.network.packet.PlayerRadarSnapshotPacket;
import com.brinovan.mapamundi.network.packet.RequestAllWaypointsPacket;
import com.brinovan.mapamundi.network.packet.RequestMapDataPacket;
import com.brinovan.mapamundi.network.packet.RequestWaypointsPacket;
import com.brinovan.mapamundi.network.packet.ServerRulesSnapshotPacket;
import com.brinovan.mapamundi.network.packet.SetWaypointDestinationPacket;
import com.brinovan.mapamundi.network.packet.TemporaryPingActionPacket;
import com.brinovan.mapamundi.network.packet.TemporaryPingSnapshotPacket;
import com.brinovan.mapamundi.network.packet.UpdateWaypointPacket;
import com.brinovan.mapamundi.network.packet.WaypointSnapshotPacket;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "mapamundi")
public final class ModNetwork {
    /**
     * Version string handed to the payload registrar; change it whenever ids or wire layouts below
     * change, since both sides must agree on them.
     */
    private static final String PROTOCOL_VERSION = "14";
    /**
     * Lookup by wire id, used when a payload is received.
     */
    private static final Map<Integer, Registration<?>> BY_ID = new HashMap<>();
    /**
     * Lookup by exact runtime class, used when a packet is sent.
     */
    private static final Map<Class<?>, Registration<?>> BY_CLASS = new HashMap<>();

    /**
     * Guards the one-time fill of both maps; it is read and written only inside the synchronized
     * registerLogicalPackets.
     */
    private static boolean logicalPacketsRegistered;

    private ModNetwork() {
    }

    @SubscribeEvent
    public static void registerPayloadHandlers(RegisterPayloadHandlersEvent event) {
        // Fills the tables before the channel is registered, so incoming payloads can be resolved
        // from the start.
        registerLogicalPackets();
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);
        // Registers the one payload type with its codec; payloads routed to handleOnServer are
        // checked as client-to-server traffic.
        registrar.playBidirectional(
            MapamundiPayload.TYPE,
            MapamundiPayload.STREAM_CODEC,
            ModNetwork::handleOnServer
        );
    }

    /**
     * Synchronized and idempotent, so concurrent first callers fill the maps exactly once; later
     * calls return at the flag check.
     */
    private static synchronized void registerLogicalPackets() {
        if (logicalPacketsRegistered) {
            return;
        }

        // Ids follow listing order from 0, so RequestMapDataPacket is 0 and
        // TemporaryPingSnapshotPacket is 14; inserting or reordering lines shifts every later id
        // and changes the wire protocol on both sides.
        int id = 0;
        register(id++, Direction.TO_SERVER, RequestMapDataPacket.class, RequestMapDataPacket::encode, RequestMapDataPacket::decode, RequestMapDataPacket::handle);
        register(id++, Direction.TO_CLIENT, MapDataBatchPacket.class, MapDataBatchPacket::encode, MapDataBatchPacket::decode, MapDataBatchPacket::handle);
        register(id++, Direction.TO_SERVER, RequestWaypointsPacket.class, RequestWaypointsPacket::encode, RequestWaypointsPacket::decode, RequestWaypointsPacket::handle);
        register(id++, Direction.TO_CLIENT, WaypointSnapshotPacket.class, WaypointSnapshotPacket::encode, WaypointSnapshotPacket::decode, WaypointSnapshotPacket::handle);
        register(id++, Direction.TO_SERVER, CreateWaypointPacket.class, CreateWaypointPacket::encode, CreateWaypointPacket::decode, CreateWaypointPacket::handle);
        register(id++, Direction.TO_SERVER, UpdateWaypointPacket.class, UpdateWaypointPacket::encode, UpdateWaypointPacket::decode, UpdateWaypointPacket::handle);
        register(id++, Direction.TO_SERVER, DeleteWaypointPacket.class, DeleteWaypointPacket::encode, DeleteWaypointPacket::decode, DeleteWaypointPacket::handle);
        register(id++, Direction.TO_SERVER, RequestAllWaypointsPacket.class, RequestAllWaypointsPacket::encode, RequestAllWaypointsPacket::decode, RequestAllWaypointsPacket::handle);
        register(id++, Direction.TO_CLIENT, AllWaypointsSnapshotPacket.class, AllWaypointsSnapshotPacket::encode, AllWaypointsSnapshotPacket::decode, AllWaypointsSnapshotPacket::handle);
        register(id++, Direction.TO_CLIENT, PlayerRadarSnapshotPacket.class, PlayerRadarSnapshotPacket::encode, PlayerRadarSnapshotPacket::decode, PlayerRadarSnapshotPacket::handle);
        register(id++, Direction.TO_CLIENT, MobRadarDeltaPacket.class, MobRadarDeltaPacket::encode, MobRadarDeltaPacket::decode, MobRadarDeltaPacket::handle);
        register(id++, Direction.TO_CLIENT, SetWaypointDestinationPacket.class, SetWaypointDestinationPacket::encode, SetWaypointDestinationPacket::decode, SetWaypointDestinationPacket::handle);
        register(id++, Direction.TO_CLIENT, ServerRulesSnapshotPacket.class, ServerRulesSnapshotPacket::encode, ServerRulesSnapshotPacket::decode, ServerRulesSnapshotPacket::handle);
        register(id++, Direction.TO_SERVER, TemporaryPingActionPacket.class, TemporaryPingActionPacket::encode, TemporaryPingActionPacket::decode, TemporaryPingActionPacket::handle);
        // The last entry uses id without incrementing, so an entry appended after it needs id++
        // here or it would reuse 14 and overwrite this row in BY_ID.
        register(id, Direction.TO_CLIENT, TemporaryPingSnapshotPacket.class, TemporaryPingSnapshotPacket::encode, TemporaryPingSnapshotPacket::decode, TemporaryPingSnapshotPacket::handle);

        // Set only after all entries are in, so an exception partway through leaves the flag false
        // and the next call registers again.
        logicalPacketsRegistered = true;
    }

    private static <T> void register(
        int id,
        Direction direction,
        Class<T> type,
        BiConsumer<T, FriendlyByteBuf> encoder,
        Function<FriendlyByteBuf, T> decoder,
        BiConsumer<T, Supplier<LegacyNetworkContext>> handler
    ) {
        // A repeated id or class silently overwrites the earlier entry in that map.
        Registration<T> registration = new Registration<>(id, direction, type, encoder, decoder, handler);
        BY_ID.put(id, registration);
        BY_CLASS.put(type, registration);
    }

    /**
     * Only builds the payload a client sends; the caller does the sending. It throws
     * IllegalArgumentException for an unregistered class or a TO_CLIENT packet.
     */
    public static MapamundiPayload createServerboundPayload(Object packet) {
        registerLogicalPackets();
        return wrap(packet, Direction.TO_SERVER);
    }

    /**
     * Encodes the packet and sends it to one player; only packets registered as TO_CLIENT pass the
     * direction check.
     */
    public static void sendToPlayer(ServerPlayer player, Object packet) {
        registerLogicalPackets();
        PacketDistributor.sendToPlayer(player, wrap(packet, Direction.TO_CLIENT));
    }

    private static MapamundiPayload wrap(Object packet, Direction expectedDirection) {
        // A null packet fails fast here with a NullPointerException naming the argument.
        Objects.requireNonNull(packet, "packet");
        Registration<?> untyped = BY_CLASS.get(packet.getClass());
        if (untyped == null) {
            throw new IllegalArgumentException("Paquete Mapamundi no registrado: " + packet.getClass().getName());
        }
        // Catches a packet sent the wrong way before anything is encoded, e.g. a
        // CreateWaypointPacket passed to sendToPlayer.
        if (untyped.direction != expectedDirection) {
            throw new IllegalArgumentException("Dirección inválida para " + packet.getClass().getSimpleName());
        }

        return encodeUnchecked(untyped, packet);
    }

    @SuppressWarnings("unchecked")
    private static <T> MapamundiPayload encodeUnchecked(Registration<?> untyped, Object packet) {
        // The cast holds because the registration was found by the packet's own class.
        Registration<T> registration = (Registration<T>) untyped;
        // Uses a fresh heap buffer per packet, released in finally even if the encoder throws.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            registration.encoder.accept((T) packet, buffer);
            // Copies only the readable region starting at readerIndex; getBytes leaves the indices
            // alone, and the copied array outlives the released buffer.
            byte[] bytes = new byte[buffer.readableBytes()];
            buffer.getBytes(buffer.readerIndex(), bytes);
            return new MapamundiPayload(registration.id, bytes);
        } finally {
            buffer.release();
        }
    }

    /**
     * Entry point for payloads received on the client: there is no sender player, and only
     * TO_CLIENT ids are accepted.
     */
    public static void handleOnClient(MapamundiPayload payload, IPayloadContext context) {
        handle(payload, context, Direction.TO_CLIENT, null);
    }

    private static void handleOnServer(MapamundiPayload payload, IPayloadContext context) {
        // A missing or non-server player yields a null sender, which the waypoint handlers treat
        // as a no-op.
        ServerPlayer sender = context.player() instanceof ServerPlayer player ? player : null;
        handle(payload, context, Direction.TO_SERVER, sender);
    }

    private static void handle(
        MapamundiPayload payload,
        IPayloadContext payloadContext,
        Direction receivedDirection,
        ServerPlayer sender
    ) {
        registerLogicalPackets();
        // An unknown id, or one registered for the other direction, ends the connection rather
        // than being ignored; e.g. a client sending id 1 (MapDataBatchPacket, TO_CLIENT) to the
        // server is disconnected.
        Registration<?> registration = BY_ID.get(payload.packetId());
        if (registration == null || registration.direction != receivedDirection) {
            payloadContext.disconnect(Component.literal("Protocolo Mapamundi inválido"));
            return;
        }

        // Wraps the payload's array without copying; decoder reads advance from its start.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.data()));
        try {
            dispatchUnchecked(registration, buffer, sender);
        } catch (RuntimeException exception) {
            MapamundiMod.LOGGER.error("Error al procesar paquete Mapamundi {}", payload.packetId(), exception);
            payloadContext.disconnect(Component.literal("No se pudo procesar un paquete de Mapamundi"));
        } finally {
            buffer.release();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void dispatchUnchecked(Registration<?> untyped, FriendlyByteBuf buffer, ServerPlayer sender) {
        Registration<T> registration = (Registration<T>) untyped;
        T packet = registration.decoder.apply(buffer);
        // Creates a new context per packet so the handled flag never carries over, and the
        // supplier returns this same instance each time.
        LegacyNetworkContext context = new LegacyNetworkContext(sender);
        registration.handler.accept(packet, () -> context);
    }

    /**
     * Side a packet travels toward; it is checked on both send and receive.
     */
    private enum Direction {
        TO_CLIENT,
        TO_SERVER
    }

    /**
     * One row of the protocol table, tying a wire id and direction to the codec functions and
     * handler for one packet class.
     */
    private record Registration<T>(
        int id,
        Direction direction,
        Class<T> type,
        BiConsumer<T, FriendlyByteBuf> encoder,
        Function<FriendlyByteBuf, T> decoder,
        BiConsumer<T, Supplier<LegacyNetworkContext>> handler
    ) {
    }
}
