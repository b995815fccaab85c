/*
 * Keeps one navigation destination chosen on this client and stores it as pretty-printed JSON in
 * the config directory, so it survives restarts. The value is loaded once when the class
 * initialises. mark, clear, and any change found by a refresh replace it, bump a revision counter,
 * and rewrite or delete the file. After applying server data, both snapshot caches call a refresh
 * method. The refresh copies newer values for the same map and waypoint id, or clears the
 * destination when that id is absent. The stored copy is turned back into a MapWaypoint on demand.
 */
package com.brinovan.mapamundi.client.waypoint;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brinovan.mapamundi.waypoint.MapWaypoint;
import com.brinovan.mapamundi.waypoint.WaypointIcon;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Destino local de navegaci\u00F3n, persistido en disco.
 */
public final class ClientWaypointDestination {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * save first writes to a .tmp sibling of this file.
     */
    private static final Path CONFIG_FILE = FMLPaths.CONFIGDIR.get().resolve("mapamundi-destination.json");

    /**
     * Read from disk when the class is first used; null means no destination.
     */
    private static DestinationData destination = load();
    private static int revision;

    private ClientWaypointDestination() {
    }

    public static void mark(final MapWaypoint waypoint) {
        destination = DestinationData.from(waypoint);
        revision++;
        save();
    }

    public static void clear() {
        // A second clear does nothing: no revision bump and no file write.
        if (destination == null) {
            return;
        }
        destination = null;
        revision++;
        save();
    }

    /**
     * Compares only the map and waypoint ids, so a renamed or moved waypoint still counts as
     * marked.
     */
    public static boolean isMarked(final MapWaypoint waypoint) {
        return waypoint != null
                && destination != null
                && destination.mapId == waypoint.mapId()
                && destination.waypointId == waypoint.waypointId();
    }

    public static MapWaypoint getMarkedWaypoint() {
        return destination == null ? null : destination.toWaypoint();
    }

    public static MapWaypoint getForScope(final long mapId, final String dimensionId, final int layer) {
        // Returns the stored copy when its map and dimension match, building a new MapWaypoint on
        // each call.
        return destination != null
                && destination.mapId == mapId
                && destination.dimensionId.equals(dimensionId)
                ? destination.toWaypoint()
                : null;
    }

    public static int getRevision() {
        return revision;
    }

    public static void refreshFromScopedSnapshot(final long mapId,
                                                 final String dimensionId,
                                                 final int layer,
                                                 final List<MapWaypoint> waypoints) {
        // Only a snapshot for the destination's own map and dimension can change it. Snapshots for
        // other scopes leave it alone, even though they lack its id.
        if (destination == null || destination.mapId != mapId || !destination.dimensionId.equals(dimensionId)) {
            return;
        }
        refreshFromList(waypoints, true);
    }

    public static void refreshFromAllSnapshot(final long mapId, final List<MapWaypoint> waypoints) {
        // A full-map snapshot spans every dimension, so only the map id has to match.
        if (destination == null || destination.mapId != mapId) {
            return;
        }
        refreshFromList(waypoints, true);
    }

    private static void refreshFromList(final List<MapWaypoint> waypoints, final boolean clearWhenMissing) {
        // Finds the entry with the destination's map and waypoint id. A renamed waypoint, for
        // example, rewrites the file once, while unchanged values cost no write.
        for (final MapWaypoint waypoint : waypoints) {
            if (destination == null || waypoint.mapId() != destination.mapId || waypoint.waypointId() != destination.waypointId) {
                continue;
            }

            final DestinationData updated = DestinationData.from(waypoint);
            if (!updated.sameValues(destination)) {
                destination = updated;
                revision++;
                save();
            }
            // Returning here is what keeps a found destination from the clearing below.
            return;
        }

        // Both callers pass true, so a destination absent from a matching snapshot is removed.
        if (clearWhenMissing) {
            clear();
        }
    }

    private static DestinationData load() {
        // A missing file, unreadable JSON, or data failing isValid all yield no destination.
        // Errors are printed to standard error, not thrown.
        if (!Files.exists(CONFIG_FILE)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(CONFIG_FILE)) {
            final DestinationData loaded = GSON.fromJson(reader, DestinationData.class);
            return loaded != null && loaded.isValid() ? loaded : null;
        } catch (final Exception exception) {
            System.err.println("[Mapamundi] No se pudo leer el destino: " + exception.getMessage());
            return null;
        }
    }

    private static synchronized void save() {
        try {
            // Creates the config directory if needed, even on the path that only deletes the file.
            Files.createDirectories(CONFIG_FILE.getParent());
            if (destination == null) {
                Files.deleteIfExists(CONFIG_FILE);
                return;
            }

            // Writes a .tmp sibling and then moves it over the real file, so a failed write leaves
            // the old file in place. If the atomic move throws, a plain replacing move is tried.
            final Path temporary = CONFIG_FILE.resolveSibling(CONFIG_FILE.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temporary)) {
                GSON.toJson(destination, writer);
            }
            try {
                Files.move(temporary, CONFIG_FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (final Exception ignored) {
                Files.move(temporary, CONFIG_FILE, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (final Exception exception) {
            // Any failure is only printed, and the in-memory destination keeps its new value.
            System.err.println("[Mapamundi] No se pudo guardar el destino: " + exception.getMessage());
        }
    }

    /**
     * Plain field holder that Gson reads and writes. The icon is stored as its id string and
     * resolved again through WaypointIcon.byId.
     */
    private static final class DestinationData {
        private long mapId;
        private long waypointId;
        private String name;
        private String dimensionId;
        private int layer;
        private int blockX;
        private int blockY;
        private int blockZ;
        private String iconId;

        private static DestinationData from(final MapWaypoint waypoint) {
            final DestinationData data = new DestinationData();
            data.mapId = waypoint.mapId();
            data.waypointId = waypoint.waypointId();
            data.name = waypoint.name();
            data.dimensionId = waypoint.dimensionId();
            data.layer = waypoint.layer();
            data.blockX = waypoint.blockX();
            data.blockY = waypoint.blockY();
            data.blockZ = waypoint.blockZ();
            data.iconId = waypoint.icon().getId();
            return data;
        }

        private boolean isValid() {
            // Both ids must be positive and the dimension non-blank; the name and icon id are not
            // checked.
            return this.mapId > 0L && this.waypointId > 0L && this.dimensionId != null && !this.dimensionId.isBlank();
        }

        private MapWaypoint toWaypoint() {
            return new MapWaypoint(
                    this.waypointId,
                    this.mapId,
                    new UUID(0L, 0L),
                    this.name,
                    this.dimensionId,
                    this.layer,
                    this.blockX,
                    this.blockY,
                    this.blockZ,
                    WaypointIcon.byId(this.iconId)
            );
        }

        /**
         * Field-by-field comparison that lets a refresh skip the save when nothing changed. String
         * fields compare null-safely.
         */
        private boolean sameValues(final DestinationData other) {
            return this.mapId == other.mapId
                    && this.waypointId == other.waypointId
                    && this.layer == other.layer
                    && this.blockX == other.blockX
                    && this.blockY == other.blockY
                    && this.blockZ == other.blockZ
                    && Objects.equals(this.name, other.name)
                    && Objects.equals(this.dimensionId, other.dimensionId)
                    && Objects.equals(this.iconId, other.iconId);
        }
    }
}
