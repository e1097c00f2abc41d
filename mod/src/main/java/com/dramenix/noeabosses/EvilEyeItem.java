/*
 * A usable item that installs the demon Evil Eye flag in a Glind-race server player's V090Data.
 * All work happens on the server after a fixed order of refusals: dead or spectating players, data
 * that cannot be written, a non-Glind race, an active lockout, or an eye that is already
 * installed. On success it clears the lockout, then saves and syncs the data. It consumes one item
 * unless the player is in creative instabuild mode, applies a 20-tick item cooldown, plays effects
 * and reconciles the eye selection.
 */
package com.dramenix.noeabosses;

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
    public EvilEyeItem(Properties properties){super(properties);}

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand){
        // The client returns success without changing anything; the server path below makes every
        // change.
        ItemStack stack=player.m_21120_(hand); if(level.f_46443_) return InteractionResultHolder.m_19092_(stack,true);
        if(!(player instanceof ServerPlayer serverPlayer)||!serverPlayer.m_6084_()||serverPlayer.m_5833_()) return InteractionResultHolder.m_19100_(stack);
        if(!V090Data.writable(serverPlayer)||!EyeCoexistence.writableSelection(serverPlayer)) return InteractionResultHolder.m_19100_(stack);
        if(!GlindRace.includes(serverPlayer)){serverPlayer.m_213846_(Component.m_237115_("message.noeabosses.evil_eye.demon_only").m_130940_(ChatFormatting.RED));return InteractionResultHolder.m_19100_(stack);}
        V090Data data=V090Data.getOrMigrate(serverPlayer); long current=serverPlayer.f_8924_.m_129783_().m_46467_();
        // Remaining ticks are rounded up to whole seconds with a minimum of one; for example, 21
        // ticks left gives (21+19)/20 = 2 seconds.
        if(current<data.demonEvilEyeLockoutEnd){long seconds=Math.max(1,(data.demonEvilEyeLockoutEnd-current+19)/20);serverPlayer.m_213846_(Component.m_237110_("message.noeabosses.evil_eye.locked_out",seconds).m_130940_(ChatFormatting.RED));return InteractionResultHolder.m_19100_(stack);}
        if(data.demonEvilEye){serverPlayer.m_213846_(Component.m_237115_("message.noeabosses.evil_eye.already_installed").m_130940_(ChatFormatting.YELLOW));return InteractionResultHolder.m_19100_(stack);}
        // The lockout end is reset to 0 and the data saved before the network sync, so the client
        // receives the persisted values.
        data.demonEvilEye=true; data.demonEvilEyeLockoutEnd=0; V090Data.save(serverPlayer,data); V090Network.sync(serverPlayer,data);
        if(!serverPlayer.m_150110_().f_35937_) stack.m_41774_(1); serverPlayer.m_36335_().m_41524_(this,20);
        level.m_5594_(null,serverPlayer.m_20183_(),SoundEvents.f_11736_,SoundSource.PLAYERS,.9f,.72f);
        if(level instanceof ServerLevel serverLevel) serverLevel.m_8767_(ParticleTypes.f_123799_,serverPlayer.m_20185_(),serverPlayer.m_20188_(),serverPlayer.m_20189_(),28,.45,.75,.45,.015);
        // Selection is reconciled only after demonEvilEye is true and saved, so it sees the
        // installed eye.
        serverPlayer.m_213846_(Component.m_237115_("message.noeabosses.evil_eye.installed").m_130940_(ChatFormatting.LIGHT_PURPLE)); EyeCoexistence.reconcileSelection(serverPlayer); return InteractionResultHolder.m_19092_(stack,false);
    }
}
