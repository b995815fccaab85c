/*
 * Renders the client side of a table menu that holds a primary and a secondary item slot plus the
 * player inventory, and turns its five buttons into numeric ids sent to the server through the
 * game mode. Every value it shows, from material costs and counts to status codes and per-module
 * flags, is read from the menu on each frame or tick; the screen keeps no game state of its own
 * beyond references to its buttons. init builds the buttons once the base class has placed the
 * panel, containerTick re-reads their labels and enabled flags, extractBackground paints panels,
 * slot frames, costs and the module strip, extractLabels paints a single status line, and
 * extractTooltip adds hover text. The module strip and the two small top buttons are hit-tested
 * with the same offsets used to draw them, so layout constants and hit-tests must change together.
 */
package com.brinovan.mapamundi.client.screen;

import com.brinovan.mapamundi.config.MapamundiServerConfig;
import com.brinovan.mapamundi.menu.MapamundiTableMenu;
import com.brinovan.mapamundi.module.MapModule;
import com.brinovan.mapamundi.module.ModulePolicy;
import com.brinovan.mapamundi.registry.ModItems;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Generic over the table menu, so menu gives typed access to its costs, counts, status code and
 * module queries without casts.
 */
public final class MapamundiTableScreen extends AbstractContainerScreen<MapamundiTableMenu> {
    /**
     * ARGB colors for fill and text calls; the three module colors also tint status lines in
     * statusColor, so the colors of completed actions, built-in notices and refusals match the
     * module-strip borders.
     */
    private static final int PANEL_BACKGROUND = -266857199;
    private static final int PANEL_BORDER = -2050454;
    private static final int SLOT_BACKGROUND = -13949924;
    private static final int SLOT_BORDER = -7705274;
    private static final int SECTION_BACKGROUND = -2145445613;
    private static final int SECTION_BORDER = -9545927;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int SUBTEXT = -4342339;
    private static final int ACTIVE_MODULE = -8585334;
    private static final int BUILT_IN_MODULE = -8988673;
    private static final int DISABLED_MODULE = -38037;
    /**
     * Panel size handed to the base class as imageWidth and imageHeight; every X and Y offset
     * below is measured from the panel's top-left corner at leftPos and topPos.
     */
    private static final int SCREEN_WIDTH = 268;
    private static final int SCREEN_HEIGHT = 240;
    /**
     * The two square buttons span 190 to 208 and 214 to 232 horizontally;
     * extractCompactActionTooltip hit-tests these same rectangles, so moving a button means both
     * places follow these constants.
     */
    private static final int INSTALL_BUTTON_X = 190;
    private static final int CLEAR_BUTTON_X = 214;
    private static final int TOP_BUTTON_Y = 17;
    private static final int TOP_BUTTON_SIZE = 18;
    private static final int WAYPOINT_BUTTON_X = 32;
    private static final int WAYPOINT_BUTTON_Y = 47;
    private static final int WAYPOINT_BUTTON_WIDTH = 204;
    /**
     * Copy spans 20 to 128 and merge 140 to 248 on one shared row, both 108 wide.
     */
    private static final int ACTION_BUTTON_Y = 68;
    private static final int ACTION_BUTTON_WIDTH = 108;
    private static final int COPY_BUTTON_X = 20;
    private static final int MERGE_BUTTON_X = 140;
    /**
     * Top edges of the cost row, the info row and the module strip; rows are 25 tall, so 89 plus
     * 25 ends at 114 before 116, and 116 plus 25 ends at 141 before 143.
     */
    private static final int COSTS_Y = 89;
    private static final int INFO_Y = 116;
    private static final int MODULE_STRIP_Y = 143;

    /**
     * Kept so refreshButtons can update labels and enabled flags each tick; all five are null
     * until init runs and are reassigned whenever init runs again.
     */
    private Button waypointsButton;
    private Button copyButton;
    private Button mergeButton;
    private Button installModuleButton;
    private Button clearModulesButton;

    public MapamundiTableScreen(
            final MapamundiTableMenu menu,
            final Inventory inventory,
            final Component title) {
        super(menu, inventory, title, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * super.init() must run first because it computes leftPos and topPos from the screen size, and
     * every button's bounds are offset from them. Buttons are built with their current labels,
     * then refreshButtons sets the enabled flags before the first frame.
     */
    @Override
    protected void init() {
        super.init();
        // Each button only sends its id; the menu on the server side handles the click, and any
        // result reaches this screen through the menu values it reads.
        installModuleButton = addRenderableWidget(Button.builder(Component.literal("+"), button -> sendButton(
                MapamundiTableMenu.BUTTON_INSTALL_MODULE)).bounds(
                leftPos + INSTALL_BUTTON_X, topPos + TOP_BUTTON_Y, TOP_BUTTON_SIZE, TOP_BUTTON_SIZE).build());
        clearModulesButton = addRenderableWidget(Button.builder(Component.literal("\u00d7"), button -> sendButton(
                MapamundiTableMenu.BUTTON_CLEAR_MODULES)).bounds(
                leftPos + CLEAR_BUTTON_X, topPos + TOP_BUTTON_Y, TOP_BUTTON_SIZE, TOP_BUTTON_SIZE).build());
        // Created with the current yes or no label; refreshButtons rewrites it every tick as
        // menu.includesWaypoints() changes.
        waypointsButton = addRenderableWidget(Button.builder(waypointMessage(), button -> sendButton(
                MapamundiTableMenu.BUTTON_TOGGLE_WAYPOINTS)).bounds(
                leftPos + WAYPOINT_BUTTON_X, topPos + WAYPOINT_BUTTON_Y, WAYPOINT_BUTTON_WIDTH, TOP_BUTTON_SIZE).build());
        copyButton = addRenderableWidget(Button.builder(
                        Component.translatable("screen.mapamundi.table.copy"),
                        button -> sendButton(MapamundiTableMenu.BUTTON_COPY))
                .bounds(
                        leftPos + COPY_BUTTON_X,
                        topPos + ACTION_BUTTON_Y,
                        ACTION_BUTTON_WIDTH,
                        TOP_BUTTON_SIZE)
                .build());
        // Its label switches between merging and adding fuel, as chosen by mergeActionMessage.
        mergeButton = addRenderableWidget(Button.builder(mergeActionMessage(), button -> sendButton(
                        MapamundiTableMenu.BUTTON_MERGE))
                .bounds(
                        leftPos + MERGE_BUTTON_X,
                        topPos + ACTION_BUTTON_Y,
                        ACTION_BUTTON_WIDTH,
                        TOP_BUTTON_SIZE)
                .build());
        refreshButtons();
    }

    /**
     * Re-reads button labels and enabled flags every client tick so they follow menu values as
     * they change, for example disabling the waypoint toggle while menu.isProcessing() is true.
     */
    @Override
    public void containerTick() {
        super.containerTick();
        refreshButtons();
    }

    /**
     * Paints everything behind the widgets, in order: a full-screen fill, the panel with its
     * outline, the two table slot frames and 36 player slot frames, slot captions, four info
     * sections with headings and item-count lines, then the module strip. Later fills cover
     * earlier ones, so this order keeps sections and frames on top of the panel background.
     */
    public void extractBackground(
            final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        graphics.fill(0, 0, width, height, 0xB0000000);
        // Section left edges: the cost row holds copy (10 to 130) and merge (138 to 258); the info
        // row holds the waypoint cost (10 to 110) and available materials (116 to 258).
        final int copyPanelX = leftPos + 10;
        final int mergePanelX = leftPos + 138;
        final int waypointPanelX = leftPos + 10;
        final int availablePanelX = leftPos + 116;

        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, PANEL_BACKGROUND);
        drawOutline(graphics, leftPos, topPos, imageWidth, imageHeight, PANEL_BORDER);

        drawSlotFrame(graphics, leftPos + MapamundiTableMenu.SOURCE_SLOT_X, topPos + MapamundiTableMenu.TABLE_SLOT_Y);
        drawSlotFrame(graphics, leftPos + MapamundiTableMenu.SECOND_SLOT_X, topPos + MapamundiTableMenu.TABLE_SLOT_Y);
        drawPlayerSlotFrames(graphics);
        // Captions are centered over each slot at slot X plus 8, half a 16-pixel item, and fitted
        // to 86 and 112 pixels so long translations shrink instead of spilling.
        drawFittedCenteredString(graphics,
                Component.translatable("screen.mapamundi.table.slot.primary"),
                leftPos + MapamundiTableMenu.SOURCE_SLOT_X + 8,
                topPos + 4,
                86,
                SUBTEXT);
        drawFittedCenteredString(graphics,
                Component.translatable("screen.mapamundi.table.slot.secondary"),
                leftPos + MapamundiTableMenu.SECOND_SLOT_X + 8,
                topPos + 4,
                112,
                SUBTEXT);

        drawSection(graphics, copyPanelX, topPos + COSTS_Y, 120, 25);
        drawSection(graphics, mergePanelX, topPos + COSTS_Y, 120, 25);
        drawSection(graphics, waypointPanelX, topPos + INFO_Y, 100, 25);
        drawSection(graphics, availablePanelX, topPos + INFO_Y, 142, 25);

        // Headings are centered on each 120-wide section at offset 60, one pixel below its top
        // edge; the icon lines start 9 pixels lower.
        graphics.centeredText(
                font,
                Component.translatable("screen.mapamundi.table.copy_cost"),
                copyPanelX + 60,
                topPos + COSTS_Y + 1,
                SUBTEXT);
        graphics.centeredText(
                font,
                Component.translatable("screen.mapamundi.table.merge_cost"),
                mergePanelX + 60,
                topPos + COSTS_Y + 1,
                SUBTEXT);
        // Paper and ink sit at offsets 8 and 62 in each cost section, leaving each icon and count
        // about 54 pixels before the next pair.
        drawMaterialCostLine(
                graphics,
                copyPanelX + 8,
                topPos + COSTS_Y + 9,
                new ItemStack(Items.PAPER),
                menu.getCopyPaperCost());
        drawMaterialCostLine(
                graphics,
                copyPanelX + 62,
                topPos + COSTS_Y + 9,
                new ItemStack(Items.INK_SAC),
                menu.getCopyInkCost());
        drawMaterialCostLine(
                graphics,
                mergePanelX + 8,
                topPos + COSTS_Y + 9,
                new ItemStack(Items.PAPER),
                menu.getMergePaperCost());
        drawMaterialCostLine(
                graphics,
                mergePanelX + 62,
                topPos + COSTS_Y + 9,
                new ItemStack(Items.INK_SAC),
                menu.getMergeInkCost());

        graphics.centeredText(
                font,
                Component.translatable("screen.mapamundi.table.waypoint_add_cost"),
                waypointPanelX + 50,
                topPos + INFO_Y + 1,
                SUBTEXT);
        graphics.centeredText(
                font,
                Component.translatable("screen.mapamundi.table.available_materials"),
                availablePanelX + 71,
                topPos + INFO_Y + 1,
                SUBTEXT);
        // One white banner stack is built per frame and reused for the waypoint cost and the
        // available-banner count.
        final ItemStack whiteBanner = new ItemStack(Items.BANNER.pick(DyeColor.WHITE));
        drawMaterialCostLine(
                graphics,
                waypointPanelX + 14,
                topPos + INFO_Y + 9,
                whiteBanner,
                menu.getDisplayedWaypointCost());
        drawMaterialCostLine(
                graphics,
                availablePanelX + 8,
                topPos + INFO_Y + 9,
                new ItemStack(Items.PAPER),
                menu.getAvailablePaper());
        drawMaterialCostLine(
                graphics,
                availablePanelX + 54,
                topPos + INFO_Y + 9,
                new ItemStack(Items.INK_SAC),
                menu.getAvailableInk());
        drawMaterialCostLine(
                graphics,
                availablePanelX + 96,
                topPos + INFO_Y + 9,
                whiteBanner,
                menu.getAvailableBanners());
        // Drawn last so the strip's section and icon boxes sit over the panel fill.
        drawModuleStatusStrip(graphics);
    }

    /**
     * Coordinates here omit leftPos and topPos, unlike extractBackground; y 36 places the line
     * between the top buttons (17 to 35) and the waypoint toggle at 47. A status message wins over
     * the remaining-chunks line, and when neither applies nothing is drawn.
     */
    protected void extractLabels(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        final Component status = statusMessage();
        if (status != null) {
            drawFittedCenteredString(graphics, status, imageWidth / 2, 36, 236, statusColor());
            return;
        }

        // Shown only when exploration fuel is enabled and no status message is pending; the 236
        // limit matches the status line.
        if (menu.isExplorationFuelEnabled()) {
            drawFittedCenteredString(
                    graphics,
                    Component.translatable(
                            "screen.mapamundi.table.remaining_chunks",
                            menu.getRemainingExplorationChunks()),
                    imageWidth / 2,
                    36,
                    236,
                    0xFFFFE09A);
        }
    }

    /**
     * Base tooltips are set first, then the module strip and the compact buttons. Those two areas
     * don't overlap (buttons at y 17 to 35, strip icons at 144 to 162), so at most one of the two
     * helpers sets a tooltip on a given frame.
     */
    @Override
    protected void extractTooltip(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        super.extractTooltip(graphics, mouseX, mouseY);
        extractModuleStatusTooltip(graphics, mouseX, mouseY);
        extractCompactActionTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Describes the module icon under the cursor: disabled first, then built-in, then installed or
     * not installed, so a module reported both disabled and built-in reads as disabled. The last
     * case asks isModuleInstalled, while the icon border asks isModuleEffective.
     */
    private void extractModuleStatusTooltip(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        final MapModule module = moduleAt(mouseX, mouseY);
        if (module == null) return;
        final Component state;
        if (menu.isModuleDisabled(module)) {
            state = ModulePolicy.DISABLED.displayName();
        } else if (menu.isModuleBuiltIn(module)) {
            state = ModulePolicy.BUILT_IN.displayName();
        } else {
            state = Component.translatable(
                    menu.isModuleInstalled(module)
                            ? "screen.mapamundi.table.module_state.installed"
                            : "screen.mapamundi.table.module_state.not_installed");
        }
        graphics.setTooltipForNextFrame(
                font,
                Component.translatable(
                        "screen.mapamundi.table.module_status_tooltip",
                        Component.translatable(module.itemTranslationKey()),
                        state),
                mouseX,
                mouseY);
    }

    /**
     * The install and clear buttons show only a one-character label, so hover text names their
     * action; the rectangles repeat the bounds given in init.
     */
    private void extractCompactActionTooltip(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        if (inside(mouseX, mouseY, leftPos + INSTALL_BUTTON_X, topPos + TOP_BUTTON_Y, TOP_BUTTON_SIZE, TOP_BUTTON_SIZE)) {
            graphics.setTooltipForNextFrame(font, Component.translatable("screen.mapamundi.table.install_module"), mouseX, mouseY);
        } else if (inside(mouseX, mouseY, leftPos + CLEAR_BUTTON_X, topPos + TOP_BUTTON_Y, TOP_BUTTON_SIZE, TOP_BUTTON_SIZE)) {
            graphics.setTooltipForNextFrame(font, Component.translatable("screen.mapamundi.table.clear_modules"), mouseX, mouseY);
        }
    }

    /**
     * Polled rather than event-driven: labels come from waypointMessage and mergeActionMessage,
     * and each enabled flag mirrors one menu query, so the menu alone decides what is clickable.
     */
    private void refreshButtons() {
        // Returns while the buttons don't exist yet; init assigns all five together, so checking
        // one covers all of them.
        if (waypointsButton == null) {
            return;
        }

        waypointsButton.setMessage(waypointMessage());
        waypointsButton.active = !menu.isProcessing();
        copyButton.active = menu.canCopy();
        mergeButton.setMessage(mergeActionMessage());
        mergeButton.active = menu.canMergeOrAddSheets();
        installModuleButton.active = menu.canInstallModule();
        clearModulesButton.active = menu.canClearModules();
    }

    private Component waypointMessage() {
        return Component.translatable(
                "screen.mapamundi.table.include_waypoints",
                Component.translatable(menu.includesWaypoints()
                        ? "screen.mapamundi.table.yes"
                        : "screen.mapamundi.table.no"));
    }

    /**
     * Outside adding-fuel mode the button reads merge. In adding-fuel mode the label follows the
     * configured fuel mode, and UNLIMITED falls back to the merge label; for example, fuelMode()
     * returning MAPS gives the add_maps key.
     */
    private Component mergeActionMessage() {
        if (!menu.isAddingFuelMode()) {
            return Component.translatable("screen.mapamundi.table.merge");
        }
        final String key = switch (MapamundiServerConfig.fuelMode()) {
            case PAPER -> "screen.mapamundi.table.add_sheets";
            case MAPS -> "screen.mapamundi.table.add_maps";
            case CUSTOM -> "screen.mapamundi.table.add_fuel";
            case UNLIMITED -> "screen.mapamundi.table.merge";
        };
        return Component.translatable(key);
    }

    /**
     * Sends the button id with this menu's containerId through the client game mode; when
     * minecraft or its game mode is null, the click is dropped without any message.
     */
    private void sendButton(final int buttonId) {
        if (minecraft == null || minecraft.gameMode == null) {
            return;
        }
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
    }

    /**
     * The strip spans 10 to 258 across the panel; its caption is fitted to 88 pixels centered at
     * 57, that is 13 to 101, which ends before the first icon at 108.
     */
    private void drawModuleStatusStrip(final GuiGraphicsExtractor graphics) {
        final int stripX = leftPos + 10;
        final int stripY = topPos + MODULE_STRIP_Y;
        drawSection(graphics, stripX, stripY, 248, 20);
        drawFittedCenteredString(
                graphics,
                Component.translatable("screen.mapamundi.table.installed_modules"),
                stripX + 47,
                stripY + 6,
                88,
                TEXT);

        // moduleOrder and moduleXOffsets are parallel arrays: index i of one pairs with index i of
        // the other, so they must keep the same length and order.
        final MapModule[] modules = moduleOrder();
        final int[] xOffsets = moduleXOffsets();
        for (int index = 0; index < modules.length; index++) {
            drawModuleStatusIcon(graphics, leftPos + xOffsets[index], stripY + 1, modules[index]);
        }
    }

    /**
     * Border precedence is disabled, then built-in, then effective, then the plain slot border; a
     * module that is both built-in and effective shows the built-in color.
     */
    private void drawModuleStatusIcon(
            final GuiGraphicsExtractor graphics, final int x, final int y, final MapModule module) {
        final boolean builtIn = menu.isModuleBuiltIn(module);
        final boolean disabled = menu.isModuleDisabled(module);
        final boolean effective = menu.isModuleEffective(module);
        final int borderColor = disabled
                ? DISABLED_MODULE
                : builtIn ? BUILT_IN_MODULE : effective ? ACTIVE_MODULE : SLOT_BORDER;
        graphics.fill(x, y, x + 18, y + 18, SLOT_BACKGROUND);
        drawOutline(graphics, x, y, 18, 18, borderColor);
        // The 18-pixel box leaves a 1-pixel margin around the 16-pixel item icon.
        graphics.item(new ItemStack(ModItems.getModuleItem(module)), x + 1, y + 1);
    }

    /**
     * Hit-tests the same 18 by 18 boxes that drawModuleStatusIcon paints, at stripY plus 1;
     * returns null for any point outside them, including the 2-pixel gaps between icons.
     */
    private MapModule moduleAt(final int mouseX, final int mouseY) {
        final MapModule[] modules = moduleOrder();
        final int[] xOffsets = moduleXOffsets();
        final int y = topPos + MODULE_STRIP_Y + 1;
        for (int index = 0; index < modules.length; index++) {
            if (inside(mouseX, mouseY, leftPos + xOffsets[index], y, 18, 18)) {
                return modules[index];
            }
        }
        return null;
    }

    /**
     * A fresh array on each call, so no caller shares or alters the order; its seven entries line
     * up with the seven offsets in moduleXOffsets.
     */
    private static MapModule[] moduleOrder() {
        return new MapModule[] {
            MapModule.PASSIVE_NEUTRAL_RADAR,
            MapModule.HOSTILE_RADAR,
            MapModule.PLAYER_RADAR,
            MapModule.BINDING,
            MapModule.DEATH_RADAR,
            MapModule.NETHER,
            MapModule.END
        };
    }

    /**
     * Offsets from leftPos, 20 apart for 18-wide icons, giving 2-pixel gaps; the last icon spans
     * 228 to 246, inside the strip's right edge at 258.
     */
    private static int[] moduleXOffsets() {
        return new int[] {108, 128, 148, 168, 188, 208, 228};
    }

    /**
     * Half-open test: the left and top edges count as inside and the right and bottom edges don't,
     * so an 18-wide box at x covers x through x plus 17.
     */
    private static boolean inside(
            final int mouseX, final int mouseY, final int x, final int y, final int width, final int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Status message shown under the title row, chosen by the status code
     * reported by {@link MapamundiTableMenu}.
     */
    private Component statusMessage() {
        // Any other code, including STATUS_IDLE, yields null, which lets extractLabels fall back
        // to the remaining-chunks line.
        return switch (menu.getStatus()) {
            case MapamundiTableMenu.STATUS_NEED_MAPS ->
                    Component.translatable("screen.mapamundi.table.status.need_maps");
            case MapamundiTableMenu.STATUS_NEED_BASE_MATERIALS ->
                    Component.translatable("screen.mapamundi.table.status.need_base_materials");
            case MapamundiTableMenu.STATUS_NEED_BANNERS ->
                    Component.translatable("screen.mapamundi.table.status.need_banners");
            case MapamundiTableMenu.STATUS_COPYING ->
                    Component.translatable("screen.mapamundi.table.status.copying");
            case MapamundiTableMenu.STATUS_MERGING ->
                    Component.translatable("screen.mapamundi.table.status.merging");
            case MapamundiTableMenu.STATUS_COPY_COMPLETE ->
                    Component.translatable("screen.mapamundi.table.status.copy_complete");
            case MapamundiTableMenu.STATUS_MERGE_COMPLETE ->
                    Component.translatable("screen.mapamundi.table.status.merge_complete");
            case MapamundiTableMenu.STATUS_ERROR ->
                    Component.translatable("screen.mapamundi.table.status.error");
            case MapamundiTableMenu.STATUS_NEED_MAP_AND_MODULE ->
                    Component.translatable("screen.mapamundi.table.status.need_map_module");
            case MapamundiTableMenu.STATUS_MODULE_ALREADY_INSTALLED ->
                    Component.translatable("screen.mapamundi.table.status.module_duplicate");
            case MapamundiTableMenu.STATUS_MODULE_INSTALLED ->
                    Component.translatable("screen.mapamundi.table.status.module_installed");
            case MapamundiTableMenu.STATUS_MODULES_CLEARED ->
                    Component.translatable("screen.mapamundi.table.status.modules_cleared");
            case MapamundiTableMenu.STATUS_NO_MODULES ->
                    Component.translatable("screen.mapamundi.table.status.no_modules");
            // The only status whose translation takes an argument, the configured fuel's display
            // name.
            case MapamundiTableMenu.STATUS_NEED_MAP_AND_PAPER ->
                    Component.translatable(
                            "screen.mapamundi.table.status.need_map_fuel",
                            MapamundiServerConfig.fuelDisplayName());
            case MapamundiTableMenu.STATUS_SHEETS_ADDED ->
                    Component.translatable("screen.mapamundi.table.status.fuel_added");
            case MapamundiTableMenu.STATUS_PAPER_RULE_DISABLED ->
                    Component.translatable("screen.mapamundi.table.status.fuel_rule_disabled");
            case MapamundiTableMenu.STATUS_MODULE_DISABLED ->
                    Component.translatable("screen.mapamundi.table.status.module_disabled");
            case MapamundiTableMenu.STATUS_MODULE_BUILT_IN ->
                    Component.translatable("screen.mapamundi.table.status.module_built_in");
            default -> null;
        };
    }

    private int statusColor() {
        // This switch covers the same codes as statusMessage. A new status needs an entry in both
        // switches.
        return switch (menu.getStatus()) {
            // In-progress states get their own color; completed actions reuse the active-module
            // color, and each refusal or error reuses the disabled-module color.
            case MapamundiTableMenu.STATUS_COPYING, MapamundiTableMenu.STATUS_MERGING -> 0xFFFFD36A;
            case MapamundiTableMenu.STATUS_COPY_COMPLETE,
                    MapamundiTableMenu.STATUS_MERGE_COMPLETE,
                    MapamundiTableMenu.STATUS_MODULE_INSTALLED,
                    MapamundiTableMenu.STATUS_MODULES_CLEARED,
                    MapamundiTableMenu.STATUS_SHEETS_ADDED -> ACTIVE_MODULE;
            case MapamundiTableMenu.STATUS_MODULE_BUILT_IN -> BUILT_IN_MODULE;
            case MapamundiTableMenu.STATUS_NEED_MAPS,
                    MapamundiTableMenu.STATUS_NEED_BASE_MATERIALS,
                    MapamundiTableMenu.STATUS_NEED_BANNERS,
                    MapamundiTableMenu.STATUS_ERROR,
                    MapamundiTableMenu.STATUS_NEED_MAP_AND_MODULE,
                    MapamundiTableMenu.STATUS_MODULE_ALREADY_INSTALLED,
                    MapamundiTableMenu.STATUS_NO_MODULES,
                    MapamundiTableMenu.STATUS_NEED_MAP_AND_PAPER,
                    MapamundiTableMenu.STATUS_PAPER_RULE_DISABLED,
                    MapamundiTableMenu.STATUS_MODULE_DISABLED -> DISABLED_MODULE;
            // Reached only by codes outside this list, which statusMessage maps to null, so
            // extractLabels never draws with it while both switches stay in step.
            default -> SUBTEXT;
        };
    }

    /**
     * Three 9-column rows of inventory frames 18 pixels apart, then the hotbar row at its own y;
     * positions come from the menu so the frames line up with the slots it places.
     */
    private void drawPlayerSlotFrames(final GuiGraphicsExtractor graphics) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlotFrame(
                        graphics,
                        leftPos + MapamundiTableMenu.PLAYER_INVENTORY_X + column * 18,
                        topPos + MapamundiTableMenu.PLAYER_INVENTORY_Y + row * 18);
            }
        }

        for (int column = 0; column < 9; column++) {
            drawSlotFrame(
                    graphics,
                    leftPos + MapamundiTableMenu.PLAYER_INVENTORY_X + column * 18,
                    topPos + MapamundiTableMenu.PLAYER_HOTBAR_Y);
        }
    }

    /**
     * Background fill first, then the 1-pixel outline along its inner edge.
     */
    private static void drawSection(
            final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height) {
        graphics.fill(x, y, x + width, y + height, SECTION_BACKGROUND);
        drawOutline(graphics, x, y, width, height, SECTION_BORDER);
    }

    /**
     * The count is printed as-is after an x, so 3 paper reads x3 and a 0 or negative value from
     * the menu shows literally; the text sits 18 right of the 16-pixel icon and 4 down to center
     * on it.
     */
    private void drawMaterialCostLine(
            final GuiGraphicsExtractor graphics,
            final int x,
            final int y,
            final ItemStack icon,
            final int count) {
        graphics.item(icon, x, y);
        graphics.text(font, "x" + count, x + 18, y + 4, TEXT, false);
    }

    /**
     * slotX and slotY are the item position used by the menu; the frame grows 1 pixel on each
     * side, so a slot at (8, 18) gets a frame covering 7 to 25 by 17 to 35.
     */
    private static void drawSlotFrame(final GuiGraphicsExtractor graphics, final int slotX, final int slotY) {
        graphics.fill(slotX - 1, slotY - 1, slotX + 17, slotY + 17, SLOT_BACKGROUND);
        drawOutline(graphics, slotX - 1, slotY - 1, 18, 18, SLOT_BORDER);
    }

    /**
     * Four 1-pixel strips along the inside of the rectangle; each corner pixel is covered by two
     * of them.
     */
    private static void drawOutline(
            final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height, final int color) {
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y, x + 1, y + height, color);
        graphics.fill(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Draws text centered on centerX with its top at y, shrinking it when it is wider than
     * maxWidth.
     */
    private void drawFittedCenteredString(
            final GuiGraphicsExtractor graphics,
            final Component text,
            final int centerX,
            final int y,
            final int maxWidth,
            final int color) {
        final int textWidth = font.width(text);
        if (textWidth <= maxWidth) {
            graphics.centeredText(font, text, centerX, y, color);
            return;
        }

        // Scale is maxWidth over text width, floored at 0.7: 300 pixels of text in 236 gives about
        // 0.79, while 400 pixels gives 0.59, raised to 0.7 so the text renders 280 wide and still
        // exceeds maxWidth.
        final float scale = Math.max(0.7F, (float) maxWidth / textWidth);
        graphics.pose().pushMatrix();
        // Translating to (centerX, y) before scaling keeps the scaled text centered on centerX
        // with its top at y, which is why it is then drawn at the origin; the push and pop keep
        // the scale from reaching later drawing.
        graphics.pose().translate(centerX, y);
        graphics.pose().scale(scale, scale);
        graphics.centeredText(font, text, 0, 0, color);
        graphics.pose().popMatrix();
    }
}
