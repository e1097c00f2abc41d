/*
 * Sends the player's flow state and super dash readiness from server to client as a fixed sequence
 * of fields. The buffer constructor reads that sequence back, and handle queues the record for
 * ClientCombatAbilityState on the client. serverGameTime travels with the cooldown endpoints, so
 * both can be read against the same server clock.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.ClientCombatAbilityState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-authoritative readiness for the flow state and super dash abilities.
 * The cooldown endpoints are absolute game times.
 */
public record CombatAbilityStatusS2CPacket(long serverGameTime,
        int flowStateLevel, long flowStateCooldownEnds, boolean flowStateActive,
        int superDashLevel, long superDashCooldownEnds, boolean superDashActive) {
    /**
     * Field order must match encode exactly; reordering either side shifts every later field.
     */
    public CombatAbilityStatusS2CPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130258_(),
                buffer.m_130242_(),
                buffer.m_130258_(),
                buffer.readBoolean(),
                buffer.m_130242_(),
                buffer.m_130258_(),
                buffer.readBoolean());
    }

    /**
     * Each ability is written as level, cooldown end, then active flag, with flow state first.
     * With serverGameTime 1000 and a cooldown end of 1200, the cooldown ends 200 ticks later on
     * the server clock.
     */
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130103_(serverGameTime);
        buffer.m_130130_(flowStateLevel);
        buffer.m_130103_(flowStateCooldownEnds);
        buffer.writeBoolean(flowStateActive);
        buffer.m_130130_(superDashLevel);
        buffer.m_130103_(superDashCooldownEnds);
        buffer.writeBoolean(superDashActive);
    }

    /**
     * enqueueWork defers the client update to the main thread, and the packet is marked handled
     * right away.
     */
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientCombatAbilityState.accept(this)));
        context.setPacketHandled(true);
    }
}
