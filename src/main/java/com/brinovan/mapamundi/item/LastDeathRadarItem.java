/*
 * Stores a last-death target (owner, dimension id, layer and block position) in the item's
 * custom-data tag and reacts to it. create builds a new stack and writeTarget fills in the target;
 * readTarget parses it back and returns null when there is no usable target. inventoryTick, isFoil
 * and appendHoverText all rely on that null result. While a server player carries the item, every
 * fifth player tick compares the player's position with the target block's centre in the same
 * dimension. Within three blocks, it removes one item from the stack and shows an arrival message.
 */
package com.brinovan.mapamundi.item;

import com.brinovan.mapamundi.registry.ModItems;
import com.brinovan.mapamundi.util.ItemCustomData;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Carries one death-location target and consumes itself once the holder gets within
 * {@link #ARRIVAL_DISTANCE} blocks of it in the target's dimension.
 */
public final class LastDeathRadarItem extends Item {
    private static final String TAG_TARGET = "LastDeathTarget";
    private static final String TAG_OWNER = "Owner";
    private static final String TAG_DIMENSION = "Dimension";
    private static final String TAG_LAYER = "Layer";
    private static final String TAG_X = "X";
    private static final String TAG_Y = "Y";
    private static final String TAG_Z = "Z";
    private static final double ARRIVAL_DISTANCE = 3.0;
    /**
     * Squared so inventoryTick can compare squared distances without a square root: 3.0 becomes
     * 9.0.
     */
    private static final double ARRIVAL_DISTANCE_SQUARED = ARRIVAL_DISTANCE * ARRIVAL_DISTANCE;

    public LastDeathRadarItem(Properties properties) {
        super(properties);
    }

    public static ItemStack create(
            UUID ownerId,
            String dimensionId,
            int layer,
            int blockX,
            int blockY,
            int blockZ
    ) {
        // Relies on the registry entry being available, since the item is looked up at call time.
        var stack = new ItemStack(ModItems.LAST_DEATH_RADAR.get());
        writeTarget(stack, ownerId, dimensionId, layer, blockX, blockY, blockZ);
        return stack;
    }

    public static void writeTarget(
            ItemStack stack,
            UUID ownerId,
            String dimensionId,
            int layer,
            int blockX,
            int blockY,
            int blockZ
    ) {
        // Builds a new compound each call, so putting it under TAG_TARGET overwrites any previous
        // target on the stack as a whole.
        var target = new CompoundTag();
        if (ownerId != null) {
            // A null owner simply leaves the key out; readTarget then falls back to the UUID
            // constructed there.
            target.store(TAG_OWNER, UUIDUtil.CODEC, ownerId);
        }
        // A null dimension is stored as an empty string, which readTarget treats as no target at
        // all.
        target.putString(TAG_DIMENSION, dimensionId == null ? "" : dimensionId);
        target.putInt(TAG_LAYER, layer);
        target.putInt(TAG_X, blockX);
        target.putInt(TAG_Y, blockY);
        target.putInt(TAG_Z, blockZ);
        ItemCustomData.mutate(stack, tag -> tag.put(TAG_TARGET, target));
    }

    public static Target readTarget(ItemStack stack) {
        // Returns null for an empty stack, a different item, or a stack with no target compound.
        // Callers treat null as "nothing to track".
        if (stack.isEmpty()
                || !stack.is(ModItems.LAST_DEATH_RADAR.get())
                || ItemCustomData.copy(stack).get(TAG_TARGET) == null) {
            return null;
        }
        var target = ItemCustomData.copy(stack).getCompoundOrEmpty(TAG_TARGET);
        String dimension = target.getStringOr(TAG_DIMENSION, "");
        // A blank dimension cannot match any level, so the stack is treated as having no target.
        if (dimension.isBlank()) {
            return null;
        }
        UUID owner = target.read(TAG_OWNER, UUIDUtil.CODEC).orElse(new UUID(0, 0));
        // Missing layer or coordinate entries read as 0 rather than failing.
        return new Target(owner, dimension, target.getIntOr(TAG_LAYER, 0), target.getIntOr(TAG_X, 0), target.getIntOr(TAG_Y, 0), target.getIntOr(TAG_Z, 0));
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot equipmentSlot) {
        super.inventoryTick(stack, level, entity, equipmentSlot);
        // Only server players are checked, and only on ticks where their tickCount is a multiple
        // of 5.
        if (!(entity instanceof ServerPlayer player) || player.tickCount % 5 != 0) return;

        Target target = readTarget(stack);
        if (target == null) return;
        // Compares the stored dimension string with the current level's identifier text. Outside
        // that dimension, distance is never measured.
        if (!target.dimensionId().equals(level.dimension().identifier().toString())) return;

        // Offsets of 0.5 aim at the block centre. For a target at (10, 64, -3) and a player at
        // (12, 64, -2): dx = -1.5, dy = 0.5, dz = -0.5, giving 2.75 ≤ 9, so the item is consumed.
        double dx = target.blockX() + 0.5D - player.getX();
        double dy = target.blockY() + 0.5D - player.getY();
        double dz = target.blockZ() + 0.5D - player.getZ();
        if (dx * dx + dy * dy + dz * dz <= ARRIVAL_DISTANCE_SQUARED) {
            // Only one item is removed per check. If the stack holds more, the rest keep the same
            // target and are consumed on later passing checks.
            stack.shrink(1);
            player.sendOverlayMessage(Component.translatable("message.mapamundi.death_radar.arrived"));
        }
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The glint appears only while readTarget finds a valid target.
        return readTarget(stack) != null;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            Item.TooltipContext context,
            TooltipDisplay display,
            Consumer<Component> lines,
            TooltipFlag flag
    ) {
        Target target = readTarget(stack);
        lines.accept(Component.translatable("tooltip.mapamundi.last_death_radar.hotbar")
                .withStyle(s -> s.withColor(0xAAAAAA)));
        // A stack without a valid target shows only the first line; position and dimension lines
        // need a target.
        if (target == null) return;
        lines.accept(Component.translatable("tooltip.mapamundi.last_death_radar.position", target.blockX(), target.blockY(), target.blockZ())
                .withStyle(s -> s.withColor(0x555555)));
        lines.accept(Component.literal(target.dimensionId()).withStyle(s -> s.withColor(0x555555)));
    }

    /**
     * Plain value carrier returned by readTarget.
     */
    public record Target(UUID ownerId, String dimensionId, int layer, int blockX, int blockY, int blockZ) {}
}
