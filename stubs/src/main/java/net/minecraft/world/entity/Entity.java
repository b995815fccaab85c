// Stand-in for the game's Entity: identity, position, rotation, level, name and a few flags.
package net.minecraft.world.entity;

import java.util.Random;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

public abstract class Entity {
    private static int nextId = 1;
    /** Seeded, so a replayed session hands out the same UUIDs. */
    private static final Random UUID_RANDOM = new Random(0x5EEDL);

    private final int id = nextId++;
    private final EntityType<?> type;
    protected Level level;
    protected UUID uuid;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    public int tickCount;
    private boolean removed;
    private Component customName;
    private boolean invisible;
    private boolean shiftKeyDown;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        synchronized (UUID_RANDOM) {
            this.uuid = new UUID(UUID_RANDOM.nextLong() & 0xFFFFFFFFFFFF0FFFL | 0x4000L, UUID_RANDOM.nextLong() & 0x3FFFFFFFFFFFFFFFL | 0x8000000000000000L);
        }
    }

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Level level() { return level; }
    /** Internal hook: the level the entity now belongs to. */
    public void setLevel(Level level) { this.level = level; }

    public void tick() { tickCount++; }

    // ---- position and rotation ----

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public BlockPos blockPosition() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot)); }
    /**
     * Fixed per type here; in the game the eye height follows the entity's current pose, so it
     * drops while crouching.
     */
    public float getEyeHeight() { return type.getEyeHeight(); }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    /** Yaw 0 faces south (+z), 90 west (-x); pitch 90 faces down. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public AABB getBoundingBox() {
        double half = type.getWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    // ---- state ----

    public boolean isRemoved() { return removed; }
    public boolean isAlive() { return !removed; }

    /** Removes the entity from its level for good. */
    public void discard() {
        removed = true;
        if (level != null) level.removeEntity(this);
    }

    /**
     * Always false here, since no vehicles are modelled; the game's Entity reports true while the
     * entity rides another.
     */
    public boolean isPassenger() { return false; }
    public boolean isSpectator() { return false; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }
    /**
     * Follows the shift key here; the game's Entity instead checks for the crouching pose.
     */
    public boolean isCrouching() { return shiftKeyDown; }

    /** Invisible entities stay visible to spectators and to team mates. */
    public boolean isInvisibleTo(Player viewer) {
        if (viewer.isSpectator()) return false;
        PlayerTeam team = getTeam();
        if (team != null && team == viewer.getTeam() && team.canSeeFriendlyInvisibles()) return false;
        return isInvisible();
    }

    // ---- names and teams ----

    public Component getCustomName() { return customName; }
    public boolean hasCustomName() { return customName != null; }

    public Component getName() {
        return customName != null ? customName : Component.translatable(type.getDescriptionId());
    }

    /** The name the scoreboard knows the entity by: the player name, or the UUID. */
    public String getScoreboardName() { return uuid.toString(); }

    public PlayerTeam getTeam() {
        return level == null ? null : level.getScoreboard().getPlayersTeam(getScoreboardName());
    }

    // ---- saving (internal) ----

    /** Internal hook: writes position, rotation, UUID and custom name. */
    public void saveBasics(CompoundTag tag) {
        tag.putString("id", type.id().toString());
        tag.putString("UUID", uuid.toString());
        tag.putDouble("x", x);
        tag.putDouble("y", y);
        tag.putDouble("z", z);
        tag.putFloat("yRot", yRot);
        tag.putFloat("xRot", xRot);
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (invisible) tag.putBoolean("Invisible", true);
    }

    /** Internal hook: reads what {@link #saveBasics} wrote. */
    public void loadBasics(CompoundTag tag) {
        String id = tag.getStringOr("UUID", "");
        if (!id.isEmpty()) {
            try {
                uuid = UUID.fromString(id);
            } catch (IllegalArgumentException ignored) {
                // keeps the fresh one
            }
        }
        setPos(tag.getDoubleOr("x", x), tag.getDoubleOr("y", y), tag.getDoubleOr("z", z));
        setYRot(tag.getFloatOr("yRot", yRot));
        setXRot(tag.getFloatOr("xRot", xRot));
        String name = tag.getStringOr("CustomName", "");
        if (!name.isEmpty()) customName = Component.literal(name);
        invisible = tag.getBooleanOr("Invisible", false);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", " + String.format(java.util.Locale.ROOT, "%.2f, %.2f, %.2f", x, y, z) + "]";
    }
}
