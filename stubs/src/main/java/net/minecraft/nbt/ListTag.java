// Stand-in for Minecraft's list NBT tag (type 9): a list whose elements all share one type
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> values = new ArrayList<>();

    public ListTag() {
    }

    /** The type id of the elements, 0 while the list is empty. */
    public byte m_7264_() {
        return values.isEmpty() ? 0 : values.get(0).m_7060_();
    }

    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < values.size() && values.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public double m_128772_(int index) {
        return index >= 0 && index < values.size() && values.get(index) instanceof DoubleTag tag ? tag.getAsDouble() : 0D;
    }

    public String m_128778_(int index) {
        return index >= 0 && index < values.size() ? values.get(index).m_7916_() : "";
    }

    /** Refuses a tag whose type differs from the other elements' when those stay in the list. */
    private void accept(Tag tag, boolean othersStay) {
        if (tag.m_7060_() == 0) throw new UnsupportedOperationException("An end tag cannot be listed");
        if (othersStay && tag.m_7060_() != m_7264_())
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + m_7264_());
    }

    @Override
    public Tag get(int index) {
        return values.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        // A one-element list takes a tag of another type here, while Minecraft's ListTag keeps its
        // element type and throws on any mismatch unless the list is empty.
        accept(tag, values.size() > 1);
        return values.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        accept(tag, !values.isEmpty());
        values.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return values.remove(index);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public byte m_7060_() {
        return 9;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : values) copy.values.add(tag.m_6426_());
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) out.append(i == 0 ? "" : ",").append(values.get(i));
        return out.append(']').toString();
    }
}
