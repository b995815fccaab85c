// Stand-in for the game's IntegratedServer: the in-process server of a single-player world.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldDir) {
        super(worldDir);
    }
}
