// Stand-in for Minecraft's EntityDataSerializers: the serializers of the synched value kinds the mod uses
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Only these six kinds exist here and none is registered, unlike Minecraft, which defines many
 * more and registers each one with an id.
 */
public final class EntityDataSerializers {
    /** INT */
    public static final EntityDataSerializer<Integer> f_135028_ = of(FriendlyByteBuf::m_130130_, FriendlyByteBuf::m_130242_);
    /** FLOAT */
    public static final EntityDataSerializer<Float> f_135029_ = of(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat);
    /** STRING */
    public static final EntityDataSerializer<String> f_135030_ = of(FriendlyByteBuf::m_130070_, FriendlyByteBuf::m_130277_);
    /** BOOLEAN */
    public static final EntityDataSerializer<Boolean> f_135035_ = of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    /** OPTIONAL_UUID */
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = of(
            (buffer, value) -> {
                buffer.writeBoolean(value.isPresent());
                value.ifPresent(buffer::m_130077_);
            },
            buffer -> buffer.readBoolean() ? Optional.of(buffer.m_130259_()) : Optional.empty());
    /** LONG */
    public static final EntityDataSerializer<Long> f_244073_ = of(FriendlyByteBuf::m_130103_, FriendlyByteBuf::m_130258_);

    private EntityDataSerializers() {
    }

    private static <T> EntityDataSerializer<T> of(java.util.function.BiConsumer<FriendlyByteBuf, T> writer,
            java.util.function.Function<FriendlyByteBuf, T> reader) {
        return new EntityDataSerializer<>() {
            @Override
            public void m_6856_(FriendlyByteBuf buffer, T value) {
                writer.accept(buffer, value);
            }

            @Override
            public T m_6709_(FriendlyByteBuf buffer) {
                return reader.apply(buffer);
            }
        };
    }
}
