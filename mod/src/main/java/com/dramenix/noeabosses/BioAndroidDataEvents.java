/*
 * Grants and enforces two one-time bio data unlocks for players whose stats race is bioandroid.
 * Each unlock is recorded twice: as an entity tag and as a boolean under a PlayerPersisted
 * compound in the player's persistent data. Either record counts as unlocked. grant writes both
 * records and raises the matching skill, while enforceWishLocks rechecks every 20 ticks, zeroing
 * skills and clearing the active form group when the data is missing. Both paths send StatsSyncS2C
 * after a change.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class BioAndroidDataEvents {
    public static final String FRIEZA_DATA_TAG = "noeabosses.bioandroid_frieza_data";
    public static final String PICCOLO_DATA_TAG = "noeabosses.bioandroid_piccolo_data";
    private static final String PERSISTED_DATA = "PlayerPersisted";
    private static final String FRIEZA_DATA_KEY = "NoeaBioAndroidFriezaData";
    private static final String PICCOLO_DATA_KEY = "NoeaBioAndroidPiccoloData";
    private BioAndroidDataEvents() {}

    /**
     * Returns true only on a new grant; every false path returns before any tag, flag or skill is
     * written.
     */
    public static boolean grant(ServerPlayer player, boolean frieza) {
        if (!PostBuuProgression.require(player)) return false;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || stats.getCharacter() == null
            || !"bioandroid".equalsIgnoreCase(stats.getCharacter().getRace())) {
            player.m_213846_(Component.m_237113_("Only a Bio-Android can assimilate this modern bio data."));
            return false;
        }
        if (hasData(player, frieza)) {
            player.m_213846_(Component.m_237113_("You have already assimilated this bio data. The wish was not consumed."));
            return false;
        }
        String tag = frieza ? FRIEZA_DATA_TAG : PICCOLO_DATA_TAG;
        String dataKey = frieza ? FRIEZA_DATA_KEY : PICCOLO_DATA_KEY;
        // Both records are written, and hasData treats either one as proof.
        player.m_20049_(tag);
        persisted(player).m_128379_(dataKey, true);
        String skill = frieza ? "friezabiodata" : "piccolobiodata";
        stats.getSkills().registerDefaultSkill(skill, 2);
        // Only the Frieza skill is raised to level 1 here; the Piccolo skill is registered and
        // left at its current level.
        if (frieza && stats.getSkills().getSkillLevel(skill) < 1) {
            stats.getSkills().setSkillLevel(skill, 1);
        }
        sync(player);
        player.m_213846_(Component.m_237113_(frieza
            ? "Modern Frieza bio data assimilated. Golden Bio-Android is unlocked; Black can now be purchased with TP."
            : "Modern Piccolo bio data assimilated. Orange Bio-Android can now be purchased, followed by Orange Giant."));
        return true;
    }

    public static boolean hasFriezaData(ServerPlayer player) {
        return hasData(player, true);
    }

    public static boolean hasPiccoloData(ServerPlayer player) {
        return hasData(player, false);
    }

    /**
     * Called from enforceWishLocks every 20 ticks, so a player holding only one record gets the
     * other filled in at the next check.
     */
    private static boolean hasData(ServerPlayer player, boolean frieza) {
        String tag = frieza ? FRIEZA_DATA_TAG : PICCOLO_DATA_TAG;
        String dataKey = frieza ? FRIEZA_DATA_KEY : PICCOLO_DATA_KEY;
        boolean unlocked = player.m_19880_().contains(tag)
            || persisted(player).m_128471_(dataKey);
        if (unlocked) {
            // Keep the tag and the persisted flag in sync
            player.m_20049_(tag);
            persisted(player).m_128379_(dataKey, true);
        }
        return unlocked;
    }

    /**
     * Creates the PlayerPersisted compound on first use, so callers reading or writing flags never
     * face a missing compound.
     */
    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128425_(PERSISTED_DATA, 10)) {
            root.m_128365_(PERSISTED_DATA, new CompoundTag());
        }
        return root.m_128469_(PERSISTED_DATA);
    }

    @SubscribeEvent
    public static void enforceWishLocks(TickEvent.PlayerTickEvent event) {
        // Runs on the server, at the end of the tick, only when player.f_19797_ is a multiple of
        // 20.
        if (event.phase != TickEvent.Phase.END
            || !(event.player instanceof ServerPlayer player)
            || player.f_19797_ % 20 != 0) {
            return;
        }

        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || stats.getCharacter() == null
            || !"bioandroid".equalsIgnoreCase(stats.getCharacter().getRace())) {
            return;
        }

        // changed gates the sync, so a packet goes out only when a skill level or the active form
        // was altered.
        boolean changed = false;
        boolean hasFriezaData = hasFriezaData(player);
        boolean hasPiccoloData = hasPiccoloData(player);
        // Skills are registered only for data the player holds.
        if (hasFriezaData) stats.getSkills().registerDefaultSkill("friezabiodata", 2);
        if (hasPiccoloData) stats.getSkills().registerDefaultSkill("piccolobiodata", 2);
        int frieza = stats.getSkills().getSkillLevel("friezabiodata");
        // The Frieza skill is held at zero without the data and at least 1 with it; level 0 with
        // data becomes 1, and level 2 without data becomes 0.
        if (!hasFriezaData && frieza > 0) {
            stats.getSkills().setSkillLevel("friezabiodata", 0);
            changed = true;
        } else if (hasFriezaData && frieza < 1) {
            stats.getSkills().setSkillLevel("friezabiodata", 1);
            changed = true;
        }
        // The Piccolo skill is only forced down, never raised here, so a player with the data
        // keeps its current level.
        if (!hasPiccoloData && stats.getSkills().getSkillLevel("piccolobiodata") > 0) {
            stats.getSkills().setSkillLevel("piccolobiodata", 0);
            changed = true;
        }
        var character = stats.getCharacter();
        String activeGroup = character.getActiveFormGroup();
        // An active form group tied to missing data is cleared; group names are compared
        // case-insensitively.
        if (("friezabiodata".equalsIgnoreCase(activeGroup) && !hasFriezaData)
            || ("piccolobiodata".equalsIgnoreCase(activeGroup) && !hasPiccoloData)) {
            character.clearActiveForm();
            changed = true;
        }
        if (changed) sync(player);
    }

    /**
     * Sends a StatsSyncS2C built from the player to that same player only.
     */
    private static void sync(ServerPlayer player) {
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
    }
}
