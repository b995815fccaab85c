// Stand-in for the game's ServerPlayer: the server side of a connected player (messages, menus, death, dimensions, saving).
package net.minecraft.server.level;

import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSetSupplier;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player implements PermissionSetSupplier {
    /** Where chat messages to a player go (the host sets it; by default they are printed). */
    public static BiConsumer<ServerPlayer, Component> CHAT_SINK = (player, message) ->
            System.out.println("[chat " + player.getScoreboardName() + "] " + message.getString());
    /** Where overlay (action bar) messages to a player go. */
    public static BiConsumer<ServerPlayer, Component> OVERLAY_SINK = (player, message) ->
            System.out.println("[overlay " + player.getScoreboardName() + "] " + message.getString());
    /** Told when a menu opens for a player (with the extra data written for the client), and with null when it closes. */
    public static BiConsumer<ServerPlayer, OpenedMenu> MENU_SINK = (player, menu) -> {};

    public record OpenedMenu(AbstractContainerMenu menu, Component title, byte[] extraData) {}

    private final MinecraftServer server;
    private int permissionLevel;
    private boolean spectator;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, UUID uuid) {
        super(level, name, uuid);
        this.server = server;
    }

    @Override
    public ServerLevel level() { return (ServerLevel) level; }

    public MinecraftServer getServer() { return server; }
    public String getLanguage() { return "en_us"; }

    // ---- permissions and modes ----

    @Override public int permissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { this.permissionLevel = Math.max(0, Math.min(4, level)); }
    @Override public boolean isSpectator() { return spectator; }
    public void setSpectator(boolean spectator) { this.spectator = spectator; }
    @Override public boolean isCrouching() { return super.isCrouching() && !spectator; }

    // ---- messages ----

    @Override public void sendOverlayMessage(Component message) { OVERLAY_SINK.accept(this, message); }
    @Override public void sendSystemMessage(Component message) { CHAT_SINK.accept(this, message); }

    // ---- movement ----

    /** Moves within the level, or to another one (then PlayerChangedDimensionEvent is posted). */
    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = level();
        setYRot(yRot);
        setXRot(xRot);
        if (target == from) {
            teleportTo(x, y, z);
            return;
        }
        changeLevel(target, x, y, z);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), target.dimension()));
    }

    /** Internal hook: moves the player into another level without events (respawn). */
    public void changeLevel(ServerLevel target, double x, double y, double z) {
        if (target != level) {
            ServerLevel from = level();
            closeContainer();
            from.removeEntity(this);
            target.addFreshEntity(this);
            from.updateLoadedChunks(server.getPlayerList().getViewDistance());
        }
        teleportTo(x, y, z);
    }

    /** Moves within the level; the chunks around the new place load at once. */
    @Override
    public void teleportTo(double x, double y, double z) {
        super.teleportTo(x, y, z);
        if (server != null) level().updateLoadedChunks(server.getPlayerList().getViewDistance());
    }

    // ---- ticking ----

    /** One player tick: the tick counter, each inventory item's inventoryTick, the open menu's sync. */
    @Override
    public void tick() {
        super.tick();
        if (isAlive()) {
            Inventory inventory = getInventory();
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (!stack.isEmpty()) stack.getItem().inventoryTick(stack, level(), this, equipmentSlotOf(slot));
            }
        }
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
        containerMenu.broadcastChanges();
    }

    // ---- death ----

    /** Posts LivingDeathEvent, then (unless cancelled) dies: drops the inventory unless keepInventory. */
    public void die() {
        if (!isAlive()) return;
        LivingDeathEvent event = new LivingDeathEvent(this);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return;
        setHealth(0.0F);
        closeContainer();
        if (!server.getGameRules().get(GameRules.KEEP_INVENTORY)) {
            Inventory inventory = getInventory();
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (!stack.isEmpty()) {
                    inventory.setItem(slot, ItemStack.EMPTY);
                    drop(stack, true);
                }
            }
            inventory.setChanged();
        }
        if (server.getGameRules().get(GameRules.SHOW_DEATH_MESSAGES)) {
            Component message = Component.literal(getScoreboardName() + " died");
            for (ServerPlayer player : server.getPlayerList().getPlayers()) player.sendSystemMessage(message);
        }
    }

    // ---- menus ----

    /** Opens a menu; the extra data goes with the opening to the client, which builds its own copy from it. */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        extraData.accept(buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        buf.release();
        containerMenu = menu;
        MENU_SINK.accept(this, new OpenedMenu(menu, provider.getDisplayName(), bytes));
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open menu (its removed() runs) and goes back to the inventory menu. */
    public void closeContainer() {
        if (containerMenu == inventoryMenu) return;
        AbstractContainerMenu menu = containerMenu;
        containerMenu = inventoryMenu;
        menu.removed(this);
        MENU_SINK.accept(this, null);
    }

    // ---- saving ----

    /** Internal hook: the player's state for {@code <world>/playerdata/<uuid>.snbt}. */
    public CompoundTag saveData() {
        CompoundTag tag = new CompoundTag();
        saveBasics(tag);
        tag.putString("Name", getScoreboardName());
        tag.putString("Dimension", level.dimension().identifier().toString());
        tag.put("Inventory", getInventory().save());
        tag.putInt("SelectedItemSlot", getInventory().getSelectedSlot());
        tag.putFloat("Health", getHealth());
        tag.putInt("PermissionLevel", permissionLevel);
        tag.putBoolean("Spectator", spectator);
        return tag;
    }

    /** Internal hook: reads what {@link #saveData()} wrote, before the player is added to a level (it takes the saved dimension). */
    public void loadData(CompoundTag tag) {
        UUID keep = getUUID();
        loadBasics(tag);
        setUUID(keep);
        Identifier dimensionId = Identifier.tryParse(tag.getStringOr("Dimension", "minecraft:overworld"));
        ServerLevel target = level();
        for (ServerLevel candidate : server.getAllLevels()) {
            if (candidate.dimension().identifier().equals(dimensionId)) target = candidate;
        }
        setLevel(target);
        getInventory().load(tag.getListOrEmpty("Inventory"));
        getInventory().setSelectedSlot(Math.max(0, Math.min(8, tag.getIntOr("SelectedItemSlot", 0))));
        setHealth(tag.getFloatOr("Health", getMaxHealth()));
        permissionLevel = tag.getIntOr("PermissionLevel", permissionLevel);
        spectator = tag.getBooleanOr("Spectator", false);
    }
}
