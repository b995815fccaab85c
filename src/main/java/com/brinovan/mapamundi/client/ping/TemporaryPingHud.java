/*
 * Draws each temporary ping of one dimension on the HUD as a framed icon with its owner's name and
 * distance. draw takes the filtered list from ClientTemporaryPingCache. drawPing places each ping
 * by how far it lies from the player's view direction, clamped so that pings far off to the side
 * stay pinned at the screen margins. drawFrame outlines the icon, and drawLabel shortens the
 * half-size label and keeps it inside the screen width.
 */
package com.brinovan.mapamundi.client.ping;

import com.brinovan.mapamundi.client.waypoint.WaypointIconRenderer;
import com.brinovan.mapamundi.ping.TemporaryPingData;
import com.brinovan.mapamundi.waypoint.WaypointIcon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Dibuja en pantalla los pings temporales de la dimensión actual. */
public final class TemporaryPingHud {
    private static final int ICON_SIZE = 8;
    private static final int EDGE_MARGIN = 10;
    private static final int FRAME_COLOR = 0xFFFFA726;
    private static final int BACKGROUND = 0xB0000000;
    private static final float LABEL_SCALE = 0.5F;

    private TemporaryPingHud() {
    }

    public static void draw(GuiGraphicsExtractor graphics, Minecraft minecraft, LocalPlayer player,
                            int screenWidth, int screenHeight, String dimensionId) {
        for (TemporaryPingData ping : ClientTemporaryPingCache.getForDimension(dimensionId)) {
            drawPing(graphics, minecraft, player, screenWidth, screenHeight, ping);
        }
    }

    private static void drawPing(GuiGraphicsExtractor graphics, Minecraft minecraft, LocalPlayer player,
                                 int screenWidth, int screenHeight, TemporaryPingData ping) {
        // Aims at the centre of the block and measures height from the player's eyes, not the
        // feet.
        double deltaX = ping.blockX() + 0.5D - player.getX();
        double deltaY = ping.blockY() + 0.5D - player.getEyeY();
        double deltaZ = ping.blockZ() + 0.5D - player.getZ();
        double horizontal = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
        // atan2(-deltaX, deltaZ) gives 0 for a ping straight along +Z and 90 for one along -X,
        // which matches the player's yaw.
        double targetYaw = Math.toDegrees(Math.atan2(-deltaX, deltaZ));
        // Wrapping to -180..180 moves a ping behind the player to the nearer side.
        double yawDelta = Mth.wrapDegrees((float) (targetYaw - player.getYRot()));
        // Negated because a positive pitch looks downward. The 0.001 floor keeps the horizontal
        // term positive when the ping is directly above or below.
        double targetPitch = -Math.toDegrees(Math.atan2(deltaY, Math.max(0.001D, horizontal)));
        double pitchDelta = targetPitch - player.getXRot();

        double centerX = screenWidth / 2.0D;
        double centerY = screenHeight / 2.0D;
        double usableX = Math.max(1.0D, centerX - EDGE_MARGIN);
        // The extra 12 pixels keep room for the label below the icon.
        double usableY = Math.max(1.0D, centerY - EDGE_MARGIN - 12.0D);
        // A yaw difference of 75 degrees or more pins the icon to a side edge. On a 320-wide
        // screen, centerX is 160 and usableX is 150, so a 37.5 degree difference puts it at x 235.
        double screenX = centerX + Mth.clamp(yawDelta / 75.0D, -1.0D, 1.0D) * usableX;
        // Vertical placement works the same way, saturating at 55 degrees of pitch difference.
        double screenY = centerY + Mth.clamp(pitchDelta / 55.0D, -1.0D, 1.0D) * usableY;

        drawFrame(graphics, screenX, screenY);
        WaypointIconRenderer.drawCentered(graphics, WaypointIcon.DEFAULT, screenX, screenY, ICON_SIZE);

        String name = Component.translatable("temporary_ping.mapamundi.name", ping.ownerName()).getString();
        String label = name + " · " + Math.round(distance) + " "
                + I18n.get("hud.mapamundi.destination_blocks");
        drawLabel(graphics, minecraft.font, label, screenX, screenY + ICON_SIZE / 2.0D + 2.0D, screenWidth);
    }

    private static void drawFrame(GuiGraphicsExtractor graphics, double centerX, double centerY) {
        // The frame is 12 px square and sits 2 px outside the 8 px icon. It is drawn as four 1 px
        // edges.
        int x = (int) Math.round(centerX - ICON_SIZE / 2.0D) - 2;
        int y = (int) Math.round(centerY - ICON_SIZE / 2.0D) - 2;
        int size = ICON_SIZE + 4;
        graphics.fill(x, y, x + size, y + 1, FRAME_COLOR);
        graphics.fill(x, y + size - 1, x + size, y + size, FRAME_COLOR);
        graphics.fill(x, y, x + 1, y + size, FRAME_COLOR);
        graphics.fill(x + size - 1, y, x + size, y + size, FRAME_COLOR);
    }

    private static void drawLabel(GuiGraphicsExtractor graphics, Font font, String text,
                                  double centerX, double topY, int screenWidth) {
        String visible = text;
        int maximumWidth = Math.max(40, screenWidth - EDGE_MARGIN * 2);
        // Each pass drops four characters and adds back three dots, a net loss of one, until the
        // half-scale width with 8 px padding fits. The loop stops at four characters even if the
        // text still does not fit.
        while (visible.length() > 4 && (font.width(visible) + 8) * LABEL_SCALE > maximumWidth) {
            visible = visible.substring(0, visible.length() - 4) + "...";
        }

        int textWidth = font.width(visible);
        double scaledWidth = textWidth * LABEL_SCALE;
        // Keeps the scaled text inside a 5 px edge gap. The Math.max stops the upper bound from
        // falling below the lower one when the label is wider than the screen.
        double clampedCenterX = Mth.clamp(centerX,
                EDGE_MARGIN / 2.0D + scaledWidth / 2.0D,
                Math.max(EDGE_MARGIN / 2.0D + scaledWidth / 2.0D,
                        screenWidth - EDGE_MARGIN / 2.0D - scaledWidth / 2.0D));
        graphics.pose().pushMatrix();
        // Translating before scaling leaves textLeft and the background in unscaled font units,
        // centred on the anchor point.
        graphics.pose().translate((float) clampedCenterX, (float) topY);
        graphics.pose().scale(LABEL_SCALE, LABEL_SCALE);
        int textLeft = -textWidth / 2;
        graphics.fill(textLeft - 3, -2, textLeft + textWidth + 3, font.lineHeight + 2, BACKGROUND);
        graphics.text(font, visible, textLeft, 0, 0xFFFFFFFF, false);
        graphics.pose().popMatrix();
    }
}
