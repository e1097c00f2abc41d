/*
 * Sends one player's Destroyer appearance (appointment, uniform unlock and colour, active hakai)
 * from server to client. There, DestroyerAppearanceClientState receives it on the main thread.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.DestroyerAppearanceClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DestroyerAppearanceS2CPacket(
        UUID playerId,
        boolean appointed,
        boolean uniformUnlocked,
        int uniformRgb,
        boolean hakaiActive
) {
    /**
     * Shorter form for callers that leave hakaiActive false.
     */
    public DestroyerAppearanceS2CPacket(UUID playerId, boolean appointed,
            boolean uniformUnlocked, int uniformRgb) {
        this(playerId, appointed, uniformUnlocked, uniformRgb, false);
    }

    /**
     * Fields are read in the order encode writes them: UUID, two booleans, the colour int, then
     * the hakai boolean.
     */
    public DestroyerAppearanceS2CPacket(FriendlyByteBuf input) {
        this(input.m_130259_(), input.readBoolean(), input.readBoolean(),
                input.readInt() & 0xFFFFFF, input.readBoolean());
    }

    /**
     * Normalises every instance. A null id is replaced so encode never writes null, and the colour
     * keeps only its low 24 bits, so 0xFF3366CC becomes 0x3366CC.
     */
    public DestroyerAppearanceS2CPacket {
        playerId = playerId == null ? new UUID(0L, 0L) : playerId;
        uniformRgb &= 0xFFFFFF;
    }

    public void encode(FriendlyByteBuf output) {
        output.m_130077_(playerId);
        output.writeBoolean(appointed);
        output.writeBoolean(uniformUnlocked);
        output.writeInt(uniformRgb & 0xFFFFFF);
        output.writeBoolean(hakaiActive);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context value = context.get();
        // DistExecutor runs the handler only on the client side. On a server the packet is still
        // marked handled.
        value.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> DestroyerAppearanceClientState.accept(this)));
        value.setPacketHandled(true);
    }
}
