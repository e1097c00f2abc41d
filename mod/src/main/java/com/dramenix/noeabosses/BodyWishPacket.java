/*
 * Client request to spend a Super Shenron wish on a body, carrying the dragon's entity id and an
 * optional target UUID. On the server it checks the dragon and caster, applies the wish cooldown,
 * then calls BodySwapService.grant. On failure it tells the caster and reopens the wish menu.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.SuperShenronEntity;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public record BodyWishPacket(int dragon, UUID target) {
    /**
     * A boolean flag comes before the UUID, which is written only when a target is set; a null
     * target asks for the fresh Saiyan body.
     */
    public BodyWishPacket(FriendlyByteBuf buffer) { this(buffer.m_130242_(), buffer.readBoolean() ? buffer.m_130259_() : null); }
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.dragon); buffer.writeBoolean(this.target != null); if (this.target != null) buffer.m_130077_(this.target);
    }
    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer caster = context.getSender(); if (caster == null) return;
            Entity entity = caster.m_284548_().m_6815_(this.dragon);
            // Silently ignored unless the entity is this caster's Super Shenron, not yet granted,
            // not departing and within 320 squared (102,400).
            if (!(entity instanceof SuperShenronEntity shenron) || shenron.hasGrantedWish() || shenron.isDeparting()
                    || !shenron.isOwner(caster.m_20148_()) || caster.m_20280_(shenron) > 320.0 * 320.0) return;
            // If the ledger already records this dragon's wish as spent, only the granted mark is
            // restored; no cooldown or second grant runs.
            if (BodySwapLedger.spent(caster.f_8924_, shenron.m_20148_())) { shenron.markWishGranted(); return; }
            if (!WishCooldowns.enforce(caster, WishCooldowns.Dragon.SUPER_SHENRON)) return;
            ServerPlayer target = this.target == null ? null : caster.f_8924_.m_6846_().m_11259_(this.target);
            // A named target that cannot be found counts as failure, never as a request for the
            // fresh body.
            if (this.target != null && target == null || !BodySwapService.grant(caster, target, shenron)) {
                caster.m_213846_(Component.m_237113_("The body wish is unavailable. Check race, base form, fusion, server settings, range and consent. Your wish has not been spent."));
                DeepSpaceNetwork.openSuperShenronWishes(caster, this.dragon);
            }
        });
        context.setPacketHandled(true);
    }
}
