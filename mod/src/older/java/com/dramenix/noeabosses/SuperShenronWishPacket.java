/*
 * Carries a wish choice for a Super Shenron entity from the client to the server, written as
 * entityId then wish. handle queues the work, which checks the sender, the wish range, the entity,
 * its owner, its distance and the ledger before acting. Wish 4 opens body options and -1 sends the
 * dragon away. Wishes 0 to 3 pass a cooldown and an item check, then try to grant a reward. Only a
 * granted reward starts the cooldown and the ball respawn, consumes the token and marks the wish
 * granted.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.SuperShenronEntity;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record SuperShenronWishPacket(int entityId, int wish) {
    /**
     * Reads the fields in the same order encode writes them, and the two must stay in step.
     */
    public SuperShenronWishPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130242_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId); buffer.m_130130_(wish);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is fetched outside the queued task and checked for null inside it.
        ServerPlayer player = context.getSender();
        context.enqueueWork(() -> {
            // Valid wishes are -1..4. Any other value is dropped with no message.
            if (player == null || wish < -1 || wish > 4) return;
            Entity entity = player.m_284548_().m_6815_(entityId);
            if (!(entity instanceof SuperShenronEntity shenron) || shenron.hasGrantedWish()
                    || shenron.isDeparting() || !shenron.isOwner(player.m_20148_())
                    || player.m_20280_(shenron) > 320D * 320D) return;
            // If the ledger already lists this dragon's UUID as spent, the dragon is only flagged
            // as granted and no reward is given.
            if (BodySwapLedger.spent(player.f_8924_, shenron.m_20148_())) {
                shenron.markWishGranted();
                return;
            }
            // Wish 4 is handled before the cooldown and item checks. A player who fails
            // BodySwapService.caster gets the wish menu back and spends nothing.
            if (wish == 4) {
                if (BodySwapService.caster(player)) DeepSpaceNetwork.bodyOptions(player, entityId);
                else {
                    player.m_213846_(Component.m_237113_(
                            "This body wish requires an unfused Glind in base form. Your wish has not been spent."));
                    DeepSpaceNetwork.openSuperShenronWishes(player, entityId);
                }
                return;
            }
            // Departure also bypasses the cooldown and the spend.
            if (wish == -1) { shenron.beginDeparture(); return; }
            // This runs before canSpendWish, so a player stopped by enforce never reaches the item
            // check.
            if (!WishCooldowns.enforce(player, WishCooldowns.Dragon.SUPER_SHENRON)) return;
            if (!shenron.canSpendWish(player)) {
                player.m_213846_(Component.m_237113_(
                        "Keep the summoning item in your inventory until your wish is granted."));
                DeepSpaceNetwork.openSuperShenronWishes(player, entityId);
                return;
            }

            // Each branch yields whether the reward went through. Wish 1 fails when
            // ReleaseCapEvents.grant returns false, and wish 3 always succeeds because give always
            // returns true.
            boolean granted = switch (wish) {
                case 0 -> { DivineImmortalityEvents.grantImmortality(player);
                    player.m_213846_(Component.m_237115_("message.noeabosses.super_shenron.wish.immortality_granted"));
                    yield true; }
                case 1 -> { boolean unlocked = ReleaseCapEvents.grant(player);
                    if (unlocked) player.m_213846_(Component.m_237115_("message.noeabosses.super_shenron.wish.release_cap_granted"));
                    yield unlocked; }
                case 2 -> DevToolEvents.grantDivineMastery(player);
                case 3 -> give(player, new ItemStack(WaifuItems.WAIFU_WISH.get()),
                        "message.noeabosses.super_shenron.wish.waifu_granted");
                default -> false;
            };
            // On failure nothing is consumed and the menu reopens. This reopen uses
            // shenron.m_19879_(), while the earlier ones reuse the packet's entityId.
            if (!granted) {
                player.m_213846_(Component.m_237113_(
                        "That wish could not be granted. Please choose again; your wish has not been spent."));
                DeepSpaceNetwork.openSuperShenronWishes(player, shenron.m_19879_());
                return;
            }
            // After a grant, the order is cooldown, respawn timer, token, then the granted flag.
            // The flag makes later packets for this dragon stop at the hasGrantedWish check.
            WishCooldowns.begin(player, WishCooldowns.Dragon.SUPER_SHENRON);
            DeepSpaceSavedData.get(player.m_284548_()).startSuperDragonBallRespawn(player.m_284548_().m_46467_());
            shenron.consumeReservedToken(player);
            shenron.markWishGranted();
            player.m_284548_().m_8767_(ParticleTypes.f_123810_, shenron.m_20185_(),
                    shenron.m_20186_() + shenron.m_20206_() * 0.5D, shenron.m_20189_(),
                    72, 30.0D, 30.0D, 10.0D, 0.12D);
            player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11894_,
                    SoundSource.AMBIENT, 5.0F, 0.72F);
        });
        context.setPacketHandled(true);
    }

    private static boolean give(ServerPlayer player, ItemStack stack, String key) {
        // When player.m_36356_ returns false the stack is passed to player.m_36176_ instead.
        // Either way the message is sent and the result is true.
        if (!player.m_36356_(stack)) player.m_36176_(stack, false);
        player.m_213846_(Component.m_237115_(key));
        return true;
    }
}
