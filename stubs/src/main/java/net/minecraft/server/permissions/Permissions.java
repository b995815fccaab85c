// Stand-in for the game's Permissions: the command permissions by operator level.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission("commands/gamemaster", 2);

    private Permissions() {}
}
