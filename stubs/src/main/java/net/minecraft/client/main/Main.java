// Stand-in host: loads the mod as the loader would and plays a small session from typed actions.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.level.block.CropGrowEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.LocalConnection;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Reads one action per line, skipping blank lines and lines starting with #, echoes it, and
 * dispatches it. Player actions are tried first, for the joined player or for another named player
 * after "as". Host actions follow, driving the integrated server, the client screen or a listing.
 * Many actions end with one tick, which flushes the local connection, ticks the server and then
 * the client. A runtime failure in one action is printed and the session goes on until end of
 * input, quit or a disconnect, after which the world is left and the server stopped. The game's
 * own Main instead parses launch options and opens the game window, and takes no actions from
 * input.
 */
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
        // The game directory is read only when --gameDir is the first argument, and every other
        // argument is ignored, unlike the game's Main, which parses its launch options in any
        // order and defaults the game directory to the working directory rather than "run".
        Path gameDir = Path.of(args.length > 1 && args[0].equals("--gameDir") ? args[1] : "run");
        run(gameDir, new InputStreamReader(System.in, StandardCharsets.UTF_8), System.out);
    }

    /** Runs one whole session: the title screen, each action of the input, then leaving and stopping. */
    public static void run(Path gameDir, Reader actions, PrintStream out) {
        // Forces AWT headless mode, so the frames drawn for screenshot and screentext need no
        // display, whereas the game's own Main opens a window.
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
        } catch (IOException exception) {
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
        if (words[0].equals("as") && words.length > 2) {
            ServerPlayer other = requireServer().getPlayerList().getPlayerByName(words[1]);
            if (other == null) {
                throw new IllegalArgumentException("no player named " + words[1]);
            }
            String[] rest = java.util.Arrays.copyOfRange(words, 2, words.length);
            if (!playerAction(other, rest)) {
                throw new IllegalArgumentException("not a player action: " + rest[0]);
            }
            tick(1);
            return;
        }
        if (player != null && playerAction(player, words)) {
            tick(1);
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        switch (words[0]) {
            case "play" -> join(words.length > 1 ? words[1] : "world", false, words.length > 2 ? words[2] : "Dev");
            case "connect" -> join(words.length > 1 ? words[1] : "world", true, words.length > 2 ? words[2] : "Dev");
            case "quit" -> stopRequested = true;
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "creative" -> showCreativeTabs();
            case "registries" -> showRegistries(words.length > 1 ? words[1] : "minecraft");
            case "modconfig" -> openModConfig();
            case "command" -> command(line.substring(words[0].length()).strip());
            case "console" -> console(line.substring(words[0].length()).strip());
            case "join" -> joinOther(words[1]);
            case "leave" -> leaveOther(words[1]);
            case "setblock" -> setBlock(pos(words, 1), block(words[4]));
            case "break" -> breakBlock(pos(words, 1));
            case "bucket" -> bucket(pos(words, 1), words[4]);
            case "explode" -> explode(pos(words, 1), words.length > 4 ? Integer.parseInt(words[4]) : 3);
            case "piston" -> piston(pos(words, 1), Direction.valueOf(words[4].toUpperCase(java.util.Locale.ROOT)));
            case "grow" -> grow(pos(words, 1));
            case "spawn" -> spawn(words[1], pos(words, 2));
            case "move" -> moveEntity(Integer.parseInt(words[1]), pos(words, 2));
            case "kill" -> killEntity(Integer.parseInt(words[1]));
            case "gamerule" -> gameRule(words[1], words[2]);
            case "key" -> {
                KeyMapping mapping = KeyMapping.byName(words[1]);
                if (mapping == null) {
                    throw new IllegalArgumentException("no key mapping " + words[1]);
                }
                mapping.click();
                tick(1);
            }
            case "press" -> {
                minecraft.keyPress(Integer.parseInt(words[1]), words.length > 2 && words[2].equals("shift") ? 1 : 0);
                tick(1);
            }
            case "type" -> minecraft.typeText(line.substring(words[0].length() + 1));
            case "mouse" -> {
                minecraft.mouseClick(Integer.parseInt(words[1]), coordinate(words, 2, minecraft.mouseX()), coordinate(words, 3, minecraft.mouseY()));
                tick(1);
            }
            case "release" -> minecraft.mouseRelease(Integer.parseInt(words[1]), coordinate(words, 2, minecraft.mouseX()), coordinate(words, 3, minecraft.mouseY()));
            case "drag" -> minecraft.mouseDrag(Integer.parseInt(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4]), Double.parseDouble(words[5]));
            case "scroll" -> minecraft.scroll(Double.parseDouble(words[1]), Double.parseDouble(words[2]), 0, Double.parseDouble(words[3]));
            case "button" -> clickButton(line.substring(words[0].length()).strip());
            case "widgets" -> showWidgets();
            case "screentext" -> showScreenText();
            case "menu" -> showMenu();
            case "wait" -> waitTicks(Integer.parseInt(words[1]));
            case "pick" -> pick(item(words[1]));
            case "slot" -> containerScreen().slotClicked(Integer.parseInt(words[1]), 0, false);
            case "shift" -> containerScreen().slotClicked(Integer.parseInt(words[1]), 0, true);
            case "close" -> {
                Screen screen = requireScreen();
                screen.onClose();
                tick(1);
            }
            case "screenshot" -> screenshot(Path.of(words[1]));
            case "hud" -> minecraft.gui.hud.setHidden(!words[1].equals("on"));
            case "net" -> NetworkRegistry.trace = words[1].equals("on") ? text -> out.println("[net] " + text) : null;
            case "inbox" -> showInbox(words[1]);
            case "fields" -> showStaticFields(words[1]);
            default -> out.println("[host] unknown action: " + words[0]);
        }
    }

    /** Actions a player does in the world; {@code as <name>} runs them as another player. */
    private boolean playerAction(ServerPlayer actor, String[] words) {
        switch (words[0]) {
            case "op" -> actor.setPermissionLevel(4);
            case "deop" -> actor.setPermissionLevel(0);
            case "give" -> give(actor, words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1,
                    words.length > 3 ? String.join(" ", java.util.Arrays.copyOfRange(words, 3, words.length)) : null);
            case "select" -> actor.getInventory().setSelectedSlot(Integer.parseInt(words[1]));
            case "use" -> use(actor);
            case "useon" -> useOn(actor, pos(words, 1));
            case "tp" -> actor.teleportTo(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
            case "look" -> {
                actor.setYRot(Float.parseFloat(words[1]));
                actor.setXRot(Float.parseFloat(words[2]));
            }
            case "dimension" -> changeDimension(actor, words);
            case "team" -> {
                PlayerTeam existing = actor.getServer().getScoreboard().getPlayerTeam(words[1]);
                PlayerTeam team = existing != null ? existing : actor.getServer().getScoreboard().addPlayerTeam(words[1]);
                actor.getServer().getScoreboard().addPlayerToTeam(actor.getScoreboardName(), team);
            }
            case "sneak" -> actor.setShiftKeyDown(words[1].equals("on"));
            case "spectator" -> actor.setSpectator(words[1].equals("on"));
            case "invisible" -> actor.setInvisible(words[1].equals("on"));
            case "die" -> actor.die();
            case "swap" -> swapHands(actor);
            case "respawn" -> actor.getServer().getPlayerList().respawn(actor);
            case "craft" -> craft(actor, item(words[1]));
            case "inventory" -> showInventory(actor);
            case "tooltip" -> showTooltip(actor);
            case "where" -> out.println("[host] " + actor.getScoreboardName() + " is at " + (int) Math.floor(actor.getX()) + " "
                    + (int) Math.floor(actor.getY()) + " " + (int) Math.floor(actor.getZ()) + " in " + actor.level().dimension().identifier());
            default -> {
                return false;
            }
        }
        return true;
    }

    // ---- sessions ----

    private void join(String worldName, boolean remote, String name) {
        if (player != null) {
            out.println("[host] already in a world");
            return;
        }
        server = new IntegratedServer(gameDir.resolve("saves").resolve(worldName));
        server.start();
        player = server.getPlayerList().placeNewPlayer(name, uuidOf(name), joined -> {
            player = joined; // messages sent while logging in are this player's own
            connection = LocalConnection.open(joined, remote);
        });
        Minecraft.getInstance().joinWorld(player, server, remote);
        out.println("[host] joined world " + worldName + (remote ? " as a remote client" : "") + " as " + player.getScoreboardName());
        tick(1);
    }

    private void leaveWorld() {
        if (server == null) {
            return;
        }
        Minecraft.getInstance().leaveWorld();
        if (connection != null) {
            connection.close();
        }
        server.stop();
        out.println("[host] left the world");
        server = null;
        player = null;
        connection = null;
    }

    private void joinOther(String name) {
        ServerPlayer other = requireServer().getPlayerList().placeNewPlayer(name, uuidOf(name));
        out.println("[host] " + other.getScoreboardName() + " joined at " + (int) Math.floor(other.getX()) + " " + (int) Math.floor(other.getY())
                + " " + (int) Math.floor(other.getZ()));
        tick(1);
    }

    private void leaveOther(String name) {
        ServerPlayer other = requireServer().getPlayerList().getPlayerByName(name);
        if (other != null) {
            requireServer().getPlayerList().remove(other);
            out.println("[host] " + name + " left");
        }
        tick(1);
    }

    private static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            if (server != null && connection != null) {
                connection.flushToServer();
            }
            if (server != null) {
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

    /**
     * The server console runs a command at once, between two ticks: the player's screen learns of it only on the next
     * tick, so a click before then still shows the old state (e.g. an operator changing a rule while a menu is open).
     */
    private void console(String text) {
        requireServer().getCommands().performPrefixedCommand(CommandSourceStack.forServer(server), text);
    }

    /** The mod list's config button for the first mod that offers a config screen. */
    private void openModConfig() {
        Minecraft minecraft = Minecraft.getInstance();
        for (ModContainer container : ModLoader.mods()) {
            var factory = container.getCustomExtension(IConfigScreenFactory.class);
            if (factory.isPresent()) {
                minecraft.gui.setScreen(factory.get().createScreen(container, minecraft.gui.screen()));
                return;
            }
        }
        out.println("[host] no mod offers a config screen");
    }

    // ---- items and players ----

    /** Like the game's give command; customData (SNBT, e.g. {MapamundiId:1L}) is set on the stack when given. */
    private void give(ServerPlayer actor, String id, int count, String customData) {
        ItemStack stack = new ItemStack(item(id));
        if (customData != null) {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(net.minecraft.nbt.NbtText.parseCompound(customData)));
        }
        stack.setCount(count);
        if (!actor.getInventory().add(stack)) {
            actor.drop(stack, false);
        }
    }

    /**
     * A creative-inventory pick: the client puts a new stack in the selected hotbar slot and the server takes it, with no
     * tick between, so the next action sees the stack before any server tick has run on it (e.g. a map with no id yet).
     */
    private void pick(Item item) {
        ServerPlayer actor = requirePlayer();
        actor.getInventory().setItem(actor.getInventory().getSelectedSlot(), new ItemStack(item));
        Minecraft.getInstance().player.syncFromServer();
    }

    /** Right click with the main-hand item: the client side first, then the server, as the game does. */
    private void use(ServerPlayer actor) {
        Minecraft minecraft = Minecraft.getInstance();
        if (actor == player && minecraft.player != null) {
            minecraft.player.syncFromServer();
            ItemStack clientStack = minecraft.player.getItemInHand(InteractionHand.MAIN_HAND);
            clientStack.getItem().use(minecraft.level, minecraft.player, InteractionHand.MAIN_HAND);
        }
        ItemStack stack = actor.getItemInHand(InteractionHand.MAIN_HAND);
        stack.getItem().use(actor.level(), actor, InteractionHand.MAIN_HAND);
    }

    /** Right click on a block: the interaction event, then the block's own use or placing the held block on top. */
    private void useOn(ServerPlayer actor, BlockPos pos) {
        ServerLevel level = actor.level();
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(actor, InteractionHand.MAIN_HAND, pos, Direction.UP));
        if (event.isCanceled()) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        if (state.useWithoutItem(level, actor, hit).consumesAction()) {
            return;
        }
        ItemStack held = actor.getItemInHand(InteractionHand.MAIN_HAND);
        if (held.getItem() instanceof BlockItem blockItem) {
            BlockPos target = pos.above();
            level.setBlock(target, blockItem.getBlock().defaultBlockState());
            held.shrink(1);
            NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, target));
        }
    }

    private void changeDimension(ServerPlayer actor, String[] words) {
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.parse(words[1]));
        ServerLevel target = requireServer().getLevel(key);
        if (target == null) {
            throw new IllegalArgumentException("no dimension " + words[1]);
        }
        double x = words.length > 4 ? Double.parseDouble(words[2]) : actor.getX();
        double z = words.length > 4 ? Double.parseDouble(words[4]) : actor.getZ();
        double y = words.length > 4 ? Double.parseDouble(words[3]) : standingHeight(target, (int) Math.floor(x), (int) Math.floor(z));
        actor.teleportTo(target, x, y, z, actor.getYRot(), actor.getXRot());
    }

    /** The first free block above the ground; in a roofed dimension, the first air pocket with floor below. */
    private static double standingHeight(ServerLevel level, int x, int z) {
        if (level.dimensionType().hasCeiling()) {
            for (int y = level.getMinY() + 1; y < level.getMaxY() - 1; y++) {
                BlockPos feet = new BlockPos(x, y, z);
                if (level.getBlockState(feet).isAir() && level.getBlockState(feet.above()).isAir() && !level.getBlockState(feet.below()).isAir()
                        && level.getBlockState(feet.below()).getFluidState().isEmpty()) {
                    return y;
                }
            }
        }
        return level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
    }

    /** Crafting by the recipe that makes this item; a missing recipe or ingredient is told, not thrown. */
    private void craft(ServerPlayer actor, Item result) {
        try {
            out.println("[host] " + actor.getScoreboardName() + " crafted " + describe(actor.getServer().getRecipeManager().craft(actor, result)));
        } catch (IllegalStateException exception) {
            out.println("[host] " + actor.getScoreboardName() + " cannot craft: " + exception.getMessage());
        }
    }

    /** The swap-hands key: the selected item and the offhand item change places. */
    private static void swapHands(ServerPlayer actor) {
        ItemStack offhand = actor.getOffhandItem();
        actor.setItemInHand(InteractionHand.OFF_HAND, actor.getMainHandItem());
        actor.setItemInHand(InteractionHand.MAIN_HAND, offhand);
    }

    private void showInventory(ServerPlayer actor) {
        Inventory inventory = actor.getInventory();
        out.println("[inventory] " + actor.getScoreboardName() + " (selected " + inventory.getSelectedSlot() + ")");
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                out.println("[inventory]   " + slot + ": " + describe(stack));
            }
        }
    }

    /** The held item's tooltip as the client shows it on hover. */
    private void showTooltip(ServerPlayer actor) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player.syncFromServer();
        ItemStack stack = actor == player ? minecraft.player.getMainHandItem() : actor.getMainHandItem();
        for (Component line : stack.getTooltipLines(Item.TooltipContext.EMPTY, actor == player ? minecraft.player : actor, TooltipFlag.NORMAL)) {
            out.println("[tooltip] " + line.getString());
        }
    }

    private static String describe(ItemStack stack) {
        String text = stack.getCount() + " x " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " (" + stack.getHoverName().getString() + ")";
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? text : text + " " + data.copyTag();
    }

    // ---- the world ----

    private void setBlock(BlockPos pos, Block block) {
        ServerLevel level = requirePlayer().level();
        level.setBlock(pos, block.defaultBlockState());
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos));
        tick(1);
    }

    private void breakBlock(BlockPos pos) {
        ServerLevel level = requirePlayer().level();
        NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos));
        level.removeBlock(pos);
        tick(1);
    }

    /** A bucket used on the top face of a block: filled ones place their fluid above it, an empty one takes the fluid there. */
    private void bucket(BlockPos pos, String kind) {
        ServerPlayer actor = requirePlayer();
        ServerLevel level = actor.level();
        Item bucket = switch (kind) {
            case "water" -> Items.WATER_BUCKET;
            case "lava" -> Items.LAVA_BUCKET;
            case "empty" -> Items.BUCKET;
            default -> throw new IllegalArgumentException("water, lava or empty");
        };
        ItemStack offhand = actor.getOffhandItem();
        actor.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(bucket));
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(actor, InteractionHand.OFF_HAND, pos, Direction.UP));
        actor.setItemInHand(InteractionHand.OFF_HAND, offhand);
        if (!event.isCanceled()) {
            switch (kind) {
                case "water" -> level.setBlock(pos.above(), Blocks.WATER.defaultBlockState());
                case "lava" -> level.setBlock(pos.above(), Blocks.LAVA.defaultBlockState());
                default -> {
                    if (!level.getFluidState(pos).isEmpty()) {
                        level.removeBlock(pos);
                    }
                }
            }
        }
        tick(1);
    }

    private void explode(BlockPos center, int radius) {
        ServerLevel level = requirePlayer().level();
        List<BlockPos> affected = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(pos);
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && !state.isAir() && !state.is(Blocks.BEDROCK)) {
                        affected.add(pos);
                    }
                }
            }
        }
        ExplosionEvent.Detonate event = NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, affected));
        for (BlockPos pos : event.getAffectedBlocks()) {
            level.removeBlock(pos);
        }
        out.println("[host] explosion removed " + affected.size() + " blocks");
        tick(1);
    }

    /** A piston at pos pushing the block in front of it one block along the direction. */
    private void piston(BlockPos pos, Direction direction) {
        ServerLevel level = requirePlayer().level();
        BlockPos front = pos.relative(direction);
        BlockState pushed = level.getBlockState(front);
        level.setBlock(pos, Blocks.PISTON.defaultBlockState());
        level.setBlock(front.relative(direction), pushed);
        level.removeBlock(front);
        NeoForge.EVENT_BUS.post(new PistonEvent.Post(level, pos, direction));
        tick(1);
    }

    /** A crop at pos grows (planted first when the block there is not wheat). */
    private void grow(BlockPos pos) {
        ServerLevel level = requirePlayer().level();
        if (!level.getBlockState(pos).is(Blocks.WHEAT)) {
            level.setBlock(pos.below(), Blocks.FARMLAND.defaultBlockState());
            level.setBlock(pos, Blocks.WHEAT.defaultBlockState());
        }
        NeoForge.EVENT_BUS.post(new CropGrowEvent.Post(level, pos));
        tick(1);
    }

    private void spawn(String id, BlockPos pos) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(id.contains(":") ? id : "minecraft:" + id));
        if (type == null) {
            throw new IllegalArgumentException("no entity type " + id);
        }
        ServerLevel level = requirePlayer().level();
        Entity entity = type.create(level);
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(entity);
        out.println("[host] spawned " + BuiltInRegistries.ENTITY_TYPE.getKey(type) + " with id " + entity.getId());
        tick(1);
    }

    private void moveEntity(int id, BlockPos pos) {
        Entity entity = requireEntity(id);
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        tick(1);
    }

    private void killEntity(int id) {
        requireEntity(id).discard();
        tick(1);
    }

    private Entity requireEntity(int id) {
        Entity entity = requirePlayer().level().getEntity(id);
        if (entity == null) {
            throw new IllegalArgumentException("no entity with id " + id);
        }
        return entity;
    }

    private void gameRule(String name, String value) {
        GameRule<?> rule = GameRules.byId(name);
        if (rule == null) {
            throw new IllegalArgumentException("no game rule " + name);
        }
        setRule(requireServer().getGameRules(), rule, value);
        out.println("[host] game rule " + name + " is now " + value);
    }

    private static <T> void setRule(GameRules rules, GameRule<T> rule, String value) {
        rules.set(rule, rule.parse(value));
    }

    // ---- the client ----

    private void clickButton(String label) {
        Screen screen = requireScreen();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible && widget.getMessage().getString().equals(label)) {
                Minecraft.getInstance().mouseClick(0, widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
                Minecraft.getInstance().mouseRelease(0, widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
                tick(1);
                return;
            }
        }
        throw new IllegalArgumentException("no button \"" + label + "\" on " + screen.getClass().getSimpleName());
    }

    /** What another player (who has no client here) was sent since the last look: each payload's type and wire bytes in hex. */
    private void showInbox(String name) {
        ServerPlayer other = requireServer().getPlayerList().getPlayerByName(name);
        if (other == null) {
            throw new IllegalArgumentException("no player named " + name);
        }
        for (net.minecraft.network.protocol.common.custom.CustomPacketPayload payload : net.neoforged.neoforge.network.PacketDistributor.takeUndelivered(other)) {
            out.println("[inbox " + name + "] " + payload.type().id() + " " + java.util.HexFormat.of().formatHex(NetworkRegistry.encode(payload, true)));
        }
    }

    private void showWidgets() {
        Screen screen = requireScreen();
        out.println("[widgets] " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible) {
                out.println("[widgets]   \"" + widget.getMessage().getString() + "\" at " + widget.getX() + "," + widget.getY() + " "
                        + widget.getWidth() + "x" + widget.getHeight() + (widget.active ? "" : " (inactive)"));
            }
        }
    }

    /** The text the current frame shows (screen, HUD and tooltip), one drawn string a line. */
    private void showScreenText() {
        GuiGraphicsExtractor.TEXT_SINK = text -> out.println("[text] " + text);
        try {
            Minecraft.getInstance().renderFrame();
        } finally {
            GuiGraphicsExtractor.TEXT_SINK = text -> {};
        }
    }

    /** The open menu's slots that hold something, as the client shows them. */
    private void showMenu() {
        AbstractContainerMenu menu = containerScreen().getMenu();
        for (Slot slot : menu.slots) {
            if (slot.hasItem()) {
                out.println("[menu] " + slot.index + ": " + describe(slot.getItem()));
            }
        }
    }

    /** Lets game time pass at the game's pace (20 ticks a second), so work the mod runs beside the server can finish. */
    private void waitTicks(int count) {
        for (int i = 0; i < count; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
            tick(1);
        }
    }

    private void screenshot(Path file) {
        Path target = file.isAbsolute() ? file : gameDir.resolve(file);
        try {
            Files.createDirectories(target.toAbsolutePath().getParent());
            ImageIO.write(Minecraft.getInstance().renderFrame(), "png", target.toFile());
            out.println("[host] screenshot saved to " + target);
        } catch (IOException exception) {
            throw new IllegalStateException("cannot write " + target, exception);
        }
    }

    private Screen requireScreen() {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null) {
            throw new IllegalStateException("no screen is open");
        }
        return screen;
    }

    private AbstractContainerScreen<?> containerScreen() {
        if (requireScreen() instanceof AbstractContainerScreen<?> screen) {
            return screen;
        }
        throw new IllegalStateException("the open screen has no slots");
    }

    // ---- listings ----

    /** Shows each creative tab as the creative inventory lists it: its title, then its items in order. */
    private void showCreativeTabs() {
        for (Identifier id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id);
            out.println("[creative] tab " + id + ": " + tab.getDisplayName().getString());
            int index = 1;
            for (ItemStack stack : tab.getDisplayItems()) {
                out.println("[creative]   " + index++ + ". " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " (" + stack.getHoverName().getString() + ")");
            }
        }
    }

    /** The static fields of a loaded class as this process holds them (e.g. what a client-side cache received). */
    private void showStaticFields(String className) {
        try {
            for (java.lang.reflect.Field field : Class.forName(className).getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    out.println("[fields] " + field.getName() + " = " + field.get(null));
                }
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("cannot read " + className + ": " + exception);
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

    // ---- arguments ----

    private static BlockPos pos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private static double coordinate(String[] words, int index, double fallback) {
        return words.length > index ? Double.parseDouble(words[index]) : fallback;
    }

    private static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id.contains(":") ? id : "minecraft:" + id));
        if (item == null || item == Items.AIR) {
            throw new IllegalArgumentException("no item " + id);
        }
        return item;
    }

    private static Block block(String id) {
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id.contains(":") ? id : "minecraft:" + id));
        if (block == null) {
            throw new IllegalArgumentException("no block " + id);
        }
        return block;
    }

    private IntegratedServer requireServer() {
        if (server == null) {
            throw new IllegalStateException("no world is running; use play first");
        }
        return server;
    }

    private ServerPlayer requirePlayer() {
        if (player == null) {
            throw new IllegalStateException("not in a world; use play first");
        }
        return player;
    }
}
