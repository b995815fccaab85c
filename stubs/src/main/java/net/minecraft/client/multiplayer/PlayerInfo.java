// Stand-in for the game's PlayerInfo: what the client knows of one connected player (id, name, skin).
package net.minecraft.client.multiplayer;

import java.util.UUID;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final UUID id;
    private final String name;
    private final PlayerSkin skin;

    public PlayerInfo(UUID id, String name, PlayerSkin skin) {
        this.id = id;
        this.name = name;
        this.skin = skin;
    }

    public PlayerSkin getSkin() {
        return skin;
    }
}
