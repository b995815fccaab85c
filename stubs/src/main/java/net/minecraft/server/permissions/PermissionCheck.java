// Stand-in for the game's PermissionCheck: a test against a source's permissions.
package net.minecraft.server.permissions;

public interface PermissionCheck {
    boolean check(PermissionSetSupplier source);

    record Require(Permission permission) implements PermissionCheck {
        @Override
        public boolean check(PermissionSetSupplier source) {
            return source.hasPermission(permission);
        }
    }
}
