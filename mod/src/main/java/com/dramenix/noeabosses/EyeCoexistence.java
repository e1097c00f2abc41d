/*
 * Decides which eye takes effect when a player has the Noea Evil Eye installed and may also wear
 * the native Demon Eye in the head_tech curio slot, and pauses or resumes the Noea overload to
 * match. On every server tick, reconcileSelection compares the wanted state with a Paused flag.
 * That flag sits in a versioned NBT compound under PlayerPersisted, and only on a change does the
 * code rewrite the record, save V090Data and sync. writableSelection checks the record's shape and
 * is called before every write here and in the transform service, so a malformed record freezes
 * Evil Eye changes instead of being overwritten.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.util.CuriosUtil;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class EyeCoexistence {
    public static final String PAUSE_KEY = "NoeaDmz22EyePause";

    /**
     * Looks only at the first head_tech stack for the demon_eye slot and compares it with the
     * native Demon Eye item; a null player gives false.
     */
    public static boolean nativeEquipped(Player player) {
        return player != null
                && CuriosUtil.getFirstStackForItem(player, "head_tech", "demon_eye").m_150930_((Item) MainItems.DEMON_EYE.get());
    }

    /** The installed Noea eye is active only while no native Demon Eye is worn. */
    public static boolean noeaActive(boolean installed, boolean nativeEquipped) {
        return installed && !nativeEquipped;
    }

    /**
     * Active means the eye is installed, the body is Glind and no native eye is worn; a null
     * record counts as inactive.
     */
    public static boolean noeaActive(Player player, V090Data data) {
        return data != null && data.demonEvilEye && GlindRace.includes(player) && !nativeEquipped(player);
    }

    /**
     * HIGHEST priority settles the pause state before lower-priority END-phase handlers, such as
     * the overload countdown, read it in the same tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            reconcileSelection(player);
        }
    }

    public static void reconcileSelection(ServerPlayer player) {
        if (!V090Data.writable(player) || !writableSelection(player)) return;
        V090Data data = V090Data.getOrMigrate(player);
        var root = player.getPersistentData();
        var persistent = root.m_128469_("PlayerPersisted");
        var pause = persistent.m_128469_(PAUSE_KEY);
        // A record with an unknown schema is left untouched; an empty compound counts as no record
        // yet.
        if (!pause.m_128456_() && pause.m_128451_("Schema") != 1) return;
        boolean eligibleBody = GlindRace.includes(player);
        // Pausing is wanted when the eye is installed and either the body is not Glind or the
        // native eye is worn. Example: installed, Glind and native eye worn gives true; removing
        // the native eye gives false, which triggers a resume.
        boolean selected = data.demonEvilEye && (!eligibleBody || nativeEquipped(player));
        // With no transition nothing is written, so the steady state costs no saves or packets. A
        // missing Paused reads as false, so an uninstalled eye with no record does nothing.
        if (selected == pause.m_128471_("Paused")) return;

        long now = player.f_8924_.m_129783_().m_46467_();
        if (selected) {
            // The update works on a copy that is written back at the end.
            pause = pause.m_6426_();
            pause.m_128405_("Schema", 1);
            pause.m_128379_("Paused", true);
            pause.m_128356_("Started", now);
            pause.m_128356_("OriginalOverloadEnd", data.demonEvilEyeOverloadEnd);
            // Stores the time left, at least 1 tick so a running overload is never recorded as
            // none. Example: an end at 5000 with now at 4400 stores 600.
            pause.m_128356_("RemainingOverload", data.demonEvilEyeOverloadEnd <= 0L
                    ? 0L : Math.max(1L, data.demonEvilEyeOverloadEnd - now));
            // Clearing the end stops the countdown while the eye is paused.
            data.demonEvilEyeOverloadEnd = 0L;
            player.m_213846_(Component.m_237113_(eligibleBody
                    ? "Native Demon Eye selected. Your installed Evil Eye form and power are paused; unequip the Demon Eye to resume them."
                    : "Your Noea Evil Eye form and power are stored until you have an eligible Glind body.")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        } else {
            if (pause.m_128451_("Schema") != 1) return;
            pause = pause.m_6426_();
            long remaining = Math.max(0L, pause.m_128454_("RemainingOverload"));
            // Restarts the countdown only if the eye is still installed, time was stored and no
            // overload is running, capped at the full 1200-tick window. Example: 600 stored ticks
            // at tick 9000 give an end of 9600.
            if (data.demonEvilEye && remaining > 0L && data.demonEvilEyeOverloadEnd <= 0L) {
                data.demonEvilEyeOverloadEnd = now + Math.min(remaining, EvilEyeTransformService.OVERLOAD_TICKS);
            }
            // Started, OriginalOverloadEnd and RemainingOverload keep their paused values; Resumed
            // is added.
            pause.m_128379_("Paused", false);
            pause.m_128356_("Resumed", now);
            if (data.demonEvilEye) {
                player.m_213846_(Component.m_237113_(
                        "Noea Evil Eye resumed with its stored form and power.").m_130940_(ChatFormatting.LIGHT_PURPLE));
            }
        }
        // Both nested compounds are stored back explicitly, so a newly created record ends up
        // attached to the player's data.
        persistent.m_128365_(PAUSE_KEY, pause);
        root.m_128365_("PlayerPersisted", persistent);
        V090Data.save(player, data);
        player.m_6210_();
        V090Network.sync(player, data);
    }

    /**
     * Returns true when no record exists. Otherwise PlayerPersisted and the record must be
     * compounds and Schema an int equal to 1. Paused must be a byte of 0 or 1, the three time
     * fields non-negative longs, and Resumed, if present, a non-negative long. The numbers 10, 3,
     * 1 and 4 are the standard NBT tag type ids for compound, int, byte and long.
     */
    public static boolean writableSelection(Player player) {
        var root = player.getPersistentData();
        if (root.m_128441_("PlayerPersisted") && !root.m_128425_("PlayerPersisted", 10)) return false;
        var persistent = root.m_128469_("PlayerPersisted");
        if (!persistent.m_128441_(PAUSE_KEY)) return true;
        if (!persistent.m_128425_(PAUSE_KEY, 10)) return false;
        var pause = persistent.m_128469_(PAUSE_KEY);
        if (!pause.m_128425_("Schema", 3) || pause.m_128451_("Schema") != 1
                || !pause.m_128425_("Paused", 1)) return false;
        byte paused = pause.m_128445_("Paused");
        if (paused != 0 && paused != 1) return false;
        for (String field : new String[]{"Started", "OriginalOverloadEnd", "RemainingOverload"}) {
            if (!pause.m_128425_(field, 4) || pause.m_128454_(field) < 0L) return false;
        }
        return !pause.m_128441_("Resumed")
                || (pause.m_128425_("Resumed", 4) && pause.m_128454_("Resumed") >= 0L);
    }

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        // Only the two eye items get extra lines; every other stack's tooltip is left as it was.
        if (event.getItemStack().m_150930_((Item) MainItems.DEMON_EYE.get())) {
            event.getToolTip().add(Component
                    .m_237113_("Equipping selects the native Demon Eye; installed Noea Evil Eye progress pauses.")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
            event.getToolTip().add(Component.m_237113_("Unequip to resume the Noea Eye. Neither item is converted.")
                    .m_130940_(ChatFormatting.GRAY));
        } else if (event.getItemStack().m_150930_((Item) WaifuItems.EVIL_THIRD_EYE.get())) {
            event.getToolTip().add(Component
                    .m_237113_("Permanent Noea installation for Glind and legacy Demons, with its own stored power and forms.")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
            event.getToolTip().add(Component
                    .m_237113_("A worn native Demon Eye pauses this path; unequip it to resume.")
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    private EyeCoexistence() {
    }
}
