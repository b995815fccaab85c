// Stand-in for the game's PlayerFaceExtractor: draws a player's face from the skin PNG, else a plain generated face.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PlayerFaceExtractor {
    private static final int[] SKIN_TONES = {0xFFF2C8A0, 0xFFD9A577, 0xFFB07A4E, 0xFF8A5A36, 0xFF5E3B22, 0xFFE8B896};
    private static final int[] HAIR_COLOURS = {0xFF3B2412, 0xFF6B4423, 0xFF1E1B18, 0xFFC9A15A, 0xFF8E3B1E, 0xFF4A4A4A};

    private PlayerFaceExtractor() {
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size) {
        if (skin == null || size <= 0) {
            return;
        }
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(skin.texture());
        if (texture instanceof TextureManager.ResourceTexture resource && !resource.isMissing()) {
            // Face at (8, 8) and hat layer at (40, 8), 8x8 each, in a 64x64 skin.
            graphics.blit(RenderPipelines.GUI_TEXTURED, skin.texture(), x, y, 8, 8, size, size, 8, 8, 64, 64);
            graphics.blit(RenderPipelines.GUI_TEXTURED, skin.texture(), x, y, 40, 8, size, size, 8, 8, 64, 64);
            return;
        }
        // When the skin texture is missing, this stub paints a generated 8x8 face with colours
        // chosen from the texture id's hash, while the game always blits the skin texture.
        int hash = skin.texture().toString().hashCode();
        int skinTone = SKIN_TONES[Math.floorMod(hash, SKIN_TONES.length)];
        int hair = HAIR_COLOURS[Math.floorMod(hash >>> 8, HAIR_COLOURS.length)];
        for (int row = 0; row < 8; row++) {
            for (int column = 0; column < 8; column++) {
                int color = skinTone;
                if (row < 2 || (row == 2 && (column == 0 || column == 7))) {
                    color = hair;
                } else if (row == 4 && (column == 1 || column == 5)) {
                    color = 0xFFFFFFFF;
                } else if (row == 4 && (column == 2 || column == 6)) {
                    color = 0xFF3A4FA0;
                } else if (row == 6 && column >= 3 && column <= 4) {
                    color = 0xFF8A4A3A;
                }
                int x1 = x + column * size / 8;
                int y1 = y + row * size / 8;
                int x2 = x + (column + 1) * size / 8;
                int y2 = y + (row + 1) * size / 8;
                graphics.fill(x1, y1, x2, y2, color);
            }
        }
    }
}
