/*
 * Lets a client ask the server to change a Noea encounter's power, strength and maximum health.
 * handle takes the packet only from a sending player and queues apply on the server thread. apply
 * checks the target, distance and the entity's own permission before storing the values and
 * replying in chat with the saved settings.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.NoeaEncounterEntity;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client-authored fight settings, authorized by a server proximity test. */
public record ConfigureNoeaBossC2SPacket(int entityId, int power,
        double strength, double maxHealth) {
    /**
     * 12 squared, 144, so the check compares against a squared value and needs no square root.
     */
    private static final double MAX_DISTANCE_SQUARED = 12.0 * 12.0;

    /**
     * Reads in the order encode writes: entityId, power, strength, maxHealth.
     */
    public ConfigureNoeaBossC2SPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.readDouble(),
                buffer.readDouble());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.m_130130_(power);
        buffer.writeDouble(strength);
        buffer.writeDouble(maxHealth);
    }

    /**
     * With no sender player nothing is applied, yet the packet is still marked handled.
     */
    public void handle(Supplier<NetworkEvent.Context> supplier) {
        var context = supplier.get();
        var player = context.getSender();
        if (player != null) context.enqueueWork(() -> apply(player));
        context.setPacketHandled(true);
    }

    /**
     * A missing entity, one of another type, a non-living one or one too far away all give the
     * same configure_missing reply. canConfigureEncounter is only asked after those checks pass.
     */
    private void apply(ServerPlayer player) {
        var entity = player.m_284548_().m_6815_(entityId);
        if (!(entity instanceof NoeaEncounterEntity noea)
                || !noea.m_6084_()
                || player.m_20280_(noea) > MAX_DISTANCE_SQUARED) {
            player.m_213846_(Component.m_237115_("dialogue.noeabosses.noea.configure_missing")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        if (!noea.canConfigureEncounter()) {
            player.m_213846_(Component
                    .m_237115_("dialogue.noeabosses.noea.configure_blocked")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        noea.applyEncounterConfiguration(power, strength, maxHealth, true);
        // The reply reads the values back from the entity rather than from the packet. Locale.US
        // grouping means 1234567 prints as 1,234,567, and strength and health are rounded first,
        // so 12.6 shows as 13.
        NumberFormat n = NumberFormat.getIntegerInstance(Locale.US);
        player.m_213846_(Component
                .m_237110_("dialogue.noeabosses.noea.configure_saved",
                        n.format(noea.getConfiguredPower()),
                        n.format(Math.round(noea.getConfiguredStrength())),
                        n.format(Math.round(noea.getConfiguredMaxHealth())))
                .m_130940_(ChatFormatting.DARK_AQUA));
    }
}
