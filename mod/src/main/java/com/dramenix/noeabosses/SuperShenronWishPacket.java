/*
 * Carries a wish choice for one dragon entity from client to server and applies it there. The
 * handler runs on the server thread. It checks the sender, the wish range, the target entity,
 * ownership and distance. It then handles the body wish (4) and departure (-1) directly, or tries
 * to grant wishes 0 to 3. Cooldown, dragon-ball respawn, token use and the granted mark happen
 * only after a successful grant.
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
import net.minecraftforge.network.NetworkEvent;

public record SuperShenronWishPacket(int entityId, int wish) {
    /**
     * Reads the two varints in the same order encode writes them.
     */
    public SuperShenronWishPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130242_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.m_130130_(wish);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Taken on the network thread; it is null when no player sent the packet.
        ServerPlayer player = context.getSender();
        context.enqueueWork(() -> {
            // Only -1 through 4 are accepted.
            if (player == null || wish < -1 || wish > 4) return;
            // Silently ignored if the entity is not a SuperShenronEntity in the player's level,
            // has already granted or is leaving, is not the player's own, or is over 320 blocks
            // away. Squared distances are compared, so no square root is needed.
            if (!(player.m_284548_().m_6815_(entityId) instanceof SuperShenronEntity shenron)
                    || shenron.hasGrantedWish() || shenron.isDeparting()
                    || !shenron.isOwner(player.m_20148_()) || player.m_20280_(shenron) > 320.0D * 320.0D) return;
            // A wish already recorded in BodySwapLedger closes this dragon with no new reward.
            if (BodySwapLedger.spent(player.f_8924_, shenron.m_20148_())) {
                shenron.markWishGranted();
                return;
            }
            // The body wish goes to its own option screen. It touches neither cooldown nor token,
            // and an ineligible player gets the wish screen again.
            if (wish == 4) {
                if (BodySwapService.caster(player)) DeepSpaceNetwork.bodyOptions(player, entityId);
                else {
                    player.m_213846_(Component.m_237113_("This body wish requires an unfused Glind in base form. Your wish has not been spent."));
                    DeepSpaceNetwork.openSuperShenronWishes(player, entityId);
                }
                return;
            }
            // Departure is handled before the cooldown check, so a dragon can always be dismissed.
            if (wish == -1) {
                shenron.beginDeparture();
                return;
            }
            // Cooldown applies only to wishes 0 to 3.
            if (!WishCooldowns.enforce(player, WishCooldowns.Dragon.SUPER_SHENRON)) return;
            if (!shenron.canSpendWish(player)) {
                player.m_213846_(Component.m_237113_("Keep the summoning item in your inventory until your wish is granted."));
                DeepSpaceNetwork.openSuperShenronWishes(player, entityId);
                return;
            }
            // false leaves the wish open. 0 and 3 always succeed; 1 and 2 return whatever their
            // grant call reports.
            boolean granted = switch (wish) {
                case 0 -> {
                    DivineImmortalityEvents.grantImmortality(player);
                    player.m_213846_(Component.m_237110_(
                            "message.noeabosses.super_shenron.wish.immortality_granted",
                            3, 10));
                    yield true;
                }
                case 1 -> {
                    boolean release = ReleaseCapEvents.grant(player);
                    if (release) player.m_213846_(Component.m_237115_(
                            "message.noeabosses.super_shenron.wish.release_cap_granted"));
                    yield release;
                }
                case 2 -> DevToolEvents.grantDivineMastery(player);
                case 3 -> give(player, new net.minecraft.world.item.ItemStack(
                                WaifuItems.WAIFU_WISH.get()),
                        "message.noeabosses.super_shenron.wish.waifu_granted");
                default -> false;
            };
            // Reopens the wish screen so the player can pick another wish, with nothing spent.
            if (!granted) {
                player.m_213846_(Component.m_237113_(
                        "That wish could not be granted. Please choose again; your wish has not been spent."));
                DeepSpaceNetwork.openSuperShenronWishes(player, shenron.m_19879_());
                return;
            }
            // All bookkeeping runs after a successful grant, so a failure earlier spends no
            // cooldown or token.
            WishCooldowns.begin(player, WishCooldowns.Dragon.SUPER_SHENRON);
            DeepSpaceSavedData.get(player.m_284548_())
                    .startSuperDragonBallRespawn(player.m_284548_().m_46467_());
            shenron.consumeReservedToken(player);
            shenron.markWishGranted();
            player.m_284548_().m_8767_(ParticleTypes.f_123810_,
                    shenron.m_20185_(), shenron.m_20186_() + shenron.m_20206_() * 0.5D, shenron.m_20189_(),
                    72, 30.0D, 30.0D, 10.0D, 0.12D);
            player.m_284548_().m_5594_(null, player.m_20183_(),
                    SoundEvents.f_11894_, SoundSource.AMBIENT, 5.0F, 0.72F);
        });
        // Marked handled right away, before the queued work runs.
        context.setPacketHandled(true);
    }

    private static boolean give(ServerPlayer player, net.minecraft.world.item.ItemStack stack,
                                String messageKey) {
        // If the stack cannot go into the inventory it is dropped instead; either way the wish
        // counts as granted.
        if (!player.m_36356_(stack)) player.m_36176_(stack, false);
        player.m_213846_(Component.m_237115_(messageKey));
        return true;
    }
}
