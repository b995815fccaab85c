package com.brinovan.mapamundi.client.waypoint;

import com.brinovan.mapamundi.waypoint.WaypointIcon;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;

/**
 * Draws a waypoint icon's whole texture scaled to a square of the given size.
 */
public final class WaypointIconRenderer {
    private WaypointIconRenderer() {
    }

    /**
     * The top-left corner is rounded the same way PlayerHeadRenderer.drawCentered rounds it.
     */
    public static void drawCentered(GuiGraphicsExtractor graphics, WaypointIcon icon, double centerX, double centerY, int size) {
        int drawX = (int) Math.round(centerX - (size / 2.0D));
        int drawY = (int) Math.round(centerY - (size / 2.0D));
        drawTopLeft(graphics, icon, drawX, drawY, size);
    }

    public static void drawTopLeft(GuiGraphicsExtractor graphics, WaypointIcon icon, int x, int y, int size) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, icon.getTexture(), x, y, 0.0F, 0.0F, size, size, size, size);
    }
}
