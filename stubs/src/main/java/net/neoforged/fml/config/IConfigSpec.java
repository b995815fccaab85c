// Stand-in for the loader's config spec interface: something that can be loaded from and unloaded from a file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /** Reads the file (writing defaults when it is absent, correcting invalid values). */
    void loadFrom(Path file);

    /** Forgets the loaded values; reads throw again until the next load. */
    void unload();

    boolean isLoaded();
}
