// Stand-in for the game's PermissionSetSupplier: something (a player, a command source) with an operator level.
package net.minecraft.server.permissions;

public interface PermissionSetSupplier {
    /** Operator level, 0 (none) to 4 (owner). */
    int permissionLevel();

    default boolean hasPermission(Permission permission) {
        return permissionLevel() >= permission.level();
    }
}
