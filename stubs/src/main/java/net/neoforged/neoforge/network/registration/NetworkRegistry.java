// Stand-in for the loader's payload registry: per payload type, its stream codec and its server and client handlers.
package net.neoforged.neoforge.network.registration;

import java.lang.reflect.RecordComponent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<Identifier, Entry<?>> ENTRIES = new LinkedHashMap<>();
    /** When set (the host's {@code net on}), hears each payload as it is decoded on arrival. */
    public static volatile Consumer<String> trace;

    private NetworkRegistry() {
    }

    private static final class Entry<T extends CustomPacketPayload> {
        final CustomPacketPayload.Type<T> type;
        final StreamCodec<? super RegistryFriendlyByteBuf, T> codec;
        final boolean toClient;
        /**
         * Only the direction is recorded; NeoForge also ties each payload to a connection protocol
         * (configuration or play), which this stub ignores.
         */
        final boolean toServer;
        IPayloadHandler<T> serverHandler;
        IPayloadHandler<T> clientHandler;

        Entry(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, boolean toClient, boolean toServer) {
            this.type = type;
            this.codec = codec;
            this.toClient = toClient;
            this.toServer = toServer;
        }
    }

    static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, boolean toClient, boolean toServer,
            IPayloadHandler<T> serverHandler, IPayloadHandler<T> clientHandler) {
        if (ENTRIES.containsKey(type.id())) {
            throw new IllegalStateException("Payload type " + type.id() + " is already registered");
        }
        Entry<T> entry = new Entry<>(type, codec, toClient, toServer);
        entry.serverHandler = serverHandler;
        entry.clientHandler = clientHandler;
        ENTRIES.put(type.id(), entry);
    }

    /** Sets the client-side handler of a registered payload type. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends CustomPacketPayload> void setClientHandler(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        Entry<T> entry = (Entry<T>) ENTRIES.get(type.id());
        if (entry == null) {
            throw new IllegalStateException("Payload type " + type.id() + " must be registered in RegisterPayloadHandlersEvent first");
        }
        if (!entry.toClient) {
            throw new IllegalStateException("Payload type " + type.id() + " is not sent to clients");
        }
        entry.clientHandler = handler;
    }

    /** Encodes a payload with its registered codec; toClient says which way it travels (checked against the registration). */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> byte[] encode(CustomPacketPayload payload, boolean toClient) {
        Entry<T> entry;
        synchronized (NetworkRegistry.class) {
            entry = (Entry<T>) ENTRIES.get(payload.type().id());
        }
        if (entry == null) {
            throw new IllegalStateException("Unregistered payload type " + payload.type().id());
        }
        if (toClient ? !entry.toClient : !entry.toServer) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent " + (toClient ? "to the client" : "to the server"));
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        try {
            entry.codec.encode(buf, (T) payload);
            byte[] bytes = new byte[buf.readableBytes()];
            buf.getBytes(buf.readerIndex(), bytes);
            return bytes;
        } finally {
            buf.release();
        }
    }

    /** Decodes the bytes of a payload type and calls that side's handler. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void handle(Identifier id, byte[] bytes, boolean onClient, IPayloadContext context) {
        Entry<T> entry;
        synchronized (NetworkRegistry.class) {
            entry = (Entry<T>) ENTRIES.get(id);
        }
        if (entry == null) {
            throw new IllegalStateException("Unregistered payload type " + id);
        }
        IPayloadHandler<T> handler = onClient ? entry.clientHandler : entry.serverHandler;
        if (handler == null) {
            throw new IllegalStateException("No " + (onClient ? "client" : "server") + " handler for payload " + id);
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        T payload;
        try {
            payload = entry.codec.decode(buf);
            if (buf.readableBytes() != 0) {
                throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread");
            }
        } finally {
            buf.release();
        }
        // This trace hook has no counterpart in NeoForge's registry.
        Consumer<String> listener = trace;
        if (listener != null) {
            listener.accept((onClient ? "client" : "server") + " <- " + id + " " + describe(payload, bytes.length));
        }
        handler.handle(payload, context);
    }

    /** A record payload as its components (byte arrays by their length); anything else by its class. */
    private static String describe(Object payload, int size) {
        StringBuilder text = new StringBuilder(payload.getClass().getSimpleName()).append(" (").append(size).append(" bytes)");
        if (payload instanceof Record) {
            text.append(":");
            for (RecordComponent component : payload.getClass().getRecordComponents()) {
                Object value;
                try {
                    component.getAccessor().setAccessible(true);
                    value = component.getAccessor().invoke(payload);
                } catch (ReflectiveOperationException e) {
                    value = "?";
                }
                text.append(' ').append(component.getName()).append('=')
                        .append(value instanceof byte[] array ? array.length + " bytes" : value);
            }
        }
        return text.toString();
    }
}
