// Stand-in for the game's MobCategory: the spawn groups of entity types.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, MISC
}
