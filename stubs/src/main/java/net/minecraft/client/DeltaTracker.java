// Stand-in for the game's DeltaTracker: partial-tick source handed to HUD layers; the host renders whole ticks.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = ignored -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
