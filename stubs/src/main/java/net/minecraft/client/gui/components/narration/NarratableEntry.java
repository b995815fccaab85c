// Stand-in for the game's NarratableEntry: marker for widgets a screen keeps (no narration here).
package net.minecraft.client.gui.components.narration;

public interface NarratableEntry {
}
