// Stand-in for the game's ClientLevel: the client's copy of the level the player is in (dimension, type, game time).
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, type);
    }
}
