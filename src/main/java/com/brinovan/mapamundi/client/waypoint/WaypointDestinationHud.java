/*
 * Draws a HUD marker that points toward the destination waypoint for the given map, dimension and
 * layer. The angles from the player's eyes to the block centre are compared with the player's yaw
 * and pitch. The differences are scaled into offsets from the screen centre, clamped so the marker
 * stays inside the edge margins. The marker is drawn as a frame and the icon, with a label
 * underneath. The label shows the distance and, when the destination is on another layer, an arrow
 * with a block count; drawLabel shortens and shifts it so it fits on screen.
 */
package com.brinovan.mapamundi.client.waypoint;

import com.brinovan.mapamundi.waypoint.MapWaypoint;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Mth;

public final class WaypointDestinationHud {
    private static final int ICON_SIZE = 8;
    private static final int EDGE_MARGIN = 10;
    private static final int FRAME_COLOR = 0xFFFFD966;
    private static final int BACKGROUND = 0xB0000000;
    private static final float LABEL_SCALE = 0.5F;

    private WaypointDestinationHud() {
    }

    public static void draw(
        GuiGraphicsExtractor graphics,
        Minecraft minecraft,
        LocalPlayer player,
        int screenWidth,
        int screenHeight,
        long mapId,
        String dimensionId,
        int layer
    ) {
        // When no destination exists for this scope, nothing is drawn.
        MapWaypoint destination = ClientWaypointDestination.getForScope(mapId, dimensionId, layer);
        if (destination == null) {
            return;
        }

        // Offsets are measured to the block centre (+0.5), and the vertical offset is taken from
        // eye height.
        double dx = destination.blockX() + 0.5D - player.getX();
        double dy = destination.blockY() + 0.5D - player.getEyeY();
        double dz = destination.blockZ() + 0.5D - player.getZ();

        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // atan2(-dx, dz) follows the game's yaw convention: a target straight along +Z gives 0 and
        // one along -X gives 90. wrapDegrees folds the difference into about -180..180, so turning
        // from 350 to 10 degrees counts as 20, not -340.
        double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
        double yawDelta = Mth.wrapDegrees((float) (targetYaw - player.getYRot()));

        // The result is negated because the player's pitch grows when looking down. The 0.001
        // floor keeps the divisor from being zero when the target is straight above or below.
        double targetPitch = -Math.toDegrees(Math.atan2(dy, Math.max(0.001D, horizontalDistance)));
        double pitchDelta = targetPitch - player.getXRot();

        double centerX = screenWidth / 2.0D;
        double centerY = screenHeight / 2.0D;

        // Each spread is at least 1 pixel on tiny screens. The vertical spread also keeps 12
        // pixels free for the label below the icon.
        double horizontalSpread = Math.max(1.0D, centerX - EDGE_MARGIN);
        double verticalSpread = Math.max(1.0D, centerY - EDGE_MARGIN - 12.0D);

        // A 75 degree yaw difference, or 55 degrees of pitch, reaches the edge, and anything
        // larger is pinned there. For example, with a width of 400 the centre is 200 and the
        // spread is 190, so a 37.5 degree difference gives x = 200 + 0.5 * 190 = 295.
        double x = centerX + Mth.clamp(yawDelta / 75.0D, -1.0D, 1.0D) * horizontalSpread;
        double y = centerY + Mth.clamp(pitchDelta / 55.0D, -1.0D, 1.0D) * verticalSpread;

        drawFrame(graphics, x, y);
        WaypointIconRenderer.drawCentered(graphics, destination.icon(), x, y, ICON_SIZE);

        String verticalHint = "";
        // The height hint appears only for a destination on another layer and is measured from the
        // feet. A difference of zero shows as an up arrow.
        if (destination.layer() != layer) {
            long verticalBlocks = Math.round(destination.blockY() + 0.5D - player.getY());
            verticalHint = verticalBlocks >= 0
                ? " ↑" + Math.abs(verticalBlocks)
                : " ↓" + Math.abs(verticalBlocks);
        }

        String label = destination.name()
            + verticalHint
            + " · "
            + Math.round(distance)
            + " "
            + I18n.get("hud.mapamundi.destination_blocks");

        // The label starts 2 pixels below the bottom edge of the icon.
        drawLabel(graphics, minecraft.font, label, x, y + ICON_SIZE / 2.0D + 2.0D, screenWidth, LABEL_SCALE);
    }

    /**
     * Outlines the icon with a one-pixel border 2 pixels outside it, so an 8-pixel icon gets a
     * 12-pixel square.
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

    private static void drawLabel(
        GuiGraphicsExtractor graphics,
        Font font,
        String text,
        double centerX,
        double topY,
        int screenWidth,
        float scale
    ) {
        // Limits are in screen pixels, so the width is compared after scaling; the extra 8 allows
        // for the background padding.
        int maximumWidth = Math.max(40, screenWidth - 20);
        String visible = text;

        // Shorten the label until it fits the screen, ending it with an ellipsis.
        while (visible.length() > 4 && (font.width(visible) + 8) * scale > maximumWidth) {
            // Cutting four characters and adding three removes one visible character per pass,
            // because the old ellipsis is cut off each time. The loop stops at 4 characters even
            // if the text still does not fit.
            visible = visible.substring(0, visible.length() - 4) + "...";
        }

        int textWidth = font.width(visible);
        double scaledWidth = textWidth * scale;
        // The scaled label keeps 5 pixels from each screen side. The inner max stops the upper
        // bound falling below the lower one when the label is wider than the screen, so a label
        // that is too wide is pinned to the left.
        double clampedCenterX = Mth.clamp(centerX, 5.0D + scaledWidth / 2.0D,
            Math.max(5.0D + scaledWidth / 2.0D, screenWidth - 5.0D - scaledWidth / 2.0D));

        // Translating before scaling makes the local origin the label's top centre. The padding is
        // in unscaled units, so at 0.5 scale the 3-unit side padding covers 1.5 screen pixels.
        graphics.pose().pushMatrix();
        graphics.pose().translate((float) clampedCenterX, (float) topY);
        graphics.pose().scale(scale, scale);
        int textLeft = -textWidth / 2;
        graphics.fill(textLeft - 3, -2, textLeft + textWidth + 3, font.lineHeight + 2, BACKGROUND);
        graphics.text(font, visible, textLeft, 0, 0xFFFFFFFF, false);
        graphics.pose().popMatrix();
    }
}
