// Stand-in for the host mod's animation trigger message: the player, the kind of animation and its name; the client draws nothing
package com.dragonminez.common.network.S2C;

import java.util.UUID;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class TriggerAnimationS2C {
    public enum AnimationType {
        KI_ANIMATION, KI_ANIMATION_STOP
    }

    private final UUID player;
    private final AnimationType type;
    private final int phase;
    private final int slot;
    private final String animation;

    public TriggerAnimationS2C(UUID player, AnimationType type, int phase, int slot, String animation) {
        this.player = player;
        this.type = type;
        this.phase = phase;
        this.slot = slot;
        this.animation = animation;
    }

    public TriggerAnimationS2C(FriendlyByteBuf buffer) {
        this(buffer.m_130259_(), buffer.m_130066_(AnimationType.class), buffer.readInt(), buffer.readInt(), buffer.m_130277_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130077_(this.player);
        buffer.m_130068_(this.type);
        buffer.writeInt(this.phase);
        buffer.writeInt(this.slot);
        buffer.m_130070_(this.animation);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().setPacketHandled(true);
    }
}
