/*
 * Registers the mod's items through a deferred register that must be attached to an event bus by
 * register. These are the world map, the table's block item, the last-death radar, and one
 * MapModuleItem for each MapModule constant. getModuleItem maps a module back to its registered
 * item.
 */
package com.brinovan.mapamundi.registry;

import com.brinovan.mapamundi.item.LastDeathRadarItem;
import com.brinovan.mapamundi.item.MapModuleItem;
import com.brinovan.mapamundi.item.WorldMapItem;
import com.brinovan.mapamundi.module.MapModule;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("mapamundi");

	/**
	 * A stack size of 1 keeps each world map as its own stack.
	 */
	public static final DeferredItem<Item> WORLD_MAP = ITEMS.registerItem(
			"world_map",
			WorldMapItem::new,
			properties -> properties.stacksTo(1));

	public static final DeferredItem<Item> MAPAMUNDI_TABLE = ITEMS.registerItem(
			"mapamundi_table",
			properties -> new BlockItem(ModBlocks.MAPAMUNDI_TABLE.get(), properties.useBlockDescriptionPrefix()));

	/**
	 * Each module item goes through registerModule, which sets a stack limit of 16.
	 */
	public static final DeferredItem<Item> PASSIVE_NEUTRAL_RADAR_MODULE = registerModule("module_passive_neutral_radar", MapModule.PASSIVE_NEUTRAL_RADAR);
	public static final DeferredItem<Item> HOSTILE_RADAR_MODULE = registerModule("module_hostile_radar", MapModule.HOSTILE_RADAR);
	public static final DeferredItem<Item> PLAYER_RADAR_MODULE = registerModule("module_player_radar", MapModule.PLAYER_RADAR);
	public static final DeferredItem<Item> BINDING_MODULE = registerModule("module_binding", MapModule.BINDING);
	public static final DeferredItem<Item> DEATH_RADAR_MODULE = registerModule("module_death_radar", MapModule.DEATH_RADAR);
	public static final DeferredItem<Item> NETHER_MODULE = registerModule("module_nether", MapModule.NETHER);
	public static final DeferredItem<Item> END_MODULE = registerModule("module_end", MapModule.END);

	public static final DeferredItem<Item> LAST_DEATH_RADAR = ITEMS.registerItem(
			"last_death_radar",
			LastDeathRadarItem::new,
			properties -> properties.stacksTo(1));

	private ModItems() {
	}

	public static Item getModuleItem(MapModule module) {
		// A switch expression without a default must cover every MapModule constant, so adding a
		// constant fails compilation here until it gets a case.
		return switch (module) {
			case PASSIVE_NEUTRAL_RADAR -> PASSIVE_NEUTRAL_RADAR_MODULE.get();
			case HOSTILE_RADAR -> HOSTILE_RADAR_MODULE.get();
			case PLAYER_RADAR -> PLAYER_RADAR_MODULE.get();
			case BINDING -> BINDING_MODULE.get();
			case DEATH_RADAR -> DEATH_RADAR_MODULE.get();
			case NETHER -> NETHER_MODULE.get();
			case END -> END_MODULE.get();
		};
	}

	/**
	 * The module is captured in the factory, so each item knows which MapModule it stands for.
	 */
	private static DeferredItem<Item> registerModule(String name, MapModule module) {
		return ITEMS.registerItem(
				name,
				properties -> new MapModuleItem(module, properties),
				properties -> properties.stacksTo(16));
	}

	public static void register(IEventBus eventBus) {
		ITEMS.register(eventBus);
	}
}
