/*
 * Reloads the server's resources with its currently selected packs and, on success, broadcasts
 * through ServerRulesSync; a shared flag drops requests that arrive while a reload is still
 * pending.
 */
package com.brinovan.mapamundi.config;

import com.brinovan.mapamundi.MapamundiMod;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;

public final class ServerDataReload {
    private static final AtomicBoolean RELOAD_QUEUED = new AtomicBoolean();

    private ServerDataReload() {
    }

    public static void reload(MinecraftServer server) {
        // compareAndSet lets only the first caller queue a reload; the flag is cleared on the
        // server thread once it finishes, failed or not.
        if (server == null || !RELOAD_QUEUED.compareAndSet(false, true)) {
            return;
        }

        server.execute(() -> server.reloadResources(server.getPackRepository().getSelectedIds())
                .whenComplete((ignored, throwable) -> server.execute(() -> {
                    RELOAD_QUEUED.set(false);
                    if (throwable != null) {
                        MapamundiMod.LOGGER.error("No se pudieron recargar las recetas de Configurar Todo", throwable);
                        return;
                    }
                    ServerRulesSync.broadcast(server);
                })));
    }
}
