// Stand-in for the game's EndTag: the "no value" tag (the empty value of NbtOps).
package net.minecraft.nbt;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public EndTag copy() {
        return this;
    }

    @Override
    public String toString() {
        return "END";
    }
}
