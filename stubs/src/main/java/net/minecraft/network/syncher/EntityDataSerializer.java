// Stand-in for Minecraft's EntityDataSerializer: writes, reads and copies one kind of synched entity value
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

public interface EntityDataSerializer<T> {
    /** write */
    void m_6856_(FriendlyByteBuf buffer, T value);

    /** read */
    T m_6709_(FriendlyByteBuf buffer);

    /** createAccessor */
    default EntityDataAccessor<T> m_135021_(int id) {
        return new EntityDataAccessor<>(id, this);
    }

    /** copy: values here are immutable, so the value itself */
    default T m_7020_(T value) {
        return value;
    }
}
