// Stand-in for the game's DimensionDataStorage: saved data kept in memory and written as text under <world>/data.
package net.minecraft.world.level.storage;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.DataResult;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtText;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import org.slf4j.Logger;

public class DimensionDataStorage {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Path dataDir;
    private final Map<Identifier, Entry<?>> cache = new LinkedHashMap<>();

    private record Entry<T extends SavedData>(SavedDataType<T> type, T data) {}

    public DimensionDataStorage(Path dataDir) {
        this.dataDir = dataDir;
    }

    /** The file of a type: {@code <world>/data/<namespace>/<path>.snbt}. */
    public Path fileOf(Identifier id) {
        // Saved data is kept as .snbt text files here, while the game stores it as compressed
        // binary NBT in .dat files.
        return dataDir.resolve(id.getNamespace()).resolve(id.getPath() + ".snbt");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        Entry<?> entry = cache.get(type.id());
        if (entry != null) return (T) entry.data();
        T data = read(type);
        if (data == null) {
            data = type.constructor().get();
        }
        cache.put(type.id(), new Entry<>(type, data));
        return data;
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = fileOf(type.id());
        if (!Files.isRegularFile(file)) return null;
        try {
            CompoundTag root = NbtText.readFile(file);
            DataResult<T> result = type.codec().parse(NbtOps.INSTANCE, root);
            if (result.result().isEmpty() && root.keySet().equals(java.util.Set.of("data"))) {
                result = type.codec().parse(NbtOps.INSTANCE, root.get("data"));
            }
            return result.getOrThrow();
        } catch (Exception e) {
            LOGGER.error("Could not read saved data {} from {}: {}", type.id(), file, e.getMessage());
            return null;
        }
    }

    /** Writes every dirty entry. */
    public void save() {
        for (Entry<?> entry : cache.values()) {
            if (entry.data().isDirty()) write(entry);
        }
    }

    private <T extends SavedData> void write(Entry<T> entry) {
        Path file = fileOf(entry.type().id());
        try {
            Tag encoded = entry.type().codec().encodeStart(NbtOps.INSTANCE, entry.data()).getOrThrow();
            CompoundTag root;
            // A compound result becomes the file's root as it stands, while the game always nests
            // the encoded value under a data key together with a data version.
            if (encoded instanceof CompoundTag compound) {
                root = compound;
            } else {
                root = new CompoundTag();
                root.put("data", encoded);
            }
            Files.createDirectories(file.getParent());
            NbtText.writeFile(file, root);
            entry.data().setDirty(false);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not save data {} to {}: {}", entry.type().id(), file, e.getMessage());
        }
    }
}
