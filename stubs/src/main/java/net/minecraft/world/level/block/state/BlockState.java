// Stand-in for the game's BlockState: here every block has exactly one state (no properties).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private static final List<BlockState> BY_ID = new ArrayList<>();
    private final Block block;
    private final int id;

    /** Made once per block by the Block constructor. */
    public BlockState(Block block) {
        this.block = block;
        // Each state takes the next palette number as it is constructed, so any constructed block
        // gets one, registered or not; the game instead numbers states through its block-state
        // registry.
        synchronized (BY_ID) {
            this.id = BY_ID.size();
            BY_ID.add(this);
        }
    }

    /** Internal hook: the number of this state in the chunk palette. */
    public int id() { return id; }
    public static BlockState byId(int id) { return BY_ID.get(id); }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean isAir() { return block.properties.air; }
    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return block.getMapColor(this, level, pos); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.getCollisionShape(this, level, pos); }
    public FluidState getFluidState() { return block.getFluidState(this); }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hitResult) {
        return block.useWithoutItem(this, level, hitResult.getBlockPos(), player, hitResult);
    }

    @Override public String toString() { return "Block{" + block.id() + "}"; }
}
