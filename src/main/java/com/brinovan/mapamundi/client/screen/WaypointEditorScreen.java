/*
 * Provides one dialog for both creating and editing a map waypoint, chosen by whether a positive
 * waypoint id is supplied. A name box, three coordinate boxes and a row of clickable icon tiles
 * sit inside a centred panel. The icon row is both drawn and hit-tested from the same iconStartX
 * and iconY fields, which init computes. Saving parses the coordinates, tidies the name, sends a
 * create or update packet to the server and returns to the parent screen without waiting for a
 * reply. Bad coordinates keep the dialog open and show an error line instead.
 */
package com.brinovan.mapamundi.client.screen;

import com.brinovan.mapamundi.client.network.ClientNetworkSender;
import com.brinovan.mapamundi.client.waypoint.WaypointIconRenderer;
import com.brinovan.mapamundi.network.packet.CreateWaypointPacket;
import com.brinovan.mapamundi.network.packet.UpdateWaypointPacket;
import com.brinovan.mapamundi.waypoint.MapWaypoint;
import com.brinovan.mapamundi.waypoint.WaypointIcon;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class WaypointEditorScreen extends Screen {
    private static final int PANEL_WIDTH = 286;
    private static final int PANEL_HEIGHT = 222;
    private static final int ICON_SIZE = 16;
    private static final int ICON_GAP = 8;

    private final Screen parent;
    private final long mapId;
    /**
     * Zero marks a new waypoint; create passes 0L, while edit passes the existing id.
     */
    private final long waypointId;
    private String initialName;
    private int initialX;
    private int initialY;
    private int initialZ;
    private WaypointIcon selectedIcon;

    private EditBox nameField;
    private EditBox xField;
    private EditBox yField;
    private EditBox zField;
    private int panelX;
    private int panelY;
    private int iconStartX;
    private int iconY;
    /**
     * Starts empty and is drawn only when its text is non-empty, so no error line shows until a
     * save fails.
     */
    private Component errorMessage = Component.empty();

    public static WaypointEditorScreen create(Screen parent, long mapId, int x, int y, int z) {
        // New waypoints start with the name "Waypoint" and the default icon at the given block
        // position.
        return new WaypointEditorScreen(parent, mapId, 0L, "Waypoint", x, y, z, WaypointIcon.DEFAULT);
    }

    public static WaypointEditorScreen edit(Screen parent, MapWaypoint waypoint) {
        return new WaypointEditorScreen(
                parent,
                waypoint.mapId(),
                waypoint.waypointId(),
                waypoint.name(),
                waypoint.blockX(),
                waypoint.blockY(),
                waypoint.blockZ(),
                waypoint.icon());
    }

    private WaypointEditorScreen(
            Screen parent,
            long mapId,
            long waypointId,
            String initialName,
            int initialX,
            int initialY,
            int initialZ,
            WaypointIcon selectedIcon) {
        // A positive id selects the edit title, and any other value selects the create title,
        // matching the packet choice in saveWaypoint.
        super(Component.translatable(waypointId > 0
                ? "screen.mapamundi.waypoint.edit_title"
                : "screen.mapamundi.waypoint.create_title"));
        this.parent = parent;
        this.mapId = mapId;
        this.waypointId = waypointId;
        this.initialName = initialName;
        this.initialX = initialX;
        this.initialY = initialY;
        this.initialZ = initialZ;
        this.selectedIcon = selectedIcon;
    }

    @Override
    protected void init() {
        // A rebuild, such as after a window resize, keeps what was typed in the boxes.
        EditBox[] typed = {this.nameField, this.xField, this.yField, this.zField};
        this.panelX = (this.width - PANEL_WIDTH) / 2;
        this.panelY = (this.height - PANEL_HEIGHT) / 2;

        // Inset 18 pixels on each side gives boxes 286 - 36 = 250 wide.
        int fieldX = this.panelX + 18;
        int fieldWidth = PANEL_WIDTH - 36;
        this.nameField = new EditBox(
                this.font,
                fieldX,
                this.panelY + 38,
                fieldWidth,
                20,
                Component.translatable("screen.mapamundi.waypoint.name"));
        this.nameField.setMaxLength(MapWaypoint.MAX_NAME_LENGTH);
        this.nameField.setValue(this.initialName);
        this.addRenderableWidget(this.nameField);

        int coordWidth = 72;
        int coordGap = 10;
        // Three 72-wide boxes with two 10-pixel gaps span 236 pixels, so coordsX is panelX + 25.
        int coordsTotal = coordWidth * 3 + coordGap * 2;
        int coordsX = this.panelX + (PANEL_WIDTH - coordsTotal) / 2;
        this.xField = this.coordinateField(coordsX, this.panelY + 82, coordWidth, this.initialX, "X");
        this.yField = this.coordinateField(coordsX + coordWidth + coordGap, this.panelY + 82, coordWidth, this.initialY, "Y");
        this.zField = this.coordinateField(coordsX + (coordWidth + coordGap) * 2, this.panelY + 82, coordWidth, this.initialZ, "Z");

        WaypointIcon[] icons = WaypointIcon.values();
        // The row is n tiles of 16 with n - 1 gaps of 8, for example 4 icons give 88 pixels,
        // centred in the panel.
        int iconRowWidth = icons.length * ICON_SIZE + (icons.length - 1) * ICON_GAP;
        this.iconStartX = this.panelX + (PANEL_WIDTH - iconRowWidth) / 2;
        this.iconY = this.panelY + 130;

        this.addRenderableWidget(Button.builder(
                Component.translatable("screen.mapamundi.waypoint.save"),
                button -> this.saveWaypoint())
                .bounds(this.panelX + 38, this.panelY + PANEL_HEIGHT - 34, 96, 20)
                .build());
        this.addRenderableWidget(Button.builder(
                Component.translatable("screen.mapamundi.waypoint.cancel"),
                button -> this.onClose())
                .bounds(this.panelX + PANEL_WIDTH - 134, this.panelY + PANEL_HEIGHT - 34, 96, 20)
                .build());

        // On the first init every old box is null, so the constructor values stay; on later inits
        // the old text replaces them.
        if (typed[0] != null) {
            this.nameField.setValue(typed[0].getValue());
            this.xField.setValue(typed[1].getValue());
            this.yField.setValue(typed[2].getValue());
            this.zField.setValue(typed[3].getValue());
        }
        this.setInitialFocus(this.nameField);
    }

    private EditBox coordinateField(int x, int y, int width, int value, String label) {
        EditBox field = new EditBox(this.font, x, y, width, 20, Component.literal(label));
        // Caps each box at 12 characters; the text is only checked as a number when saving.
        field.setMaxLength(12);
        field.setValue(Integer.toString(value));
        this.addRenderableWidget(field);
        return field;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xB0000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(this.panelX, this.panelY, this.panelX + PANEL_WIDTH, this.panelY + PANEL_HEIGHT, 0xEE15120F);
        drawOutline(graphics, this.panelX, this.panelY, PANEL_WIDTH, PANEL_HEIGHT, 0xFFE0B66A);

        graphics.centeredText(this.font, this.title, this.width / 2, this.panelY + 13, 0xFFFFFFFF);
        graphics.text(this.font, Component.translatable("screen.mapamundi.waypoint.name"), this.panelX + 18, this.panelY + 27, 0xFFBDBDBD, false);
        graphics.text(this.font, Component.translatable("screen.mapamundi.waypoint.coordinates"), this.panelX + 18, this.panelY + 70, 0xFFBDBDBD, false);
        graphics.text(this.font, Component.translatable("screen.mapamundi.waypoint.symbol"), this.panelX + 18, this.panelY + 116, 0xFFBDBDBD, false);

        WaypointIcon[] icons = WaypointIcon.values();
        for (int index = 0; index < icons.length; index++) {
            WaypointIcon icon = icons[index];
            int x = this.iconStartX + index * (ICON_SIZE + ICON_GAP);
            // Each tile is a 2-pixel frame, white when selected, with a 1-pixel dark inset behind
            // the 16-pixel icon.
            int color = icon == this.selectedIcon ? 0xFFFFFFFF : 0xFF5C5147;
            graphics.fill(x - 2, this.iconY - 2, x + ICON_SIZE + 2, this.iconY + ICON_SIZE + 2, color);
            graphics.fill(x - 1, this.iconY - 1, x + ICON_SIZE + 1, this.iconY + ICON_SIZE + 1, 0xFF211C18);
            WaypointIconRenderer.drawTopLeft(graphics, icon, x, this.iconY, ICON_SIZE);
        }

        if (!this.errorMessage.getString().isEmpty()) {
            graphics.centeredText(this.font, this.errorMessage, this.width / 2, this.panelY + 174, 0xFFFF5555);
        }

        // Panel and tiles are drawn before the widgets, so the boxes and buttons appear on top of
        // the panel.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();

        // Only left clicks select; any other button, or a click outside every tile, falls through
        // to the normal widget handling.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            WaypointIcon[] icons = WaypointIcon.values();
            for (int index = 0; index < icons.length; index++) {
                // Must use the same x formula as extractRenderState so clicks line up with the
                // drawn tiles; the bounds are half-open and cover only the 16-pixel icon, not its
                // frame.
                int x = this.iconStartX + index * (ICON_SIZE + ICON_GAP);
                if (mouseX >= x && mouseX < x + ICON_SIZE && mouseY >= this.iconY && mouseY < this.iconY + ICON_SIZE) {
                    this.selectedIcon = icons[index];
                    // Consuming the click stops it from also reaching a widget underneath.
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void saveWaypoint() {
        final int x;
        final int y;
        final int z;
        try {
            // Surrounding spaces are stripped first; empty text, non-digits or values outside the
            // int range all throw and land in the catch.
            x = Integer.parseInt(this.xField.getValue().strip());
            y = Integer.parseInt(this.yField.getValue().strip());
            z = Integer.parseInt(this.zField.getValue().strip());
        } catch (NumberFormatException exception) {
            // The dialog stays open with the typed values intact so the player can correct them.
            this.errorMessage = Component.translatable("screen.mapamundi.waypoint.invalid_coordinates");
            return;
        }

        // The name is passed through MapWaypoint.sanitizeName before it is put into either packet.
        String name = MapWaypoint.sanitizeName(this.nameField.getValue());
        if (this.waypointId > 0) {
            ClientNetworkSender.sendToServer(new UpdateWaypointPacket(this.mapId, this.waypointId, name, x, y, z, this.selectedIcon));
        } else {
            ClientNetworkSender.sendToServer(new CreateWaypointPacket(this.mapId, name, x, y, z, this.selectedIcon));
        }
        // The screen returns to the parent right after sending, so the waypoint appears only once
        // the server acts on the packet.
        this.minecraft.gui.setScreen(this.parent);
    }

    /**
     * Draws four 1-pixel strips (top, bottom, left, right) inside the given rectangle, so the
     * outline does not add to its size.
     */
    private static void drawOutline(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color) {
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y, x + 1, y + height, color);
        graphics.fill(x + width - 1, y, x + width, y + height, color);
    }
}
