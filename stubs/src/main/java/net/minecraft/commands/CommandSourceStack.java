// Stand-in for the game's CommandSourceStack: who runs a command (a player or the server), its permission level, and feedback output.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSetSupplier;

import java.util.function.Supplier;

public class CommandSourceStack implements SharedSuggestionProvider, PermissionSetSupplier {
    /** Colour given to failure messages (the usual red of error text). */
    public static final int FAILURE_COLOR = 0xFF5555;
    /** Colour given to the copies of broadcast feedback that other operators see. */
    public static final int BROADCAST_COLOR = 0xAAAAAA;
    /** Level from which a source counts as an operator and receives broadcast feedback. */
    public static final int OPERATOR_LEVEL = 2;

    private final ServerPlayer player;
    private final MinecraftServer server;
    private final int permissionLevel;

    public CommandSourceStack(ServerPlayer player, MinecraftServer server, int permissionLevel) {
        this.player = player;
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    /** The server console: every permission. */
    public static CommandSourceStack forServer(MinecraftServer server) {
        return new CommandSourceStack(null, server, 4);
    }

    public MinecraftServer getServer() { return server; }

    @Override
    public int permissionLevel() { return permissionLevel; }

    public String getTextName() { return player == null ? "Server" : player.getName().getString(); }

    /** Sends feedback to the source; when {@code broadcastToOps}, other operators get a grey "[name: message]" copy. */
    public void sendSuccess(Supplier<Component> messageSupplier, boolean broadcastToOps) {
        Component message = messageSupplier.get();
        deliver(message);
        if (broadcastToOps && server != null) {
            Component copy = Component.literal("[" + getTextName() + ": ").append(message).append(Component.literal("]"))
                    .withStyle(style -> style.withColor(BROADCAST_COLOR));
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                if (other != player && other.permissionLevel() >= OPERATOR_LEVEL) ServerPlayer.CHAT_SINK.accept(other, copy);
            }
        }
    }

    /** Sends a failure to the source, styled red. */
    public void sendFailure(Component message) {
        deliver(Component.empty().append(message).withStyle(style -> style.withColor(FAILURE_COLOR)));
    }

    private void deliver(Component message) {
        if (player != null) ServerPlayer.CHAT_SINK.accept(player, message);
        else System.out.println("[server] " + message.getString());
    }
}
