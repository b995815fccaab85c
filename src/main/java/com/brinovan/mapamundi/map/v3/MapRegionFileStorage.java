/*
 * Stores explored map data under one root directory, laid out as map_<id>/<dimension
 * directory>/layer_<n>/, with one region file per region and one compressed overview file beside
 * it. A region file starts with a magic and version, then a fixed table of 1024 entries, then
 * appended compressed tile records; each entry holds its record's offset, length, revision,
 * explored count and CRC32. Tile reads and writes find the region file from the key, check the
 * header, then go through the entry at the key's index. Copy and merge work on whole map
 * directories: overlapping region files are merged tile by tile into a temporary file, overviews
 * are rebuilt from the merged tiles, and per-layer counts are read back from the entry tables.
 */
package com.brinovan.mapamundi.map.v3;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;

/**
 * Storage V3 regional. Un archivo contiene 1024 entradas, una por chunk de la región.
 */
public final class MapRegionFileStorage {
    /**
     * Written as the first int of each new header and checked by validateHeader together with
     * FORMAT_VERSION; a mismatch rejects the file.
     */
    private static final int MAGIC = 0x4D574D33;
    private static final int FORMAT_VERSION = 1;
    private static final int ENTRY_COUNT = 1024;
    /**
     * One entry is a long offset plus four ints (length, revision, explored count, CRC32): 8 + 4*4
     * = 24 bytes.
     */
    private static final int ENTRY_BYTES = 24;
    /**
     * Magic and version take 8 bytes, then the table: 8 + 1024*24 = 24584 bytes. Records are
     * appended at or after this offset, and readRecord rejects any entry pointing below it.
     */
    private static final long HEADER_BYTES = 8L + ((long) ENTRY_COUNT * ENTRY_BYTES);
    /**
     * 16384 bytes, enforced when writing a tile and again when reading a record back.
     */
    private static final int MAX_TILE_RECORD_BYTES = 16 * 1024;
    private static final int MAX_OVERVIEW_RECORD_BYTES = 256 * 1024;
    /**
     * Matches names such as r.-3.12.mwm, with negative coordinates allowed; .mwo overviews and
     * .tmp or .merge.tmp files don't match, so listRegionFiles never treats them as regions.
     */
    private static final Pattern REGION_FILE_PATTERN = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mwm");

    private final Path rootDirectory;

    public MapRegionFileStorage(Path rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    /**
     * Returns null when the region file is missing or the entry at the key's index is absent; a
     * short or foreign header, an out-of-bounds entry or a CRC mismatch raises IOException
     * instead.
     */
    public MapChunkTile readTile(MapTileKey key) throws IOException {
        Path path = tileRegionPath(key);
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
            validateHeader(file);
            RegionEntry entry = readEntry(file, key.regionEntryIndex());
            if (!entry.present()) {
                return null;
            }
            byte[] compressed = readRecord(file, entry, MAX_TILE_RECORD_BYTES);
            MapChunkTile tile = MapChunkTile.decodeCompressed(compressed);
            // The entry table decides the revision, so the decoded tile takes the entry's value
            // whenever the two differ.
            if (tile.getRevision() != entry.revision()) {
                tile.setRevision(entry.revision());
            }
            return tile;
        }
    }

    /**
     * Lee la revisión registrada en la entrada regional sin descomprimir la tesela. Cuando el fichero no existe
     * devuelve 0.
     */
    public int readTileRevision(MapTileKey key) throws IOException {
        Path path = tileRegionPath(key);
        if (!Files.isRegularFile(path)) {
            return 0;
        }
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
            validateHeader(file);
            RegionEntry entry = readEntry(file, key.regionEntryIndex());
            // The revision field is returned without checking present(), so a nonzero value here
            // does not prove a readable record exists.
            return entry.revision();
        }
    }

    public void writeTile(MapTileKey key, MapChunkTile tile) throws IOException {
        byte[] compressed = tile.encodeCompressed();
        // Checked before the file is opened, so an oversized tile leaves the region file
        // untouched.
        if (compressed.length > MAX_TILE_RECORD_BYTES) {
            throw new IOException("Tile V3 demasiado grande: " + compressed.length);
        }
        Path path = tileRegionPath(key);
        Files.createDirectories(path.getParent());
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "rw")) {
            // A new, empty file gets a header; an existing one must pass validation, or the write
            // stops before any byte is appended.
            ensureHeader(file);
            // Each write appends at end of file; earlier records for the same index stay in the
            // file and only the entry is repointed to the new one.
            long offset = Math.max(HEADER_BYTES, file.length());
            file.seek(offset);
            file.write(compressed);
            // The entry is written after the record, so a failure while writing the record leaves
            // the entry pointing at the previous record.
            writeEntry(file, key.regionEntryIndex(), new RegionEntry(
                offset,
                compressed.length,
                tile.getRevision(),
                tile.getExploredCount(),
                crc32(compressed)
            ));
        }
    }

    /**
     * Unlike tiles, overview files have no header or CRC; the whole file is read and decoded
     * directly.
     */
    public MapRegionOverview readOverview(MapOverviewKey key) throws IOException {
        Path path = overviewPath(key);
        if (!Files.isRegularFile(path)) {
            return null;
        }
        byte[] compressed = Files.readAllBytes(path);
        // An empty or over-limit file is reported as corrupt rather than treated as missing.
        if (compressed.length == 0 || compressed.length > MAX_OVERVIEW_RECORD_BYTES) {
            throw new IOException("Vista regional V3 con tamaño inválido");
        }
        return MapRegionOverview.decodeCompressed(compressed);
    }

    public void writeOverview(MapOverviewKey key, MapRegionOverview overview) throws IOException {
        byte[] compressed = overview.encodeCompressed();
        if (compressed.length > MAX_OVERVIEW_RECORD_BYTES) {
            throw new IOException("Vista regional V3 demasiado grande: " + compressed.length);
        }
        Path path = overviewPath(key);
        Files.createDirectories(path.getParent());
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        Files.write(temporary, compressed);
        try {
            // With an atomic move, readers see either the old file or the complete new one; where
            // the file system can't move atomically, a plain replacing move is used.
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Copia regiones y overviews sobre el mapa destino, que se vacía antes, y devuelve los contadores del destino.
     */
    public MapStorageOperationSummary copyMap(long sourceMapId, long targetMapId) throws IOException {
        // Needed because the target is deleted first: with equal IDs the source would be wiped
        // before being copied.
        if (sourceMapId == targetMapId) {
            throw new IOException("El ID de origen y destino no puede ser el mismo");
        }
        Path source = mapDirectory(sourceMapId);
        Path target = mapDirectory(targetMapId);
        // Clearing the target means nothing from a previous target survives; if the source doesn't
        // exist, the target stays absent and the summary has no layers.
        deleteRecursively(target);
        if (Files.isDirectory(source)) {
            copyDirectory(source, target);
        }
        return summarizeMap(target);
    }

    /**
     * Fusiona los archivos por la misma clave regional. Si ambos mapas tienen una celda, gana la de revisión mayor
     * (en empate, la del primer mapa) y se completan los píxeles faltantes con la otra.
     */
    public MapStorageOperationSummary mergeMaps(long firstMapId, long secondMapId, long targetMapId) throws IOException {
        // The target is deleted before anything is copied, so it must differ from both sources or
        // one of them would be lost.
        if (targetMapId == firstMapId || targetMapId == secondMapId) {
            throw new IOException("El ID de destino debe ser independiente");
        }
        if (firstMapId == secondMapId) {
            // Two identical sources reduce to a plain copy, with no revision bumps.
            return copyMap(firstMapId, targetMapId);
        }

        Path first = mapDirectory(firstMapId);
        Path second = mapDirectory(secondMapId);
        Path target = mapDirectory(targetMapId);
        deleteRecursively(target);
        // The first map is copied whole, overview files included; the second map contributes only
        // its region files.
        if (Files.isDirectory(first)) {
            copyDirectory(first, target);
        }
        if (Files.isDirectory(second)) {
            for (Path secondRegion : listRegionFiles(second)) {
                Path relative = second.relativize(secondRegion);
                Path targetRegion = target.resolve(relative);
                Files.createDirectories(targetRegion.getParent());
                // Regions found only in the second map are copied byte for byte and keep their
                // revisions; regions in both are merged tile by tile.
                if (!Files.isRegularFile(targetRegion)) {
                    Files.copy(secondRegion, targetRegion, StandardCopyOption.REPLACE_EXISTING);
                    continue;
                }
                mergeRegionFiles(targetRegion, secondRegion);
            }
        }
        // Overviews copied from the first map no longer match merged regions, so every .mwo is
        // deleted and rebuilt from the region files.
        deleteOverviewFiles(target);
        rebuildAllOverviews(target);
        return summarizeMap(target);
    }

    /**
     * Counts, per dimension directory and layer, the present entries and the sum of their explored
     * counts, reading only entry tables without decoding records or checking CRCs. LinkedHashMap
     * keeps first-seen order, which follows the sorted file list.
     */
    private MapStorageOperationSummary summarizeMap(Path mapDirectory) throws IOException {
        if (!Files.isDirectory(mapDirectory)) {
            return new MapStorageOperationSummary(List.of());
        }
        Map<LayerSummaryKey, LayerAccumulator> accumulators = new LinkedHashMap<>();
        for (Path regionFile : listRegionFiles(mapDirectory)) {
            RegionDescriptor descriptor = describeRegion(mapDirectory, regionFile);
            // Region files not under <dimension>/layer_<n>/ are left out of the summary.
            if (descriptor == null) {
                continue;
            }
            LayerSummaryKey key = new LayerSummaryKey(
                descriptor.safeDimensionDirectory(),
                descriptor.layer()
            );
            LayerAccumulator accumulator = accumulators.computeIfAbsent(key, ignored -> new LayerAccumulator());
            try (RandomAccessFile file = new RandomAccessFile(regionFile.toFile(), "r")) {
                validateHeader(file);
                for (int index = 0; index < ENTRY_COUNT; index++) {
                    RegionEntry entry = readEntry(file, index);
                    if (entry.present()) {
                        accumulator.tileCount++;
                        // Negative counts add 0; the long sum keeps many full tiles from
                        // overflowing an int.
                        accumulator.exploredPixels += Math.max(0, entry.exploredCount());
                    }
                }
            }
        }

        List<MapStorageOperationSummary.MapLayerStats> result = new ArrayList<>();
        for (Map.Entry<LayerSummaryKey, LayerAccumulator> entry : accumulators.entrySet()) {
            LayerSummaryKey key = entry.getKey();
            LayerAccumulator value = entry.getValue();
            result.add(new MapStorageOperationSummary.MapLayerStats(
                key.safeDimensionDirectory(),
                key.layer(),
                value.exploredPixels,
                value.tileCount
            ));
        }
        return new MapStorageOperationSummary(result);
    }

    /**
     * Builds a compacted region, one record per present index, in a temporary sibling and then
     * replaces firstRegion with it, so firstRegion stays intact if anything fails before the move.
     */
    private void mergeRegionFiles(Path firstRegion, Path secondRegion) throws IOException {
        Path temporary = firstRegion.resolveSibling(firstRegion.getFileName() + ".merge.tmp");
        // Removes a leftover temporary file from an earlier failed merge.
        Files.deleteIfExists(temporary);
        try (
            RandomAccessFile first = new RandomAccessFile(firstRegion.toFile(), "r");
            RandomAccessFile second = new RandomAccessFile(secondRegion.toFile(), "r");
            RandomAccessFile output = new RandomAccessFile(temporary.toFile(), "rw");
        ) {
            validateHeader(first);
            validateHeader(second);
            // Truncating makes ensureHeader see length 0 and write a fresh header instead of
            // validating leftover bytes.
            output.setLength(0L);
            ensureHeader(output);

            for (int index = 0; index < ENTRY_COUNT; index++) {
                // Both sides go through readRecord, so a bad entry or CRC in either file aborts
                // the whole merge with IOException.
                MapChunkTile firstTile = readTileAtIndex(first, index);
                MapChunkTile secondTile = readTileAtIndex(second, index);
                MapChunkTile merged = mergeTiles(firstTile, secondTile);
                if (merged != null) {
                    writeTileAtIndex(output, index, merged);
                }
            }
        }
        // Runs only after the try block has closed all three files.
        moveReplacing(temporary, firstRegion);
    }

    private static MapChunkTile mergeTiles(MapChunkTile first, MapChunkTile second) {
        if (first == null) {
            // A tile present on one side only is returned as a copy with its revision unchanged.
            return second == null ? null : second.copy();
        }
        if (second == null) {
            return first.copy();
        }

        // Ties go to first. Example: first at revision 3, second at 5: second is preferred, its
        // unexplored pixels are filled from first, and the result gets revision 6.
        MapChunkTile preferred = second.getRevision() > first.getRevision() ? second : first;
        MapChunkTile fallback = preferred == first ? second : first;
        MapChunkTile result = preferred.copy();
        for (int localZ = 0; localZ < MapChunkTile.SIDE; localZ++) {
            for (int localX = 0; localX < MapChunkTile.SIDE; localX++) {
                // Only pixels unexplored in the preferred tile and explored in the fallback are
                // taken, with colour and height; explored preferred pixels are never overwritten.
                if (!result.isExplored(localX, localZ) && fallback.isExplored(localX, localZ)) {
                    result.setRgb565(
                        localX,
                        localZ,
                        fallback.getRgb565(localX, localZ),
                        fallback.getHeight(localX, localZ),
                        true
                    );
                }
            }
        }
        int maximumRevision = Math.max(first.getRevision(), second.getRevision());
        // The bump marks the merged tile as newer than either input; at Integer.MAX_VALUE it wraps
        // to 1 instead of overflowing to a negative revision, which present() would count as
        // absent.
        result.setRevision(maximumRevision == Integer.MAX_VALUE ? 1 : maximumRevision + 1);
        return result;
    }

    /**
     * Returns null for an absent entry; otherwise the decoded tile takes the entry's revision
     * unconditionally.
     */
    private static MapChunkTile readTileAtIndex(RandomAccessFile file, int index) throws IOException {
        RegionEntry entry = readEntry(file, index);
        if (!entry.present()) {
            return null;
        }
        MapChunkTile tile = MapChunkTile.decodeCompressed(
            readRecord(file, entry, MAX_TILE_RECORD_BYTES)
        );
        tile.setRevision(entry.revision());
        return tile;
    }

    /**
     * Same append-then-entry scheme as writeTile; in a freshly truncated output, records follow
     * each other in index order.
     */
    private static void writeTileAtIndex(
        RandomAccessFile file,
        int index,
        MapChunkTile tile
    ) throws IOException {
        byte[] compressed = tile.encodeCompressed();
        if (compressed.length > MAX_TILE_RECORD_BYTES) {
            throw new IOException("Tile fusionado demasiado grande");
        }
        long offset = Math.max(HEADER_BYTES, file.length());
        file.seek(offset);
        file.write(compressed);
        writeEntry(file, index, new RegionEntry(
            offset,
            compressed.length,
            tile.getRevision(),
            tile.getExploredCount(),
            crc32(compressed)
        ));
    }

    /** Reconstruye las vistas de todas las regiones del mapa. */
    private void rebuildAllOverviews(Path mapDirectory) throws IOException {
        if (!Files.isDirectory(mapDirectory)) {
            return;
        }
        for (Path regionFile : listRegionFiles(mapDirectory)) {
            rebuildOverview(regionFile);
        }
    }

    /**
     * Decodes every present tile of one region file into a fresh overview and writes it beside the
     * region file.
     */
    private void rebuildOverview(Path regionFile) throws IOException {
        MapRegionOverview overview = new MapRegionOverview();
        boolean anyTile = false;
        try (RandomAccessFile file = new RandomAccessFile(regionFile.toFile(), "r")) {
            validateHeader(file);
            for (int index = 0; index < ENTRY_COUNT; index++) {
                MapChunkTile tile = readTileAtIndex(file, index);
                if (tile == null) {
                    continue;
                }
                // Index to chunk coordinates with X varying fastest: index = localChunkZ *
                // REGION_CHUNKS + localChunkX.
                int localChunkX = index % MapRegionOverview.REGION_CHUNKS;
                int localChunkZ = index / MapRegionOverview.REGION_CHUNKS;
                overview.updateFromChunk(localChunkX, localChunkZ, tile);
                anyTile = true;
            }
        }
        // Swaps the .mwm suffix for .mwo, e.g. r.0.-2.mwm becomes r.0.-2.mwo.
        Path overviewPath = regionFile.resolveSibling(
            regionFile.getFileName().toString().replaceFirst("\\.mwm$", ".mwo")
        );
        // A region with no present tiles gets no overview, and any existing one is removed.
        if (!anyTile) {
            Files.deleteIfExists(overviewPath);
            return;
        }
        writeOverviewFile(overviewPath, overview);
    }

    private static void writeOverviewFile(
        Path path,
        MapRegionOverview overview
    ) throws IOException {
        byte[] compressed = overview.encodeCompressed();
        if (compressed.length > MAX_OVERVIEW_RECORD_BYTES) {
            throw new IOException("Vista regional fusionada demasiado grande");
        }
        Files.createDirectories(path.getParent());
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        Files.write(temporary, compressed);
        moveReplacing(temporary, path);
    }

    /**
     * Files.walk yields a directory before its contents, so directories exist before files are
     * copied into them; existing files at the destination are replaced.
     */
    private static void copyDirectory(Path source, Path target) throws IOException {
        try (Stream<Path> stream = Files.walk(source)) {
            for (Path path : stream.toList()) {
                Path destination = target.resolve(source.relativize(path));
                if (Files.isDirectory(path)) {
                    Files.createDirectories(destination);
                } else {
                    Files.createDirectories(destination.getParent());
                    Files.copy(path, destination, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(path)) {
            // Reverse path order puts children before their parents, so each directory is empty by
            // the time it is deleted.
            for (Path current : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(current);
            }
        }
    }

    private static void deleteOverviewFiles(Path mapDirectory) throws IOException {
        if (!Files.isDirectory(mapDirectory)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(mapDirectory)) {
            for (Path path : stream
                .filter(Files::isRegularFile)
                .filter(file -> file.getFileName().toString().endsWith(".mwo"))
                .toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Sorted so merges, rebuilds and summaries visit regions in a fixed order.
     */
    private static List<Path> listRegionFiles(Path mapDirectory) throws IOException {
        if (!Files.isDirectory(mapDirectory)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.walk(mapDirectory)) {
            return stream
                .filter(Files::isRegularFile)
                .filter(file -> REGION_FILE_PATTERN.matcher(file.getFileName().toString()).matches())
                .sorted()
                .toList();
        }
    }

    /**
     * Example: dim/layer_2/r.-1.0.mwm gives dimension "dim", layer 2, regionX -1, regionZ 0; any
     * other shape gives null.
     */
    private static RegionDescriptor describeRegion(Path mapDirectory, Path regionFile) {
        Path relative = mapDirectory.relativize(regionFile);
        // At least a dimension directory, a layer directory and the file name are needed.
        if (relative.getNameCount() < 3) {
            return null;
        }
        String safeDimensionDirectory = relative.getName(0).toString();
        String layerDirectory = relative.getName(1).toString();
        if (!layerDirectory.startsWith("layer_")) {
            return null;
        }
        int layer;
        try {
            layer = Integer.parseInt(layerDirectory.substring("layer_".length()));
        } catch (NumberFormatException ignored) {
            return null;
        }
        Matcher matcher = REGION_FILE_PATTERN.matcher(regionFile.getFileName().toString());
        if (!matcher.matches()) {
            return null;
        }
        return new RegionDescriptor(
            safeDimensionDirectory,
            layer,
            Integer.parseInt(matcher.group(1)),
            Integer.parseInt(matcher.group(2))
        );
    }

    private Path mapDirectory(long mapId) {
        return rootDirectory.resolve("map_" + mapId);
    }

    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Resolves root/map_<id>/<dimension>/layer_<n>/r.<x>.<z>.mwm; overviewPath builds the same
     * path ending in .mwo.
     */
    private Path tileRegionPath(MapTileKey key) {
        return rootDirectory
            .resolve("map_" + key.mapId())
            .resolve(key.safeDimensionDirectory())
            .resolve("layer_" + key.layer())
            .resolve("r." + key.regionX() + "." + key.regionZ() + ".mwm");
    }

    private Path overviewPath(MapOverviewKey key) {
        return rootDirectory
            .resolve("map_" + key.mapId())
            .resolve(key.safeDimensionDirectory())
            .resolve("layer_" + key.layer())
            .resolve("r." + key.regionX() + "." + key.regionZ() + ".mwo");
    }

    private static byte[] readRecord(
        RandomAccessFile file,
        RegionEntry entry,
        int maximumBytes
    ) throws IOException {
        // Rejects entries pointing into the table, with non-positive or over-limit length, or
        // running past the end of the file, before any byte is read.
        if (entry.offset() < HEADER_BYTES || entry.length() <= 0 || entry.length() > maximumBytes
            || entry.offset() + entry.length() > file.length()) {
            throw new IOException("Entrada regional V3 inválida");
        }
        byte[] compressed = new byte[entry.length()];
        file.seek(entry.offset());
        file.readFully(compressed);
        // Both sides are the int form of the CRC, so equal bits mean equal checksums.
        if (crc32(compressed) != entry.crc32()) {
            throw new IOException("CRC regional V3 incorrecto");
        }
        return compressed;
    }

    /**
     * Only a zero-length file is initialised; a non-empty file that is too short or has a wrong
     * magic fails validation rather than being overwritten.
     */
    private static void ensureHeader(RandomAccessFile file) throws IOException {
        if (file.length() == 0L) {
            // Extending to the full header size first makes the table occupy its fixed space, so
            // the first appended record lands at HEADER_BYTES.
            file.setLength(HEADER_BYTES);
            file.seek(0L);
            file.writeInt(MAGIC);
            file.writeInt(FORMAT_VERSION);
            return;
        }
        validateHeader(file);
    }

    /**
     * Leaves the file pointer just after the version field; every later access seeks first.
     */
    private static void validateHeader(RandomAccessFile file) throws IOException {
        if (file.length() < HEADER_BYTES) {
            throw new IOException("Cabecera regional V3 incompleta");
        }
        file.seek(0L);
        int magic = file.readInt();
        int version = file.readInt();
        if (magic != MAGIC || version != FORMAT_VERSION) {
            throw new IOException("Formato regional Mapamundi incompatible");
        }
    }

    /**
     * Fields are read in the same order writeEntry writes them.
     */
    private static RegionEntry readEntry(RandomAccessFile file, int index) throws IOException {
        validateEntryIndex(index);
        file.seek(entryOffset(index));
        return new RegionEntry(
            file.readLong(),
            file.readInt(),
            file.readInt(),
            file.readInt(),
            file.readInt()
        );
    }

    private static void writeEntry(
        RandomAccessFile file,
        int index,
        RegionEntry entry
    ) throws IOException {
        validateEntryIndex(index);
        file.seek(entryOffset(index));
        file.writeLong(entry.offset());
        file.writeInt(entry.length());
        file.writeInt(entry.revision());
        file.writeInt(entry.exploredCount());
        file.writeInt(entry.crc32());
    }

    /**
     * Example: index 1023 gives 8 + 1023*24 = 24560, and its 24 bytes end exactly at HEADER_BYTES.
     */
    private static long entryOffset(int index) {
        return 8L + ((long) index * ENTRY_BYTES);
    }

    /**
     * Throws an unchecked IllegalArgumentException, not IOException, so callers catching only
     * IOException won't catch it.
     */
    private static void validateEntryIndex(int index) {
        if (index < 0 || index >= ENTRY_COUNT) {
            throw new IllegalArgumentException("Índice regional fuera de rango: " + index);
        }
    }

    private static int crc32(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        // getValue returns the unsigned 32-bit checksum in a long; the cast keeps the same 32
        // bits, which fit the entry's int field.
        return (int) crc.getValue();
    }

    private record RegionEntry(
        long offset,
        int length,
        int revision,
        int exploredCount,
        int crc32
    ) {
        private boolean present() {
            // All three must be positive; an entry with revision 0 or below counts as absent even
            // if its record exists.
            return offset > 0L && length > 0 && revision > 0;
        }
    }

    /** Acumula teselas presentes y píxeles explorados de una capa. */
    private static final class LayerAccumulator {
        private long exploredPixels;
        private int tileCount;
    }

    /**
     * Record equality groups regions with the same dimension directory and layer into one
     * accumulator.
     */
    private record LayerSummaryKey(String safeDimensionDirectory, int layer) {
    }

    private record RegionDescriptor(
        String safeDimensionDirectory,
        int layer,
        int regionX,
        int regionZ
    ) {
    }
}
