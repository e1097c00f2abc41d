/*
 * Defines an item that, when used by a server player, gives its stack a random wish token, passes
 * the token to DeepSpaceCommands.summonShenron and applies a 200-tick cooldown when the returned
 * id is positive. If BodySwapLedger reports the stored token as spent, the use shrinks the stack
 * by one and summons nothing.
 */
package com.dramenix.noeabosses;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class SuperShenronSummoningItem extends Item {
    public SuperShenronSummoningItem(Properties properties) { super(properties); }

    @Override public boolean m_5812_(ItemStack stack) { return true; }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            String token = stack.m_41784_().m_128461_("NoeaWishToken");
            // This check runs before any token is created, so a stack with no token never takes
            // the spent path.
            if (!token.isEmpty() && BodySwapLedger.spentToken(serverPlayer.f_8924_, token)) {
                stack.m_41774_(1);
                return InteractionResultHolder.m_19100_(stack);
            }
            if (token.isEmpty()) {
                token = UUID.randomUUID().toString();
                stack.m_41784_().m_128359_("NoeaWishToken", token);
            }
            // When serverPlayer.m_150110_().f_35937_ is set, an empty string is passed in place of
            // the token, although the token has still been written to the stack.
            int id = DeepSpaceCommands.summonShenron(serverPlayer,
                    serverPlayer.m_150110_().f_35937_ ? "" : token);
            if (id > 0) serverPlayer.m_36335_().m_41524_(this, 200);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
