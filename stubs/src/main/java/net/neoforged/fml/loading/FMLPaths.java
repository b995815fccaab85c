// Stand-in for the loader's well-known folders: the game folder and its config folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private static Path gameDir = Path.of("").toAbsolutePath();

    public Path get() {
        return switch (this) {
            case GAMEDIR -> gameDir;
            case CONFIGDIR -> gameDir.resolve("config");
        };
    }

    /** Sets the game folder; CONFIGDIR becomes its "config" subfolder. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }
}
