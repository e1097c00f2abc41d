/*
 * Tracks Saiyan rare traits and awakening progress in a per-player profile tag kept in
 * RareTraitsSavedData, and mirrors the awakening level into V090Data for the client. profile
 * lazily builds that tag from forms used before. birth rolls rare traits once. blocked gates god
 * forms by awakening level, and complete applies a transformation, turning it into an awakening or
 * mythic reveal where eligible and counting heart strain. A 20-tick player handler applies gift
 * removal, mutant state and heart-disease drain. Strain history lives only in memory, in two
 * static maps keyed by player UUID.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.extras.UsedForms;
import com.dragonminez.common.util.TransformationsHelper;
import com.dragonminez.server.util.MutantManager;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class SaiyanAwakeningService {
    /**
     * Tick stamps of recent unmastered SSJ transformations per player; cleared on logout, cure,
     * reset and server stop, and never saved.
     */
    private static final Map<UUID, ArrayDeque<Long>> STRAIN = new HashMap<>();
    /**
     * Tick of the last strain risk roll per player; an absent entry counts as -6000, so the
     * cooldown never holds back the first roll at a non-negative time.
     */
    private static final Map<UUID, Long> LAST_RISK = new HashMap<>();

    private SaiyanAwakeningService() {}

    public static boolean saiyan(StatsData stats) { return stats != null && "saiyan".equals(stats.getCharacter().getRaceName()); }
    private static boolean fused(StatsData stats) {
        // Counts as fused when a fusion partner UUID is set or the policy data holds a non-empty
        // fusion session id.
        return stats.getStatus().getFusionPartnerUUID() != null || !DivineSaiyanPolicy.data(stats.getPlayer()).fusionSessionId.isEmpty();
    }

    /**
     * Initializes a profile only the first time it is read. Awakened becomes the highest
     * requirement among god forms used before and the active form. FirstSsj is set if SSJ was used
     * in either group or any awakening exists. The saved data is marked dirty so this is written
     * out.
     */
    public static CompoundTag profile(ServerPlayer player, StatsData stats) {
        RareTraitsSavedData world = RareTraitsSavedData.get(player.m_20194_());
        CompoundTag tag = world.profile(player.m_20148_());
        if (!tag.m_128471_("Initialized")) {
            tag.m_128379_("Initialized", true);
            UsedForms used = stats.getCharacter().getFormsUsedBefore();
            int level = 0;
            for (String f : used.getFormGroup("godforms")) level = Math.max(level, SaiyanAwakeningRules.required("godforms", f));
            level = Math.max(level, SaiyanAwakeningRules.required(stats.getCharacter().getActiveFormGroup(), stats.getCharacter().getActiveForm()));
            tag.m_128405_("Awakened", level);
            boolean first = used.getFormGroup("ssgrades").contains("supersaiyan") || used.getFormGroup("superforms").contains("supersaiyan");
            tag.m_128379_("FirstSsj", first || level > 0);
            world.m_77762_();
        }
        return tag;
    }

    /**
     * Rolls once per profile, because BirthRolled is set before any roll. Saiyans roll mutant at
     * 1% and the mythic claim at 0.05%. Heart disease rolls at 0.1% for any non-android, whatever
     * the race. Each roll also needs its world toggle enabled.
     */
    public static void birth(ServerPlayer player, StatsData stats) {
        RareTraitsSavedData world = RareTraitsSavedData.get(player.m_20194_());
        CompoundTag tag = profile(player, stats);
        if (tag.m_128471_("BirthRolled")) return;
        tag.m_128379_("BirthRolled", true);
        RandomSource random = player.m_20194_().m_129783_().m_213780_();
        if (saiyan(stats)) {
            if (world.enabled("mutant") && random.m_188500_() < SaiyanAwakeningRules.MUTANT_CHANCE) {
                tag.m_128379_("Mutant", true);
                MutantManager.grant(player, stats);
            }
            if (world.enabled("mythic") && random.m_188500_() < SaiyanAwakeningRules.MYTHIC_CHANCE) world.claimMythic(player.m_20148_());
        }
        if (world.enabled("heart") && !stats.getStatus().isAndroidUpgraded()
                && random.m_188500_() < SaiyanAwakeningRules.DISEASE_CHANCE) tag.m_128379_("Heart", true);
        world.m_77762_();
        sync(player, stats);
    }

    /**
     * Never blocks non-Saiyans, players without an entity, special-policy players or fused
     * players. On the server the world profile decides, and only while blue_requirements is on.
     * Elsewhere the synced V090Data copy decides. For example, Blue needs 1, so Awakened 0 blocks
     * it.
     */
    public static boolean blocked(StatsData stats, String group, String form) {
        if (!saiyan(stats) || stats.getPlayer() == null || DivineSaiyanPolicy.special(stats.getPlayer()) || fused(stats)) return false;
        int required = SaiyanAwakeningRules.required(group, form);
        if (required == 0) return false;
        if (stats.getPlayer() instanceof ServerPlayer player) {
            RareTraitsSavedData world = RareTraitsSavedData.get(player.m_20194_());
            return world.enabled("blue_requirements") && profile(player, stats).m_128451_("Awakened") < required;
        }
        V090Data data = DivineSaiyanPolicy.data(stats.getPlayer());
        return !data.saiyanRequirementsDisabled && data.saiyanAwakening < required;
    }

    /**
     * Throttled through a persistent game-time stamp, so at most one hint shows per 60 ticks. The
     * text depends on whether the form needs level 2.
     */
    public static void hint(ServerPlayer p, String form) {
        long now = p.m_20194_().m_129783_().m_46467_();
        if (p.getPersistentData().m_128441_("NoeaAwakeningHint") &&
                now - p.getPersistentData().m_128454_("NoeaAwakeningHint") < 60) return;
        p.getPersistentData().m_128356_("NoeaAwakeningHint", now);
        boolean evolved = SaiyanAwakeningRules.required("godforms", form) == 2;
        p.m_5661_(Component.m_237113_(evolved ? "Awaken Blue first, then select SSJ2 while in SSG or Blue and transform. Blue Evolved must be purchased; normal mastery requirements apply." : "Select SSJ while in Super Saiyan God and transform to awaken Blue. Blue must be purchased; normal mastery requirements apply."), true);
    }

    /**
     * Sets the chosen form, possibly replacing it first. Non-Saiyans, fused players and
     * special-policy players get the form unchanged and skip every profile update. For others, a
     * mythic reveal takes precedence over an awakening.
     */
    public static void complete(ServerPlayer player, StatsData stats, String group, String form) {
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        if (!saiyan(stats) || fused(stats) || DivineSaiyanPolicy.special(player)) {
            character.setActiveForm(group, form);
            return;
        }
        RareTraitsSavedData world = RareTraitsSavedData.get(player.m_20194_());
        CompoundTag tag = profile(player, stats);
        int tier = SaiyanAwakeningRules.superTier(group, form);
        boolean mastered = "supersaiyanmastered".equals(form);
        // Reads the form active before the switch, so this must run before setActiveForm below.
        // Otherwise the old form would already be the new one.
        int awakened = SaiyanAwakeningRules.awakening(character.getActiveFormGroup(), character.getActiveForm(),
                group, form, stats.getSkills().getSkillLevel("godforms"), tag.m_128451_("Awakened"));
        String target = awakened == 2 ? SaiyanAwakeningRules.EVOLVED : SaiyanAwakeningRules.BLUE;
        // An awakening only applies when the target god form (Blue or Blue Evolved) is among the
        // player's unlocked Saiyan god forms.
        boolean targetEligible = awakened > 0 && TransformationsHelper.getUnlockedForms(stats, "saiyan", "godforms")
                .stream().anyMatch(f -> target.equals(f.getName()));
        String notice = null;
        // The first tier-1 transformation of a mythic owner becomes SSG. If the player lacks the
        // god skill, it is registered and set to level 1, and GiftedGod records that so RemoveGift
        // can later undo exactly this.
        if (tier == 1 && !tag.m_128471_("MythicRevealed") && world.enabled("mythic") && world.ownsMythic(player.m_20148_())) {
            if (stats.getSkills().getSkillLevel("godforms") < 1) {
                stats.getSkills().registerDefaultSkill("godforms", 4);
                stats.getSkills().setSkillLevel("godforms", 1);
                tag.m_128379_("GiftedGod", true);
            }
            tag.m_128379_("MythicRevealed", true);
            group = "godforms"; form = SaiyanAwakeningRules.GOD;
            notice = "You are the Super Saiyan God of myth! Your first Super Saiyan awakening has become Super Saiyan God. SSG is permanently unlocked.";
        } else if (targetEligible) {
            // Awakened only rises; a level-1 awakening never lowers a stored 2.
            tag.m_128405_("Awakened", Math.max(awakened, tag.m_128451_("Awakened")));
            group = "godforms"; form = target;
            notice = awakened == 2 ? "You combined Super Saiyan 2 with God Ki: Blue Evolved awakened!" : "You combined Super Saiyan with God Ki: Super Saiyan Blue awakened!";
        }
        if (tier == 1) {
            tag.m_128379_("FirstSsj", true);
            // Mastered SSJ is tier 1 but never adds strain.
            if (!mastered) strain(player, stats, tag, world);
        }
        character.setActiveForm(group, form);
        // A replaced form is also recorded as used and as the selected form, so the awakening
        // persists in the character data.
        if (notice != null) {
            character.getFormsUsedBefore().putForm(group, form);
            character.setSelectedFormGroup(group);
            character.setSelectedForm(form);
            player.m_213846_(Component.m_237113_(notice));
        }
        world.m_77762_();
        sync(player, stats);
    }

    /**
     * Skips when heart is off, the player already has heart disease, or either player-state check
     * holds. It clears history once SSJ mastery reaches the configured max, or 100 if no config is
     * found.
     */
    private static void strain(ServerPlayer p, StatsData stats, CompoundTag tag, RareTraitsSavedData world) {
        if (!world.enabled("heart") || tag.m_128471_("Heart") || p.m_7500_() || p.m_5833_()) return;
        FormConfig.FormData form = ConfigManager.getForm("saiyan", "ssgrades", "supersaiyan");
        double maximum = form == null ? 100.0 : form.getMaxMastery().doubleValue();
        if (stats.getCharacter().getFormMasteries().getMastery("ssgrades", "supersaiyan") >= maximum) {
            STRAIN.remove(p.m_20148_());
            return;
        }
        long now = p.m_20194_().m_129783_().m_46467_();
        ArrayDeque<Long> entries = STRAIN.computeIfAbsent(p.m_20148_(), ignored -> new ArrayDeque<>());
        // Keep only transformations from the last 1200 ticks
        while (!entries.isEmpty() && now - entries.peekFirst() > 1200) entries.removeFirst();
        entries.addLast(now);
        // Needs 8 entries inside the window and at least 6000 ticks since the last roll. For
        // example, an 8th transform at tick 10000 with the last roll at 3000 passes, since 7000 ≥
        // 6000.
        if (entries.size() < 8 || now - LAST_RISK.getOrDefault(p.m_20148_(), -6000L) < 6000) return;
        // History is cleared and the roll time is stored before rolling, so the next roll needs 8
        // fresh transformations and the cooldown again.
        entries.clear();
        LAST_RISK.put(p.m_20148_(), now);
        // 5% chance of heart disease; otherwise only a warning.
        if (p.m_217043_().m_188500_() < 0.05) {
            tag.m_128379_("Heart", true);
            p.m_213846_(Component.m_237113_("Repeated unmastered Super Saiyan transformations strained your heart. Charging Ki now hurts; heart medicine can cure it."));
        } else p.m_5661_(Component.m_237113_("Your heart is straining. Rest between unmastered Super Saiyan transformations."), true);
    }

    /**
     * Clamps Awakened to 0–2 before copying it, so the client never sees a value outside the range
     * the rules use.
     */
    public static void sync(ServerPlayer p, StatsData stats) {
        RareTraitsSavedData world = RareTraitsSavedData.get(p.m_20194_());
        CompoundTag tag = profile(p, stats);
        V090Data data = V090Data.get(p);
        data.saiyanAwakening = Math.max(0, Math.min(2, tag.m_128451_("Awakened")));
        data.saiyanRequirementsDisabled = !world.enabled("blue_requirements");
        V090Data.save(p, data);
        V090Network.sync(p, data);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Works every 20 ticks, once a character exists; stats come from BodySwapService.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p) || p.f_19797_ % 20 != 0) return;
        StatsData stats = BodySwapService.stats(p);
        if (stats == null || !stats.getStatus().isHasCreatedCharacter()) return;
        RareTraitsSavedData world = RareTraitsSavedData.get(p.m_20194_());
        CompoundTag tag = profile(p, stats);
        // Sets the birth flag without rolling, so a later birth call returns early for this
        // profile.
        if (!tag.m_128471_("BirthRolled")) {
            tag.m_128379_("BirthRolled", true);
            world.m_77762_();
        }
        // The tick counter equals 40 at most once, giving an early sync after join in addition to
        // the login sync.
        if (p.f_19797_ == 40) sync(p, stats);
        // Removes the god skill only if it is still at the gifted level 1, and clears god active
        // and selected forms. The three flags are cleared either way.
        if (tag.m_128471_("RemoveGift")) {
            if (tag.m_128471_("GiftedGod") && stats.getSkills().getSkillLevel("godforms") == 1) {
                stats.getSkills().setSkillLevel("godforms", 0);
                if ("godforms".equals(stats.getCharacter().getActiveFormGroup())) stats.getCharacter().clearActiveForm(p);
                if ("godforms".equals(stats.getCharacter().getSelectedFormGroup())) {
                    stats.getCharacter().setSelectedFormGroup(""); stats.getCharacter().setSelectedForm("");
                }
            }
            tag.m_128473_("RemoveGift"); tag.m_128379_("GiftedGod", false); tag.m_128379_("MythicRevealed", false);
            world.m_77762_(); BodySwapService.sync(p);
        }
        // Runs before the alive check, so disabling mutants in the world also strips the effect
        // from dead players.
        if (tag.m_128471_("Mutant") && !world.enabled("mutant")) RareTraitsCommands.applyMutant(p, false);
        if (!p.m_6084_() || !stats.getStatus().isAlive()) return;
        if (tag.m_128471_("Mutant") && world.enabled("mutant") && saiyan(stats)) RareTraitsCommands.applyMutant(p, true);
        if (p.m_7500_() || p.m_5833_()) return;
        // Drains health only while charging Ki. Androids and players with the noeabosses.immortal
        // tag are spared.
        if (world.enabled("heart") && tag.m_128471_("Heart") && stats.getStatus().isChargingKi()
                && !stats.getStatus().isAndroidUpgraded() && !p.m_19880_().contains("noeabosses.immortal")) {
            p.m_21153_(SaiyanAwakeningRules.diseaseHealth(p.m_21223_(), p.m_21233_()));
            p.m_5661_(Component.m_237113_("Heart disease: charging Ki is draining your health. Use heart medicine."), true);
        }
    }

    @SubscribeEvent
    public static void medicine(LivingEntityUseItemEvent.Finish event) {
        // Reads the profile directly without initializing it, and only clears the heart flag;
        // strain history is also dropped so old entries do not count again.
        if (!(event.getEntity() instanceof ServerPlayer p) || !event.getItem().m_150930_(MainItems.HEART_MEDICINE.get())) return;
        RareTraitsSavedData world = RareTraitsSavedData.get(p.m_20194_());
        CompoundTag tag = world.profile(p.m_20148_());
        if (tag.m_128471_("Heart")) {
            tag.m_128379_("Heart", false); world.m_77762_(); STRAIN.remove(p.m_20148_());
            p.m_213846_(Component.m_237113_("Your heart disease has been cured."));
        }
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        STRAIN.remove(event.getEntity().m_20148_()); LAST_RISK.remove(event.getEntity().m_20148_());
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && BodySwapService.stats(p) != null) sync(p, BodySwapService.stats(p));
    }

    /**
     * Zeroes the trait flags and releases any mythic claim. Initialized and BirthRolled stay set,
     * so the profile is not rebuilt from past forms and birth is not rerolled.
     */
    public static void reset(ServerPlayer p) {
        RareTraitsSavedData world = RareTraitsSavedData.get(p.m_20194_());
        CompoundTag tag = world.profile(p.m_20148_());
        tag.m_128405_("Awakened", 0); tag.m_128379_("FirstSsj", false); tag.m_128379_("Heart", false);
        tag.m_128379_("Mutant", false); tag.m_128379_("MythicRevealed", false); tag.m_128379_("GiftedGod", false);
        world.releaseMythic(p.m_20148_()); world.m_77762_(); STRAIN.remove(p.m_20148_());
    }

    @SubscribeEvent public static void stop(ServerStoppedEvent event) {
        STRAIN.clear(); LAST_RISK.clear();
    }
}
