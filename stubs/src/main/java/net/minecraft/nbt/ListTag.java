// Stand-in for the game's ListTag: an ordered list of NBT values, compared by value.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this.list = new ArrayList<>();
    }

    public ListTag(Collection<? extends Tag> tags) {
        this.list = new ArrayList<>(tags.size());
        tags.forEach(t -> list.add(Objects.requireNonNull(t)));
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, Objects.requireNonNull(tag));
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, Objects.requireNonNull(tag));
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        list.forEach(t -> copy.list.add(t.copy()));
        return copy;
    }

    private Tag at(int index) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public Optional<CompoundTag> getCompound(int index) {
        return at(index) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    @Override
    public String toString() {
        return NbtText.writeCompact(this);
    }
}
