// Stand-in for the game's Direction: the six block faces with their unit steps.
package net.minecraft.core;

import java.util.Locale;

public enum Direction {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public Vec3i getUnitVec3i() {
        return new Vec3i(stepX, stepY, stepZ);
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public Axis getAxis() {
        return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String getSerializedName() {
        return getName();
    }

    public static Direction byName(String name) {
        for (Direction d : values()) {
            if (d.getName().equals(name)) {
                return d;
            }
        }
        return null;
    }

    /** The horizontal direction a yaw (degrees, 0 = south, 90 = west) faces. */
    public static Direction fromYRot(double yRot) {
        int index = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return switch (index) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    public enum Axis {
        X, Y, Z
    }
}
