/*
 * Keeps one storage front end per running server, rooted at the world's mapamundi/v3 directory,
 * and routes tile and overview reads, writes, copies, merges and transfer encoding onto one daemon
 * I/O thread. A save is copied into a bounded LRU tile cache and into a pending map at once. A
 * drain task later writes it and refreshes the region overview that contains it. Reads look at the
 * cache first, then pending saves, then disk, and the caches store and hand out fresh copies.
 * close sets the closing flag, flushes pending saves and stops the thread.
 */
package com.brinovan.mapamundi.map.v3;

import com.brinovan.mapamundi.MapamundiMod;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/** Fachada servidor-únicamente para E/S asíncrona y caches acotadas de V3. */
public final class MapStorageManager {
  /**
   * Upper bounds for the two access-ordered LRU caches; the least recently used entry is dropped
   * once a put pushes the size past them.
   */
  private static final int MAX_TILE_CACHE_ENTRIES = 4096;
  private static final int MAX_OVERVIEW_CACHE_ENTRIES = 256;
  /**
   * Weak keys let a discarded server's manager be collected; every access also holds the map's own
   * lock.
   */
  private static final Map<MinecraftServer, MapStorageManager> INSTANCES =
      Collections.synchronizedMap(new WeakHashMap<>());

  private final MapRegionFileStorage storage;
  /**
   * A single thread runs every I/O task in submission order, so drains, legacy merges, copies and
   * merges never overlap each other.
   */
  private final ExecutorService ioExecutor;
  private final Map<MapTileKey, MapChunkTile> tileCache = createLruMap(MAX_TILE_CACHE_ENTRIES);
  private final Map<MapOverviewKey, MapRegionOverview> overviewCache =
      createLruMap(MAX_OVERVIEW_CACHE_ENTRIES);
  /**
   * Latest unsaved tile per key; a later save of the same key replaces the earlier one, so only
   * the newest reaches disk.
   */
  private final ConcurrentHashMap<MapTileKey, MapChunkTile> pendingTiles = new ConcurrentHashMap<>();
  /**
   * Deduplicates concurrent async reads of the same key onto one future.
   */
  private final ConcurrentHashMap<MapTileKey, CompletableFuture<MapChunkTile>> inFlightTileLoads =
      new ConcurrentHashMap<>();
  /**
   * True while a drain task is queued or running, so at most one is scheduled at a time.
   */
  private final AtomicBoolean drainScheduled = new AtomicBoolean();
  /**
   * Set once by close; volatile so callers on other threads see it and stop queuing work.
   */
  private volatile boolean closing;

  private MapStorageManager(MinecraftServer server) {
    final Path root = server.getWorldPath(LevelResource.ROOT).resolve("mapamundi").resolve("v3");
    this.storage = new MapRegionFileStorage(root);
    this.ioExecutor =
        Executors.newSingleThreadExecutor(
            runnable -> {
              final Thread thread = new Thread(runnable, "Mapamundi-V3-IO");
              // Daemon, so the I/O thread alone does not keep the JVM running.
              thread.setDaemon(true);
              thread.setUncaughtExceptionHandler(
                  (ignored, throwable) ->
                      MapamundiMod.LOGGER.error("Error no controlado en Mapamundi V3", throwable));
              return thread;
            });
  }

  public static MapStorageManager get(MinecraftServer server) {
    synchronized (INSTANCES) {
      // Holding the lock keeps creation here and removal in shutdown from interleaving.
      return INSTANCES.computeIfAbsent(server, MapStorageManager::new);
    }
  }

  public static void shutdown(MinecraftServer server) {
    final MapStorageManager manager;
    synchronized (INSTANCES) {
      manager = INSTANCES.remove(server);
    }
    // close runs outside the lock, since it can wait up to 20 seconds for the flush and the thread
    // shutdown.
    if (manager != null) manager.close();
  }

  /**
   * Reads on the calling thread, not the I/O thread. A tile still waiting to be written wins over
   * the disk. Returns null when the tile is absent or unreadable.
   */
  public MapChunkTile loadTileBlocking(MapTileKey key) {
    // The cache is checked first because saveTileAsync caches a tile before queuing it; the
    // pending map only matters once the cache has evicted that entry.
    final MapChunkTile cached = getCachedTile(key);
    if (cached != null) return cached;
    final MapChunkTile pending = pendingTiles.get(key);
    if (pending != null) return pending.copy();
    try {
      final MapChunkTile loaded = storage.readTile(key);
      if (loaded == null) return null;
      // Goes through cacheTileIfAbsent so that a save landing during the disk read is not replaced
      // by older data.
      return cacheTileIfAbsent(key, loaded);
    } catch (IOException exception) {
      MapamundiMod.LOGGER.error("No se pudo leer el tile {}", key, exception);
      return null;
    }
  }

  public MapChunkTile getCachedTileIfPresent(MapTileKey key) {
    return getCachedTile(key);
  }

  public CompletableFuture<MapChunkTile> loadTileAsync(MapTileKey key) {
    final MapChunkTile cached = getCachedTile(key);
    if (cached != null) return CompletableFuture.completedFuture(cached);
    // After close begins, cache misses resolve to null instead of queuing work on a stopping
    // executor.
    if (closing) return CompletableFuture.completedFuture(null);

    final CompletableFuture<MapChunkTile> shared =
        inFlightTileLoads.computeIfAbsent(
            key,
            requestedKey ->
                CompletableFuture.supplyAsync(
                    () -> {
                      try {
                        return loadTileForIo(requestedKey);
                      } catch (IOException exception) {
                        MapamundiMod.LOGGER.error(
                            "No se pudo leer el tile {} de forma asíncrona", requestedKey, exception);
                        return null;
                      }
                    },
                    ioExecutor));
    // The two-argument remove drops only this future, so a newer load registered for the same key
    // is left in place.
    shared.whenComplete((ignored, throwable) -> inFlightTileLoads.remove(key, shared));
    // Every caller receives its own copy of the shared result; null stays null.
    return shared.thenApply(tile -> tile == null ? null : tile.copy());
  }

  public void saveTileAsync(MapTileKey key, MapChunkTile tile) {
    if (closing) return;
    // Copied so that later edits by the caller cannot change what is cached or written.
    final MapChunkTile immutableCopy = tile.copy();
    cacheTile(key, immutableCopy);
    pendingTiles.put(key, immutableCopy);
    scheduleDrain();
  }

  public void mergeLegacyOverviewAsync(MapOverviewKey key, MapRegionOverview legacyOverview) {
    if (closing) return;
    // Copied on the calling thread before the task runs on the I/O thread.
    final MapRegionOverview immutableLegacy = legacyOverview.copy();
    ioExecutor.execute(
        () -> {
          try {
            MapRegionOverview current = loadOverviewForIo(key);
            if (current == null) current = new MapRegionOverview();
            // Only pixels missing from the stored overview are filled, and nothing is written when
            // the merge changes nothing.
            if (current.mergeMissingFrom(immutableLegacy)) {
              storage.writeOverview(key, current);
              cacheOverview(key, current);
            }
          } catch (IOException exception) {
            MapamundiMod.LOGGER.error("No se pudo migrar una vista antigua {}", key, exception);
          }
        });
  }

  public CompletableFuture<MapStorageOperationSummary> copyMapAsync(long sourceMapId, long targetMapId) {
    return CompletableFuture.supplyAsync(
        () -> {
          // The returned future fails with the IOException wrapped in a CompletionException.
          if (closing) {
            throw new CompletionException(new IOException("El almacenamiento V3 está cerrándose"));
          }
          // Pending saves reach disk first so the copy sees them; then cached and pending entries
          // for the target map are dropped, which discards that map's unsaved tiles and sends
          // later reads to the copied files.
          drainPendingTiles();
          clearMapCaches(targetMapId);
          try {
            return storage.copyMap(sourceMapId, targetMapId);
          } catch (IOException exception) {
            throw new CompletionException(exception);
          }
        },
        ioExecutor);
  }

  public CompletableFuture<MapStorageOperationSummary> mergeMapsAsync(
      long firstMapId, long secondMapId, long targetMapId) {
    return CompletableFuture.supplyAsync(
        () -> {
          if (closing) {
            throw new CompletionException(new IOException("El almacenamiento V3 está cerrándose"));
          }
          // Same order as copyMapAsync: flush, then drop target-map caches and pending saves, then
          // merge on disk.
          drainPendingTiles();
          clearMapCaches(targetMapId);
          try {
            return storage.mergeMaps(firstMapId, secondMapId, targetMapId);
          } catch (IOException exception) {
            throw new CompletionException(exception);
          }
        },
        ioExecutor);
  }

  public CompletableFuture<List<MapDataTransfer>> loadTransfersAsync(
      MapDataMode mode, long mapId, String dimensionId, int layer, List<MapDataRequest> requests) {
    // The request list is copied on the caller's thread before the task reads it.
    final List<MapDataRequest> immutableRequests = List.copyOf(requests);
    return CompletableFuture.supplyAsync(
        () -> {
          final List<MapDataTransfer> transfers = new ArrayList<>();
          for (MapDataRequest request : immutableRequests) {
            try {
              if (mode == MapDataMode.CHUNK_TILE) {
                final MapTileKey key =
                    new MapTileKey(mapId, dimensionId, layer, request.x(), request.z());
                final MapChunkTile tile = loadTileForIo(key);
                // A tile is sent only when its revision differs from the one the requester already
                // holds; absent tiles send nothing.
                if (tile != null && tile.getRevision() != request.knownRevision()) {
                  transfers.add(
                      new MapDataTransfer(request.x(), request.z(), tile.getRevision(), tile.encodeCompressed()));
                }
              } else {
                // Any mode other than CHUNK_TILE reads region overviews keyed by the same x and z.
                final MapOverviewKey key =
                    new MapOverviewKey(mapId, dimensionId, layer, request.x(), request.z());
                final MapRegionOverview overview = loadOverviewForIo(key);
                if (overview != null && overview.getRevision() != request.knownRevision()) {
                  transfers.add(
                      new MapDataTransfer(
                          request.x(), request.z(), overview.getRevision(), overview.encodeCompressed()));
                }
              }
            } catch (IOException exception) {
              // A failing request is logged and skipped, so the result may hold fewer entries than
              // there are requests, still in request order.
              MapamundiMod.LOGGER.error("No se pudo preparar una transferencia V3", exception);
            }
          }
          return transfers;
        },
        ioExecutor);
  }

  public CompletableFuture<List<MapDataTransfer>> encodeTilesAsync(List<CapturedMapTile> capturedTiles) {
    // Each captured entry is copied on the calling thread before encoding runs on the I/O thread.
    final List<CapturedMapTile> immutableTiles =
        capturedTiles.stream().map(CapturedMapTile::copy).toList();
    return CompletableFuture.supplyAsync(
        () -> {
          final List<MapDataTransfer> transfers = new ArrayList<>(immutableTiles.size());
          for (CapturedMapTile captured : immutableTiles) {
            try {
              transfers.add(
                  new MapDataTransfer(
                      captured.key().chunkX(),
                      captured.key().chunkZ(),
                      captured.tile().getRevision(),
                      captured.tile().encodeCompressed()));
            } catch (IOException exception) {
              MapamundiMod.LOGGER.error("No se pudo comprimir un tile capturado", exception);
            }
          }
          return transfers;
        },
        ioExecutor);
  }

  private void scheduleDrain() {
    // compareAndSet from false lets only the first of several quick saves queue a drain.
    if (drainScheduled.compareAndSet(false, true)) ioExecutor.execute(this::drainPendingTiles);
  }

  private void drainPendingTiles() {
    try {
      while (!pendingTiles.isEmpty()) {
        // Works on a snapshot and repeats until the map is empty, so saves added in the meantime
        // are also written.
        final List<Map.Entry<MapTileKey, MapChunkTile>> batch = new ArrayList<>(pendingTiles.entrySet());
        for (Map.Entry<MapTileKey, MapChunkTile> entry : batch) {
          // The conditional remove fails when a newer save replaced this value; the newer one
          // stays pending and is written on the next pass.
          if (!pendingTiles.remove(entry.getKey(), entry.getValue())) continue;
          writeTileAndOverview(entry.getKey(), entry.getValue());
        }
      }
    } finally {
      // Clearing the flag and then rechecking catches a save whose scheduleDrain ran while this
      // drain still held the flag, and entries left after a runtime exception.
      drainScheduled.set(false);
      if (!pendingTiles.isEmpty() && !closing) scheduleDrain();
    }
  }

  private void writeTileAndOverview(MapTileKey key, MapChunkTile tile) {
    try {
      // The tile is written before its overview; if the tile write throws, the overview is left as
      // it was.
      storage.writeTile(key, tile);
      final MapOverviewKey overviewKey = key.overviewKey();
      MapRegionOverview overview = loadOverviewForIo(overviewKey);
      if (overview == null) overview = new MapRegionOverview();
      // The overview is rewritten and recached only when the chunk changed some pixel.
      if (overview.updateFromChunk(key.localChunkX(), key.localChunkZ(), tile)) {
        storage.writeOverview(overviewKey, overview);
        cacheOverview(overviewKey, overview);
      }
    } catch (IOException exception) {
      MapamundiMod.LOGGER.error("No se pudo guardar el tile {}", key, exception);
    }
  }

  private MapChunkTile loadTileForIo(MapTileKey key) throws IOException {
    final MapChunkTile cached = getCachedTile(key);
    if (cached != null) return cached;
    final MapChunkTile pending = pendingTiles.get(key);
    // Same lookup order as loadTileBlocking, but I/O errors propagate to the caller.
    if (pending != null) return pending.copy();
    final MapChunkTile loaded = storage.readTile(key);
    if (loaded != null) {
      return cacheTileIfAbsent(key, loaded);
    }
    return null;
  }

  private MapRegionOverview loadOverviewForIo(MapOverviewKey key) throws IOException {
    final MapRegionOverview cached = getCachedOverview(key);
    if (cached != null) return cached;
    final MapRegionOverview loaded = storage.readOverview(key);
    if (loaded != null) {
      // The cache gets its own copy and the caller gets another, so the caller's changes stay out
      // of the cache until cacheOverview is called.
      cacheOverview(key, loaded);
      return loaded.copy();
    }
    return null;
  }

  private MapChunkTile getCachedTile(MapTileKey key) {
    // An access-ordered LinkedHashMap reorders entries on get, so reads need the lock too.
    synchronized (tileCache) {
      final MapChunkTile cached = tileCache.get(key);
      return cached == null ? null : cached.copy();
    }
  }

  private void cacheTile(MapTileKey key, MapChunkTile tile) {
    synchronized (tileCache) {
      tileCache.put(key, tile.copy());
    }
  }

  /** A save that cached a newer tile while the disk was read keeps its place; the newer is returned. */
  private MapChunkTile cacheTileIfAbsent(MapTileKey key, MapChunkTile tile) {
    synchronized (tileCache) {
      final MapChunkTile current = tileCache.putIfAbsent(key, tile.copy());
      // Both outcomes return a fresh copy, never the cached instance.
      return (current == null ? tile : current).copy();
    }
  }

  private MapRegionOverview getCachedOverview(MapOverviewKey key) {
    synchronized (overviewCache) {
      final MapRegionOverview cached = overviewCache.get(key);
      return cached == null ? null : cached.copy();
    }
  }

  private void cacheOverview(MapOverviewKey key, MapRegionOverview overview) {
    synchronized (overviewCache) {
      overviewCache.put(key, overview.copy());
    }
  }

  private void clearMapCaches(long mapId) {
    synchronized (tileCache) {
      tileCache.keySet().removeIf(key -> key.mapId() == mapId);
    }
    synchronized (overviewCache) {
      overviewCache.keySet().removeIf(key -> key.mapId() == mapId);
    }
    // ConcurrentHashMap key views support removeIf without an external lock.
    pendingTiles.keySet().removeIf(key -> key.mapId() == mapId);
  }

  private void close() {
    // Set first, so saves and async loads that arrive from now on are refused.
    closing = true;
    try {
      // Runs after any tasks already queued on the single I/O thread, and the wait is capped at 15
      // seconds.
      final CompletableFuture<Void> flush = CompletableFuture.runAsync(this::drainPendingTiles, ioExecutor);
      flush.get(15L, TimeUnit.SECONDS);
    } catch (Exception exception) {
      MapamundiMod.LOGGER.error("No se pudo vaciar completamente Mapamundi V3", exception);
    } finally {
      ioExecutor.shutdown();
      try {
        // Queued tasks get 5 more seconds before the thread is interrupted.
        if (!ioExecutor.awaitTermination(5L, TimeUnit.SECONDS)) ioExecutor.shutdownNow();
      } catch (InterruptedException exception) {
        // Restores the interrupt flag for the caller.
        Thread.currentThread().interrupt();
        ioExecutor.shutdownNow();
      }
    }
  }

  private static <K, V> Map<K, V> createLruMap(int maximumEntries) {
    // The third argument true selects access order, so get moves an entry to the newest end and
    // eviction removes the least recently used entry.
    return new LinkedHashMap<K, V>(128, 0.75F, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after each insertion: with a maximum of 256, the 257th entry evicts the eldest.
        return size() > maximumEntries;
      }
    };
  }
}
