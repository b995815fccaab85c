// Stand-in for the loader's HUD layer: draws part of the in-game HUD.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface GuiLayer {
    void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
}
