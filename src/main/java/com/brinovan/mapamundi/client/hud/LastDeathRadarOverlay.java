/*
 * Draws a HUD marker that points toward the position stored on a last-death radar item in the
 * hotbar. renderLayer first checks that a player and level exist, that the HUD is shown and that
 * no screen is open, then reads the target from the radar it finds. When the target is in another
 * dimension or map layer, it shows a fixed notice near the top centre instead. Otherwise it turns
 * the offset from the player's eyes into yaw and pitch differences, places the marker on screen
 * from them, and draws a frame, the waypoint icon and a half-size distance label. No state is kept
 * between frames.
 */
package com.brinovan.mapamundi.client.hud;

import com.brinovan.mapamundi.client.waypoint.WaypointIconRenderer;
import com.brinovan.mapamundi.item.LastDeathRadarItem;
import com.brinovan.mapamundi.map.v3.MapLayers;
import com.brinovan.mapamundi.registry.ModItems;
import com.brinovan.mapamundi.waypoint.WaypointIcon;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class LastDeathRadarOverlay {
    private static final int ICON_SIZE = 8;
    /**
     * Gap in GUI pixels kept between the marker's furthest position and the screen edge.
     */
    private static final int EDGE_MARGIN = 10;
    private static final int FRAME_COLOR = 0xFFFFD966;
    private static final int BACKGROUND = 0xB0000000;
    /**
     * drawLabel multiplies text widths by this scale when it truncates and clamps the label.
     */
    private static final float LABEL_SCALE = 0.5F;

    private LastDeathRadarOverlay() {
    }

    public static void renderLayer(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null || minecraft.gui.hud.isHidden() || minecraft.gui.screen() != null) {
            return;
        }

        ItemStack radar = findRadarInHotbar(player);
        LastDeathRadarItem.Target target = LastDeathRadarItem.readTarget(radar);
        if (target == null) {
            return;
        }

        // The dimension is compared by the string form of its identifier, so it must equal the
        // stored dimensionId exactly.
        String currentDimension = minecraft.level.dimension().identifier().toString();
        if (!target.dimensionId().equals(currentDimension)) {
            drawUnavailable(graphics, minecraft.font, width, I18n.get("hud.mapamundi.last_death.other_dimension"));
            return;
        }

        // The layer comes from the floored feet Y, so a target in the same dimension but a
        // different layer gets a notice rather than an arrow.
        int currentLayer = MapLayers.forClient(
                minecraft.level.dimension().identifier(),
                Mth.floor(player.getY()));
        if (currentLayer != target.layer()) {
            drawUnavailable(graphics, minecraft.font, width, I18n.get("hud.mapamundi.last_death.other_layer"));
            return;
        }

        // Adding 0.5 aims at the block centre, and Y is measured from eye height so the pitch
        // matches where the camera looks.
        double deltaX = target.blockX() + 0.5D - player.getX();
        double deltaY = target.blockY() + 0.5D - player.getEyeY();
        double deltaZ = target.blockZ() + 0.5D - player.getZ();
        double horizontal = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);

        // This follows Minecraft's yaw convention (0 faces +Z, 90 faces -X): a target 10 blocks
        // east (dx 10, dz 0) gives atan2(-10, 0) = -90; wrapDegrees keeps the difference within
        // -180..180 so it does not jump at the seam.
        double targetYaw = Math.toDegrees(Math.atan2(-deltaX, deltaZ));
        double yawDelta = Mth.wrapDegrees((float) (targetYaw - player.getYRot()));
        // Pitch is negated because positive pitch looks down; the 0.001 floor on horizontal keeps
        // the divisor positive when the target is straight above or below.
        double targetPitch = -Math.toDegrees(Math.atan2(deltaY, Math.max(0.001D, horizontal)));
        double pitchDelta = targetPitch - player.getXRot();

        double centerX = width * 0.5D;
        double centerY = height * 0.5D;
        // Half-extents the marker may move within; 12 more pixels are reserved vertically, and
        // each extent is at least 1 on a tiny GUI.
        double usableX = Math.max(1.0D, centerX - EDGE_MARGIN);
        double usableY = Math.max(1.0D, centerY - EDGE_MARGIN - 12.0D);
        // Turning 75 degrees of yaw or 55 of pitch reaches the edge, and larger turns are clamped
        // so the marker stays pinned there; on a GUI 400 wide, yawDelta 37.5 gives 200 + 0.5 * 190
        // = 295.
        double screenX = centerX + Mth.clamp(yawDelta / 75.0D, -1.0D, 1.0D) * usableX;
        double screenY = centerY + Mth.clamp(pitchDelta / 55.0D, -1.0D, 1.0D) * usableY;

        drawFrame(graphics, screenX, screenY);
        WaypointIconRenderer.drawCentered(graphics, WaypointIcon.LAST_DEATH, screenX, screenY, ICON_SIZE);

        // Shows the full 3D distance rounded to whole blocks.
        String label = I18n.get("hud.mapamundi.last_death.name") + " \u00B7 " + Math.round(distance) + " " + I18n.get("hud.mapamundi.destination_blocks");
        // The label's top sits 2 pixels below the icon's bottom edge (4 for half the icon plus 2).
        drawLabel(graphics, minecraft.font, label, screenX, screenY + (ICON_SIZE / 2.0D) + 2.0D, width, LABEL_SCALE);
    }

    /**
     * Checks the selected slot first, then hotbar slots 0 to 8 (skipping the selected one), and
     * returns ItemStack.EMPTY if no radar is found.
     */
    private static ItemStack findRadarInHotbar(LocalPlayer player) {
        int selected = player.getInventory().getSelectedSlot();
        ItemStack selectedStack = player.getInventory().getItem(selected);
        if (selectedStack.is(ModItems.LAST_DEATH_RADAR.get())) {
            return selectedStack;
        }

        for (int slot = 0; slot < 9; slot++) {
            if (slot == selected) {
                continue;
            }
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(ModItems.LAST_DEATH_RADAR.get())) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    private static void drawUnavailable(GuiGraphicsExtractor graphics, Font font, int width, String reason) {
        double centerX = width * 0.5D;
        // The notice sits centred at a fixed 14 pixels from the top, without a frame.
        double centerY = 14.0D;
        WaypointIconRenderer.drawCentered(graphics, WaypointIcon.LAST_DEATH, centerX, centerY, ICON_SIZE);
        String text = I18n.get("hud.mapamundi.last_death.name") + " \u00B7 " + reason;
        drawLabel(graphics, font, text, centerX, centerY + (ICON_SIZE / 2.0D) + 2.0D, width, LABEL_SCALE);
    }

    /**
     * Outlines a 12-pixel square (icon plus 2 on each side) with four 1-pixel fills: top, bottom,
     * left and right.
     */
    private static void drawFrame(GuiGraphicsExtractor graphics, double centerX, double centerY) {
        int x = (int) Math.round(centerX - ICON_SIZE / 2.0D) - 2;
        int y = (int) Math.round(centerY - ICON_SIZE / 2.0D) - 2;
        int size = ICON_SIZE + 4;
        graphics.fill(x, y, x + size, y + 1, FRAME_COLOR);
        graphics.fill(x, y + size - 1, x + size, y + size, FRAME_COLOR);
        graphics.fill(x, y, x + 1, y + size, FRAME_COLOR);
        graphics.fill(x + size - 1, y, x + size, y + size, FRAME_COLOR);
    }

    private static void drawLabel(GuiGraphicsExtractor graphics, Font font, String text, double centerX, double topY, int width, float scale) {
        // The label may be at most the GUI width minus 20, but never less than 40.
        int maximumWidth = Math.max(40, width - 20);
        String visible = text;
        // Each pass cuts 4 characters and appends "...", so once an ellipsis is present the text
        // shrinks by one character per pass; the width test includes 8 pixels of padding at scale,
        // and it stops at 4 characters.
        while (visible.length() > 4 && (font.width(visible) + 8) * scale > maximumWidth) {
            visible = visible.substring(0, visible.length() - 4) + "...";
        }
        int textWidth = font.width(visible);
        double scaledWidth = textWidth * scale;
        // Keeps the scaled text 5 pixels from both edges; if the text is wider than the screen,
        // the upper bound equals the lower one and the label is pinned to the left.
        double clampedCenterX = Mth.clamp(centerX, 5.0D + scaledWidth / 2.0D, Math.max(5.0D + scaledWidth / 2.0D, width - 5.0D - scaledWidth / 2.0D));
        // Push and pop confine the translation and scaling to this label.
        graphics.pose().pushMatrix();
        graphics.pose().translate((float) clampedCenterX, (float) topY);
        graphics.pose().scale(scale, scale);
        int textLeft = -textWidth / 2;
        // The background is drawn in unscaled font units after scaling, so its 3-pixel padding
        // covers 1.5 GUI pixels.
        graphics.fill(textLeft - 3, -2, textLeft + textWidth + 3, font.lineHeight + 2, BACKGROUND);
        graphics.text(font, visible, textLeft, 0, 0xFFFFFFFF, false);
        graphics.pose().popMatrix();
    }
}
