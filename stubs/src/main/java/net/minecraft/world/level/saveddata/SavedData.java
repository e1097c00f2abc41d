// Stand-in for Minecraft's saved data: a tag written with the world when dirty; save and its SRG name m_7176_ are one method, so either override is the one called.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    public CompoundTag m_7176_(CompoundTag tag) {
        return save(tag);
    }

    public CompoundTag save(CompoundTag tag) {
        return m_7176_(tag);
    }

    public void m_77762_() {
        m_77760_(true);
    }

    public void setDirty() {
        m_77762_();
    }

    public void m_77760_(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean m_77764_() {
        return dirty;
    }
}
