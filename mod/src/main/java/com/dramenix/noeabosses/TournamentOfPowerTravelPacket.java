/*
 * Carries one entity id from client to server to send a player to or from the tournament. The work
 * runs through enqueueWork: a negative id calls TournamentOfPowerEvents.returnToEarth. Any other
 * id must name a MastersEntity whose normalized master name is "whis" and that passes the distance
 * check, and the player must also have the tournament unlocked before the party travels.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.entities.MastersEntity;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public record TournamentOfPowerTravelPacket(int sourceEntityId) {
    public TournamentOfPowerTravelPacket(FriendlyByteBuf buffer) {
        // Reads back the single field that encode writes, so the two must stay in step.
        this(buffer.m_130242_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.sourceEntityId);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            if (this.sourceEntityId < 0) {
                TournamentOfPowerEvents.returnToEarth(player);
                return;
            }
            Entity source = player.m_9236_().m_6815_(this.sourceEntityId);
            // An id with no matching entity yields null and fails the instanceof check; 144.0 is
            // the upper limit on m_20280_ to the source.
            if (!(source instanceof MastersEntity master)
                    || !"whis".equals(V090Data.normalizeId(master.getMasterName()))
                    || player.m_20280_(source) > 144.0) return;
            if (!TournamentOfPowerUnlock.isUnlocked(player)) {
                player.m_213846_(Component.m_237113_("Whis will offer the Tournament of Power after you complete the Majin Buu Saga.")
                        .m_130940_(ChatFormatting.RED));
                return;
            }
            TournamentOfPowerEvents.travelParty(player);
        });
        context.setPacketHandled(true);
    }
}
