/*
 * Checks WorldMapModules directly on a plain paper stack: install sets one module's bit and
 * reports whether anything changed, clear removes every bit together with the custom data, and
 * setMask keeps only bits that belong to modules.
 */
package com.brinovan.mapamundi.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The module bits a map carries: what the table installs and clears. */
class ModuleBitsTest {
    @Test
    void installAddsOneBitOnceClearRemovesThemAllAndStrayBitsAreDropped() {
        ItemStack map = new ItemStack(Items.PAPER);
        assertTrue(WorldMapModules.install(map, MapModule.HOSTILE_RADAR));
        assertFalse(WorldMapModules.install(map, MapModule.HOSTILE_RADAR));
        assertFalse(WorldMapModules.install(map, null));
        assertTrue(WorldMapModules.install(map, MapModule.END));
        // HOSTILE_RADAR is bit 1 and END bit 6, so the mask is 2 | 64 = 66.
        assertEquals((1 << 1) | (1 << 6), WorldMapModules.getMask(map));
        assertEquals(Set.of(MapModule.HOSTILE_RADAR, MapModule.END), WorldMapModules.getInstalled(map));
        assertTrue(WorldMapModules.has(map, MapModule.END) && !WorldMapModules.has(map, MapModule.BINDING));

        assertTrue(WorldMapModules.clear(map));
        assertFalse(WorldMapModules.clear(map));
        assertEquals(0, WorldMapModules.getMask(map));
        // Clearing leaves no custom data component on the stack at all.
        assertNull(map.get(DataComponents.CUSTOM_DATA));

        // 0xFF00 sets only bits 8 to 15, which the assert below shows belong to no module; setMask
        // keeps just the binding bit.
        WorldMapModules.setMask(map, 0xFF00 | MapModule.BINDING.mask());
        assertEquals(MapModule.BINDING.mask(), WorldMapModules.getMask(map));
        assertEquals(0, WorldMapModules.getMask(ItemStack.EMPTY));
    }
}
