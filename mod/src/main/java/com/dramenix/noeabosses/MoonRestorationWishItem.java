/*
 * Defines an item that brings back the home moon, either when a player uses it or on its own while
 * a player carries it and that moon is destroyed. Both paths go through restore. restore first
 * asks the saved deep-space data to restore the moon and does nothing more if that fails. On
 * success it rebuilds the home system in the space level, sends the moon state to clients and
 * shows a visual effect to players in space or on Earth at night. It then takes one item, unless
 * the player's ability flag is set, and plays a sound and a gold chat message.
 */
package com.dramenix.noeabosses;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Wish item that restores Earth's destroyed Moon when used, or automatically while carried. */
public final class MoonRestorationWishItem extends Item {
    public MoonRestorationWishItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            return restore(serverPlayer, stack) ? InteractionResultHolder.m_19096_(stack) : InteractionResultHolder.m_19100_(stack);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        if (level.f_46443_ || !(entity instanceof ServerPlayer player)
                || !DeepSpaceSavedData.get(player.m_284548_()).isPlanetDestroyed(DeepSpaceTravel.HOME_MOON_ID)) {
            return;
        }
        restore(player, stack);
    }

    private static boolean restore(ServerPlayer serverPlayer, ItemStack stack) {
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(serverPlayer.m_284548_());
        // A false result stops here, so the stack is not consumed and no effects or message are
        // sent.
        if (!saved.restorePlanet(DeepSpaceTravel.HOME_MOON_ID)) {
            return false;
        }
        ServerLevel space = serverPlayer.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
        // If the space level cannot be found, the saved state is still restored but the home
        // system is not rebuilt.
        if (space != null) {
            DeepSpaceEvents.ensureHomeSystem(space);
        }
        DeepSpaceNetwork.broadcastMoonState(serverPlayer.f_8924_, false);
        // Players in space or on Earth at night get to see the Moon return
        for (ServerPlayer viewer : serverPlayer.f_8924_.m_6846_().m_11314_()) {
            boolean watching = viewer.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)
                    || (viewer.m_9236_().m_46472_() == Level.f_46428_
                    && viewer.m_284548_().m_46462_());
            if (watching) {
                // Viewers in space see the effect at the home moon's fixed coordinates; the rest
                // get a point built from their own position and view, using the literal factors 1,
                // 0, 1, 400 and 220.
                DeepSpaceNetwork.visualEffect(viewer, 0,
                        viewer.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)
                        ? new Vec3(DeepSpaceTravel.HOME_MOON_X, DeepSpaceTravel.HOME_MOON_Y, DeepSpaceTravel.HOME_MOON_Z)
                        : viewer.m_146892_().m_82549_(viewer.m_20154_().m_82542_(1, 0, 1).m_82541_()
                        .m_82490_(400)).m_82520_(0, 220, 0), 1F);
            }
        }
        // The stack shrinks only when the ability flag f_35937_ is false.
        if (!serverPlayer.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        serverPlayer.m_284548_().m_5594_(null, serverPlayer.m_20183_(),
                SoundEvents.f_11736_, SoundSource.PLAYERS, 2.5F, 0.72F);
        serverPlayer.m_5661_(Component.m_237113_(
                "Your wish restored Earth's Moon to orbit - wildlife, weather and crops return to normal!")
                .m_130940_(ChatFormatting.GOLD), false);
        return true;
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }
}
