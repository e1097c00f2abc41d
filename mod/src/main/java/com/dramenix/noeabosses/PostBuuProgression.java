/*
 * Gates a fixed set of form groups behind completion of the saga quest keyed by buu_saga and 35.
 * gated and locked answer whether a group may be used, require refuses with a chat message
 * rate-limited by explain, and a per-tick handler clears any gated active or selected form of a
 * player who has not finished the quest, then explains and syncs.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Keeps post-Saga escalation families dormant until Majin Buu is actually finished. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class PostBuuProgression {
    public static final Set<String> FAMILIES = Set.of("godforms", "godkienhancement", "ultrainstinct",
            "ultraego", "frostgodforms", "friezabiodata", "piccolobiodata", "pureprogress",
            "divinerose", "beastforms");

    /**
     * Case-insensitive membership; null or unknown groups are never gated.
     */
    public static boolean gated(String group) {
        return group != null && FAMILIES.contains(group.toLowerCase(Locale.ROOT));
    }

    /**
     * Null stats or quest data count as not complete, so missing data keeps the families locked.
     */
    public static boolean complete(StatsData stats) {
        return stats != null && stats.getPlayerQuestData() != null
                && stats.getPlayerQuestData().isQuestCompleted(PlayerQuestData.sagaQuestKey("buu_saga", 35));
    }

    /**
     * A player without the stats capability is treated as not complete.
     */
    public static boolean complete(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(PostBuuProgression::complete).orElse(false);
    }

    /** Fighter sheets are never locked; otherwise gated families stay locked until the saga is done. */
    public static boolean locked(StatsData stats, String group) {
        // Ungated groups short-circuit first, so the sheet and quest checks run only for gated
        // groups.
        return gated(group) && !SparkingFighterFormPolicy.isFighterSheet(stats) && !complete(stats);
    }

    public static boolean require(ServerPlayer player) {
        if (complete(player)) return true;
        explain(player);
        return false;
    }

    public static void explain(ServerPlayer player) {
        long now = player.m_284548_().m_46467_(); CompoundTag data = player.getPersistentData();
        long previous = data.m_128454_("NoeaBuuGateMessage");
        // Sends when no timestamp exists, when the clock went backwards, or after 60 or more
        // ticks; with previous 100 it sends again at 160 but not at 159.
        if (!data.m_128441_("NoeaBuuGateMessage") || now < previous || now - previous >= 60) {
            player.m_213846_(Component.m_237113_("Complete the Majin Buu saga before learning or using divine, Ultra, Golden, Orange, Black or Beast forms."));
            data.m_128356_("NoeaBuuGateMessage", now);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Fires for both tick phases of every server player, so reconcile must stay cheap when
        // nothing is gated.
        if (event.player instanceof ServerPlayer player) reconcile(player);
    }

    /** Clears gated active and selected forms while the saga is unfinished. */
    public static void reconcile(ServerPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || stats.getCharacter() == null) return;
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        // Returns early when none of the four groups is gated or the saga is complete, so explain
        // and sync run only when something is cleared.
        if (!gated(character.getActiveFormGroup()) && !gated(character.getActiveStackFormGroup())
                && !gated(character.getSelectedFormGroup()) && !gated(character.getSelectedStackFormGroup())
                || complete(stats)) return;
        if (gated(character.getActiveFormGroup())) character.clearActiveForm(player);
        if (gated(character.getActiveStackFormGroup())) character.clearActiveStackForm(player);
        // Group and form are blanked together so no selection is left without its group.
        if (gated(character.getSelectedFormGroup())) { character.setSelectedFormGroup(""); character.setSelectedForm(""); }
        if (gated(character.getSelectedStackFormGroup())) { character.setSelectedStackFormGroup(""); character.setSelectedStackForm(""); }
        // The message is rate-limited by explain, while WaifuWishEvents.sync runs on every pass
        // that cleared something.
        explain(player); WaifuWishEvents.sync(player);
    }

    private PostBuuProgression() {}
}
