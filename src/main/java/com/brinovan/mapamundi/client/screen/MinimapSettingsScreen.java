/*
 * Builds the minimap options menu and writes each choice straight into the shared
 * ClientMapSettings instance as the player clicks or drags. Cycle buttons and two sliders are
 * stacked in one centred column, with a Reset and Done pair below it. A custom-size slider row
 * appears only while the size is CUSTOM. Any change that alters which rows exist, or more than one
 * label, rebuilds the whole layout through init. Settings are persisted only when the screen
 * closes.
 */
package com.brinovan.mapamundi.client.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.brinovan.mapamundi.client.ClientKeyMappings;
import com.brinovan.mapamundi.client.config.ClientMapSettings;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class MinimapSettingsScreen extends Screen {
    private static final int BUTTON_WIDTH = 210;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROW_GAP = 24;

    private final Screen parent;
    /**
     * The same settings object is read for labels and mutated by every control, so no separate
     * copy is kept in sync.
     */
    private final ClientMapSettings settings = ClientMapSettings.get();
    private Button sizeButton;
    private Button positionButton;
    private Button shapeButton;
    private Button displayButton;

    public MinimapSettingsScreen(Screen parent) {
        super(Component.translatable("screen.mapamundi.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();

        int centerX = this.width / 2;
        // The row count depends on the size mode, so this must be recomputed on every init; the
        // size and reset buttons rely on rebuildWidgets for this.
        boolean customSize = this.settings.getMinimapSize() == ClientMapSettings.MinimapSize.CUSTOM;
        int controlRows = customSize ? 6 : 5;
        int controlsHeight = ((controlRows - 1) * ROW_GAP) + BUTTON_HEIGHT;
        // The 34 is the distance from the last control's top to the action row (ROW_GAP plus the
        // 10 extra pixels used for actionY). With 5 rows this gives 116 + 34 + 20 = 170.
        int totalHeight = controlsHeight + 34 + BUTTON_HEIGHT;
        // Centres the whole block vertically but never starts above y 32, leaving room for the
        // title drawn at y 16. For example, a height of 240 gives (240 - 170) / 2 = 35.
        int startY = Math.max(32, (this.height - totalHeight) / 2);
        int rowY = startY;

        // Cycling the size can switch CUSTOM on or off, which adds or removes the slider row, so
        // this rebuilds every widget instead of just relabelling.
        this.sizeButton = this.addRenderableWidget(Button.builder(sizeMessage(), button -> {
            this.settings.cycleSize();
            this.rebuildWidgets();
        }).bounds(centerX - BUTTON_WIDTH / 2, rowY, BUTTON_WIDTH, BUTTON_HEIGHT).build());

        rowY += ROW_GAP;

        if (customSize) {
            this.addRenderableWidget(new CustomSizeSlider(
                    centerX - BUTTON_WIDTH / 2,
                    rowY,
                    BUTTON_WIDTH,
                    BUTTON_HEIGHT));
            rowY += ROW_GAP;
        }

        // Position, shape and display changes leave the layout unchanged, so only the clicked
        // button's label is refreshed.
        this.positionButton = this.addRenderableWidget(Button.builder(positionMessage(), button -> {
            this.settings.cyclePosition();
            button.setMessage(positionMessage());
        }).bounds(centerX - BUTTON_WIDTH / 2, rowY, BUTTON_WIDTH, BUTTON_HEIGHT).build());

        rowY += ROW_GAP;

        this.shapeButton = this.addRenderableWidget(Button.builder(shapeMessage(), button -> {
            this.settings.cycleShape();
            button.setMessage(shapeMessage());
        }).bounds(centerX - BUTTON_WIDTH / 2, rowY, BUTTON_WIDTH, BUTTON_HEIGHT).build());

        rowY += ROW_GAP;

        this.addRenderableWidget(new OpacitySlider(
                centerX - BUTTON_WIDTH / 2,
                rowY,
                BUTTON_WIDTH,
                BUTTON_HEIGHT));

        rowY += ROW_GAP;

        this.displayButton = this.addRenderableWidget(Button.builder(displayMessage(), button -> {
            this.settings.cycleDisplayMode();
            button.setMessage(displayMessage());
        }).bounds(centerX - BUTTON_WIDTH / 2, rowY, BUTTON_WIDTH, BUTTON_HEIGHT).build());

        // The action row sits 10 pixels lower than the normal row spacing, to set it apart from
        // the settings column.
        int actionY = rowY + ROW_GAP + 10;
        // Reset can change every label and both slider positions, so a full rebuild is needed to
        // re-read all values.
        this.addRenderableWidget(Button.builder(Component.translatable("screen.mapamundi.settings.reset"), button -> {
            this.settings.resetDefaults();
            this.rebuildWidgets();
        }).bounds(centerX - 106, actionY, 102, BUTTON_HEIGHT).build());

        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> this.onClose())
                .bounds(centerX + 4, actionY, 102, BUTTON_HEIGHT)
                .build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xB0000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(this.font, this.title, this.width / 2, 16, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The same key that opens this screen also closes it, and closing goes through onClose so
        // the settings are saved.
        if (ClientKeyMappings.OPEN_MINIMAP_SETTINGS.isActiveAndMatches(InputConstants.getKey(event))) {
            this.onClose();
            return true;
        }

        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Saving happens here, and the Done button and the toggle key both route through this
        // method.
        this.settings.save();
        this.minecraft.gui.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the menu is open.
        return false;
    }

    private Component sizeMessage() {
        return Component.translatable(
                "screen.mapamundi.settings.size",
                Component.translatable(this.settings.getMinimapSize().getTranslationKey()));
    }

    private Component positionMessage() {
        return Component.translatable(
                "screen.mapamundi.settings.position",
                Component.translatable(this.settings.getMinimapPosition().getTranslationKey()));
    }

    private Component shapeMessage() {
        return Component.translatable(
                "screen.mapamundi.settings.shape",
                Component.translatable(this.settings.getMinimapShape().getTranslationKey()));
    }

    private Component displayMessage() {
        return Component.translatable(
                "screen.mapamundi.settings.display",
                Component.translatable(this.settings.getMinimapDisplayMode().getTranslationKey()));
    }

    /**
     * Maps slider position 0..1 linearly onto MIN_CUSTOM_MINIMAP_SIZE through
     * MIN_CUSTOM_MINIMAP_SIZE + 208 pixels.
     */
    private final class CustomSizeSlider extends AbstractSliderButton {
        private CustomSizeSlider(int x, int y, int width, int height) {
            super(
                    x,
                    y,
                    width,
                    height,
                    Component.empty(),
                    (MinimapSettingsScreen.this.settings.getCustomMinimapSizePixels() - ClientMapSettings.MIN_CUSTOM_MINIMAP_SIZE) / 208.0);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // The label reads the stored setting rather than the slider value, so it shows
            // whatever value the setter kept.
            this.setMessage(Component.translatable(
                    "screen.mapamundi.settings.custom_size",
                    MinimapSettingsScreen.this.settings.getCustomMinimapSizePixels()));
        }

        @Override
        protected void applyValue() {
            int range = 208;
            // For example, a value of 0.25 gives MIN + round(52) = MIN + 52 pixels.
            int pixels = ClientMapSettings.MIN_CUSTOM_MINIMAP_SIZE + (int) Math.round(this.value * range);
            MinimapSettingsScreen.this.settings.setCustomMinimapSizePixels(pixels);
            updateMessage();
        }
    }

    /**
     * Maps slider position 0..1 onto 25..100 percent opacity, snapped to steps of 5.
     */
    private final class OpacitySlider extends AbstractSliderButton {
        private OpacitySlider(int x, int y, int width, int height) {
            super(
                    x,
                    y,
                    width,
                    height,
                    Component.empty(),
                    (MinimapSettingsScreen.this.settings.getOpacityPercent() - 25) / 75.0);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Computes from the slider itself, using the same formula as applyValue, so the label
            // matches the value that will be stored. For example, 0.43 gives 25 + round(32.25) =
            // 57, which snaps to round(11.4) * 5 = 55.
            int percent = 25 + (int) Math.round(this.value * 75.0);
            percent = Math.round(percent / 5.0F) * 5;
            this.setMessage(Component.translatable("screen.mapamundi.settings.opacity", percent + "%"));
        }

        @Override
        protected void applyValue() {
            int percent = 25 + (int) Math.round(this.value * 75.0);
            percent = Math.round(percent / 5.0F) * 5;
            MinimapSettingsScreen.this.settings.setOpacityPercent(percent);
            updateMessage();
        }
    }
}
