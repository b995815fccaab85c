// Stand-in for the loader's config tracker: loads and unloads every registered config of a type from a folder.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModLoader;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;

public final class ConfigTracker {
    private static final Map<ModConfig.Type, List<ModConfig>> CONFIGS = new EnumMap<>(ModConfig.Type.class);

    private ConfigTracker() {
    }

    /** Called by ModContainer.registerConfig. File names must be unique. */
    public static synchronized void track(ModConfig config) {
        for (List<ModConfig> list : CONFIGS.values()) {
            for (ModConfig other : list) {
                if (other.getFileName().equals(config.getFileName())) {
                    throw new IllegalStateException("Config file " + config.getFileName() + " is already registered by " + other.getModId());
                }
            }
        }
        CONFIGS.computeIfAbsent(config.getType(), t -> new ArrayList<>()).add(config);
    }

    public static synchronized List<ModConfig> configs(ModConfig.Type type) {
        return List.copyOf(CONFIGS.getOrDefault(type, List.of()));
    }

    /**
     * Loads every config of this type from dir (writing defaults when a file is absent), then posts
     * ModConfigEvent.Loading for each on the mod bus. For SERVER, an absent file is first copied from
     * &lt;gameDir&gt;/defaultconfigs/ when a file of that name is there.
     */
    public static void loadConfigs(ModConfig.Type type, Path dir) {
        for (ModConfig config : configs(type)) {
            Path file = dir.resolve(config.getFileName());
            try {
                Files.createDirectories(dir);
                if (type == ModConfig.Type.SERVER && !Files.exists(file)) {
                    Path template = FMLPaths.GAMEDIR.get().resolve("defaultconfigs").resolve(config.getFileName());
                    if (Files.isRegularFile(template)) {
                        Files.copy(template, file);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot prepare config " + file, e);
            }
            config.getSpec().loadFrom(file);
            config.setFullPath(file);
            ModLoader.postModEvent(new ModConfigEvent.Loading(config));
        }
    }

    /** Posts ModConfigEvent.Unloading for each loaded config of this type and unloads it. */
    public static void unloadConfigs(ModConfig.Type type) {
        for (ModConfig config : configs(type)) {
            if (config.getFullPath() == null) {
                continue;
            }
            ModLoader.postModEvent(new ModConfigEvent.Unloading(config));
            config.getSpec().unload();
            config.setFullPath(null);
        }
    }
}
