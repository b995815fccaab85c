// Stand-in for the game's NBT Tag: one typed value of a tree of named data.
package net.minecraft.nbt;

public interface Tag {
    /** A deep copy. */
    Tag copy();
}
