// Stand-in for the game's Block: a block kind with one state, an id and its item.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour implements ItemLike {
    private final BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.defaultState = new BlockState(this);
    }

    public final BlockState defaultBlockState() { return defaultState; }

    /** The registry id, from the properties' id or else the block registry. */
    public Identifier id() {
        if (properties.id() != null) return properties.id().identifier();
        return BuiltInRegistries.BLOCK.getKey(this);
    }

    public String getDescriptionId() {
        Identifier id = id();
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath();
    }

    /** The item registered under the block's id, or air. */
    @Override
    public Item asItem() {
        Identifier id = id();
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        return item == null ? Items.AIR : item;
    }

    @Override public String toString() { return "Block{" + id() + "}"; }
}
