// Stand-in for the loader's registered config: a spec, its type and its file name, owned by a mod.
package net.neoforged.fml.config;

import java.nio.file.Path;

import net.neoforged.fml.ModContainer;

public final class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP;
    }

    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private Path fullPath;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public String getFileName() {
        return fileName;
    }

    /** The file it was last loaded from, or null when not loaded. */
    public Path getFullPath() {
        return fullPath;
    }

    void setFullPath(Path path) {
        this.fullPath = path;
    }

    @Override
    public String toString() {
        return "ModConfig[" + getModId() + ", " + type + ", " + fileName + "]";
    }
}
