// Stand-in for the game's MenuType: a registered kind of menu that can build its client-side instance from extra data.
package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    private final IContainerFactory<T> factory;

    public MenuType(IContainerFactory<T> factory) {
        this.factory = factory;
    }

    /** Builds the menu from the extra data the server wrote when it opened the menu. */
    public T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        return factory.create(containerId, inventory, extraData);
    }
}
