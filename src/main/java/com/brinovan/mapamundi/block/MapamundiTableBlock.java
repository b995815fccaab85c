package com.brinovan.mapamundi.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Mesa de Mapamundi: copia, fusiona y amplía mapas. */
public class MapamundiTableBlock extends Block {
    public MapamundiTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
