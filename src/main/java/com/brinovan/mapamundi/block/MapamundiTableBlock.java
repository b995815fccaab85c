package com.brinovan.mapamundi.block;

import com.brinovan.mapamundi.menu.MapamundiTableMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Mesa de Mapamundi: copia, fusiona y amplía mapas. */
public class MapamundiTableBlock extends Block {
    public MapamundiTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Opens the table menu on the server; the client menu reads the table position back from the
     * open-menu data.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, owner) -> new MapamundiTableMenu(containerId, inventory, pos),
                    Component.translatable(getDescriptionId())), buf -> buf.writeBlockPos(pos));
        }
        return InteractionResult.SUCCESS;
    }
}
