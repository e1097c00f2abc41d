/*
 * Carries exploration history and the fractional TP remainder from the old player's persistent
 * data to its clone on the server side, without overwriting keys the clone already has.
 * explorationWritable and tpCarryWritable check that those keys hold well-formed values.
 */
package com.dramenix.noeabosses;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Keeps knowledge and a player's fractional travel budget with the living character. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class PlayerHistoryPersistence {
    private static final String[] EXPLORATION = {"NoeaExploreCells", "NoeaExploreX", "NoeaExploreZ"};
    public static final String TP_CARRY = "NoeaRealismTpRemainder";

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (!event.getEntity().m_9236_().m_5776_()) {
            copy(event.getOriginal().getPersistentData(), event.getEntity().getPersistentData());
        }
    }

    /** Exploration history is copied only when the clone has none of it; the travel remainder only when absent. */
    static void copy(CompoundTag original, CompoundTag destination) {
        // The three exploration keys move as one unit: if the clone has any of them, none are
        // copied, so a new cell list is never mixed with old coordinates.
        boolean initialized = false;
        for (String key : EXPLORATION) initialized |= destination.m_128441_(key);
        if (!initialized) {
            for (String key : EXPLORATION) copyAbsent(original, destination, key);
        }
        // The TP remainder is copied regardless of exploration state.
        copyAbsent(original, destination, TP_CARRY);
    }

    /**
     * Absent source keys are skipped and an existing destination value always wins.
     */
    private static void copyAbsent(CompoundTag original, CompoundTag destination, String key) {
        Tag value = original.m_128423_(key);
        if (value != null && !destination.m_128441_(key)) destination.m_128365_(key, value.m_6426_());
    }

    /**
     * Absent keys are allowed; Cells must be a list that is empty or of strings with at most 128
     * entries, and X and Z must be numeric and finite.
     */
    static boolean explorationWritable(CompoundTag data) {
        // 8 is the string tag type, 99 matches any numeric tag
        if (data.m_128441_("NoeaExploreCells") && (!(data.m_128423_("NoeaExploreCells") instanceof ListTag values)
                || !values.isEmpty() && values.m_7264_() != 8 || values.size() > 128)) return false;
        for (String key : new String[]{"NoeaExploreX", "NoeaExploreZ"}) {
            if (data.m_128441_(key) && (!data.m_128425_(key, 99) || !Double.isFinite(data.m_128459_(key)))) return false;
        }
        return true;
    }

    static boolean tpCarryWritable(CompoundTag data) {
        // A present value must be numeric, finite and not negative, so 0.0 passes while -0.5 or
        // NaN fail.
        return !data.m_128441_(TP_CARRY) || data.m_128425_(TP_CARRY, 99) && Double.isFinite(data.m_128459_(TP_CARRY)) && data.m_128459_(TP_CARRY) >= 0.0D;
    }

    private PlayerHistoryPersistence() {}
}
