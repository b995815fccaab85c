// Stand-in for the game's Permission: a named permission granted from an operator level upwards.
package net.minecraft.server.permissions;

public record Permission(String id, int level) {
}
