// Stand-in host: loads the mod as the loader would and plays a small session from typed actions.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.LocalConnection;

public final class Main {
    private final Path gameDir;
    private final PrintStream out;
    private IntegratedServer server;
    private ServerPlayer player;
    private LocalConnection connection;
    private boolean stopRequested;

    private Main(Path gameDir, PrintStream out) {
        this.gameDir = gameDir;
        this.out = out;
    }

    public static void main(String[] args) {
        Path gameDir = Path.of(args.length > 1 && args[0].equals("--gameDir") ? args[1] : "run");
        run(gameDir, new InputStreamReader(System.in, StandardCharsets.UTF_8), System.out);
    }

    /** Runs one whole session: the title screen, each action of the input, then leaving and stopping. */
    public static void run(Path gameDir, Reader actions, PrintStream out) {
        System.setProperty("java.awt.headless", "true");
        Main host = new Main(gameDir.toAbsolutePath(), out);
        host.start();
        try (BufferedReader reader = new BufferedReader(actions)) {
            String line;
            while (!host.stopRequested && (line = reader.readLine()) != null) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                out.println("> " + line);
                try {
                    host.perform(line);
                } catch (RuntimeException exception) {
                    out.println("[host] error: " + exception);
                }
            }
        } catch (java.io.IOException exception) {
            out.println("[host] error reading actions: " + exception);
        }
        host.leaveWorld();
        out.println("[host] stopped");
    }

    private void start() {
        Gui.OUTPUT = out::println;
        ServerPlayer.CHAT_SINK = (target, message) -> out.println(prefix("chat", target, message) + message.getString());
        ServerPlayer.OVERLAY_SINK = (target, message) -> out.println(prefix("overlay", target, message) + message.getString());
        ServerPlayer.MENU_SINK = (target, menu) -> Minecraft.getInstance().handleServerMenu(target, menu);
        LocalConnection.setDisconnectListener(reason -> {
            out.println("[host] disconnected: " + reason.getString());
            stopRequested = true;
        });
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> out.println("[server] stopping"));
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> out.println("[server] stopped"));
        Items.bootstrap();
        ModLoader.load(gameDir);
        out.println("[host] title screen");
    }

    /** Failures (red) are marked; messages to another player name that player. */
    private String prefix(String kind, ServerPlayer target, Component message) {
        Integer color = message.getStyle().getColor();
        String failed = color != null && color == 0xFF5555 ? " failed" : "";
        return "[" + kind + failed + (target == player ? "" : " to " + target.getScoreboardName()) + "] ";
    }

    private void perform(String line) {
        String[] words = line.split("\\s+");
        String rest = line.substring(words[0].length()).strip();
        switch (words[0]) {
            case "play" -> play(words.length > 1 ? words[1] : "world");
            case "quit" -> stopRequested = true;
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "creative" -> showCreativeTabs();
            case "registries" -> showRegistries(words.length > 1 ? words[1] : "minecraft");
            case "command" -> command(rest);
            case "op" -> requirePlayer().setPermissionLevel(4);
            case "deop" -> requirePlayer().setPermissionLevel(0);
            default -> out.println("[host] unknown action: " + words[0]);
        }
    }

    private void play(String worldName) {
        if (server != null) {
            out.println("[host] already in a world");
            return;
        }
        server = new IntegratedServer(gameDir.resolve("saves").resolve(worldName));
        server.start();
        player = server.getPlayerList().placeNewPlayer("Dev", UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)),
                joined -> connection = LocalConnection.open(joined, false));
        Minecraft.getInstance().joinWorld(player, server, false);
        out.println("[host] joined world " + worldName + " as " + player.getName().getString());
        tick(1);
    }

    private void leaveWorld() {
        if (server == null) {
            return;
        }
        Minecraft.getInstance().leaveWorld();
        connection.close();
        server.getPlayerList().remove(player);
        server.stop();
        out.println("[host] left the world");
        server = null;
        player = null;
        connection = null;
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            if (server != null) {
                connection.flushToServer();
                server.tick();
            }
            Minecraft.getInstance().tick();
        }
    }

    private void command(String text) {
        ServerPlayer source = requirePlayer();
        server.getCommands().performPrefixedCommand(new CommandSourceStack(source, server, source.permissionLevel()), text);
        tick(1);
    }

    /** Shows each creative tab as the creative inventory lists it: its title, then its items in order. */
    private void showCreativeTabs() {
        for (Identifier id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id);
            out.println("[creative] tab " + id + ": " + tab.getDisplayName().getString());
            List<String> names = new ArrayList<>();
            for (ItemStack stack : tab.getDisplayItems()) {
                names.add(BuiltInRegistries.ITEM.getKey(stack.getItem()) + " (" + stack.getHoverName().getString() + ")");
            }
            for (int i = 0; i < names.size(); i++) {
                out.println("[creative]   " + (i + 1) + ". " + names.get(i));
            }
        }
    }

    /** Lists the entries of one namespace in each registry the game keeps. */
    private void showRegistries(String namespace) {
        for (Registry<?> registry : BuiltInRegistries.all().values()) {
            List<String> ids = registry.keySet().stream().filter(id -> id.getNamespace().equals(namespace)).map(Identifier::toString).toList();
            if (!ids.isEmpty()) {
                out.println("[registry] " + registry.key().identifier() + ": " + String.join(", ", ids));
            }
        }
    }

    private ServerPlayer requirePlayer() {
        if (player == null) {
            throw new IllegalStateException("not in a world; use play first");
        }
        return player;
    }

}
