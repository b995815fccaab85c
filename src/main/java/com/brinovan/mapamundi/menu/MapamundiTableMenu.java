/*
 * Runs a two-slot table menu that copies or merges world map items, adds exploration fuel to a
 * map, and installs or removes map modules. Button ids reach clickMenuButton, which on the server
 * calls the matching action. Copy and merge take paper, ink and banners up front and pull the
 * input maps out of the table. An asynchronous storage call then copies the tiles, and its
 * completion is run back on the server thread by finishOperation, which delivers the result or
 * refunds everything. Costs, counts, module masks, status and the processing lock sit in DataSlots
 * filled by refreshCosts on the server and synced to the client for display and the can* checks.
 */
package com.brinovan.mapamundi.menu;

import com.brinovan.mapamundi.MapamundiMod;
import com.brinovan.mapamundi.config.MapamundiServerConfig;
import com.brinovan.mapamundi.item.MapModuleItem;
import com.brinovan.mapamundi.item.WorldMapItem;
import com.brinovan.mapamundi.map.DimensionMapData;
import com.brinovan.mapamundi.map.MapamundiSavedData;
import com.brinovan.mapamundi.map.WorldMapData;
import com.brinovan.mapamundi.map.v3.MapStorageManager;
import com.brinovan.mapamundi.map.v3.MapStorageOperationSummary;
import com.brinovan.mapamundi.map.v3.MapTileKey;
import com.brinovan.mapamundi.map.v3.MapamundiV3StatsSavedData;
import com.brinovan.mapamundi.module.MapModule;
import com.brinovan.mapamundi.module.ModuleAccess;
import com.brinovan.mapamundi.module.ModulePolicy;
import com.brinovan.mapamundi.module.WorldMapModules;
import com.brinovan.mapamundi.registry.ModBlocks;
import com.brinovan.mapamundi.registry.ModItems;
import com.brinovan.mapamundi.registry.ModMenus;
import com.brinovan.mapamundi.waypoint.MapWaypoint;
import com.brinovan.mapamundi.waypoint.MapWaypointSavedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MapamundiTableMenu extends AbstractContainerMenu {
    /**
     * Menu slot indices 0 and 1 are also the indices inside input. Player inventory slots follow
     * from menu index 2, so quickMoveStack treats any index below TABLE_SLOT_COUNT as a table
     * slot.
     */
    public static final int SOURCE_SLOT = 0;
    public static final int SECOND_SLOT = 1;
    public static final int TABLE_SLOT_COUNT = 2;

    /**
     * Pixel positions handed to each Slot. The inventory grid steps 18 pixels per column and row
     * from PLAYER_INVENTORY_X/Y, and the hotbar sits on its own row at PLAYER_HOTBAR_Y.
     */
    public static final int SOURCE_SLOT_X = 58;
    public static final int SECOND_SLOT_X = 158;
    public static final int TABLE_SLOT_Y = 17;

    public static final int PLAYER_INVENTORY_X = 53;
    public static final int PLAYER_INVENTORY_Y = 166;
    public static final int PLAYER_HOTBAR_Y = 222;

    /**
     * Ids the client sends through clickMenuButton. BUTTON_MERGE also serves as "add fuel"
     * whenever isAddingFuelMode holds at the time of the click.
     */
    public static final int BUTTON_TOGGLE_WAYPOINTS = 0;
    public static final int BUTTON_COPY = 1;
    public static final int BUTTON_MERGE = 2;
    public static final int BUTTON_INSTALL_MODULE = 3;
    public static final int BUTTON_CLEAR_MODULES = 4;

    /**
     * Values stored in the status DataSlot and read back by getStatus. slotsChanged resets the
     * slot to STATUS_IDLE on any input change unless an operation is processing.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_NEED_MAPS = 1;
    public static final int STATUS_NEED_BASE_MATERIALS = 2;
    public static final int STATUS_NEED_BANNERS = 3;
    public static final int STATUS_COPYING = 4;
    public static final int STATUS_MERGING = 5;
    public static final int STATUS_COPY_COMPLETE = 6;
    public static final int STATUS_MERGE_COMPLETE = 7;
    public static final int STATUS_ERROR = 8;
    public static final int STATUS_NEED_MAP_AND_MODULE = 9;
    public static final int STATUS_MODULE_ALREADY_INSTALLED = 10;
    public static final int STATUS_MODULE_INSTALLED = 11;
    public static final int STATUS_MODULES_CLEARED = 12;
    public static final int STATUS_NO_MODULES = 13;
    public static final int STATUS_NEED_MAP_AND_PAPER = 14;
    public static final int STATUS_SHEETS_ADDED = 15;
    public static final int STATUS_PAPER_RULE_DISABLED = 16;
    public static final int STATUS_MODULE_DISABLED = 17;
    public static final int STATUS_MODULE_BUILT_IN = 18;

    /**
     * Upper bounds passed to calculateOperationCost. A copy never asks for more than 64 paper and
     * 64 ink, and a merge never more than 128 of each.
     */
    private static final int COPY_COST_CAP = 64;
    private static final int MERGE_COST_CAP = 128;

    private final Inventory playerInventory;
    /**
     * Used by stillValid to tie the menu to the table block at tablePosition.
     */
    private final ContainerLevelAccess access;
    /**
     * Kept so deliverStack can drop items on top of the table when the player is no longer online.
     */
    private final BlockPos tablePosition;
    /**
     * Two-slot container behind the table slots. Its overridden setChanged routes every change
     * through slotsChanged.
     */
    private final SimpleContainer input;

    /**
     * Each DataSlot is synced by index in the order addDataSlot registers it, so the constructor
     * order must stay the same on both sides. includeWaypoints, processing and
     * explorationFuelEnabled hold 0 or 1, and the four mask slots hold bitmasks built from
     * MapModule.mask().
     */
    private final DataSlot includeWaypoints = DataSlot.standalone();
    private final DataSlot copyBannerCost = DataSlot.standalone();
    private final DataSlot mergeBannerCost = DataSlot.standalone();
    private final DataSlot copyPaperCost = DataSlot.standalone();
    private final DataSlot copyInkCost = DataSlot.standalone();
    private final DataSlot mergePaperCost = DataSlot.standalone();
    private final DataSlot mergeInkCost = DataSlot.standalone();
    private final DataSlot availableBanners = DataSlot.standalone();
    private final DataSlot availablePaper = DataSlot.standalone();
    private final DataSlot availableInk = DataSlot.standalone();
    private final DataSlot installedModuleMask = DataSlot.standalone();
    private final DataSlot requiredModuleMask = DataSlot.standalone();
    private final DataSlot builtInModuleMask = DataSlot.standalone();
    private final DataSlot disabledModuleMask = DataSlot.standalone();
    private final DataSlot processing = DataSlot.standalone();
    private final DataSlot status = DataSlot.standalone();
    private final DataSlot explorationFuelEnabled = DataSlot.standalone();
    private final DataSlot remainingExplorationChunks = DataSlot.standalone();

    /**
     * Game tick of the last full cost computation. Unforced refreshes less than 10 ticks later
     * skip the costly part.
     */
    private long lastCostRefreshTick = Long.MIN_VALUE;

    /**
     * Builds the menu from the table position read out of the buffer that opened it.
     */
    public MapamundiTableMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(containerId, inventory, buffer.readBlockPos());
    }

    public MapamundiTableMenu(int containerId, Inventory inventory, BlockPos tablePosition) {
        super(ModMenus.MAPAMUNDI_TABLE.get(), containerId);

        this.playerInventory = inventory;
        // An immutable copy keeps a mutable BlockPos from changing the stored position afterwards.
        this.tablePosition = tablePosition.immutable();
        this.access = ContainerLevelAccess.create(inventory.player.level(), tablePosition);

        // SimpleContainer.setItem calls setChanged, so placing or clearing a stack here, by a
        // player or by this class, resets the status and forces a cost refresh. removeItemNoUpdate
        // bypasses this.
        this.input = new SimpleContainer(TABLE_SLOT_COUNT) {
            @Override
            public void setChanged() {
                super.setChanged();
                slotsChanged(this);
            }
        };

        // The table slots are added first so they get menu indices 0 and 1, which quickMoveStack
        // relies on.
        addSlot(new SourceMapSlot(this.input, SOURCE_SLOT, SOURCE_SLOT_X, TABLE_SLOT_Y));
        addSlot(new SecondarySlot(this.input, SECOND_SLOT, SECOND_SLOT_X, TABLE_SLOT_Y));

        // Adds 36 player slots at menu indices 2 to 37: the 27-slot grid, then the 9 hotbar slots.
        addPlayerInventory(inventory);

        addDataSlot(this.includeWaypoints);
        addDataSlot(this.copyBannerCost);
        addDataSlot(this.mergeBannerCost);
        addDataSlot(this.copyPaperCost);
        addDataSlot(this.copyInkCost);
        addDataSlot(this.mergePaperCost);
        addDataSlot(this.mergeInkCost);
        addDataSlot(this.availableBanners);
        addDataSlot(this.availablePaper);
        addDataSlot(this.availableInk);
        addDataSlot(this.installedModuleMask);
        addDataSlot(this.requiredModuleMask);
        addDataSlot(this.builtInModuleMask);
        addDataSlot(this.disabledModuleMask);
        addDataSlot(this.processing);
        addDataSlot(this.status);
        addDataSlot(this.explorationFuelEnabled);
        addDataSlot(this.remainingExplorationChunks);

        // Waypoints start excluded, so banner costs are 0 until the player toggles them on.
        this.includeWaypoints.set(0);
        this.status.set(STATUS_IDLE);
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the block at the stored position is no longer the table or the
        // player is out of the range the standard check allows.
        return stillValid(this.access, player, ModBlocks.MAPAMUNDI_TABLE.get());
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Hands whatever is still in the two table slots back to the player. During an operation
        // the reserved maps have already been pulled out of input, so they are returned by
        // finishOperation instead.
        clearContainer(player, this.input);
    }

    /**
     * Runs on every input change. For example, finishOperation places the output while processing
     * is still 1, so the status is not reset to idle before it is set to the completion code.
     */
    @Override
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        if (!isProcessing()) {
            this.status.set(STATUS_IDLE);
        }
        refreshCosts(true);
    }

    /**
     * Refreshes without forcing, so the cost computation below runs at most once per 10 game
     * ticks, while counts and flags update on every sync.
     */
    @Override
    public void broadcastChanges() {
        refreshCosts(false);
        super.broadcastChanges();
    }

    /**
     * On the client this only accepts the click. The action runs when the server handles the same
     * button id, and it needs a ServerPlayer for levels, inventories and messages.
     */
    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (player.level().isClientSide()) {
            return true;
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }

        if (buttonId == BUTTON_TOGGLE_WAYPOINTS) {
            if (isProcessing()) {
                return false;
            }

            // Flips the 0/1 flag. The forced refresh is needed because banner costs are nonzero
            // only while waypoints are included.
            this.includeWaypoints.set(this.includeWaypoints.get() == 0 ? 1 : 0);
            this.status.set(STATUS_IDLE);
            refreshCosts(true);
            broadcastChanges();
            return true;
        }

        if (buttonId == BUTTON_COPY) {
            startCopy(serverPlayer);
            return true;
        }

        if (buttonId == BUTTON_MERGE) {
            // The same button adds fuel instead of merging when the second slot holds a fuel stack
            // and the fuel rule is on.
            if (isAddingFuelMode()) {
                addFuel(serverPlayer);
            } else {
                startMerge(serverPlayer);
            }
            return true;
        }

        if (buttonId == BUTTON_INSTALL_MODULE) {
            installModule(serverPlayer);
            return true;
        }

        if (buttonId == BUTTON_CLEAR_MODULES) {
            clearModules(serverPlayer);
            return true;
        }

        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Shift+clic desactivado mientras la mesa está trabajando.
        if (isProcessing()) {
            return ItemStack.EMPTY;
        }

        // Routes by where the stack is. Table stacks go to the player inventory searched from the
        // end, so hotbar slots come first. World maps go to slot 0, then slot 1. Fuel goes only to
        // slot 1 while fuel is enabled. Module items go only to slot 1, and only for modules in
        // the required mask. Anything else stays put.
        Slot slot = this.slots.get(slotIndex);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        if (slotIndex < TABLE_SLOT_COUNT) {
            // Saca el ítem de la mesa al inventario del jugador.
            if (!moveItemStackTo(stack, TABLE_SLOT_COUNT, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (stack.is(ModItems.WORLD_MAP.get())) {
            // Los mapas pueden ir a cualquiera de los dos slots de la mesa.
            if (!moveItemStackTo(stack, SOURCE_SLOT, TABLE_SLOT_COUNT, false)) {
                return ItemStack.EMPTY;
            }
        } else if (MapamundiServerConfig.isFuelStack(stack) && isExplorationFuelEnabled()) {
            if (!moveItemStackTo(stack, SECOND_SLOT, TABLE_SLOT_COUNT, false)) {
                return ItemStack.EMPTY;
            }
        } else if (stack.getItem() instanceof MapModuleItem moduleItem) {
            if (!isModuleRequired(moduleItem.getModule())) {
                return ItemStack.EMPTY;
            }
            if (!moveItemStackTo(stack, SECOND_SLOT, TABLE_SLOT_COUNT, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            return ItemStack.EMPTY;
        }

        // Returns the stack as it was before the move, or EMPTY when nothing could move.
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        return original;
    }

    public boolean includesWaypoints() {
        return this.includeWaypoints.get() != 0;
    }

    public int getCopyBannerCost() {
        return this.copyBannerCost.get();
    }

    public int getMergeBannerCost() {
        return this.mergeBannerCost.get();
    }

    /**
     * Shows the larger of the two banner costs, since the same waypoint toggle governs both
     * operations.
     */
    public int getDisplayedWaypointCost() {
        return Math.max(getCopyBannerCost(), getMergeBannerCost());
    }

    public int getCopyPaperCost() {
        return this.copyPaperCost.get();
    }

    public int getCopyInkCost() {
        return this.copyInkCost.get();
    }

    public int getMergePaperCost() {
        return this.mergePaperCost.get();
    }

    public int getMergeInkCost() {
        return this.mergeInkCost.get();
    }

    public int getAvailableBanners() {
        return this.availableBanners.get();
    }

    public int getAvailablePaper() {
        return this.availablePaper.get();
    }

    public int getAvailableInk() {
        return this.availableInk.get();
    }

    public int getInstalledModuleMask() {
        // Masking with ALL_MASK drops any bits that no MapModule defines.
        return this.installedModuleMask.get() & MapModule.ALL_MASK;
    }

    public boolean isModuleInstalled(MapModule module) {
        return module != null && (getInstalledModuleMask() & module.mask()) != 0;
    }

    public boolean isModuleRequired(MapModule module) {
        return module != null && (this.requiredModuleMask.get() & module.mask()) != 0;
    }

    public boolean isModuleBuiltIn(MapModule module) {
        return module != null && (this.builtInModuleMask.get() & module.mask()) != 0;
    }

    public boolean isModuleDisabled(MapModule module) {
        return module != null && (this.disabledModuleMask.get() & module.mask()) != 0;
    }

    public boolean isModuleEffective(MapModule module) {
        // A built-in module counts even when not installed. Any other module counts only if it is
        // both in the required mask and installed on the source map.
        return isModuleBuiltIn(module) || (isModuleRequired(module) && isModuleInstalled(module));
    }

    public boolean isProcessing() {
        return this.processing.get() != 0;
    }

    public int getStatus() {
        return this.status.get();
    }

    public boolean isExplorationFuelEnabled() {
        return this.explorationFuelEnabled.get() != 0;
    }

    public boolean isPaperExplorationEnabled() {
        return isExplorationFuelEnabled();
    }

    public int getRemainingExplorationChunks() {
        // Clamped so a negative synced value is shown as zero.
        return Math.max(0, this.remainingExplorationChunks.get());
    }

    public boolean isAddingFuelMode() {
        // Fuel mode needs the fuel rule on and a second-slot stack that is a fuel stack but is
        // neither a world map nor a module item, so maps and modules always keep their own
        // buttons.
        ItemStack second = this.input.getItem(SECOND_SLOT);
        return isExplorationFuelEnabled()
                && !second.is(ModItems.WORLD_MAP.get())
                && !(second.getItem() instanceof MapModuleItem)
                && MapamundiServerConfig.isFuelStack(second);
    }

    public boolean isAddingSheetsMode() {
        return isAddingFuelMode();
    }

    public boolean canMergeOrAddSheets() {
        // Mirrors what BUTTON_MERGE will do, so the screen can enable that button for either
        // action.
        return isAddingFuelMode() ? canAddFuel() : canMerge();
    }

    public boolean canAddFuel() {
        // Checks the client can run on synced data. addFuel itself also returns early when the
        // server's exploration limit is off.
        return !isProcessing()
                && isExplorationFuelEnabled()
                && this.input.getItem(SOURCE_SLOT).is(ModItems.WORLD_MAP.get())
                && MapamundiServerConfig.isFuelStack(this.input.getItem(SECOND_SLOT));
    }

    public boolean canAddSheets() {
        return canAddFuel();
    }

    /**
     * Uses the synced costs and banner count. Paper and ink are counted live from the inventory.
     */
    public boolean canCopy() {
        return !isProcessing()
                && hasTwoMaps()
                && hasRequiredBaseMaterials(getCopyPaperCost(), getCopyInkCost())
                && getAvailableBanners() >= getCopyBannerCost();
    }

    public boolean canMerge() {
        return !isProcessing()
                && hasTwoMaps()
                && hasRequiredBaseMaterials(getMergePaperCost(), getMergeInkCost())
                && getAvailableBanners() >= getMergeBannerCost();
    }

    public boolean canInstallModule() {
        // Checks only the required and installed masks. installModule also rejects modules whose
        // server policy is DISABLED or BUILT_IN.
        if (isProcessing() || !hasMapAndModule()) {
            return false;
        }
        final MapModule module = getSecondModule();
        return module != null && isModuleRequired(module) && !isModuleInstalled(module);
    }

    public boolean canClearModules() {
        return !isProcessing()
                && this.input.getItem(SOURCE_SLOT).is(ModItems.WORLD_MAP.get())
                && getInstalledModuleMask() != 0;
    }

    private boolean hasRequiredBaseMaterials(int paperCost, int inkCost) {
        // Counted now, as the banners are, so paper or ink gone since the last refresh is seen.
        return countItem(this.playerInventory, Items.PAPER) >= paperCost
                && countItem(this.playerInventory, Items.INK_SAC) >= inkCost;
    }

    /**
     * Both table slots must hold world maps for copy, merge and any nonzero cost.
     */
    private boolean hasTwoMaps() {
        return this.input.getItem(SOURCE_SLOT).is(ModItems.WORLD_MAP.get())
                && this.input.getItem(SECOND_SLOT).is(ModItems.WORLD_MAP.get());
    }

    private boolean hasMapAndModule() {
        return this.input.getItem(SOURCE_SLOT).is(ModItems.WORLD_MAP.get())
                && this.input.getItem(SECOND_SLOT).getItem() instanceof MapModuleItem;
    }

    /**
     * Returns null when the second slot holds anything other than a module item.
     */
    private MapModule getSecondModule() {
        if (this.input.getItem(SECOND_SLOT).getItem() instanceof MapModuleItem moduleItem) {
            return moduleItem.getModule();
        }
        return null;
    }

    /**
     * Consumes the whole fuel stack at once. For example, a stack of 16 adds 16 times
     * CHUNKS_PER_FUEL_ITEM chunks to the source map's budget, and the map's fuel-exhausted flag is
     * cleared.
     */
    private void addFuel(ServerPlayer player) {
        if (isProcessing()) {
            return;
        }
        if (!MapamundiServerConfig.isExplorationLimited()) {
            this.status.set(STATUS_PAPER_RULE_DISABLED);
            broadcastChanges();
            return;
        }

        ItemStack map = this.input.getItem(SOURCE_SLOT);
        ItemStack fuel = this.input.getItem(SECOND_SLOT);
        if (!map.is(ModItems.WORLD_MAP.get()) || !MapamundiServerConfig.isFuelStack(fuel)) {
            this.status.set(STATUS_NEED_MAP_AND_PAPER);
            broadcastChanges();
            return;
        }

        ServerLevel level = player.level();
        // Makes sure the map has an id before its exploration budget is keyed by it.
        long mapId = WorldMapItem.ensureMapIdentity(map, level, player);
        int fuelCount = fuel.getCount();
        long chunksToAdd = fuelCount * MapamundiServerConfig.CHUNKS_PER_FUEL_ITEM;
        MapamundiSavedData.get(level).addExplorationChunks(mapId, chunksToAdd);
        WorldMapItem.setFuelExhaustedFlag(map, false);

        // The status is set only after the slot change, because slotsChanged would otherwise reset
        // it to idle.
        this.input.setItem(SECOND_SLOT, ItemStack.EMPTY);
        this.input.setChanged();
        this.status.set(STATUS_SHEETS_ADDED);
        refreshCosts(true);
        broadcastChanges();
    }

    /**
     * Installs one module from the second slot onto the source map and uses up one module item.
     */
    private void installModule(ServerPlayer player) {
        if (isProcessing() || !hasMapAndModule()) {
            this.status.set(STATUS_NEED_MAP_AND_MODULE);
            broadcastChanges();
            return;
        }

        ItemStack map = this.input.getItem(SOURCE_SLOT);
        ItemStack moduleStack = this.input.getItem(SECOND_SLOT);
        MapModule module = getSecondModule();
        if (module == null) {
            this.status.set(STATUS_NEED_MAP_AND_MODULE);
            broadcastChanges();
            return;
        }
        // The server policy is checked here because the client-side mayPlace and can checks do not
        // look at DISABLED or BUILT_IN.
        ModulePolicy policy = MapamundiServerConfig.modulePolicy(module);
        if (policy == ModulePolicy.DISABLED) {
            this.status.set(STATUS_MODULE_DISABLED);
            broadcastChanges();
            return;
        }
        if (policy == ModulePolicy.BUILT_IN) {
            this.status.set(STATUS_MODULE_BUILT_IN);
            broadcastChanges();
            return;
        }

        WorldMapItem.ensureMapIdentity(map, player.level(), player);
        // A false return means the module is already on the map, and the module item is then left
        // untouched.
        if (!WorldMapModules.install(map, module)) {
            this.status.set(STATUS_MODULE_ALREADY_INSTALLED);
            refreshCosts(true);
            broadcastChanges();
            return;
        }

        // shrink alone does not mark the container changed. The explicit update makes slotsChanged
        // run for a partly used stack, while setItem covers the emptied case.
        moduleStack.shrink(1);
        if (moduleStack.isEmpty()) {
            this.input.setItem(SECOND_SLOT, ItemStack.EMPTY);
        } else {
            this.input.setChanged();
        }

        this.status.set(STATUS_MODULE_INSTALLED);
        refreshCosts(true);
        broadcastChanges();
    }

    /**
     * Removes every module from the source map and gives the player one module item for each bit
     * that was set.
     */
    private void clearModules(ServerPlayer player) {
        if (isProcessing() || !this.input.getItem(SOURCE_SLOT).is(ModItems.WORLD_MAP.get())) {
            this.status.set(STATUS_NEED_MAP_AND_MODULE);
            broadcastChanges();
            return;
        }

        ItemStack map = this.input.getItem(SOURCE_SLOT);
        WorldMapItem.ensureMapIdentity(map, player.level(), player);
        // The mask is read before clearing because it is the only record of which module items to
        // hand back.
        int removed = WorldMapModules.getMask(map);
        if (removed == 0 || !WorldMapModules.clear(map)) {
            this.status.set(STATUS_NO_MODULES);
            refreshCosts(true);
            broadcastChanges();
            return;
        }

        this.input.setChanged();
        ServerLevel level = player.level();
        for (MapModule module : MapModule.values()) {
            if ((removed & module.mask()) != 0) {
                // Slot -1 skips the table, so returned modules go to the inventory, or are dropped
                // when they do not fit.
                deliverStack(player, level, new ItemStack(ModItems.getModuleItem(module)), -1);
            }
        }
        this.status.set(STATUS_MODULES_CLEARED);
        refreshCosts(true);
        broadcastChanges();
    }

    /**
     * Copies the source map's tiles into a new derived map placed in the second slot, using up the
     * map that was there. The source map stays in slot 0.
     */
    private void startCopy(ServerPlayer player) {
        if (isProcessing()) {
            return;
        }

        ServerLevel level = player.level();
        ItemStack source = this.input.getItem(SOURCE_SLOT);
        ItemStack target = this.input.getItem(SECOND_SLOT);
        if (!source.is(ModItems.WORLD_MAP.get()) || !target.is(ModItems.WORLD_MAP.get())) {
            this.status.set(STATUS_NEED_MAPS);
            broadcastChanges();
            return;
        }

        long sourceMapId = WorldMapItem.ensureMapIdentity(source, level, player);
        WorldMapItem.ensureMapIdentity(target, level, player);
        // The output takes its tile data from the source but keeps the module mask of the map it
        // replaces.
        int moduleMask = WorldMapModules.getMask(target);

        // Paper and ink costs come from the last refresh of the DataSlots. The banner cost is
        // counted again from a fresh waypoint snapshot.
        int paperCost = getCopyPaperCost();
        int inkCost = getCopyInkCost();
        if (!hasRequiredBaseMaterials(paperCost, inkCost)) {
            this.status.set(STATUS_NEED_BASE_MATERIALS);
            refreshCosts(true);
            broadcastChanges();
            return;
        }

        MapWaypointSavedData waypointData = MapWaypointSavedData.get(level);
        List<MapWaypoint> waypointSnapshot = includesWaypoints()
                ? waypointData.createCopySnapshot(sourceMapId)
                : List.of();
        // One banner per waypoint in the snapshot, so a copy without waypoints costs no banners.
        int bannerCost = waypointSnapshot.size();
        if (countBanners(player.getInventory()) < bannerCost) {
            this.status.set(STATUS_NEED_BANNERS);
            refreshCosts(true);
            broadcastChanges();
            return;
        }

        // All checks passed above, so each take succeeds in full. The taken stacks are kept for a
        // refund if the storage step fails.
        List<ItemStack> reservedConsumables = new ArrayList<>();
        reservedConsumables.addAll(takeItems(player.getInventory(), Items.PAPER, paperCost));
        reservedConsumables.addAll(takeItems(player.getInventory(), Items.INK_SAC, inkCost));
        reservedConsumables.addAll(takeBanners(player.getInventory(), bannerCost));
        // removeItemNoUpdate leaves slotsChanged uncalled, so the slot empties without resetting
        // status or refreshing costs before processing is set.
        ItemStack reservedTarget = this.input.removeItemNoUpdate(SECOND_SLOT);

        MapamundiSavedData metadata = MapamundiSavedData.get(level);
        long newMapId = metadata.createDerivedMap(player.getUUID(), level.getGameTime(), level.dimension(), sourceMapId);
        // The output is a one-item copy of the source stack with a fresh map id and the target's
        // modules. It is held until storage finishes.
        ItemStack output = source.copy();
        output.setCount(1);
        WorldMapItem.assignMapIdentity(output, newMapId);
        WorldMapModules.setMask(output, moduleMask);

        // Setting processing and broadcasting before the async call locks both slots, shift-click
        // and the buttons on both sides.
        this.processing.set(1);
        this.status.set(STATUS_COPYING);
        refreshCosts(true);
        broadcastChanges();

        MinecraftServer server = player.level().getServer();
        UUID playerId = player.getUUID();
        // The storage future may complete off the server thread, so server.execute moves
        // finishOperation back onto the main thread. Everything it needs is captured here by
        // value.
        MapStorageManager.get(server).copyMapAsync(sourceMapId, newMapId)
                .whenComplete((summary, throwable) -> server.execute(() -> finishOperation(
                        OperationType.COPY,
                        playerId,
                        level,
                        newMapId,
                        output,
                        SECOND_SLOT,
                        waypointSnapshot,
                        summary,
                        throwable,
                        List.of(reservedTarget),
                        reservedConsumables
                )));
    }

    /**
     * Combines both maps into a new derived map that goes back into slot 0. Both input maps are
     * used up.
     */
    private void startMerge(ServerPlayer player) {
        if (isProcessing()) {
            return;
        }

        ServerLevel level = player.level();
        ItemStack first = this.input.getItem(SOURCE_SLOT);
        ItemStack second = this.input.getItem(SECOND_SLOT);
        if (!first.is(ModItems.WORLD_MAP.get()) || !second.is(ModItems.WORLD_MAP.get())) {
            this.status.set(STATUS_NEED_MAPS);
            broadcastChanges();
            return;
        }

        long firstMapId = WorldMapItem.ensureMapIdentity(first, level, player);
        long secondMapId = WorldMapItem.ensureMapIdentity(second, level, player);
        // The merged map carries the union of both maps' modules. For example, masks 0b01 and 0b10
        // give 0b11.
        int moduleMask = WorldMapModules.getMask(first) | WorldMapModules.getMask(second);

        int paperCost = getMergePaperCost();
        int inkCost = getMergeInkCost();
        if (!hasRequiredBaseMaterials(paperCost, inkCost)) {
            this.status.set(STATUS_NEED_BASE_MATERIALS);
            refreshCosts(true);
            broadcastChanges();
            return;
        }

        MapWaypointSavedData waypointData = MapWaypointSavedData.get(level);
        List<MapWaypoint> waypointSnapshot = includesWaypoints()
                ? waypointData.createMergeSnapshot(firstMapId, secondMapId)
                : List.of();
        int bannerCost = waypointSnapshot.size();
        if (countBanners(player.getInventory()) < bannerCost) {
            this.status.set(STATUS_NEED_BANNERS);
            refreshCosts(true);
            broadcastChanges();
            return;
        }

        List<ItemStack> reservedConsumables = new ArrayList<>();
        reservedConsumables.addAll(takeItems(player.getInventory(), Items.PAPER, paperCost));
        reservedConsumables.addAll(takeItems(player.getInventory(), Items.INK_SAC, inkCost));
        reservedConsumables.addAll(takeBanners(player.getInventory(), bannerCost));
        // Both maps leave the table without triggering slotsChanged. They are refunded only if the
        // storage step fails.
        ItemStack reservedFirst = this.input.removeItemNoUpdate(SOURCE_SLOT);
        ItemStack reservedSecond = this.input.removeItemNoUpdate(SECOND_SLOT);

        MapamundiSavedData metadata = MapamundiSavedData.get(level);
        long newMapId = metadata.createDerivedMap(player.getUUID(), level.getGameTime(), level.dimension(), firstMapId, secondMapId);
        // The output is based on the first map's stack, with a new id and the combined module
        // mask.
        ItemStack output = reservedFirst.copy();
        output.setCount(1);
        WorldMapItem.assignMapIdentity(output, newMapId);
        WorldMapModules.setMask(output, moduleMask);

        this.processing.set(1);
        this.status.set(STATUS_MERGING);
        refreshCosts(true);
        broadcastChanges();

        MinecraftServer server = player.level().getServer();
        UUID playerId = player.getUUID();
        MapStorageManager.get(server).mergeMapsAsync(firstMapId, secondMapId, newMapId)
                .whenComplete((summary, throwable) -> server.execute(() -> finishOperation(
                        OperationType.MERGE,
                        playerId,
                        level,
                        newMapId,
                        output,
                        SOURCE_SLOT,
                        waypointSnapshot,
                        summary,
                        throwable,
                        List.of(reservedFirst, reservedSecond),
                        reservedConsumables
                )));
    }

    /**
     * Runs on the server thread after the storage step. It looks the player up again by UUID
     * because they may have left. A null player sends every delivery to a drop at the table.
     */
    private void finishOperation(
            OperationType operationType,
            UUID playerId,
            ServerLevel level,
            long newMapId,
            ItemStack output,
            int outputSlot,
            List<MapWaypoint> waypointSnapshot,
            MapStorageOperationSummary summary,
            Throwable throwable,
            List<ItemStack> reservedMaps,
            List<ItemStack> reservedConsumables
    ) {
        MinecraftServer server = level.getServer();
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);

        // On failure the output is discarded and copies of every reserved map and consumable go
        // back through deliverStack with no table slot, so they land in the inventory or on the
        // ground.
        if (throwable != null || summary == null) {
            MapamundiMod.LOGGER.error("Falló una operación de la Mesa de Mapamundi", throwable);
            this.processing.set(0);
            this.status.set(STATUS_ERROR);

            for (ItemStack stack : reservedMaps) {
                deliverStack(player, level, stack.copy(), -1);
            }
            for (ItemStack stack : reservedConsumables) {
                deliverStack(player, level, stack.copy(), -1);
            }

            broadcastChanges();
            if (player != null) {
                player.sendSystemMessage(Component.translatable("message.mapamundi.table.error"));
            }
            return;
        }

        // Stats and waypoints are written under the new map id before the output is handed over.
        applyStorageSummary(level, newMapId, summary);
        if (!waypointSnapshot.isEmpty()) {
            MapWaypointSavedData.get(level).importSnapshot(newMapId, waypointSnapshot);
        }

        // Delivered while processing is still 1, so the slotsChanged fired by placing it does not
        // reset the status. The completion status is set right after.
        deliverStack(player, level, output, outputSlot);
        this.processing.set(0);
        if (operationType == OperationType.COPY) {
            this.status.set(STATUS_COPY_COMPLETE);
        } else {
            this.status.set(STATUS_MERGE_COMPLETE);
        }

        refreshCosts(true);
        broadcastChanges();

        if (player != null) {
            player.sendSystemMessage(Component.translatable(
                    operationType == OperationType.COPY
                            ? "message.mapamundi.table.copy_complete"
                            : "message.mapamundi.table.merge_complete"
            ));
        }
    }

    /**
     * Turns per-layer storage stats into saved stats for mapId. Each layer's directory name is
     * matched back to the dimension id that produced it.
     */
    private void applyStorageSummary(ServerLevel level, long mapId, MapStorageOperationSummary summary) {
        WorldMapData mapData = MapamundiSavedData.get(level).getMap(mapId);
        Map<String, String> dimensionsByDirectory = new HashMap<>();
        if (mapData != null) {
            for (DimensionMapData dimension : mapData.getDimensions()) {
                // A key with zero coordinates is built only to get the directory name that storage
                // uses for this dimension.
                String safeDirectory = new MapTileKey(
                        mapId,
                        dimension.getDimensionId(),
                        0,
                        0,
                        0
                ).safeDimensionDirectory();
                dimensionsByDirectory.put(safeDirectory, dimension.getDimensionId());
            }
        }

        List<MapamundiV3StatsSavedData.ImportedStats> imported = new ArrayList<>();
        for (MapStorageOperationSummary.MapLayerStats layer : summary.layers()) {
            // A layer whose directory matches no dimension of the map keeps the directory name as
            // its dimension id.
            String dimensionId = dimensionsByDirectory.getOrDefault(
                    layer.safeDimensionDirectory(),
                    layer.safeDimensionDirectory()
            );
            imported.add(new MapamundiV3StatsSavedData.ImportedStats(
                    dimensionId,
                    layer.layer(),
                    layer.exploredPixels(),
                    layer.tileCount()
            ));
        }

        // Replaces the map's stats. getTotalExploredChunks later reads these totals to price
        // copies and merges.
        MapamundiV3StatsSavedData.get(level).replaceMapStats(mapId, imported);
    }

    /**
     * Puts a stack in the first place that can take it. The preferred table slot is used only if
     * this player still has this menu open and the slot is empty. Otherwise the stack goes to the
     * player's inventory, and any leftover is dropped by the player. With no player it becomes an
     * item entity on top of the table.
     */
    private void deliverStack(ServerPlayer player, ServerLevel level, ItemStack stack, int preferredTableSlot) {
        if (stack.isEmpty()) {
            return;
        }
        if (player != null && player.containerMenu == this && preferredTableSlot >= 0 && preferredTableSlot < TABLE_SLOT_COUNT && this.input.getItem(preferredTableSlot).isEmpty()) {
            this.input.setItem(preferredTableSlot, stack);
            return;
        }
        if (player != null) {
            // Inventory.add shrinks the stack it is given, so after the call remainder holds only
            // what did not fit.
            ItemStack remainder = stack.copy();
            player.getInventory().add(remainder);
            if (remainder.isEmpty()) {
                return;
            }
            // El sobrante se suelta solo en el servidor; el cliente no predice este drop.
            player.drop(remainder, false, Prediction.SERVER_ONLY);
            return;
        }
        // Placed at the centre of the block and just above its top face.
        ItemEntity entity = new ItemEntity(
                level,
                this.tablePosition.getX() + 0.5D,
                this.tablePosition.getY() + 1.1D,
                this.tablePosition.getZ() + 0.5D,
                stack
        );
        level.addFreshEntity(entity);
    }

    /**
     * Refreshes the synced values. force skips the 10-tick throttle on the cost part, and unforced
     * calls come from broadcastChanges.
     */
    private void refreshCosts(boolean force) {
        final Player player = this.playerInventory.player;
        this.installedModuleMask.set(WorldMapModules.getMask(this.input.getItem(SOURCE_SLOT)));
        // Module masks come from server config, so the client keeps the values synced to it.
        if (!player.level().isClientSide()) {
            this.requiredModuleMask.set(ModuleAccess.requiredMaskServer());
            this.builtInModuleMask.set(ModuleAccess.builtInMaskServer());
            this.disabledModuleMask.set(ModuleAccess.disabledMaskServer());
        }
        // Counts are set on both sides, so the client shows its own inventory between syncs.
        this.availableBanners.set(countBanners(this.playerInventory));
        this.availablePaper.set(countItem(this.playerInventory, Items.PAPER));
        this.availableInk.set(countItem(this.playerInventory, Items.INK_SAC));

        if (!(player instanceof ServerPlayer serverPlayer)) {
            // En el cliente los costes y el combustible llegan desde el servidor por los DataSlots.
            return;
        }

        boolean fuelRuleEnabled = MapamundiServerConfig.isExplorationLimited();
        this.explorationFuelEnabled.set(fuelRuleEnabled ? 1 : 0);
        ItemStack sourceMap = this.input.getItem(SOURCE_SLOT);
        if (sourceMap.is(ModItems.WORLD_MAP.get())) {
            // Refreshing may give the source map an id if it has none yet, because the exploration
            // budget is keyed by it.
            long sourceMapId = WorldMapItem.ensureMapIdentity(sourceMap, serverPlayer.level(), serverPlayer);
            long remaining = MapamundiSavedData.get(serverPlayer.level()).getRemainingExplorationChunks(sourceMapId);
            // Clamped so a long budget above Integer.MAX_VALUE does not wrap when narrowed to int.
            this.remainingExplorationChunks.set((int) Math.min(Integer.MAX_VALUE, remaining));
        } else {
            this.remainingExplorationChunks.set(0);
        }

        long currentTick = serverPlayer.level().getGameTime();
        // Unforced refreshes recompute costs at most once every 10 game ticks.
        if (!force && currentTick - this.lastCostRefreshTick < 10L) {
            return;
        }
        this.lastCostRefreshTick = currentTick;

        if (!hasTwoMaps()) {
            clearOperationCosts();
            return;
        }

        // getMapId does not assign ids, so a map without a positive id makes all costs 0 until an
        // operation gives it one.
        long firstMapId = WorldMapItem.getMapId(this.input.getItem(SOURCE_SLOT));
        long secondMapId = WorldMapItem.getMapId(this.input.getItem(SECOND_SLOT));
        if (firstMapId <= 0 || secondMapId <= 0) {
            clearOperationCosts();
            return;
        }

        // A copy is priced on the source map's explored chunks. A merge is priced on the sum of
        // both maps.
        long copyChunks = getTotalExploredChunks(serverPlayer.level(), firstMapId);
        long mergeChunks = copyChunks + getTotalExploredChunks(serverPlayer.level(), secondMapId);
        int copyCost = calculateOperationCost(copyChunks, COPY_COST_CAP);
        int mergeCost = calculateOperationCost(mergeChunks, MERGE_COST_CAP);
        this.copyPaperCost.set(copyCost);
        this.copyInkCost.set(copyCost);
        this.mergePaperCost.set(mergeCost);
        this.mergeInkCost.set(mergeCost);

        if (!includesWaypoints()) {
            this.copyBannerCost.set(0);
            this.mergeBannerCost.set(0);
            return;
        }

        // Banner costs are the sizes of the snapshots the operations would take, so they match the
        // check in startCopy and startMerge.
        MapWaypointSavedData data = MapWaypointSavedData.get(serverPlayer.level());
        this.copyBannerCost.set(data.createCopySnapshot(firstMapId).size());
        this.mergeBannerCost.set(data.createMergeSnapshot(firstMapId, secondMapId).size());
    }

    private void clearOperationCosts() {
        this.copyBannerCost.set(0);
        this.mergeBannerCost.set(0);
        this.copyPaperCost.set(0);
        this.copyInkCost.set(0);
        this.mergePaperCost.set(0);
        this.mergeInkCost.set(0);
    }

    /**
     * One plus five per full thousand explored chunks, clamped to between 1 and cap. For example,
     * 999 chunks give 1, 2500 give 1 + 2*5 = 11, and 13000 give 66, capped to 64 for a copy, while
     * 30000 in a merge give 151, capped to 128.
     */
    private static int calculateOperationCost(long exploredChunks, int cap) {
        if (exploredChunks <= 0) {
            return 1;
        }
        long thousands = exploredChunks / 1000L;
        long cost = 1L + thousands * 5L;
        return (int) Math.max(1L, Math.min(cap, cost));
    }

    private static long getTotalExploredChunks(ServerLevel level, long mapId) {
        return MapamundiV3StatsSavedData.get(level).getTotalTileCount(mapId);
    }

    /**
     * Counts banners of any pattern or colour across every slot Inventory reports, which also
     * covers armour and offhand.
     */
    private static int countBanners(Inventory inventory) {
        int total = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.getItem() instanceof BannerItem) {
                total += stack.getCount();
            }
        }
        return total;
    }

    private static int countItem(Inventory inventory, Item item) {
        int total = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Takes banners slot by slot, splitting stacks as needed. All or nothing: on a shortfall the
     * taken stacks go back through Inventory.add, possibly into other slots, and the list is
     * empty.
     */
    private static List<ItemStack> takeBanners(Inventory inventory, int requested) {
        if (requested <= 0) {
            return List.of();
        }

        List<ItemStack> taken = new ArrayList<>();
        int remaining = requested;
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!(stack.getItem() instanceof BannerItem)) {
                continue;
            }

            int amount = Math.min(remaining, stack.getCount());
            ItemStack extracted = stack.split(amount);
            if (!extracted.isEmpty()) {
                taken.add(extracted);
                remaining -= amount;
            }
        }

        inventory.setChanged();
        if (remaining > 0) {
            for (ItemStack stack : taken) {
                inventory.add(stack);
            }
            return List.of();
        }
        return List.copyOf(taken);
    }

    /**
     * Same all-or-nothing removal as takeBanners, for a single item type. For example, asking for
     * 5 paper from slots holding 3 and 4 splits 3 from the first slot and 2 from the second.
     */
    private static List<ItemStack> takeItems(Inventory inventory, Item item, int requested) {
        if (requested <= 0) {
            return List.of();
        }

        List<ItemStack> taken = new ArrayList<>();
        int remaining = requested;
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.is(item)) {
                continue;
            }

            int amount = Math.min(remaining, stack.getCount());
            ItemStack extracted = stack.split(amount);
            if (!extracted.isEmpty()) {
                taken.add(extracted);
                remaining -= amount;
            }
        }

        inventory.setChanged();
        if (remaining > 0) {
            for (ItemStack stack : taken) {
                inventory.add(stack);
            }
            return List.of();
        }
        return List.copyOf(taken);
    }

    /**
     * Player inventory indices 9 to 35 are the three-row grid and 0 to 8 the hotbar. They map to
     * menu indices 2 to 28 and 29 to 37.
     */
    private void addPlayerInventory(Inventory inventory) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(
                        inventory,
                        column + row * 9 + 9,
                        PLAYER_INVENTORY_X + column * 18,
                        PLAYER_INVENTORY_Y + row * 18
                ));
            }
        }

        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, PLAYER_INVENTORY_X + column * 18, PLAYER_HOTBAR_Y));
        }
    }

    /**
     * Chooses which completion status and chat message finishOperation uses.
     */
    private enum OperationType {
        COPY,
        MERGE
    }

    /**
     * Slot 0 accepts only world maps. Both placing and taking are blocked while an operation is
     * processing.
     */
    private final class SourceMapSlot extends Slot {
        private SourceMapSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return !isProcessing() && stack.is(ModItems.WORLD_MAP.get());
        }

        @Override
        public boolean mayPickup(Player player) {
            return !isProcessing();
        }
    }

    /**
     * Slot 1 accepts world maps, module items in the required mask, and fuel stacks while the fuel
     * rule is enabled. All of it is locked while processing.
     */
    private final class SecondarySlot extends Slot {
        private SecondarySlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return !isProcessing()
                    && (stack.is(ModItems.WORLD_MAP.get())
                    || (stack.getItem() instanceof MapModuleItem moduleItem && isModuleRequired(moduleItem.getModule()))
                    || (isExplorationFuelEnabled() && MapamundiServerConfig.isFuelStack(stack)));
        }

        @Override
        public boolean mayPickup(Player player) {
            return !isProcessing();
        }
    }
}
