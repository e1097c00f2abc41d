/*
 * Defines an item that stores a scope range in its stack tag under RANGE_TAG. When m_7203_ runs
 * with level.f_46443_ false, it moves the stored range to the next entry of RANGES, shows the new
 * label to the player and plays a sound. getRange reads the value back for both the cycle and the
 * tooltip, and rangeLabel turns a range into text, where zero means automatic range.
 */
package com.dramenix.noeabosses;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class SuperDragonBallRadarItem extends Item {
    /**
     * Ranges in blocks, listed in cycle order. 0 stands for the AUTO setting.
     */
    private static final int[] RANGES = {0, 1000, 4000, 16000, 40000};
    public static final String RANGE_TAG = "SuperDragonRadarRange";

    public SuperDragonBallRadarItem(Properties properties) { super(properties); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_) {
            // getRange already maps stray stored values to 0, so current is always found in the
            // loop. The modulo wraps 40000 back to 0.
            int current = getRange(stack);
            int next = RANGES[0];
            for (int i = 0; i < RANGES.length; i++) {
                if (RANGES[i] == current) { next = RANGES[(i + 1) % RANGES.length]; break; }
            }
            stack.m_41784_().m_128405_(RANGE_TAG, next);
            player.m_5661_(rangeLabel(next), true);
            player.m_5496_(SoundEvents.f_12215_.get(), 0.8F, 1.6F);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.noeabosses.super_dragon_ball_radar.tooltip").m_130940_(ChatFormatting.GRAY));
        tooltip.add(rangeLabel(getRange(stack)).m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237113_("Right-click: scope zoom / AUTO").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("Tracks the nearest unrecovered ball across Deep Space.").m_130940_(ChatFormatting.GRAY));
    }

    @Override public boolean m_5812_(ItemStack stack) { return false; }

    public static int getRange(ItemStack stack) {
        // A stack with no tag, or with a stored value outside RANGES such as 2500, reads as 0, so
        // the next use starts the cycle again from 1000.
        int stored = stack.m_41782_() ? stack.m_41783_().m_128451_(RANGE_TAG) : 0;
        for (int range : RANGES) if (range == stored) return range;
        return RANGES[0];
    }

    private static MutableComponent rangeLabel(int range) {
        // Integer division gives the label in thousands: 16000 shows as 16 km and 1000 as 1 km.
        return range == 0 ? Component.m_237113_("Scope: AUTO range")
                : Component.m_237113_("Scope: " + (range / 1000) + " km (long-range guidance stays active)");
    }
}
