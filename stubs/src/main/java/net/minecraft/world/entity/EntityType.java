// Stand-in for the game's EntityType: an entity kind with its id, category, size and factory.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", null, MobCategory.MISC, 0.6F, 1.8F, 1.62F);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F, 0.2125F);
    public static final EntityType<Animal> PIG = register("pig", Animal::new, MobCategory.CREATURE, 0.9F, 0.9F, 0.765F);
    public static final EntityType<Animal> COW = register("cow", Animal::new, MobCategory.CREATURE, 0.9F, 1.4F, 1.3F);
    public static final EntityType<Animal> SHEEP = register("sheep", Animal::new, MobCategory.CREATURE, 0.9F, 1.3F, 1.235F);
    public static final EntityType<Animal> WOLF = register("wolf", Animal::new, MobCategory.CREATURE, 0.6F, 0.85F, 0.68F);
    public static final EntityType<AmbientCreature> BAT = register("bat", AmbientCreature::new, MobCategory.AMBIENT, 0.5F, 0.9F, 0.45F);
    public static final EntityType<Monster> ZOMBIE = register("zombie", Monster::new, MobCategory.MONSTER, 0.6F, 1.95F, 1.74F);
    public static final EntityType<Monster> SKELETON = register("skeleton", Monster::new, MobCategory.MONSTER, 0.6F, 1.99F, 1.74F);

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final Identifier id;
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final float eyeHeight;

    public EntityType(Identifier id, EntityFactory<T> factory, MobCategory category, float width, float height, float eyeHeight) {
        this.id = id;
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, MobCategory category, float width, float height, float eyeHeight) {
        Identifier id = Identifier.withDefaultNamespace(name);
        EntityType<T> type = new EntityType<>(id, factory, category, width, height, eyeHeight);
        BuiltInRegistries.ENTITY_TYPE.register(id, type);
        return type;
    }

    /** A new entity of this type in that level (not yet added to it), or null when it cannot be made so. */
    public T create(Level level) {
        // Unlike the game's create, this takes no spawn reason and does no feature-flag check, so
        // it gives null only when the type has no factory, as PLAYER does here.
        return factory == null ? null : factory.create(this, level);
    }

    public Identifier id() { return id; }
    public MobCategory getCategory() { return category; }
    public String getDescriptionId() { return "entity." + id.getNamespace() + "." + id.getPath(); }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float getEyeHeight() { return eyeHeight; }

    /** Forces the vanilla entity types into the registry. */
    public static void bootstrap() {
    }

    @Override public String toString() { return id.toString(); }
}
