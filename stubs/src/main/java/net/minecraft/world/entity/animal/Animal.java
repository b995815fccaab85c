// Stand-in for the game's animals (pig, cow, sheep, wolf): a passive Mob.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Animal extends Mob {
    public Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }
}
