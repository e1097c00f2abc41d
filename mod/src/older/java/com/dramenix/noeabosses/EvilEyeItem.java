/*
 * Installs the demon evil eye when a player uses this item. Only the server acts, and only for a
 * living non-spectator player whose race is demon. Use is refused while a lockout is running or
 * once the eye is installed. A successful use sets the flag in `V090Data`, saves it, syncs it to
 * the client, uses up one item, and plays a sound and particles.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class EvilEyeItem extends Item {
    public EvilEyeItem(Properties properties) { super(properties); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // On the client the use reports success and does nothing else; the server makes every
        // decision.
        if (level.f_46443_) return InteractionResultHolder.m_19092_(stack, true);
        if (!(player instanceof ServerPlayer serverPlayer) || !serverPlayer.m_6084_() || serverPlayer.m_5833_()) {
            return InteractionResultHolder.m_19100_(stack);
        }
        boolean demon = StatsProvider.get(StatsCapability.INSTANCE, serverPlayer)
                .map(s -> "demon".equalsIgnoreCase(s.getCharacter().getRace()))
                .orElse(false);
        if (!demon) {
            serverPlayer.m_213846_(Component.m_237115_("message.noeabosses.evil_eye.demon_only").m_130940_(ChatFormatting.RED));
            return InteractionResultHolder.m_19100_(stack);
        }

        V090Data data = V090Data.getOrMigrate(serverPlayer);
        // Lockout times are measured in server game ticks.
        long now = serverPlayer.f_8924_.m_129783_().m_46467_();
        if (now < data.demonEvilEyeLockoutEnd) {
            // Rounds up to whole seconds, with a minimum of 1. For example, 21 ticks left gives
            // (21 + 19) / 20 = 2 seconds.
            long secondsLeft = Math.max(1L, (data.demonEvilEyeLockoutEnd - now + 19L) / 20L);
            serverPlayer.m_213846_(Component.m_237110_("message.noeabosses.evil_eye.locked_out", secondsLeft)
                    .m_130940_(ChatFormatting.RED));
            return InteractionResultHolder.m_19100_(stack);
        }
        // An eye that is already installed leaves the item in the stack.
        if (data.demonEvilEye) {
            serverPlayer.m_213846_(Component.m_237115_("message.noeabosses.evil_eye.already_installed")
                    .m_130940_(ChatFormatting.YELLOW));
            return InteractionResultHolder.m_19100_(stack);
        }

        data.demonEvilEye = true;
        // Clearing the lockout here means an old lockout end cannot block the newly installed eye.
        data.demonEvilEyeLockoutEnd = 0L;
        // The data is saved before the sync, so the client receives the stored state.
        V090Data.save(serverPlayer, data);
        V090Network.sync(serverPlayer, data);
        // The item is not used up while that ability flag is set.
        if (!serverPlayer.m_150110_().f_35937_) stack.m_41774_(1);
        // A 20-tick cooldown on this item guards against repeated uses.
        serverPlayer.m_36335_().m_41524_(this, 20);
        level.m_5594_(null, serverPlayer.m_20183_(), SoundEvents.f_11736_,
                SoundSource.PLAYERS, 0.9F, 0.72F);
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123799_, serverPlayer.m_20185_(), serverPlayer.m_20188_(),
                    serverPlayer.m_20189_(), 28, 0.45D, 0.75D, 0.45D, 0.015D);
        }
        serverPlayer.m_213846_(Component.m_237115_("message.noeabosses.evil_eye.installed")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        return InteractionResultHolder.m_19092_(stack, false);
    }
}
