/*
 * A client-bound message with a single flag that picks which character screen the client opens.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.CharacterEditorClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Opens the initial character creator, or else the eyes editor, on the client. */
public record OpenCharacterScreenPacket(boolean initialCreator) {
    /**
     * Reads the one boolean that encode writes; the two must stay in step.
     */
    public OpenCharacterScreenPacket(FriendlyByteBuf buffer) {
        this(buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(initialCreator);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The screen is opened on the main client thread through enqueueWork rather than on the
        // network thread; false falls through to the eyes editor.
        context.get().enqueueWork(() -> {
            if (initialCreator) CharacterEditorClient.openInitialCreator();
            else CharacterEditorClient.openEyesEditor();
        });
        // The packet is marked handled at once, before the queued work runs.
        context.get().setPacketHandled(true);
    }
}
