// Stand-in for the game's LevelAccessor: the level type block events hand out.
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter {
    boolean isClientSide();

    long getGameTime();
}
