// Stand-in for the game's DefaultPlayerSkin: picks one of a few default skin ids from a player's UUID.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final int DEFAULT_SKINS = 8;

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin get(UUID playerId) {
        int index = Math.floorMod(playerId.hashCode(), DEFAULT_SKINS);
        return new PlayerSkin(Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/default_" + index + ".png"));
    }
}
