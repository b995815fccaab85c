/*
 * Builds a two-page settings screen for exploration fuel, temporary pings and per-module policies.
 * init decides the scope from the client's connection state, copies the current values from the
 * global config, the local world config or the rules received from the server into the selected
 * fields, and builds every widget at once. setPage then only toggles visibility between the two
 * pages. Button callbacks change only the selected fields, and validate keeps the Done button in
 * step with the custom fuel item check. saveAndClose writes the selections back to the matching
 * config. For a local world it also pushes them to the running server.
 */
package com.brinovan.mapamundi.client.screen;

import com.brinovan.mapamundi.client.config.ClientServerRules;
import com.brinovan.mapamundi.config.MapamundiGlobalConfig;
import com.brinovan.mapamundi.config.MapamundiServerConfig;
import com.brinovan.mapamundi.config.ServerDataReload;
import com.brinovan.mapamundi.config.ServerRulesSync;
import com.brinovan.mapamundi.item.MapModuleItem;
import com.brinovan.mapamundi.item.WorldMapItem;
import com.brinovan.mapamundi.module.MapModule;
import com.brinovan.mapamundi.module.ModulePolicy;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Configuration screen for exploration fuel, temporary pings and module policies. Without a connection it
 * edits the global defaults, in a local world it edits the world configuration, and on a remote server it
 * shows the rules received from the server as read-only.
 */
public final class MapamundiServerConfigScreen extends Screen {
    /**
     * Both pages place their first control at y 82, so switching pages only flips the visible
     * flags and never moves widgets.
     */
    private enum Page { GENERAL, MODULES }

    private final Screen parent;

    /**
     * The selected values are working copies that callbacks edit. They reach a config only when
     * saveAndClose runs, so Cancel discards them.
     */
    private MapamundiServerConfig.ExplorationFuelMode selectedMode = MapamundiServerConfig.ExplorationFuelMode.UNLIMITED;
    private final EnumMap<MapModule, ModulePolicy> selectedPolicies = new EnumMap<>(MapModule.class);
    private boolean selectedTemporaryPingsEnabled = true;

    /**
     * These defaults are placeholders until loadValues overwrites them in init, before any widget
     * reads them.
     */
    private int selectedTemporaryPingRangeChunks = 12;
    private boolean selectedTemporaryPingsTeamOnly = true;

    private Page page = Page.GENERAL;
    private Button generalTab;
    private Button modulesTab;
    private Button modeButton;
    private Button temporaryPingsButton;

    private Button temporaryPingTeamButton;
    private PingRangeSlider temporaryPingRangeSlider;
    private EditBox customItemField;
    private final EnumMap<MapModule, Button> moduleButtons = new EnumMap<>(MapModule.class);
    private Button saveButton;
    /**
     * A null value means the current selection is valid. validate sets it, and the render code and
     * saveAndClose read it.
     */
    private Component validationMessage;
    /**
     * This is true for the global-defaults scope and for a local world, and false for a remote
     * server, where the screen is read-only.
     */
    private boolean editable;
    private boolean globalDefaultsScope;
    /**
     * This is a packed snapshot of the module policies taken when the screen opens. saveAndClose
     * compares against it to choose between a full reload and a rules broadcast.
     */
    private int originalPolicyBits;

    public MapamundiServerConfigScreen(final Screen parent) {
        super(Component.translatable("screen.mapamundi.server_config.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // There are three scopes. A local world is one with an integrated server. A remote server
        // has a connection but no integrated server. With neither, the screen edits the global
        // defaults.
        final boolean localWorld = this.minecraft != null && this.minecraft.hasSingleplayerServer();
        final boolean connectedRemote = this.minecraft != null && this.minecraft.getConnection() != null && !localWorld;
        this.globalDefaultsScope = !localWorld && !connectedRemote;
        this.editable = this.globalDefaultsScope || localWorld;
        loadValues(localWorld);
        // The snapshot must be taken after loadValues has filled selectedPolicies, or it would
        // pack empty entries.
        this.originalPolicyBits = ModulePolicy.pack(this.selectedPolicies::get);

        final int center = this.width / 2;
        // The content is capped at 430 pixels wide with a 16-pixel margin on each side. For
        // example, a width of 320 gives a controlWidth of 288, a left of 16 and a halfWidth of
        // (288 - 6) / 2 = 141.
        final int controlWidth = Math.min(430, this.width - 32);
        final int left = center - controlWidth / 2;
        final int gap = 6;
        final int halfWidth = (controlWidth - gap) / 2;

        this.generalTab = this.addRenderableWidget(Button.builder(Component.translatable("screen.mapamundi.server_config.tab.general"),
                button -> setPage(Page.GENERAL)).bounds(left, 42, halfWidth, 20).build());
        this.modulesTab = this.addRenderableWidget(Button.builder(Component.translatable("screen.mapamundi.server_config.tab.modules"),
                button -> setPage(Page.MODULES)).bounds(left + halfWidth + gap, 42, halfWidth, 20).build());

        // Each click advances to the next fuel mode, refreshes the label, and then shows or hides
        // the custom item field. It revalidates because leaving or entering CUSTOM changes whether
        // the item id matters.
        this.modeButton = this.addRenderableWidget(Button.builder(modeMessage(), button -> {
            this.selectedMode = this.selectedMode.next();
            button.setMessage(modeMessage());
            updateCustomFieldVisibility();
            validate();
        }).bounds(left, 82, controlWidth, 20).build());
        this.modeButton.active = this.editable;

        this.temporaryPingsButton = this.addRenderableWidget(Button.builder(temporaryPingsMessage(), button -> {
            this.selectedTemporaryPingsEnabled = !this.selectedTemporaryPingsEnabled;
            button.setMessage(temporaryPingsMessage());
            updatePingControls();
        }).bounds(left, 108, halfWidth, 20).build());
        this.temporaryPingsButton.active = this.editable;

        // This button's active state is not set here. updatePingControls sets it later from
        // editable and the pings-enabled flag.
        this.temporaryPingTeamButton = this.addRenderableWidget(Button.builder(temporaryPingTeamMessage(), button -> {
            this.selectedTemporaryPingsTeamOnly = !this.selectedTemporaryPingsTeamOnly;
            button.setMessage(temporaryPingTeamMessage());
        }).bounds(left + halfWidth + gap, 108, halfWidth, 20).build());

        this.temporaryPingRangeSlider = this.addRenderableWidget(new PingRangeSlider(left, 134, controlWidth, 20));

        // The field is built on every page and for every mode, so saveAndClose and validate can
        // always read it. Its visibility follows the mode and the page.
        this.customItemField = new EditBox(this.font, left, 184, controlWidth, 20,
                Component.translatable("screen.mapamundi.server_config.custom_item"));
        this.customItemField.setMaxLength(256);
        this.customItemField.setValue(currentCustomFuelId(localWorld));
        // Each keystroke revalidates, so the Done button and the error line track the typed id
        // immediately.
        this.customItemField.setResponder(value -> validate());
        this.addRenderableWidget(this.customItemField);

        final int moduleTop = 82;
        final MapModule[] modules = MapModule.values();
        // Modules are laid out in two columns, with rows 27 pixels apart. For example, index 3
        // gives column 1 and row 1, which places it at x = left + halfWidth + gap and y = 82 + 27
        // = 109.
        for (int index = 0; index < modules.length; index++) {
            final MapModule module = modules[index];
            final int column = index % 2;
            final int row = index / 2;
            final int x = left + column * (halfWidth + gap);
            final int y = moduleTop + row * 27;
            final Button button = this.addRenderableWidget(Button.builder(moduleMessage(module), ignored -> {
                // A missing policy starts at REQUIRED, which is also the default that
                // moduleMessage shows. Any other policy cycles to its next value.
                this.selectedPolicies.compute(module, (key, policy) -> policy == null ? ModulePolicy.REQUIRED : policy.next());
                this.moduleButtons.get(module).setMessage(moduleMessage(module));
            }).bounds(x, y, halfWidth, 20).build());
            button.active = this.editable;
            this.moduleButtons.put(module, button);
        }

        this.saveButton = this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> saveAndClose())
                .bounds(center - 104, this.height - 30, 100, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(center + 4, this.height - 30, 100, 20).build());

        // These calls run only after every widget exists. That way the pages, ping controls and
        // Done button start in a consistent state. validate must come after the save button is
        // created so it can set the button's active flag.
        updateCustomFieldVisibility();
        updatePingControls();
        setPage(Page.GENERAL);
        validate();
    }

    /**
     * Each value is read from exactly one source: the global config, the world config for a local
     * world, or the synced server rules otherwise.
     */
    private void loadValues(final boolean localWorld) {
        for (final MapModule module : MapModule.values()) {
            final ModulePolicy policy;
            if (this.globalDefaultsScope) policy = MapamundiGlobalConfig.modulePolicy(module);
            else if (localWorld) policy = MapamundiServerConfig.modulePolicy(module);
            else policy = ClientServerRules.modulePolicy(module);
            this.selectedPolicies.put(module, policy);
        }
        if (this.globalDefaultsScope) {
            this.selectedMode = MapamundiGlobalConfig.fuelMode();
            this.selectedTemporaryPingsEnabled = MapamundiGlobalConfig.temporaryPingsEnabled();
            this.selectedTemporaryPingRangeChunks = MapamundiGlobalConfig.temporaryPingRangeChunks();
            this.selectedTemporaryPingsTeamOnly = MapamundiGlobalConfig.temporaryPingsTeamOnly();
        } else if (localWorld) {
            this.selectedMode = MapamundiServerConfig.fuelMode();
            this.selectedTemporaryPingsEnabled = MapamundiServerConfig.temporaryPingsEnabled();
            this.selectedTemporaryPingRangeChunks = MapamundiServerConfig.temporaryPingRangeChunks();
            this.selectedTemporaryPingsTeamOnly = MapamundiServerConfig.temporaryPingsTeamOnly();
        } else {
            this.selectedMode = ClientServerRules.fuelMode();
            this.selectedTemporaryPingsEnabled = ClientServerRules.temporaryPingsEnabled();
            this.selectedTemporaryPingRangeChunks = ClientServerRules.temporaryPingRangeChunks();
            this.selectedTemporaryPingsTeamOnly = ClientServerRules.temporaryPingsTeamOnly();
        }
    }

    private String currentCustomFuelId(final boolean localWorld) {
        if (this.globalDefaultsScope) return MapamundiGlobalConfig.customFuelItemId();
        if (localWorld) return MapamundiServerConfig.customFuelItemId();
        return ClientServerRules.customFuelItemId();
    }

    /**
     * The tab for the current page is disabled, so it reads as selected. The custom item field is
     * shown only on the general page in CUSTOM mode.
     */
    private void setPage(final Page newPage) {
        this.page = newPage;
        final boolean general = this.page == Page.GENERAL;
        this.generalTab.active = !general;
        this.modulesTab.active = general;
        this.modeButton.visible = general;
        this.temporaryPingsButton.visible = general;
        this.temporaryPingTeamButton.visible = general;
        this.temporaryPingRangeSlider.visible = general;
        this.customItemField.setVisible(general && this.selectedMode == MapamundiServerConfig.ExplorationFuelMode.CUSTOM);
        for (final Button button : this.moduleButtons.values()) button.visible = !general;
    }

    private Component modeMessage() {
        return Component.translatable("screen.mapamundi.server_config.mode", this.selectedMode.displayName());
    }

    private Component moduleMessage(final MapModule module) {
        return Component.translatable("screen.mapamundi.server_config.module",
                Component.translatable(module.shortTranslationKey()),
                this.selectedPolicies.getOrDefault(module, ModulePolicy.REQUIRED).displayName());
    }


    private Component temporaryPingsMessage() {
        return Component.translatable("screen.mapamundi.server_config.temporary_pings", value(this.selectedTemporaryPingsEnabled));
    }


    private Component temporaryPingTeamMessage() {
        return Component.translatable("screen.mapamundi.server_config.temporary_ping_team_only",
                Component.translatable(this.selectedTemporaryPingsTeamOnly
                        ? "screen.mapamundi.server_config.team_only"
                        : "screen.mapamundi.server_config.all_nearby"));
    }


    private Component value(final boolean enabled) {
        return Component.translatable(enabled ? "screen.mapamundi.settings.value.enabled"
                : "screen.mapamundi.settings.value.disabled");
    }

    /**
     * This returns early when the field has not been built yet. The field is visible on the
     * general page in CUSTOM mode, and editable only if the screen is also editable.
     */
    private void updateCustomFieldVisibility() {
        if (this.customItemField == null) return;
        final boolean custom = this.page == Page.GENERAL
                && this.selectedMode == MapamundiServerConfig.ExplorationFuelMode.CUSTOM;
        this.customItemField.setVisible(custom);
        this.customItemField.setEditable(this.editable && custom);
    }


    /**
     * The team-only button and the range slider are usable only when the screen is editable and
     * temporary pings are enabled.
     */
    private void updatePingControls() {
        final boolean active = this.editable && this.selectedTemporaryPingsEnabled;
        if (this.temporaryPingTeamButton != null) this.temporaryPingTeamButton.active = active;
        if (this.temporaryPingRangeSlider != null) this.temporaryPingRangeSlider.active = active;
    }

    /**
     * Only CUSTOM mode is checked, and the trimmed id is tested in two steps. An unknown id gives
     * invalid_item. A known id that resolves to air, a world map or a map module item gives
     * ambiguous_item.
     */
    private void validate() {
        this.validationMessage = null;
        if (this.selectedMode == MapamundiServerConfig.ExplorationFuelMode.CUSTOM) {
            final String id = this.customItemField == null ? "" : this.customItemField.getValue().trim();
            if (!MapamundiServerConfig.isKnownItemId(id)) {
                this.validationMessage = Component.translatable("screen.mapamundi.server_config.invalid_item");
            } else {
                final Item item = MapamundiServerConfig.configuredFuelItem(
                        MapamundiServerConfig.ExplorationFuelMode.CUSTOM, id);
                if (item == Items.AIR || item instanceof WorldMapItem
                        || item instanceof MapModuleItem) {
                    this.validationMessage = Component.translatable("screen.mapamundi.server_config.ambiguous_item");
                }
            }
        }
        // Done is enabled only when editing is allowed and no validation message is set.
        if (this.saveButton != null) this.saveButton.active = this.editable && this.validationMessage == null;
    }

    private void saveAndClose() {
        // This repeats the Done button's condition, so the method stays inert if it is called
        // while the button would be disabled.
        if (!this.editable || this.validationMessage != null) return;
        // The raw field value is passed here, even when the mode is not CUSTOM.
        final String customId = this.customItemField.getValue();
        final int newPolicyBits = ModulePolicy.pack(this.selectedPolicies::get);
        // The global defaults are only saved. There is no server to notify in this scope.
        if (this.globalDefaultsScope)
            MapamundiGlobalConfig.updateAndSave(this.selectedMode, customId, this.selectedPolicies,
                    this.selectedTemporaryPingsEnabled, this.selectedTemporaryPingRangeChunks,
                    this.selectedTemporaryPingsTeamOnly);
        else {
            MapamundiServerConfig.updateAndSave(this.selectedMode, customId, this.selectedPolicies,
                    this.selectedTemporaryPingsEnabled, this.selectedTemporaryPingRangeChunks,
                    this.selectedTemporaryPingsTeamOnly);
            // Since editable excludes remote servers, this branch runs only for a local world. It
            // saves the world config and refreshes the client-side copy of the rules, then tells
            // the integrated server.
            ClientServerRules.applyLocalServerConfig();
            final MinecraftServer server = this.minecraft == null ? null : this.minecraft.getSingleplayerServer();
            if (server != null) {
                // Changed module policies trigger a full data reload; other changes only resync the rules.
                if (newPolicyBits != this.originalPolicyBits) ServerDataReload.reload(server);
                else ServerRulesSync.broadcast(server);
            }
        }
        onClose();
    }

    /**
     * This draws nothing. The full-screen fill at the start of extractRenderState supplies the
     * dark backdrop instead.
     */
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {}

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xD0101010);
        graphics.centeredText(this.font, this.title, this.width / 2, 14, 0xFFFFFFFF);
        graphics.centeredText(this.font,
                Component.translatable(this.globalDefaultsScope
                        ? "screen.mapamundi.server_config.scope_global"
                        : "screen.mapamundi.server_config.scope_world"),
                this.width / 2, 27, 0xFFFFE09A);

        if (this.page == Page.GENERAL) {
            graphics.centeredText(this.font, Component.translatable("screen.mapamundi.server_config.description"),
                    this.width / 2, 67, 0xFFBDBDBD);
        } else {
            graphics.centeredText(this.font, Component.translatable("screen.mapamundi.server_config.modules_description"),
                    this.width / 2, 67, 0xFFBDBDBD);
        }
        // The label sits at y 172, just above the custom field at y 184.
        if (this.page == Page.GENERAL && this.selectedMode == MapamundiServerConfig.ExplorationFuelMode.CUSTOM) {
            graphics.text(this.font, Component.translatable("screen.mapamundi.server_config.custom_item"),
                    this.customItemField.getX(), 172, 0xFFFFFFFF, true);
        }
        if (this.page == Page.GENERAL) {
            // In CUSTOM mode the conversion line moves below the field, which ends at y 204.
            // Otherwise it sits at y 174.
            final int conversionY = this.selectedMode == MapamundiServerConfig.ExplorationFuelMode.CUSTOM ? 210 : 174;
            graphics.centeredText(this.font, Component.translatable("screen.mapamundi.server_config.conversion",
                    MapamundiServerConfig.CHUNKS_PER_FUEL_ITEM), this.width / 2, conversionY, 0xFFFFE09A);
        }
        // The read-only notice takes priority, so a remote server never shows a validation message
        // in the same spot.
        if (!this.editable) {
            graphics.centeredText(this.font, Component.translatable("screen.mapamundi.server_config.read_only_commands"),
                    this.width / 2, this.height - 44, 0xFFFF9B6B);
        } else if (this.validationMessage != null) {
            graphics.centeredText(this.font, this.validationMessage, this.width / 2, this.height - 44, 0xFFFF6B6B);
        }
        // Widgets are drawn after the text, and the tooltip comes last so it appears on top of
        // them.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        renderOptionTooltip(graphics, mouseX, mouseY);
    }

    /**
     * On the modules page, the first hovered module button chooses the tooltip. On the general
     * page, the controls are checked in order and the first hovered one wins. The custom field
     * counts only in CUSTOM mode, when it is shown.
     */
    private void renderOptionTooltip(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        Component tooltip = null;
        if (this.page != Page.GENERAL) {
            for (final MapModule module : MapModule.values()) {
                final Button button = this.moduleButtons.get(module);
                if (button != null && button.isMouseOver(mouseX, mouseY)) {
                    tooltip = Component.translatable("screen.mapamundi.server_config.tooltip.module",
                            Component.translatable(module.itemTranslationKey()));
                    break;
                }
            }
        } else if (this.modeButton.isMouseOver(mouseX, mouseY)) {
            tooltip = Component.translatable("screen.mapamundi.server_config.tooltip.mode");
        } else if (this.temporaryPingsButton.isMouseOver(mouseX, mouseY)) {
            tooltip = Component.translatable("screen.mapamundi.server_config.tooltip.temporary_pings");
        } else if (this.temporaryPingTeamButton.isMouseOver(mouseX, mouseY)) {
            tooltip = Component.translatable("screen.mapamundi.server_config.tooltip.temporary_ping_team_only");
        } else if (this.temporaryPingRangeSlider.isMouseOver(mouseX, mouseY)) {
            tooltip = Component.translatable("screen.mapamundi.server_config.tooltip.temporary_ping_range");
        } else if (this.selectedMode == MapamundiServerConfig.ExplorationFuelMode.CUSTOM
                && this.customItemField.isMouseOver(mouseX, mouseY)) {
            tooltip = Component.translatable("screen.mapamundi.server_config.tooltip.custom_item");
        }
        if (tooltip != null) graphics.setComponentTooltipForNextFrame(this.font, List.of(tooltip), mouseX, mouseY);
    }

    @Override
    public void onClose() {
        // This returns to the screen that opened it without saving. It is also how saveAndClose
        // leaves.
        if (this.minecraft != null) this.minecraft.gui.setScreen(this.parent);
    }

    /** Slider for the temporary ping range, from 1 to 12 chunks; it only updates the selected value. */
    private final class PingRangeSlider extends AbstractSliderButton {
        private PingRangeSlider(final int x, final int y, final int width, final int height) {
            // The stored range is mapped from 1..12 onto the slider's 0..1 range. For example, 12
            // gives 1.0 and 1 gives 0.0.
            super(x, y, width, height, Component.empty(),
                    (MapamundiServerConfigScreen.this.selectedTemporaryPingRangeChunks - 1.0) / 11.0);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("screen.mapamundi.server_config.temporary_ping_range",
                    MapamundiServerConfigScreen.this.selectedTemporaryPingRangeChunks));
        }

        @Override
        protected void applyValue() {
            final int max = MapamundiServerConfig.MAX_TEMPORARY_PING_RANGE_CHUNKS;
            // The 0..1 position is mapped back to 1..max and rounded to the nearest chunk. For
            // example, with a max of 12, a position of 0.5 gives 1 + round(5.5) = 7.
            MapamundiServerConfigScreen.this.selectedTemporaryPingRangeChunks =
                    1 + (int) Math.round(this.value * (max - 1));
            updateMessage();
        }
    }
}
