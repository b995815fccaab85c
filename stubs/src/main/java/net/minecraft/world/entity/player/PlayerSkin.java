// Stand-in for the game's PlayerSkin: the skin texture id of a player.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Identifier texture) {
}
