/*
 * Stores, per player UUID, the bound maps waiting to be returned after death, in a map that keeps
 * insertion order. The store lives in the server's data storage and is encoded through a
 * CompoundTag codec. Entries go in through addPending, come out as copies through getPending, and
 * are overwritten through replacePending. Each change that alters the map calls setDirty so it
 * gets saved. Within one player's list, map ids are kept unique on add and on load.
 */
package com.brinovan.mapamundi.binding;

import com.mojang.serialization.Codec;
import com.brinovan.mapamundi.MapamundiMod;
import com.brinovan.mapamundi.registry.ModItems;
import com.brinovan.mapamundi.util.ItemCustomData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class BoundMapRecoverySavedData extends SavedData {
    public static final String DATA_FILE_NAME = "mapamundi_bound_map_recovery";
    /**
     * xmap turns a stored CompoundTag into an instance through loadTag, and turns an instance back
     * into a tag through saveTag.
     */
    private static final Codec<BoundMapRecoverySavedData> CODEC = CompoundTag.CODEC.xmap(BoundMapRecoverySavedData::loadTag, BoundMapRecoverySavedData::saveTag);
    public static final SavedDataType<BoundMapRecoverySavedData> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath(MapamundiMod.MOD_ID, DATA_FILE_NAME), BoundMapRecoverySavedData::new, CODEC
    );
    private static final int CURRENT_SCHEMA_VERSION = 1;
    private static final String TAG_SCHEMA_VERSION = "SchemaVersion";
    private static final String TAG_PLAYERS = "Players";
    private static final String TAG_PLAYER_ID = "PlayerId";
    private static final String TAG_MAPS = "Maps";
    private static final String TAG_MAP_ID = "MapId";
    private static final String TAG_STACK = "Stack";
    private static final String TAG_CUSTOM_DATA = "CustomData";
    private static final String TAG_PREFERRED_SLOT = "PreferredSlot";
    private static final String TAG_READY_GAME_TIME = "ReadyGameTime";

    /**
     * Lists stored here are never empty. addPending only puts a list after adding an entry, and
     * replacePending and loadTag remove or skip players whose list would be empty.
     */
    private final Map<UUID, List<PendingBoundMap>> pendingByPlayer = new LinkedHashMap<>();

    public static BoundMapRecoverySavedData get(ServerLevel currentLevel) {
        // This uses the server's data storage, not the given level's, so every dimension gets the
        // same instance. When nothing is saved yet, an empty one is created through the no-arg
        // constructor.
        return currentLevel.getServer().getDataStorage().computeIfAbsent(TYPE);
    }

    public List<PendingBoundMap> getPending(UUID playerId) {
        List<PendingBoundMap> stored = pendingByPlayer.get(playerId);
        if (stored == null || stored.isEmpty()) {
            return List.of();
        }
        List<PendingBoundMap> copy = new ArrayList<>(stored.size());
        for (PendingBoundMap pending : stored) {
            copy.add(pending.copy());
        }
        // The returned list is unmodifiable, and its entries are fresh copies.
        return List.copyOf(copy);
    }

    public void addPending(UUID playerId, List<PendingBoundMap> additions) {
        if (additions == null || additions.isEmpty()) {
            return;
        }
        // The merge starts from the existing entries. Example: stored ids {7} plus additions {7,
        // 9} adds only 9, because ids added earlier in the same loop are also checked.
        List<PendingBoundMap> merged = new ArrayList<>(pendingByPlayer.getOrDefault(playerId, List.of()));
        boolean changed = false;
        for (PendingBoundMap addition : additions) {
            if (addition == null || addition.stack().isEmpty() || containsMapId(merged, addition.mapId())) {
                continue;
            }
            merged.add(addition.copy());
            changed = true;
        }
        if (changed) {
            pendingByPlayer.put(playerId, merged);
            setDirty();
        }
    }

    /**
     * Unlike addPending, this fully replaces the player's list. It drops null entries and empty
     * stacks, and it marks the data dirty on every non-empty write.
     */
    public void replacePending(UUID playerId, List<PendingBoundMap> remaining) {
        if (remaining == null || remaining.isEmpty()) {
            if (pendingByPlayer.remove(playerId) != null) {
                setDirty();
            }
            return;
        }
        List<PendingBoundMap> copy = new ArrayList<>(remaining.size());
        for (PendingBoundMap pending : remaining) {
            if (pending != null && !pending.stack().isEmpty()) {
                copy.add(pending.copy());
            }
        }
        if (copy.isEmpty()) {
            if (pendingByPlayer.remove(playerId) != null) {
                setDirty();
            }
            return;
        }
        pendingByPlayer.put(playerId, copy);
        setDirty();
    }

    public boolean hasPending(UUID playerId) {
        List<PendingBoundMap> pending = pendingByPlayer.get(playerId);
        return pending != null && !pending.isEmpty();
    }

    /**
     * Only the stack's custom data is written, not the item type. loadTag rebuilds each stack as a
     * world map carrying that data.
     */
    private CompoundTag saveTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt(TAG_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION);
        ListTag playersTag = new ListTag();
        for (Map.Entry<UUID, List<PendingBoundMap>> entry : pendingByPlayer.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            CompoundTag playerTag = new CompoundTag();
            playerTag.store(TAG_PLAYER_ID, UUIDUtil.CODEC, entry.getKey());
            ListTag mapsTag = new ListTag();
            for (PendingBoundMap pending : entry.getValue()) {
                if (pending.stack().isEmpty()) {
                    continue;
                }
                CompoundTag mapTag = new CompoundTag();
                mapTag.putLong(TAG_MAP_ID, pending.mapId());
                mapTag.putInt(TAG_PREFERRED_SLOT, pending.preferredSlot());
                mapTag.putLong(TAG_READY_GAME_TIME, pending.readyGameTime());
                mapTag.put(TAG_CUSTOM_DATA, ItemCustomData.copy(pending.stack()));
                mapsTag.add(mapTag);
            }
            if (!mapsTag.isEmpty()) {
                playerTag.put(TAG_MAPS, mapsTag);
                playersTag.add(playerTag);
            }
        }
        tag.put(TAG_PLAYERS, playersTag);
        return tag;
    }

    private static BoundMapRecoverySavedData loadTag(CompoundTag tag) {
        BoundMapRecoverySavedData data = new BoundMapRecoverySavedData();
        ListTag playersTag = tag.getListOrEmpty(TAG_PLAYERS);
        for (int playerIndex = 0; playerIndex < playersTag.size(); playerIndex++) {
            CompoundTag playerTag = playersTag.getCompoundOrEmpty(playerIndex);
            // Player entries without a readable UUID are skipped.
            UUID playerId = playerTag.read(TAG_PLAYER_ID, UUIDUtil.CODEC).orElse(null);
            if (playerId == null) {
                continue;
            }
            ListTag mapsTag = playerTag.getListOrEmpty(TAG_MAPS);
            List<PendingBoundMap> pending = new ArrayList<>();
            for (int mapIndex = 0; mapIndex < mapsTag.size(); mapIndex++) {
                CompoundTag mapTag = mapsTag.getCompoundOrEmpty(mapIndex);
                ItemStack stack = new ItemStack(ModItems.WORLD_MAP.get());
                // Map entries without a CustomData tag are skipped. Missing fields default to map
                // id 0, slot 0 and ready time 0, and a ready time of 0 is already ready at any
                // game time.
                if (mapTag.get(TAG_CUSTOM_DATA) != null) {
                    ItemCustomData.replace(stack, mapTag.getCompoundOrEmpty(TAG_CUSTOM_DATA));
                    long mapId = mapTag.getLongOr(TAG_MAP_ID, 0L);
                    int preferredSlot = mapTag.getIntOr(TAG_PREFERRED_SLOT, 0);
                    long readyGameTime = mapTag.getLongOr(TAG_READY_GAME_TIME, 0L);
                    // Later entries repeating a map id are dropped, so the first occurrence wins.
                    if (!containsMapId(pending, mapId)) {
                        pending.add(new PendingBoundMap(mapId, stack, preferredSlot, readyGameTime));
                    }
                }
            }
            if (!pending.isEmpty()) {
                data.pendingByPlayer.put(playerId, pending);
            }
        }
        return data;
    }

    private static boolean containsMapId(List<PendingBoundMap> pending, long mapId) {
        for (PendingBoundMap entry : pending) {
            if (entry.mapId() == mapId) {
                return true;
            }
        }
        return false;
    }

    public record PendingBoundMap(long mapId, ItemStack stack, int preferredSlot, long readyGameTime) {
        /**
         * The compact constructor turns null into EMPTY, and otherwise stores its own copy capped
         * at one item. A stack of 3 is stored with count 1, and an empty stack with count 0.
         */
        public PendingBoundMap {
            if (stack == null) {
                stack = ItemStack.EMPTY;
            } else {
                stack = stack.copy();
                stack.setCount(stack.isEmpty() ? 0 : 1);
            }
        }

        public PendingBoundMap copy() {
            // Passing the stack back through the constructor is what makes it copy, so the new
            // record shares no stack with this one.
            return new PendingBoundMap(mapId, stack, preferredSlot, readyGameTime);
        }
    }
}
