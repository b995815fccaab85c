/*
 * Draws a player's face centred on a screen point inside a one-pixel frame. drawCentered rounds
 * the centre to a top-left corner, fills a square one pixel larger on each side with the border
 * colour, then draws the face over it through PlayerFaceExtractor. The skin comes from the current
 * connection's player info for that UUID when it is available, otherwise from the default skin for
 * the UUID.
 */
package com.brinovan.mapamundi.client.radar;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PlayerHeadRenderer {
    private PlayerHeadRenderer() {
    }

    public static void drawCentered(GuiGraphicsExtractor graphics, UUID playerId, double centerX, double centerY, int destinationSize, int borderColor) {
        // A null id or a non-positive size draws nothing, not even the frame.
        if (playerId == null || destinationSize <= 0) {
            return;
        }

        // Example: a centre of 50 with size 8 gives a face from 46 to 54 and a frame from 45 to
        // 55.
        int drawX = (int) Math.round(centerX - (destinationSize / 2.0D));
        int drawY = (int) Math.round(centerY - (destinationSize / 2.0D));
        graphics.fill(drawX - 1, drawY - 1, drawX + destinationSize + 1, drawY + destinationSize + 1, borderColor);

        PlayerSkin skin = resolveSkin(playerId);
        PlayerFaceExtractor.extractRenderState(graphics, skin, drawX, drawY, destinationSize);
    }

    private static PlayerSkin resolveSkin(UUID playerId) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = minecraft.getConnection();
        // Without a connection, or when the UUID has no player info entry, the default skin
        // derived from the UUID is used.
        if (connection != null) {
            PlayerInfo playerInfo = connection.getPlayerInfo(playerId);
            if (playerInfo != null) {
                return playerInfo.getSkin();
            }
        }

        return DefaultPlayerSkin.get(playerId);
    }
}
