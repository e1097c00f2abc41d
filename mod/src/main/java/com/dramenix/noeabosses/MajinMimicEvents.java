/*
 * Watches each server player of the majin race and, when a saiyan player within range is
 * transformed or charging, grants a one-time lesson that unlocks the mimicforms skill, with a
 * second lesson when that saiyan's form reads as SSJ3. Each lesson is recorded three ways: an
 * entity tag, a boolean in the PlayerPersisted compound of the player's persistent data, and an
 * advancement. hasLearned and hasAdvancedLesson treat any one of the three records as proof and
 * then write the other two, so every check also restores missing records. Clone and login handlers
 * carry the records to the new entity and register the skill again.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lets Majin copy Saiyan power-up forms after witnessing them.
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class MajinMimicEvents {
    /**
     * Entity tag names for the base and SSJ3 lessons, added by persistLesson and
     * persistAdvancedLesson and read by hasLearned and hasAdvancedLesson.
     */
    public static final String LEARNED_TAG = "noeabosses.majin_mimic_learned";
    public static final String SSJ3_LEARNED_TAG = "noeabosses.majin_mimic_ssj3_learned";
    /**
     * Boolean keys kept inside the PlayerPersisted sub-compound of the player's persistent data, a
     * second record of each lesson.
     */
    private static final String LEARNED_DATA = "NoeaMajinMimicLearned";
    private static final String SSJ3_LEARNED_DATA = "NoeaMajinMimicSsj3Learned";
    /**
     * Advancement ids looked up on the server; when no advancement with the id is loaded, the
     * check helpers report false and the award helpers do nothing, leaving tags and data as the
     * only records.
     */
    private static final ResourceLocation ADVANCEMENT = ResourceLocation.fromNamespaceAndPath("noeabosses", "witnessed_saiyan_power");
    private static final ResourceLocation SSJ3_ADVANCEMENT = ResourceLocation.fromNamespaceAndPath("noeabosses", "witnessed_saiyan_power_3");

    private MajinMimicEvents() {
    }

    @SubscribeEvent
    public static void observePowerUps(TickEvent.PlayerTickEvent event) {
        // Acts only in the END phase, so the check runs once per tick rather than also in the
        // START phase.
        if (event.phase != TickEvent.Phase.END) return;
        // Only scan for nearby Saiyans every 10 ticks
        if (!(event.player instanceof ServerPlayer majin) || majin.f_19797_ % 10 != 0) return;

        // orElse(null) leaves a missing capability to isRace, whose false result also guards the
        // stats dereferences on the following lines.
        StatsData majinStats = StatsProvider.get(StatsCapability.INSTANCE, majin).orElse(null);
        if (!isRace(majinStats, "majin")) return;
        // Revokes mimicforms when the skill has a level but no lesson is recorded, e.g. level 2
        // with no tag, data or advancement drops to 0; an active form from the mimicforms group is
        // cleared as well, and stats are synced so the client sees the change.
        if (!hasLearned(majin) && majinStats.getSkills().getSkillLevel("mimicforms") > 0) {
            majinStats.getSkills().setSkillLevel("mimicforms", 0);
            if ("mimicforms".equalsIgnoreCase(majinStats.getCharacter().getActiveFormGroup())) {
                majinStats.getCharacter().clearActiveForm();
            }
            NetworkHandler.sendToPlayer(new StatsSyncS2C(majin), majin);
        }
        // Read once before the scan; both calls may also write back missing records as a side
        // effect.
        boolean learnedBase = hasLearned(majin);
        boolean learnedSsj3 = hasAdvancedLesson(majin);
        // Both lessons are already known, so the nearby-player search is skipped.
        if (learnedBase && learnedSsj3) return;

        // Searches server players inside the majin's bounding box grown by 32 blocks on each side,
        // excluding the majin itself; at most one lesson is granted per scan because each grant is
        // followed by a return.
        for (ServerPlayer candidate : majin.m_284548_().m_6443_(ServerPlayer.class,
                majin.m_20191_().m_82400_(32.0D), player -> player != majin)) {
            StatsData saiyanStats = StatsProvider.get(StatsCapability.INSTANCE, candidate).orElse(null);
            if (!isRace(saiyanStats, "saiyan")) continue;
            boolean transformed = saiyanStats.getCharacter().hasActiveForm();
            boolean poweringUp = saiyanStats.getStatus().isActionCharging();
            if (!transformed && !poweringUp) continue;
            // SSJ3 is checked before the base lesson, and grantAdvancedLesson grants the base
            // lesson first when it is missing, so one witnessed SSJ3 saiyan can teach both.
            if (isSsj3(saiyanStats)) {
                grantAdvancedLesson(majin, candidate.m_7755_().getString());
                return;
            }
            // A form other than SSJ3 teaches only the base lesson; once that is learned, the loop
            // keeps looking for an SSJ3 saiyan.
            if (!learnedBase) {
                grantLesson(majin, candidate.m_7755_().getString());
                return;
            }
        }
    }

    /**
     * Grants the base lesson once to a majin: records it, registers mimicforms with the value 2,
     * awards the advancement, syncs stats and sends a chat message naming the teacher. Non-majin
     * players and repeat calls return before any change.
     */
    public static void grantLesson(ServerPlayer player, String teacher) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (!isRace(stats, "majin")) return;
        if (hasLearned(player)) return;
        // The lesson is recorded before the skill is registered, so later hasLearned checks,
        // including the revoke step in observePowerUps, see it.
        persistLesson(player);
        stats.getSkills().registerDefaultSkill("mimicforms", 2);
        awardLessonAdvancement(player);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        player.m_213846_(Component.m_237113_("You copied " + teacher + "'s Saiyan power-up! Super Majin can now be purchased with TP.")
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
    }

    /**
     * Follows the same flow as grantLesson for the SSJ3 lesson; when the base lesson is missing it
     * is granted first, so the player then receives two syncs and two messages.
     */
    public static void grantAdvancedLesson(ServerPlayer player, String teacher) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (!isRace(stats, "majin") || hasAdvancedLesson(player)) return;
        if (!hasLearned(player)) grantLesson(player, teacher);
        persistAdvancedLesson(player);
        // Registers the same mimicforms skill with the same value as the base lesson; the SSJ3
        // lesson adds only its own records and message here.
        stats.getSkills().registerDefaultSkill("mimicforms", 2);
        awardAdvancedAdvancement(player);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        player.m_213846_(Component.m_237113_("You copied " + teacher + "'s Super Saiyan 3 power! Extra Super Majin can now be purchased after mastering Super Majin.")
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
    }

    /**
     * True if the tag, the persisted boolean or the completed advancement is present; on true it
     * rewrites the tag and the boolean and awards the advancement, so a player who lost one record
     * regains it at the next check.
     */
    public static boolean hasLearned(ServerPlayer player) {
        // Reading a missing PlayerPersisted compound yields an empty one whose boolean reads
        // false, so a new player is not treated as learned.
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        boolean learned = player.m_19880_().contains(LEARNED_TAG)
                || persisted.m_128471_(LEARNED_DATA)
                || hasLessonAdvancement(player);
        if (learned) {
            persistLesson(player);
            awardLessonAdvancement(player);
        }
        return learned;
    }

    /**
     * Mirrors hasLearned for the SSJ3 lesson, with the same restoration of records on true.
     */
    public static boolean hasAdvancedLesson(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        boolean learned = player.m_19880_().contains(SSJ3_LEARNED_TAG)
                || persisted.m_128471_(SSJ3_LEARNED_DATA)
                || hasAdvancedAdvancement(player);
        if (learned) {
            persistAdvancedLesson(player);
            awardAdvancedAdvancement(player);
        }
        return learned;
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!(event.getOriginal() instanceof ServerPlayer original)
                || !(event.getEntity() instanceof ServerPlayer replacement)) {
            return;
        }
        if (hasLearned(original)) {
            persistLesson(replacement);
            awardLessonAdvancement(replacement);
        }
        if (hasAdvancedLesson(original)) {
            persistAdvancedLesson(replacement);
            awardAdvancedAdvancement(replacement);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // On login, a majin who has learned the base lesson gets mimicforms registered again with
        // the value 2.
        if (hasLearned(player)) {
            StatsProvider.get(StatsCapability.INSTANCE, player)
                    .ifPresent(stats -> stats.getSkills().registerDefaultSkill("mimicforms", 2));
        }
        // Called only for its side effect of restoring the SSJ3 records; the result is not needed.
        hasAdvancedLesson(player);
    }

    /**
     * Adds the entity tag and sets the persisted boolean. The PlayerPersisted compound is put back
     * into the root because reading a missing one returns a new empty compound that is not yet
     * attached.
     */
    private static void persistLesson(ServerPlayer player) {
        player.m_20049_(LEARNED_TAG);
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        persisted.m_128379_(LEARNED_DATA, true);
        root.m_128365_("PlayerPersisted", persisted);
    }

    /**
     * Performs the same two writes as persistLesson, using the SSJ3 keys.
     */
    private static void persistAdvancedLesson(ServerPlayer player) {
        player.m_20049_(SSJ3_LEARNED_TAG);
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        persisted.m_128379_(SSJ3_LEARNED_DATA, true);
        root.m_128365_("PlayerPersisted", persisted);
    }

    /**
     * True only when the advancement is loaded and the player's progress on it is done.
     */
    private static boolean hasLessonAdvancement(ServerPlayer player) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(ADVANCEMENT);
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    /**
     * Awards the criterion named witnessed_saiyan_power, and is skipped when the advancement id is
     * not loaded.
     */
    private static void awardLessonAdvancement(ServerPlayer player) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(ADVANCEMENT);
        if (advancement != null) player.m_8960_().m_135988_(advancement, "witnessed_saiyan_power");
    }

    private static boolean hasAdvancedAdvancement(ServerPlayer player) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(SSJ3_ADVANCEMENT);
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    private static void awardAdvancedAdvancement(ServerPlayer player) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(SSJ3_ADVANCEMENT);
        if (advancement != null) player.m_8960_().m_135988_(advancement, "witnessed_saiyan_power_3");
    }

    /**
     * Joins the active form group and form, lowercases them with Locale.ROOT and strips
     * underscores, hyphens and spaces before matching; e.g. group Super_Saiyan and form Super
     * Saiyan 3 become supersaiyansupersaiyan3, which contains supersaiyan3.
     */
    private static boolean isSsj3(StatsData stats) {
        if (stats == null || stats.getCharacter() == null || !stats.getCharacter().hasActiveForm()) return false;
        String normalized = (stats.getCharacter().getActiveFormGroup() + " "
                + stats.getCharacter().getActiveForm()).toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
        return normalized.contains("ssj3") || normalized.contains("supersaiyan3");
    }

    /**
     * Case-insensitive race match that is false for missing stats or character, so callers may
     * dereference stats after a true result.
     */
    private static boolean isRace(StatsData stats, String race) {
        return stats != null
                && stats.getCharacter() != null
                && race.equalsIgnoreCase(stats.getCharacter().getRace());
    }
}
