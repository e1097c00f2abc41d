/*
 * Server-to-client packet that opens the form creator screen. It carries an entity id, the
 * unlocked tier, the training points and two custom form designs.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.FormCreatorScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record OpenFormCreatorS2CPacket(int entityId, int unlockedTier,
                                       int trainingPoints, CustomFormDesign formOne, CustomFormDesign formTwo) {

    /**
     * Reads the fields in the same order that encode writes them: three ints, then two
     * CustomFormDesign payloads.
     */
    public OpenFormCreatorS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                new CustomFormDesign(buf), new CustomFormDesign(buf));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130130_(unlockedTier);
        buf.m_130130_(trainingPoints);
        formOne.encode(buf);
        formTwo.encode(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // Work is queued onto the main thread, and the screen opens only on the client dist, so
        // the server never loads the screen class.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, ()
                -> () -> FormCreatorScreen.open(entityId, unlockedTier, trainingPoints, formOne, formTwo)));
        // The packet is marked handled right away, even though the screen opens later from the
        // queued task.
        c.setPacketHandled(true);
    }
}
