// Stand-in for a client-server connection, held in memory: payloads travel as encoded bytes in two queues that each side flushes on its own tick.
package net.neoforged.neoforge.network;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LocalConnection {
    private static final Logger LOGGER = LoggerFactory.getLogger("LocalConnection");
    private static final Map<UUID, LocalConnection> BY_PLAYER = new LinkedHashMap<>();
    private static LocalConnection current;
    private static Consumer<Component> disconnectListener = reason -> System.out.println("[disconnect] " + reason.getString());

    private record Packet(Identifier type, byte[] data) {
    }

    private ServerPlayer player;
    private final boolean remote;
    private final Deque<Packet> toClient = new ArrayDeque<>();
    private final Deque<Packet> toServer = new ArrayDeque<>();
    private boolean open = true;

    private LocalConnection(ServerPlayer player, boolean remote) {
        this.player = player;
        this.remote = remote;
    }

    /** Opens the connection of the host's client, playing as this server player; replaces any current one. */
    public static synchronized LocalConnection open(ServerPlayer player, boolean remote) {
        if (current != null) {
            current.close();
        }
        LocalConnection connection = new LocalConnection(player, remote);
        BY_PLAYER.put(player.getUUID(), connection);
        current = connection;
        return connection;
    }

    /** The host client's connection, or null when not connected. */
    public static synchronized LocalConnection current() {
        return current;
    }

    /** The open connection of this player's client, or null (players without a client). */
    public static synchronized LocalConnection forPlayer(ServerPlayer player) {
        LocalConnection connection = BY_PLAYER.get(player.getUUID());
        if (connection != null) {
            connection.player = player;
        }
        return connection;
    }

    /** Who hears about disconnects (the host prints the reason and leaves the world). */
    public static synchronized void setDisconnectListener(Consumer<Component> listener) {
        disconnectListener = listener;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    /** Closes without reporting anything; queued payloads are dropped. */
    public void close() {
        synchronized (LocalConnection.class) {
            open = false;
            toClient.clear();
            toServer.clear();
            BY_PLAYER.remove(player.getUUID(), this);
            if (current == this) {
                current = null;
            }
        }
    }

    /** Closes and reports the reason to the disconnect listener. */
    public void disconnect(Component reason) {
        if (!isOpen()) {
            return;
        }
        close();
        Consumer<Component> listener;
        synchronized (LocalConnection.class) {
            listener = disconnectListener;
        }
        listener.accept(reason);
    }

    public synchronized void sendToClient(CustomPacketPayload payload) {
        byte[] data = NetworkRegistry.encode(payload, true);
        if (open) {
            toClient.add(new Packet(payload.type().id(), data));
        }
    }

    public synchronized void sendToServer(CustomPacketPayload payload) {
        byte[] data = NetworkRegistry.encode(payload, false);
        if (open) {
            toServer.add(new Packet(payload.type().id(), data));
        }
    }

    /** Client side: decodes each queued clientbound payload and calls its client handler (context player = the local player). */
    public void flushToClient() {
        flush(true);
    }

    /** Server side: decodes each queued serverbound payload and calls its server handler (context player = the ServerPlayer). */
    public void flushToServer() {
        flush(false);
    }

    private void flush(boolean onClient) {
        Context context = new Context(onClient);
        while (true) {
            Packet packet;
            synchronized (this) {
                if (!open) {
                    return;
                }
                packet = (onClient ? toClient : toServer).poll();
            }
            if (packet == null) {
                return;
            }
            try {
                NetworkRegistry.handle(packet.type(), packet.data(), onClient, context);
            } catch (RuntimeException e) {
                LOGGER.error("Error handling payload {} on the {}", packet.type(), onClient ? "client" : "server", e);
                disconnect(Component.literal("Error handling payload " + packet.type() + ": " + e));
                return;
            }
        }
    }

    private final class Context implements IPayloadContext {
        private final boolean onClient;

        Context(boolean onClient) {
            this.onClient = onClient;
        }

        @Override
        public Player player() {
            return onClient ? Minecraft.getInstance().player : player;
        }

        @Override
        public void disconnect(Component reason) {
            LocalConnection.this.disconnect(reason);
        }
    }
}
