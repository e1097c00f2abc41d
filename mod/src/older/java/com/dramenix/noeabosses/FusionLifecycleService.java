/*
 * Runs every Fusion session on the server, from the first request through formation, the timed
 * active phase, splitting and recovery, for player pairs, virtual master partners and
 * five-contributor sessions. Entry points (the DMZ FusionEvent listener, the begin methods, split
 * requests and the login, logout, dimension and death events) validate participants, build a
 * Session of contributor snapshots, persist it in FusionSessionSavedData and mirror it into each
 * online player's V090Data through projectSession. The server tick handler then walks every saved
 * session: it drives staged cinematic commits, moves sessions to ACTIVE and WARNING, expires
 * timers, charges form penalties and runs the two-step split into RECOVERY. In-memory indexes
 * keyed by player or session id are rebuilt lazily from saved data and cleared on server stop,
 * while thread-locals mark the nested DMZ events that this class's own commit calls raise.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.FusionSessionSavedData.Session;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.hair.HairStrand;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.server.util.FusionLogic;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-owned lifecycle, validation, persistence, and recovery for all Fusion methods. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class FusionLifecycleService {
    /**
     * Bonus source keys passed to addBonusSplit; split and restoreParticipant remove every bonus
     * under these keys, so changing either string would leave bonuses from older saves behind.
     */
    private static final String FIVE_WAY_BONUS = "NoeaFiveWayFusion";
    private static final String VIRTUAL_FUSION_BONUS = "NoeaVirtualFusion";
    /**
     * Cap on boundedParty, the controller included; a larger party is cut to eight, and
     * validateFiveWay then rejects any count other than five.
     */
    private static final int MAX_PARTY_LOOKUP = 8;
    /**
     * Player UUID to session id for every contributor of every saved session. ensureIndex rebuilds
     * it from saved data once per server run, saveSession and index add to it, and removeSession
     * deletes only entries that still point at the removed session.
     */
    private static final Map<UUID, UUID> ACTIVE_BY_PLAYER = new HashMap<>();
    /**
     * Session ids whose controller-side skills, appearance and vitals have already been applied,
     * so the tick loop runs configureNative at most once per session; cleared on split,
     * cancellation and removal.
     */
    private static final Set<UUID> CONFIGURED = new HashSet<>();
    /**
     * Re-entry guard for split: a session id is present only while the recovery body runs, so a
     * nested split call for the same session returns at once.
     */
    private static final Set<UUID> SPLITTING = new HashSet<>();
    /**
     * Staged cinematic formations that have validated but not yet committed to DMZ, keyed by
     * session id. While a session has an entry here, the tick loop drives it through
     * advanceStagedFormation instead of the native-commit path, and logout, death or dimension
     * change cancel it rather than splitting.
     */
    private static final Map<UUID, ServerScene> PENDING_SCENES = new HashMap<>();
    /**
     * Session ids whose native commit has already been tried once; advanceStagedFormation reads it
     * so the policy can refuse a second commit for the same session.
     */
    private static final Set<UUID> COMMIT_ATTEMPTED = new HashSet<>();
    /**
     * Holds a session id only while performNativeCommit calls into FusionLogic on this thread;
     * nativeFusion sees it and lets the nested DMZ event through when it matches that pending
     * session, and cancels any other.
     */
    private static final ThreadLocal<UUID> NATIVE_CINEMATIC_COMMIT = new ThreadLocal<>();
    /**
     * Copy of the Force Potara payment, set only around the executePothala call in
     * executeForcePotara so that nativeFusion can record it in the ServerScene it captures on the
     * same thread.
     */
    private static final ThreadLocal<ItemStack> FORCE_POTARA_PAYMENT = new ThreadLocal<>();
    /**
     * True only during beginAcceptedPlayerArmBand; it stops nativeFusion from turning an accepted
     * two-player arm-band request into a five-way attempt when the controller's party has more
     * than two members.
     */
    private static final ThreadLocal<Boolean> EXPLICIT_TWO_PLAYER_BAND = ThreadLocal.withInitial(() -> false);
    /**
     * Formation length for methods without a scene timeline (80 ticks, four seconds at twenty
     * ticks per second). It also backdates a virtual session's formedAt and pads the five-way
     * FUSED effect.
     */
    public static final long FORMATION_TICKS = 80L;
    /**
     * Length of the split presentation handed to beginSplit; the split chat message promises three
     * seconds, which matches 60 ticks.
     */
    public static final long SPLIT_PRESENTATION_TICKS = 60L;
    /**
     * Whether ACTIVE_BY_PLAYER has been rebuilt from saved data; reset on server start and stop so
     * the next ensureIndex call reloads it.
     */
    private static boolean indexed;

    /**
     * Runs at HIGHEST priority so it sees DMZ's FusionEvent first. It chooses the method, admits
     * or cancels nested commit events and replays, turns large arm-band parties into a five-way
     * attempt, validates the pair, then saves and projects a FORMATION session. For methods with a
     * scene timeline it cancels DMZ's event and stages a cutscene whose cue commits later;
     * otherwise it lets DMZ commit now and the tick loop waits for the fused state.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void nativeFusion(DMZEvent.FusionEvent event) {
        if (event.isCanceled() || !(event.getTarget() instanceof ServerPlayer partner)) return;
        ServerPlayer controller = event.getInitiator();
        // Both players must belong to the same server instance before anything is indexed or
        // saved.
        if (controller == null || controller.f_8924_ != partner.f_8924_) return;
        // POTHALA events map to POTARA. Other events become ARM_BAND only when both players wear
        // the band; otherwise they are DANCE. So a dance between banded players is treated as an
        // arm-band fusion.
        FusionMethod method = event.getType() == DMZEvent.FusionEvent.FusionType.POTHALA
                ? FusionMethod.POTARA
                : FusionArmBandItem.isEquipped(controller) && FusionArmBandItem.isEquipped(partner)
                ? FusionMethod.ARM_BAND : FusionMethod.DANCE;
        // The partner's races are reset before FusionParticipantSnapshot.capture runs further
        // down, so the snapshot records the races the bridge restored.
        if (method == FusionMethod.ARM_BAND) ArmBandFusionBridge.restoreOriginalRaces(partner);
        ensureIndex(controller.f_8924_);
        // A non-null value means this event was raised by this class's own performNativeCommit. It
        // passes only if the pending session is still FORMATION with the same method and lists
        // both players; any other event raised during that commit is cancelled without a message.
        UUID committing = NATIVE_CINEMATIC_COMMIT.get();
        if (committing != null) {
            Session pending = FusionSessionSavedData.get(controller.m_284548_()).get(committing);
            if (pending != null
                    && pending.state() == FusionLifecycleState.FORMATION
                    && pending.method() == method
                    && pending.contributorUuids().contains(controller.m_20148_())
                    && pending.contributorUuids().contains(partner.m_20148_())) {
                return;
            }
            event.setCanceled(true);
            return;
        }
        // The same pair firing again while their staged scene is pending is a replay: the event is
        // cancelled without a message so the scene already running is not disturbed.
        UUID existing = ACTIVE_BY_PLAYER.get(controller.m_20148_());
        if (existing != null && existing.equals(ACTIVE_BY_PLAYER.get(partner.m_20148_()))) {
            Session replay = FusionSessionSavedData.get(controller.m_284548_()).get(existing);
            if (replay != null
                    && replay.state() == FusionLifecycleState.FORMATION
                    && replay.method() == method
                    && PENDING_SCENES.containsKey(existing)) {
                event.setCanceled(true);
                return;
            }
        }
        // Any other existing index entry for either player blocks a new session, so one player
        // never belongs to two sessions at once.
        if (existing != null || ACTIVE_BY_PLAYER.containsKey(partner.m_20148_())) {
            event.setCanceled(true);
            deny(controller, "Fusion request ignored: a participant already belongs to an active Fusion transaction.");
            return;
        }
        // A band fusion whose party has more than two members is handed to the five-way path.
        // DMZ's pair event is always cancelled here, whether the five-way validation passes or
        // fails.
        if (method == FusionMethod.ARM_BAND) {
            List<ServerPlayer> party = boundedParty(controller);
            if (party.size() > 2 && !EXPLICIT_TWO_PLAYER_BAND.get()) {
                Validation fiveWay = validateFiveWay(controller, party);
                event.setCanceled(true);
                if (!fiveWay.ok()) {
                    deny(controller, fiveWay.message());
                    return;
                }
                beginFiveWay(controller, party);
                return;
            }
        }
        Validation validation = validatePair(controller, partner, method);
        if (!validation.ok()) {
            event.setCanceled(true);
            deny(controller, validation.message());
            return;
        }
        // Only the two players are snapshotted and the session is never permanent on this path;
        // saving it also indexes both players, so later events for them hit the checks above.
        long now = controller.m_284548_().m_46467_();
        boolean permanent = false;
        List<FusionParticipantSnapshot> snapshots = List.of(
                FusionParticipantSnapshot.capture(controller),
                FusionParticipantSnapshot.capture(partner));
        Session session = committedSession(method, controller, snapshots, now, permanent);
        saveSession(controller.m_284548_(), session);
        projectSession(controller.f_8924_, session);
        // For scene methods the DMZ event is cancelled and nothing is fused yet: the captured
        // scene is kept in PENDING_SCENES and the START packet goes out; the tick loop commits at
        // the cue through performNativeCommit.
        if (FusionSceneTimeline.supports(method)) {
            event.setCanceled(true);
            ServerScene scene = ServerScene.capture(session, controller, partner, FORCE_POTARA_PAYMENT.get());
            PENDING_SCENES.put(session.id(), scene);
            V090Network.fusionScene(controller.f_8924_, scene.packet());
            controller.m_213846_(Component.m_237113_((method == FusionMethod.POTARA ? "Potara Fusion"
                            : method == FusionMethod.ARM_BAND ? "Arm Band Fusion" : "Fusion Dance")
                            + " validated. Server-owned formation started; hold consent and equipment until contact.")
                            .m_130940_(ChatFormatting.LIGHT_PURPLE));
        } else {
            // Without a scene the event continues to DMZ, so both players are dropped to base form
            // first; the tick loop then waits up to ten ticks for DMZ to mark both fused.
            forceBaseFormForCommit(controller, stats(controller));
            forceBaseFormForCommit(partner, stats(partner));
        }
    }

    /**
     * Builds a session already moved through REQUEST, CONSENT and VALIDATION into FORMATION. The
     * request key hashes only player UUIDs, sorted so either initiator gives the same key; NPC
     * snapshots are left out.
     */
    private static Session committedSession(
            FusionMethod method, ServerPlayer controller,
            List<FusionParticipantSnapshot> snapshots, long now, boolean permanent) {
        List<UUID> identities = snapshots.stream()
                .filter(snapshot -> !snapshot.npc())
                .map(FusionParticipantSnapshot::uuid)
                .sorted()
                .toList();
        // activeAt is the scene end offset for timeline methods, otherwise now plus 80. Example:
        // now 1000 without a timeline gives activeAt 1080 and endAt 1080 plus the method's default
        // duration; a permanent session gets Long.MAX_VALUE as endAt.
        long requestKey = stableRequestKey(method, identities, now);
        long activeAt = now + (FusionSceneTimeline.supports(method)
                ? FusionSceneTimeline.endOffset(method) : FORMATION_TICKS);
        long endAt = permanent ? Long.MAX_VALUE : activeAt + method.defaultDuration();
        Session session = new Session(UUID.randomUUID(), requestKey, FusionLifecycleState.REQUEST,
                method, controller.m_20148_(), snapshots, now, activeAt, endAt, permanent);
        session.transition(FusionLifecycleState.CONSENT);
        session.setConsent(consentLabel(method, snapshots.size()));
        session.transition(FusionLifecycleState.VALIDATION);
        session.transition(FusionLifecycleState.FORMATION);
        return session;
    }

    /**
     * Master fusion is refused unless the controller has the sparring wins that
     * MasterFusionService requires for that master; the master's UUID and display name then become
     * the virtual partner's identity.
     */
    public static boolean beginMaster(ServerPlayer controller, MastersEntity master,
            MasterFusionRecipes.Recipe recipe, FusionMethod method, boolean permanent) {
        if (controller == null || master == null
                || !MasterFusionService.requireSparringWins(controller, V090DialogueTracker.masterId(master))) {
            return false;
        }
        return beginVirtual(controller, master.m_20148_(), master.m_7755_().getString(), recipe,
                method, permanent, "player request + server-owned master acceptance");
    }

    /**
     * Creates a session with a non-player partner that skips formation entirely: it goes straight
     * to ACTIVE and is marked configured, so the tick loop neither waits for DMZ nor runs
     * configureNative. The partner exists only as an NPC snapshot whose tag holds recipe tints,
     * hair preset, gender, battle power and the VirtualStat derived from it. Returns false on any
     * null argument or when the controller already has a session.
     */
    public static boolean beginVirtual(ServerPlayer controller, UUID partnerUuid, String partnerName,
            MasterFusionRecipes.Recipe recipe, FusionMethod method, boolean permanent, String consent) {
        if (controller == null || partnerUuid == null || recipe == null || method == null) return false;
        ensureIndex(controller.f_8924_);
        if (ACTIVE_BY_PLAYER.containsKey(controller.m_20148_())) return false;
        CompoundTag appearance = new CompoundTag();
        appearance.m_128359_("Recipe", recipe.recipeId());
        appearance.m_128359_("FighterId", recipe.masterId());
        appearance.m_128359_("PartnerId", recipe.masterId());
        appearance.m_128405_("PrimaryTint", recipe.primaryTint());
        appearance.m_128405_("SecondaryTint", recipe.secondaryTint());
        appearance.m_128405_("HairTint", recipe.hairTint());
        appearance.m_128405_("EyeTint", recipe.eyeTint());
        appearance.m_128405_("SkinTint", recipe.skinTint());
        appearance.m_128405_("HairPreset", recipe.hairPreset());
        appearance.m_128359_("Gender", recipe.partnerGender());
        // The partner's battle power comes from the roster and falls back to the controller's own
        // power; VirtualStat is derived from that value and later drives applyVirtualFusionBonus.
        long partnerBattlePower = virtualPartnerBattlePower(controller, recipe);
        appearance.m_128356_("BattlePower", partnerBattlePower);
        appearance.m_128405_("VirtualStat", FusionStatPolicy.virtualStatFromBattlePower(partnerBattlePower));
        List<FusionParticipantSnapshot> snapshots = List.of(
                FusionParticipantSnapshot.capture(controller),
                FusionParticipantSnapshot.npc(partnerUuid,
                        partnerName == null || partnerName.isBlank() ? recipe.masterId() : partnerName,
                        recipe.partnerRace(), appearance));
        long now = controller.m_284548_().m_46467_();
        long end = permanent ? Long.MAX_VALUE : now + method.defaultDuration();
        // formedAt is backdated by FORMATION_TICKS and clamped at zero, activeAt is now, and end
        // is now plus the default duration, or Long.MAX_VALUE when permanent. Example: now 50
        // gives formedAt 0 and activeAt 50.
        Session session = new Session(UUID.randomUUID(),
                stableRequestKey(method, List.of(controller.m_20148_()), now), FusionLifecycleState.REQUEST,
                method, controller.m_20148_(), snapshots,
                Math.max(0L, now - FORMATION_TICKS), now, end, permanent);
        session.transition(FusionLifecycleState.CONSENT);
        session.setConsent(consent == null || consent.isBlank()
                ? "player request + server-owned virtual partner acceptance" : consent);
        session.transition(FusionLifecycleState.VALIDATION);
        session.transition(FusionLifecycleState.FORMATION);
        session.transition(FusionLifecycleState.ACTIVE);
        saveSession(controller.m_284548_(), session);
        // Marked configured because the controller-side setup below replaces configureNative for
        // virtual sessions.
        CONFIGURED.add(session.id());
        StatsData controllerStats = stats(controller);
        if (controllerStats != null) {
            forceBaseFormForCommit(controller, controllerStats);
            applyVirtualFusionBonus(controllerStats, snapshots.get(1), method);
            // Race form skills are registered at level zero; no maxima are copied.
            grantRaceForms(controllerStats,
                    FusionAppearancePolicy.distinctRaces(snapshots.stream()
                            .map(FusionLifecycleService::projectedRace).toList()), false);
            // Grants the skills and mastery minimums of the partner's profile, looked up by master
            // id, partner name and recipe id; unlike the race forms above, these are raised to
            // their listed levels.
            grantPartnerProfile(controllerStats, FusionPartnerProfile.resolve(
                    recipe.masterId(), partnerName, recipe.recipeId()));
            syncDmz(controller);
        }
        projectSession(controller.f_8924_, session);
        scheduleFusionFullRefill(controller);
        return true;
    }

    /** Charges a manually entered form against the active session's timer. */
    public static boolean chargeManualForm(ServerPlayer controller, String signature,
            long penalty) {
        ensureIndex(controller.f_8924_);
        UUID id = ACTIVE_BY_PLAYER.get(controller.m_20148_());
        Session session = id == null ? null : FusionSessionSavedData
                .get(controller.m_284548_()).get(id);
        if (session == null) return false;
        long now = controller.m_284548_().m_46467_();
        // When the form is not charged, the result is true only for permanent sessions, so callers
        // treat a permanent session as always allowing the form; an actual charge saves the data
        // and reprojects the new end time.
        if (!session.chargeForm(signature, now, penalty)) return session.permanent();
        FusionSessionSavedData.get(controller.m_284548_()).changed();
        projectSession(controller.f_8924_, session);
        return true;
    }

    /**
     * Only permanent sessions can be ended this way, and the split starts with the presentation
     * delay rather than immediate recovery.
     */
    public static boolean wishUnfuse(ServerPlayer player) {
        ensureIndex(player.f_8924_);
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        Session session = id == null ? null
                : FusionSessionSavedData.get(player.m_284548_()).get(id);
        if (session == null || !session.permanent()) return false;
        split(player.f_8924_, session, false,
                "Dragon wish unfused the permanent Potara bond");
        return true;
    }

    public static boolean beginExpertFiveWay(ServerPlayer controller) {
        ensureIndex(controller.f_8924_);
        List<ServerPlayer> party = boundedParty(controller);
        Validation validation = validateFiveWay(controller, party);
        if (validation.ok()) {
            // validateFiveWay does not consult the session index, so this loop rejects the request
            // when any of the five already belongs to a session.
            for (ServerPlayer participant : distinctPlayers(party)) {
                if (ACTIVE_BY_PLAYER.containsKey(participant.m_20148_())) {
                    validation = Validation.fail("Five-way validation failed for "
                            + participant.m_7755_().getString()
                            + ": participant already belongs to an active Fusion transaction.");
                    break;
                }
            }
        }
        if (!validation.ok()) {
            deny(controller, validation.message());
            return false;
        }
        beginFiveWay(controller, party);
        return true;
    }

    /**
     * The controller plus exactly four roster fighters become a five-way session in which only the
     * controller is a live player. It fails without a message on a null fighter or a repeated
     * normalized fighter id, and, outside the test preset, when the controller lacks the sparring
     * wins for any fighter.
     */
    public static boolean beginSoloExpertFiveWay(ServerPlayer controller,
            List<SparringRoster.Fighter> fighters, boolean testPreset) {
        if (controller == null || fighters == null || fighters.size() != 4) return false;
        ensureIndex(controller.f_8924_);
        if (ACTIVE_BY_PLAYER.containsKey(controller.m_20148_())) {
            deny(controller, "Five-way Ultra validation failed: the controller already belongs to an active Fusion transaction.");
            return false;
        }
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        ArrayList<FusionParticipantSnapshot> snapshots = new ArrayList<>();
        snapshots.add(FusionParticipantSnapshot.capture(controller));
        for (SparringRoster.Fighter fighter : fighters) {
            // ids.add returns false for a repeated normalized id, so the same fighter cannot
            // appear twice.
            if (fighter == null || !ids.add(V090Data.normalizeId(fighter.id()))) return false;
            if (!testPreset && !MasterFusionService.requireSparringWins(controller, fighter.id())) {
                return false;
            }
            MasterFusionRecipes.Recipe recipe = MasterFusionRecipes.forFighter(fighter);
            snapshots.add(virtualFiveWaySnapshot(fighter.id(), fighter.name(), fighter.battlePower(),
                    recipe, testPreset));
        }
        return commitSoloFiveWay(controller, snapshots, testPreset);
    }

    public static boolean beginDefaultTestFiveWay(ServerPlayer controller) {
        if (controller == null) return false;
        ensureIndex(controller.f_8924_);
        if (ACTIVE_BY_PLAYER.containsKey(controller.m_20148_())) return false;
        ArrayList<FusionParticipantSnapshot> snapshots = new ArrayList<>();
        snapshots.add(FusionParticipantSnapshot.capture(controller));
        // Four default contributors alternate two hair tints, each with battle power
        // 1,000,000,000,000 and the test preset flag that isTestFiveWay later reads.
        int[] colors = {0x55D9F4, 0x72F04A, 0x55D9F4, 0x72F04A};
        for (int index = 0; index < 4; index++) {
            MasterFusionRecipes.Recipe recipe = new MasterFusionRecipes.Recipe(
                    "ultra_test_" + (index + 1), "noeabosses:test/ultra_default_" + (index + 1),
                    "", "", "", "male", "saiyan", 1, 2, "Ultra Test Technique", "impact",
                    0x252830, 0xFFD629, colors[index], 0x55D9F4, 0xE8BE9C);
            snapshots.add(virtualFiveWaySnapshot("ultra_test_" + (index + 1),
                    "Default Ultra " + (index + 1), 1_000_000_000_000L, recipe, true));
        }
        return commitSoloFiveWay(controller, snapshots, true);
    }

    /** The controller's race comes first, followed by distinct fallback lineages up to five. */
    static List<String> defaultTestRaceLineages(String controllerRace) {
        // Example: "majin" gives majin, saiyan, namekian, frostdemon, bioandroid, since the second
        // majin adds nothing; an id that normalizes to empty puts saiyan first, and the loop then
        // skips the repeated saiyan.
        LinkedHashSet<String> result = new LinkedHashSet<>();
        String leader = V090Data.normalizeId(controllerRace);
        result.add(leader.isEmpty() ? "saiyan" : leader);
        for (String race : List.of("saiyan", "namekian", "frostdemon", "majin", "bioandroid",
                "human", "demon")) {
            result.add(race);
            if (result.size() == 5) break;
        }
        return List.copyOf(result);
    }

    private static boolean commitSoloFiveWay(ServerPlayer controller,
            List<FusionParticipantSnapshot> snapshots, boolean testPreset) {
        // Runs the whole five-way setup at once; if applyFiveWay had to split because a
        // participant or stats were missing, the session is no longer in an active presentation
        // state and the call reports false before the session is marked configured.
        long now = controller.m_284548_().m_46467_();
        Session session = committedSession(FusionMethod.FIVE_WAY, controller, snapshots, now, false);
        session.setConsent(testPreset ? "permission-two default Ultra QA preset"
                : "player selection + four server-owned unlocked Story Fighters");
        saveSession(controller.m_284548_(), session);
        projectSession(controller.f_8924_, session);
        applyFiveWay(controller.f_8924_, session);
        if (!session.state().activePresentation()) return false;
        CONFIGURED.add(session.id());
        controller.m_213846_(Component.m_237113_(testPreset
                ? "Default five-way Ultra Fusion committed for reversible QA."
                : "Solo five-way Ultra Fusion committed. You control all five contributors; removing your band begins a safe split.")
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        return true;
    }

    /**
     * Builds an NPC contributor whose UUID is name-based on the normalized fighter id, so the same
     * fighter always gets the same UUID across sessions and restarts. Battle power is stored
     * clamped to the range 1 to 10^18.
     */
    private static FusionParticipantSnapshot virtualFiveWaySnapshot(String fighterId, String name,
            long battlePower, MasterFusionRecipes.Recipe recipe, boolean testPreset) {
        CompoundTag appearance = new CompoundTag();
        appearance.m_128359_("Recipe", recipe.recipeId());
        appearance.m_128359_("FighterId", V090Data.normalizeId(fighterId));
        appearance.m_128359_("PartnerId", recipe.masterId());
        appearance.m_128405_("PrimaryTint", recipe.primaryTint());
        appearance.m_128405_("SecondaryTint", recipe.secondaryTint());
        appearance.m_128405_("HairTint", recipe.hairTint());
        appearance.m_128405_("EyeTint", recipe.eyeTint());
        appearance.m_128405_("SkinTint", recipe.skinTint());
        appearance.m_128405_("HairPreset", recipe.hairPreset());
        appearance.m_128359_("Gender", recipe.partnerGender());
        appearance.m_128356_("BattlePower", Math.max(1L, Math.min(1_000_000_000_000_000_000L, battlePower)));
        appearance.m_128405_("VirtualStat", FusionStatPolicy.virtualStatFromBattlePower(battlePower));
        appearance.m_128379_("UltraTestPreset", testPreset);
        UUID uuid = UUID.nameUUIDFromBytes(("noeabosses:ultra_fighter:" + V090Data.normalizeId(fighterId))
                .getBytes(StandardCharsets.UTF_8));
        return FusionParticipantSnapshot.npc(uuid, name, recipe.partnerRace(), appearance);
    }

    /**
     * Party order here is boundedParty's UUID-string order, so the controller is not necessarily
     * the first snapshot; the session stores the controller separately.
     */
    private static void beginFiveWay(ServerPlayer controller, List<ServerPlayer> party) {
        long now = controller.m_284548_().m_46467_();
        ArrayList<FusionParticipantSnapshot> snapshots = new ArrayList<>();
        for (ServerPlayer player : party) snapshots.add(FusionParticipantSnapshot.capture(player));
        Session session = committedSession(FusionMethod.FIVE_WAY, controller, snapshots, now, false);
        saveSession(controller.m_284548_(), session);
        projectSession(controller.f_8924_, session);
        applyFiveWay(controller.f_8924_, session);
        CONFIGURED.add(session.id());
        controller.m_213846_(Component.m_237113_(
                "Five-way arm-band Fusion committed. You are the controller; removing any band begins a safe split.")
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
    }

    /**
     * Checks run in a fixed order and the first failure is returned, so a player sees one reason
     * at a time: same player, alive, same dimension, range, stats, not fused, race rule, then
     * bands.
     */
    private static Validation validatePair(ServerPlayer controller, ServerPlayer partner,
            FusionMethod method) {
        if (controller == partner) {
            return Validation.fail("Fusion validation failed: the partner cannot be the initiating player.");
        }
        if (!controller.m_6084_()) {
            return Validation.fail("Fusion validation failed for " + controller.m_7755_().getString()
                    + ": participant is dead.");
        }
        if (!partner.m_6084_()) {
            return Validation.fail("Fusion validation failed for " + partner.m_7755_().getString()
                    + ": participant is dead.");
        }
        if (controller.m_9236_().m_46472_() != partner.m_9236_().m_46472_()) {
            return Validation.fail("Fusion validation failed for " + partner.m_7755_().getString()
                    + ": participant is in another dimension.");
        }
        // The distance value is compared with the square of the range, so Potara allows 24 blocks
        // (576) and other methods 6 blocks (36).
        double maximumRange = method == FusionMethod.POTARA ? 24.0 : 6.0;
        if (controller.m_20280_(partner) > maximumRange * maximumRange) {
            return Validation.fail("Fusion validation failed for " + partner.m_7755_().getString()
                    + ": participant is farther than " + (int) maximumRange + " blocks away.");
        }
        StatsData first = stats(controller);
        StatsData second = stats(partner);
        if (first == null) {
            return Validation.fail("Fusion validation failed for " + controller.m_7755_().getString()
                    + ": DMZ stats are unavailable.");
        }
        if (second == null) {
            return Validation.fail("Fusion validation failed for " + partner.m_7755_().getString()
                    + ": DMZ stats are unavailable.");
        }
        if (first.getStatus().isFused()) {
            return Validation.fail("Fusion validation failed for " + controller.m_7755_().getString()
                    + ": participant is already fused.");
        }
        if (second.getStatus().isFused()) {
            return Validation.fail("Fusion validation failed for " + partner.m_7755_().getString()
                    + ": participant is already fused.");
        }
        if (method.sameRaceRequired() && !race(controller).equalsIgnoreCase(race(partner))) {
            return Validation.fail("Dance validation failed for " + partner.m_7755_().getString()
                    + ": Dance requires matching races (" + race(controller) + " vs " + race(partner) + ").");
        }
        if (method.requiresBand() && !FusionArmBandItem.isEquipped(controller)) {
            return Validation.fail("Arm-band validation failed for " + controller.m_7755_().getString()
                    + ": Fusion Arm Band is not equipped.");
        }
        if (method.requiresBand() && !FusionArmBandItem.isEquipped(partner)) {
            return Validation.fail("Arm-band validation failed for " + partner.m_7755_().getString()
                    + ": Fusion Arm Band is not equipped.");
        }
        return Validation.OK;
    }

    /** Starts the shared two-player arm-band request state machine. */
    public static void requestPlayerArmBand(ServerPlayer controller, int targetEntityId) {
        ArmBandFusionRequestService.request(controller, targetEntityId);
    }

    /** Shared two-player arm-band gate. */
    static Validation validatePlayerArmBandParticipants(ServerPlayer controller, ServerPlayer partner) {
        // Pre-acceptance gate for two-player bands: availability, session index, the shared pair
        // checks, then the server's cross-race policy, Fusion cooldowns, MasterFusionService state
        // eligibility and finally line of sight.
        if (controller == null || partner == null || controller.m_9232_() || partner.m_9232_()) {
            return Validation.fail("Arm-band request failed: a participant is unavailable.");
        }
        ensureIndex(controller.f_8924_);
        if (ACTIVE_BY_PLAYER.containsKey(controller.m_20148_())
                || ACTIVE_BY_PLAYER.containsKey(partner.m_20148_())) {
            return Validation.fail("Arm-band request failed: one participant already belongs to a Fusion transaction.");
        }
        Validation validation = validatePair(controller, partner, FusionMethod.ARM_BAND);
        if (!validation.ok()) return validation;
        // When the server policy disables cross-race band fusion, races must match ignoring case,
        // even though ARM_BAND alone does not require it in validatePair.
        if (!V095ServerPolicySnapshot.current().crossRaceArmBandFusionEnabled()
                && !race(controller).equalsIgnoreCase(race(partner))) {
            return Validation.fail("Arm-band validation failed for " + partner.m_7755_().getString()
                    + ": this server requires matching races.");
        }
        V090Data controllerData = V090Data.getOrMigrate(controller);
        V090Data partnerData = V090Data.getOrMigrate(partner);
        long now = controller.m_284548_().m_46467_();
        // Cooldown ends are absolute game times stored per player; either player still before
        // their end time blocks the request.
        if (now < controllerData.fusionCooldownEnd || now < partnerData.fusionCooldownEnd) {
            return Validation.fail("Arm-band request failed: one participant is still on Fusion cooldown.");
        }
        if (!MasterFusionService.isEligibleState(controller, controllerData)
                || !MasterFusionService.isEligibleState(partner, partnerData)) {
            return Validation.fail("Arm-band request failed: both players must be alive, free, and outside other committed combat or Fusion states.");
        }
        if (!controller.m_142582_(partner)) {
            return Validation.fail("Arm-band request failed: the other player is not in line of sight.");
        }
        return Validation.OK;
    }

    /** Runs DMZ's manual two-player arm-band gate after the request is accepted. */
    static boolean beginAcceptedPlayerArmBand(ServerPlayer controller, ServerPlayer partner) {
        // Re-validates at acceptance time, then calls DMZ's executeMetamoru, which raises the
        // FusionEvent handled by nativeFusion on this thread. Success means DMZ fused the pair
        // now, or nativeFusion staged a cinematic ARM_BAND session for both players; the failure
        // message is sent only when neither happened.
        Validation validation = validatePlayerArmBandParticipants(controller, partner);
        if (!validation.ok()) {
            deny(controller, validation.message());
            return false;
        }
        StatsData first = stats(controller);
        StatsData second = stats(partner);
        if (first == null || second == null) {
            deny(controller, "Arm-band request failed: DMZ stats are unavailable.");
            return false;
        }
        // Set before DMZ runs so nativeFusion keeps the request a two-player fusion even if the
        // party is larger.
        EXPLICIT_TWO_PLAYER_BAND.set(true);
        boolean applied;
        boolean staged;
        try {
            applied = FusionLogic.executeMetamoru(controller, partner, first, second);
            UUID id = ACTIVE_BY_PLAYER.get(controller.m_20148_());
            Session session = id == null ? null
                    : FusionSessionSavedData.get(controller.m_284548_()).get(id);
            // A cancelled DMZ event can still mean success: nativeFusion saved a FORMATION session
            // with a pending scene for this pair.
            staged = session != null
                    && session.method() == FusionMethod.ARM_BAND
                    && session.state() == FusionLifecycleState.FORMATION
                    && session.contributorUuids().contains(partner.m_20148_())
                    && PENDING_SCENES.containsKey(session.id());
            if (!applied && !staged) {
                deny(controller, "Arm-band Fusion was rejected by DMZ's skill or participant-state validation.");
            }
        } finally {
            // Runs on every exit, exceptions included, so the flag never leaks into later events
            // on this thread, and the partner's races are reset after DMZ's attempt.
            EXPLICIT_TWO_PLAYER_BAND.remove();
            ArmBandFusionBridge.restoreOriginalRaces(partner);
        }
        return applied || staged;
    }

    /** Reports an arm-band failure to the player. */
    static void reportArmBandFailure(ServerPlayer player, String message) {
        if (player != null) deny(player, message);
    }

    /**
     * Five-way gate: the controller must lead a DMZ party of exactly five distinct online players,
     * each alive on this server, in the controller's dimension, within 8 blocks (squared distance
     * 64), wearing a band, unfused, and charging the FUSION action as consent.
     */
    static Validation validateFiveWay(ServerPlayer controller, List<ServerPlayer> rawParty) {
        if (!PartyManager.isInParty(controller)) {
            return Validation.fail("Five-way validation failed for "
                    + controller.m_7755_().getString() + ": join a DMZ party first.");
        }
        if (!PartyManager.isPartyLeader(controller)) {
            return Validation.fail("Five-way validation failed for "
                    + controller.m_7755_().getString() + ": only the DMZ party host controls the Fusion.");
        }
        List<ServerPlayer> party = distinctPlayers(rawParty);
        if (party.size() != 5) {
            return Validation.fail(
                    "Five-way validation failed: the DMZ party must contain exactly 5 online participants; found "
                            + party.size() + ".");
        }
        for (ServerPlayer participant : party) {
            if (participant.f_8924_ != controller.f_8924_ || !participant.m_6084_()) {
                return Validation.fail("Five-way validation failed for "
                        + participant.m_7755_().getString() + ": participant is offline or dead.");
            }
            if (participant.m_9236_().m_46472_() != controller.m_9236_().m_46472_()) {
                return Validation.fail("Five-way validation failed for "
                        + participant.m_7755_().getString() + ": participant is in another dimension.");
            }
            if (participant.m_20280_(controller) > 64.0) {
                return Validation.fail("Five-way validation failed for "
                        + participant.m_7755_().getString() + ": participant is farther than 8 blocks from the host.");
            }
            if (!FusionArmBandItem.isEquipped(participant)) {
                return Validation.fail("Five-way validation failed for "
                        + participant.m_7755_().getString() + ": Fusion Arm Band is not equipped.");
            }
            StatsData stats = stats(participant);
            if (stats == null || stats.getStatus().isFused()) {
                return Validation.fail("Five-way validation failed for "
                        + participant.m_7755_().getString() + ": DMZ state is unavailable or already fused.");
            }
            // Consent is the FUSION action selected and charging at this moment; a player who
            // stops charging before the request fails here.
            boolean toggled = stats.getStatus().getSelectedAction() != null
                    && "FUSION".equalsIgnoreCase(stats.getStatus().getSelectedAction().name())
                    && stats.getStatus().isActionCharging();
            if (!toggled) {
                return Validation.fail("Five-way consent missing for "
                        + participant.m_7755_().getString() + ": toggle Fusion in the X menu and power up.");
            }
        }
        return Validation.OK;
    }

    /**
     * Commits a five-way session directly without DMZ's fusion: only the controller's stats
     * receive bonuses, skills, forms and appearance, while the other players become spectators
     * parked at the controller. Any missing participant or stats ends in a recovery split instead
     * of a partial commit.
     */
    private static void applyFiveWay(MinecraftServer server, Session session) {
        ServerPlayer controller = server.m_6846_().m_11259_(session.controller());
        if (controller == null) return;
        List<ServerPlayer> players = onlineContributors(server, session);
        // Every UUID in contributorUuids must resolve to an online player; one missing player
        // splits the whole session.
        if (players.size() != session.contributorUuids().size()) {
            session.setError("Five-way formation lost a participant before activation.");
            split(server, session, true, "formation participant missing");
            return;
        }
        StatsData leaderStats = stats(controller);
        if (leaderStats == null) {
            split(server, session, true, "controller DMZ stats unavailable");
            return;
        }
        List<StatsData> allStats = players.stream().map(FusionLifecycleService::stats).toList();
        if (allStats.stream().anyMatch(value -> value == null)) {
            split(server, session, true, "participant DMZ stats unavailable");
            return;
        }
        // Base forms are cleared first, and stats are read again afterwards so the arrays below
        // hold base-form values.
        for (int index = 0; index < players.size(); index++) {
            forceBaseFormForCommit(players.get(index), allStats.get(index));
        }
        Map<UUID, StatsData> liveStats = new HashMap<>();
        for (ServerPlayer player : players) liveStats.put(player.m_20148_(), stats(player));
        int count = session.contributors().size();
        int[] str = new int[count];
        int[] skp = new int[count];
        int[] res = new int[count];
        int[] vit = new int[count];
        int[] pwr = new int[count];
        int[] ene = new int[count];
        long[] powers = new long[count];
        java.util.ArrayList<Character> appearances = new java.util.ArrayList<>(count);
        // NPC contributors use their VirtualStat (at least 1) for all six stats and their stored
        // BattlePower (at least 1); players use live stats and their exact battle power rounded,
        // clamped at zero.
        for (int index = 0; index < count; index++) {
            FusionParticipantSnapshot snapshot = session.contributors().get(index);
            StatsData value = snapshot.npc() ? null : liveStats.get(snapshot.uuid());
            int virtual = Math.max(1, snapshot.stats().m_128451_("VirtualStat"));
            str[index] = value == null ? virtual : value.getStats().getStrength();
            skp[index] = value == null ? virtual : value.getStats().getStrikePower();
            res[index] = value == null ? virtual : value.getStats().getResistance();
            vit[index] = value == null ? virtual : value.getStats().getVitality();
            pwr[index] = value == null ? virtual : value.getStats().getKiPower();
            ene[index] = value == null ? virtual : value.getStats().getEnergy();
            powers[index] = value == null
                    ? Math.max(1L, snapshot.stats().m_128454_("BattlePower"))
                    : Math.max(0L, Math.round(value.getBattlePowerExact()));
            appearances.add(characterFromSnapshot(snapshot));
        }
        // Each bonus is the policy's combined target minus the controller's own stat, so the
        // bonused total reaches that target, as addFiveWayBonus shows.
        long battlePower = FusionStatPolicy.fiveWayBattlePower(powers);
        addFiveWayBonus(leaderStats, "STR", FusionStatPolicy.fiveWayStat(str), leaderStats.getStats().getStrength());
        addFiveWayBonus(leaderStats, "SKP", FusionStatPolicy.fiveWayStat(skp), leaderStats.getStats().getStrikePower());
        addFiveWayBonus(leaderStats, "RES", FusionStatPolicy.fiveWayStat(res), leaderStats.getStats().getResistance());
        addFiveWayBonus(leaderStats, "VIT", FusionStatPolicy.fiveWayStat(vit), leaderStats.getStats().getVitality());
        addFiveWayBonus(leaderStats, "PWR", FusionStatPolicy.fiveWayStat(pwr), leaderStats.getStats().getKiPower());
        addFiveWayBonus(leaderStats, "ENE", FusionStatPolicy.fiveWayStat(ene), leaderStats.getStats().getEnergy());
        // Only live player stats are merged; NPC contributors add skills through race-form
        // maximums and partner profiles below.
        mergeSkills(leaderStats, allStats);
        grantRaceForms(leaderStats,
                FusionAppearancePolicy.distinctRaces(session.contributors().stream()
                        .map(FusionLifecycleService::projectedRace).toList()),
                session.contributors().stream().anyMatch(FusionParticipantSnapshot::npc));
        for (FusionParticipantSnapshot snapshot : session.contributors()) {
            if (snapshot.npc()) grantPartnerProfile(leaderStats, FusionPartnerProfile.resolve(
                    snapshot.stats().m_128461_("FighterId"),
                    snapshot.name(), snapshot.stats().m_128461_("Recipe")));
        }
        composeAppearance(leaderStats.getCharacter(), appearances, false);
        // With at most one hair-bearing contributor the merged five-way result is hairless.
        suppressMinorityLeaderHair(leaderStats.getCharacter(), appearances);
        scheduleFusionFullRefill(controller);

        // Every live participant, the controller included, is marked fused. The controller is the
        // leader and points at the first non-controller contributor; the others point at the
        // controller.
        for (ServerPlayer participant : players) {
            StatsData participantStats = stats(participant);
            participantStats.getStatus().setFused(true);
            participantStats.getStatus().setFusionLeader(participant == controller);
            participantStats.getStatus().setFusionPartnerUUID(
                    participant == controller ? firstPartnerUuid(session) : controller.m_20148_());
            // The DMZ timer is the remaining session time, at least 1 and capped at
            // Integer.MAX_VALUE for long sessions.
            participantStats.getStatus().setFusionTimer((int) Math.min(Integer.MAX_VALUE,
                    Math.max(1L, session.endAt() - controller.m_284548_().m_46467_())));
            participantStats.getStatus().setFusionType("NOEA_FIVE_WAY");
            FusionParticipantSnapshot namingPartner = session.contributors().stream()
                    .filter(candidate -> !candidate.uuid().equals(session.controller()))
                    .findFirst().orElse(null);
            participantStats.getStatus().setFusionName(FusionNamePolicy.generate(
                    FusionMethod.FIVE_WAY, controller.m_7755_().getString(),
                    namingPartner == null ? "Ultra" : namingPartner.name()));
            // The FUSED effect lasts the default duration plus FORMATION_TICKS, not the session's
            // actual end time.
            participant.m_7292_(new MobEffectInstance(MainEffects.FUSED.get(),
                    (int) Math.min(Integer.MAX_VALUE, session.method().defaultDuration() + FORMATION_TICKS),
                    0, false, false));
            // Non-controllers are switched to spectator and moved to the controller's position;
            // restoreParticipant later restores their saved game mode.
            if (participant != controller) {
                participant.m_143403_(GameType.SPECTATOR);
                participant.m_6021_(controller.m_20185_(), controller.m_20186_(), controller.m_20189_());
                participant.m_7998_(controller, true);
            }
            V090Data projection = V090Data.getOrMigrate(participant);
            if (participant == controller) {
                projection.fusionScale = 2.0F;
                // Projected combined battle power of all contributors.
                projection.fusionBattlePowerOverride = battlePower;
            }
            V090Data.save(participant, projection);
            participant.m_6210_();
            V090Network.sync(participant, projection);
            syncDmz(participant);
        }
        applyProjectedAppearance(controller, session, appearances);
    }

    /** Average of each player contributor's pre-fusion health fraction. */
    static float fiveWayHealthFraction(Session session) {
        // Example: one player at 10 of a saved maximum 20 and another at full health give (0.5 +
        // 1.0) / 2 = 0.75. Without a saved maximum, any positive health counts as 1; NPCs are
        // skipped, and a session with no players yields 1.
        double total = 0.0;
        int contributors = 0;
        for (FusionParticipantSnapshot snapshot : session.contributors()) {
            if (snapshot.npc()) continue;
            float maximum = snapshot.stats().m_128441_("NoeaPreFusionMaxHealth")
                    ? snapshot.stats().m_128457_("NoeaPreFusionMaxHealth") : 0.0F;
            double fraction = maximum > 0.0F ? snapshot.health() / maximum
                    : snapshot.health() > 0.0F ? 1.0 : 0.0;
            total += Math.max(0.0, Math.min(1.0, fraction));
            contributors++;
        }
        return contributors == 0 ? 1.0F : (float) (total / contributors);
    }

    private static void addFiveWayBonus(StatsData stats, String stat, int target, int base) {
        // Example: a target of 500 over a base of 120 adds 380; a target below the base adds 0,
        // since the bonus is never negative.
        double bonus = Math.max(0L, (long) target - Math.max(0, base));
        stats.getBonusStats().addBonusSplit(stat, FIVE_WAY_BONUS, "+", bonus, true);
    }

    private static void mergeSkills(StatsData controller, List<StatsData> contributors) {
        // Builds the union of all contributors' skills with the highest level per skill, then only
        // ever raises the controller. Example: controller superforms 3 and partner 5 gives 5,
        // while a skill the controller holds at a higher level keeps its level.
        LinkedHashMap<String, Integer> union = new LinkedHashMap<>();
        for (StatsData contributor : contributors) {
            for (Map.Entry<String, Skill> entry : contributor.getSkills().getAllSkills().entrySet()) {
                union.merge(entry.getKey(), contributor.getSkills().getSkillLevel(entry.getKey()), Math::max);
            }
        }
        for (Map.Entry<String, Integer> entry : union.entrySet()) {
            if (!controller.getSkills().hasSkill(entry.getKey())) {
                controller.getSkills().registerDefaultSkill(entry.getKey(), Math.max(0, entry.getValue()));
            }
            if (controller.getSkills().getSkillLevel(entry.getKey()) < entry.getValue()) {
                controller.getSkills().setSkillLevel(entry.getKey(), entry.getValue());
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at the END phase, over every saved session. A copy of the
        // session list is iterated because split and cancellation can remove sessions during the
        // loop.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        ensureIndex(server);
        FusionSessionSavedData data = FusionSessionSavedData.get(server.m_129783_());
        long now = server.m_129783_().m_46467_();
        for (Session session : new ArrayList<>(data.sessions())) {
            // Pending vitals are applied for each session's controller before the state checks, so
            // they also run for sessions in SPLIT or RECOVERY.
            applyPendingFusionVitals(server.m_6846_().m_11259_(session.controller()), now);
            // RECOVERY sessions wait for offline contributors to log in; login completes them.
            if (session.state() == FusionLifecycleState.RECOVERY) continue;
            // A SPLIT session stays frozen until recoveryAt, then runs the recovery body with the
            // reason stored when the split began.
            if (session.state() == FusionLifecycleState.SPLIT) {
                freezeFormation(server, session);
                if (now >= session.recoveryAt()) split(server, session, true, session.error());
                continue;
            }
            if (session.state() == FusionLifecycleState.FORMATION) {
                freezeFormation(server, session);
                ServerScene staged = PENDING_SCENES.get(session.id());
                if (staged != null) {
                    advanceStagedFormation(server, data, session, staged, now);
                    continue;
                }
                // The native path allows ten ticks after formedAt for DMZ to mark every
                // contributor fused; after that the session is split as a failed commit.
                if (session.method() != FusionMethod.FIVE_WAY && !nativeApplied(server, session)) {
                    if (now > session.formedAt() + 10L) {
                        session.setError("DMZ did not commit the native pair after the validated event.");
                        split(server, session, true, "native commit failed");
                    }
                    continue;
                }
                // Five-way sessions are configured by applyFiveWay and virtual ones by
                // beginVirtual; only native pairs are configured here, once.
                if (!CONFIGURED.contains(session.id()) && session.method() != FusionMethod.FIVE_WAY) {
                    configureNative(server, session);
                    CONFIGURED.add(session.id());
                }
                if (now >= session.activeAt()) {
                    session.transition(FusionLifecycleState.ACTIVE);
                    data.changed();
                    projectSession(server, session);
                }
            }
            // A FORMATION session that became ACTIVE above can move straight on to WARNING in the
            // same tick if warningAt has already passed.
            if (session.state() == FusionLifecycleState.ACTIVE && now >= session.warningAt()) {
                session.transition(FusionLifecycleState.WARNING);
                data.changed();
                projectSession(server, session);
                ServerPlayer controller = server.m_6846_().m_11259_(session.controller());
                if (controller != null && !session.permanent()) {
                    controller.m_213846_(Component.m_237113_(
                            "Fusion warning: 60 seconds remain. Safe unfuse is available now.")
                            .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
                }
            }
            // Expiry starts a split with presentation; the SPLIT branch above completes recovery
            // on a later tick.
            if (!session.permanent() && now >= session.endAt()) {
                split(server, session, false, "timer expired");
                continue;
            }
            // Also reached by FORMATION sessions that were not staged, so band, dimension and
            // presence rules apply during formation too.
            enforceActive(server, session, now);
        }
    }

    /**
     * Commits Force Potara without letting DMZ consume the caller-owned accessory
     * directly. A same-thread payment copy authorizes that one validated event;
     * the staged lifecycle consumes the payment at the commit cue.
     */
    public static boolean executeForcePotara(ServerPlayer owner, ServerPlayer target,
            StatsData ownerStats, StatsData targetStats, ItemStack payment) {
        // Returns false on any null argument or an empty payment. The payment copy is visible to
        // nativeFusion only while executePothala runs on this thread.
        if (owner == null || target == null || ownerStats == null
                || targetStats == null || payment == null || payment.m_41619_()) return false;
        FORCE_POTARA_PAYMENT.set(payment.m_41777_());
        try {
            FusionLogic.executePothala(owner, target, ownerStats, targetStats);
        } finally {
            FORCE_POTARA_PAYMENT.remove();
        }
        // Both already fused means DMZ committed directly. Otherwise success requires a staged
        // POTARA scene holding a non-empty payment and including the target.
        if (ownerStats.getStatus().isFused() && targetStats.getStatus().isFused()) return true;
        // A still-staged cutscene intentionally has not entered DMZ's state.
        UUID id = ACTIVE_BY_PLAYER.get(owner.m_20148_());
        Session session = id == null ? null : FusionSessionSavedData.get(owner.m_284548_()).get(id);
        ServerScene scene = session == null ? null : PENDING_SCENES.get(session.id());
        return scene != null && scene.forcePayment() != null && !scene.forcePayment().m_41619_()
                && session.state() == FusionLifecycleState.FORMATION
                && session.method() == FusionMethod.POTARA
                && session.contributorUuids().contains(target.m_20148_());
    }

    private static void advanceStagedFormation(MinecraftServer server, FusionSessionSavedData saved,
            Session session, ServerScene scene, long now) {
        // Decides each tick what a staged scene does. Before a commit attempt the full staged
        // validation applies; after a commit that left both players fused, only presence,
        // dimension and range are checked, because validatePair rejects fused players and the
        // committed appearance no longer matches the captured one.
        boolean attempted = COMMIT_ATTEMPTED.contains(session.id());
        boolean alreadyCommitted = attempted && nativeApplied(server, session);
        boolean valid = alreadyCommitted
                ? validateCommittedFormation(server, session, scene)
                : validateStagedFormation(server, session, scene);
        FusionSceneTransactionPolicy.Decision decision = FusionSceneTransactionPolicy.decide(
                session.method(), session.state(), session.formedAt(), now, valid, attempted);
        // WAIT changes nothing this tick. CANCEL restores everyone without cooldown; its reason
        // depends on whether validation still passed, so an expired scene is told apart from a
        // broken consent.
        if (decision == FusionSceneTransactionPolicy.Decision.WAIT) return;
        if (decision == FusionSceneTransactionPolicy.Decision.CANCEL) {
            cancelStagedFormation(server, session, valid
                    ? "staged Fusion transaction expired"
                    : "participant consent, equipment, distance, or dimension changed");
            return;
        }
        // A replay decision never commits again; it only continues to activation when DMZ already
        // shows the pair fused, and cancels otherwise.
        if (decision == FusionSceneTransactionPolicy.Decision.REJECT_REPLAY) {
            if (!nativeApplied(server, session)) {
                cancelStagedFormation(server, session, "native Fusion commit failed at the approved cue");
                return;
            }
        } else {
            // Mark before every native/payment mutation so the commit is never
            // attempted twice for the same session.
            COMMIT_ATTEMPTED.add(session.id());
            if (!performNativeCommit(server, session, scene) || !nativeApplied(server, session)) {
                cancelStagedFormation(server, session, "native Fusion commit failed at the approved cue");
                return;
            }
            // For Force Potara, the held left Potara must still equal the captured payment and be
            // consumed. If not, a DMZ fusion that was already committed is ended from the
            // controller's side before the cancellation restores everyone.
            if (scene.forcePayment() != null && !scene.forcePayment().m_41619_()) {
                ServerPlayer controller = server.m_6846_().m_11259_(session.controller());
                ItemStack current = controller == null ? ItemStack.f_41583_
                        : MasterFusionService.heldMatchingLeftPotara(controller);
                if (!sameCommittedStack(scene.forcePayment(), current)
                        || !MasterFusionService.consumeForceLeftPotara(controller, current)) {
                    StatsData controllerStats = controller == null ? null : stats(controller);
                    if (controller != null && controllerStats != null
                            && controllerStats.getStatus().isFused()
                            && controllerStats.getStatus().isFusionLeader()) {
                        FusionLogic.endFusion(controller, controllerStats, true);
                    }
                    cancelStagedFormation(server, session,
                            "Force Potara payment changed before the approved cue");
                    return;
                }
                controller.m_213846_(Component.m_237113_(
                        "Force Potara payment committed at contact. The server owns the complete Fusion lifecycle.")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE));
            }
            configureNative(server, session);
            CONFIGURED.add(session.id());
            saved.changed();
            projectSession(server, session);
            V090Network.fusionScene(server, scene.packet().withPhase(FusionSceneS2CPacket.Phase.COMMITTED));
        }
        // At activeAt the session goes ACTIVE, clients get COMPLETE, and the scene and attempt
        // markers are dropped so later ticks follow the ordinary active path.
        if (now >= session.activeAt() && session.state() == FusionLifecycleState.FORMATION) {
            session.transition(FusionLifecycleState.ACTIVE);
            saved.changed();
            projectSession(server, session);
            V090Network.fusionScene(server, scene.packet().withPhase(FusionSceneS2CPacket.Phase.COMPLETE));
            PENDING_SCENES.remove(session.id());
            COMMIT_ATTEMPTED.remove(session.id());
        }
    }

    private static boolean performNativeCommit(MinecraftServer server, Session session,
            ServerScene scene) {
        // Returns false without touching anything when either player or their stats are missing.
        // Both players drop to base form, then the thread-local admits the nested DMZ event in
        // nativeFusion; it is removed in finally so a throwing call cannot leave it set.
        ServerPlayer controller = server.m_6846_().m_11259_(session.controller());
        ServerPlayer partner = server.m_6846_().m_11259_(scene.partner());
        StatsData first = controller == null ? null : stats(controller);
        StatsData second = partner == null ? null : stats(partner);
        if (controller == null || partner == null || first == null || second == null) return false;
        // Commit both participants from their base form.
        forceBaseFormForCommit(controller, first);
        forceBaseFormForCommit(partner, second);
        NATIVE_CINEMATIC_COMMIT.set(session.id());
        try {
            if (session.method() == FusionMethod.DANCE || session.method() == FusionMethod.ARM_BAND) {
                boolean committed = FusionLogic.executeMetamoru(controller, partner, first, second);
                // Only a committed dance or band fusion zeroes both action charges and plays the
                // Fusion sound at the controller; Potara success is read back from DMZ's fused
                // flags.
                if (committed) {
                    first.getResources().setActionCharge(0);
                    second.getResources().setActionCharge(0);
                    controller.m_9236_().m_6263_(null, controller.m_20185_(), controller.m_20186_(),
                            controller.m_20189_(), MainSounds.FUSION.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                }
                return committed;
            }
            FusionLogic.executePothala(controller, partner, first, second);
            return first.getStatus().isFused() && second.getStatus().isFused();
        } finally {
            NATIVE_CINEMATIC_COMMIT.remove();
        }
    }

    private static boolean validateStagedFormation(MinecraftServer server, Session session,
            ServerScene scene) {
        // A staged scene stays valid only while both players are online, alive and in the scene's
        // dimension, pass validatePair again, and keep the exact appearance captured for the
        // scene. Method-specific consent follows.
        ServerPlayer controller = server.m_6846_().m_11259_(session.controller());
        ServerPlayer partner = server.m_6846_().m_11259_(scene.partner());
        if (controller == null || partner == null || controller.m_9232_() || partner.m_9232_()
                || !controller.m_6084_() || !partner.m_6084_()
                || !controller.m_9236_().m_46472_().m_135782_().toString().equals(scene.packet().dimension())
                || !partner.m_9236_().m_46472_().m_135782_().toString().equals(scene.packet().dimension())) {
            return false;
        }
        Validation pair = validatePair(controller, partner, session.method());
        if (!pair.ok()) return false;
        StatsData controllerStats = stats(controller);
        StatsData partnerStats = stats(partner);
        if (!appearanceMatches(controllerStats, scene.packet().left())
                || !appearanceMatches(partnerStats, scene.packet().right())) {
            return false;
        }
        if (session.method() == FusionMethod.DANCE) {
            return hasDanceConsent(controllerStats) && hasDanceConsent(partnerStats);
        }
        // For bands, validatePair above already required both bands, so nothing else is checked.
        if (session.method() == FusionMethod.ARM_BAND) return true;
        ItemStack currentFirst = MasterFusionService.wornEarring(controller);
        ItemStack currentSecond = MasterFusionService.wornEarring(partner);
        // Each earring captured non-empty must still be worn with at least the captured count; an
        // earring captured empty is not checked.
        if (!scene.controllerPotara().m_41619_() && !sameCommittedStack(scene.controllerPotara(), currentFirst)) {
            return false;
        }
        if (!scene.partnerPotara().m_41619_() && !sameCommittedStack(scene.partnerPotara(), currentSecond)) {
            return false;
        }
        // Only the explicit Force payment is allowed to change its source.
        if (scene.forcePayment() != null && !scene.forcePayment().m_41619_()) {
            return sameCommittedStack(scene.forcePayment(), MasterFusionService.heldMatchingLeftPotara(controller));
        }
        // Without a Force payment, at least one earring must have been captured, so a Potara scene
        // cannot run with neither player wearing one.
        return !scene.controllerPotara().m_41619_() || !scene.partnerPotara().m_41619_();
    }

    private static boolean validateCommittedFormation(MinecraftServer server, Session session,
            ServerScene scene) {
        // Checks used after the commit, when DMZ already shows the pair fused: both players
        // online, alive, in the scene's dimension, and within the method's squared range (24
        // blocks for Potara, 6 otherwise).
        ServerPlayer controller = server.m_6846_().m_11259_(session.controller());
        ServerPlayer partner = server.m_6846_().m_11259_(scene.partner());
        if (controller == null || partner == null || controller.m_9232_() || partner.m_9232_()
                || !controller.m_6084_() || !partner.m_6084_()
                || !controller.m_9236_().m_46472_().m_135782_().toString().equals(scene.packet().dimension())
                || !partner.m_9236_().m_46472_().m_135782_().toString().equals(scene.packet().dimension())) {
            return false;
        }
        double maximumRange = session.method() == FusionMethod.POTARA ? 24.0 : 6.0;
        return controller.m_20280_(partner) <= maximumRange * maximumRange;
    }

    private static boolean hasDanceConsent(StatsData stats) {
        // Same consent rule as the five-way toggle: FUSION selected as the action and currently
        // charging.
        return stats != null
                && stats.getStatus().getSelectedAction() != null
                && "FUSION".equalsIgnoreCase(stats.getStatus().getSelectedAction().name())
                && stats.getStatus().isActionCharging();
    }

    private static boolean appearanceMatches(StatsData stats,
            FusionSceneActorSnapshot committed) {
        if (stats == null || committed == null) return false;
        // Compares the whole saved appearance tag with the one captured in the scene after
        // dropping the two staging markers, so any appearance edit during formation invalidates
        // the scene.
        CompoundTag current = new CompoundTag();
        stats.getCharacter().saveAppearance(current);
        CompoundTag expected = committed.appearance();
        expected.m_128473_("NoeaStagedCharacter");
        expected.m_128473_("NoeaStagedAppearance");
        return current.equals(expected);
    }

    private static boolean sameCommittedStack(ItemStack expected, ItemStack current) {
        // Both stacks must be non-empty, the current count must be at least the captured one (1
        // captured, 3 held passes), and ItemStack's static comparison must accept the pair.
        return expected != null && current != null
                && !expected.m_41619_() && !current.m_41619_()
                && current.m_41613_() >= expected.m_41613_()
                && ItemStack.m_150942_(expected, current);
    }

    private static void cancelStagedFormation(MinecraftServer server, Session session, String reason) {
        // Abandons a staged formation: clients get CANCELLED, and online players are restored from
        // their snapshots with no cooldown. The error is prefixed with "staged cancellation:",
        // which login checks to skip the cooldown for players restored later.
        ServerScene scene = PENDING_SCENES.remove(session.id());
        COMMIT_ATTEMPTED.remove(session.id());
        if (scene != null) {
            V090Network.fusionScene(server, scene.packet().withPhase(
                    FusionSceneS2CPacket.Phase.CANCELLED));
        }
        session.setError("staged cancellation: " + reason);
        FusionSessionSavedData saved = FusionSessionSavedData.get(server.m_129783_());
        int playerIndex = 0;
        for (FusionParticipantSnapshot snapshot : session.contributors()) {
            if (snapshot.npc()) continue;
            ServerPlayer player = server.m_6846_().m_11259_(snapshot.uuid());
            if (player != null) {
                // Recovered players are counted by their index among non-NPC contributors, the
                // same indexing that split and login use.
                restoreParticipant(player, snapshot, session.method() == FusionMethod.FIVE_WAY, false);
                session.markRecovered(playerIndex);
                player.m_213846_(Component.m_237113_(
                        "Fusion formation cancelled safely: " + reason
                        + ". No Fusion cooldown was applied.")
                        .m_130940_(ChatFormatting.YELLOW));
            }
            playerIndex++;
        }
        session.transition(FusionLifecycleState.RECOVERY);
        saved.changed();
        CONFIGURED.remove(session.id());
        if (session.recoveryComplete()) removeSession(saved, session);
    }

    private static void scheduleFusionFullRefill(ServerPlayer controller) {
        // Schedules a full refill one tick ahead rather than now, so applyPendingFusionVitals runs
        // after the fused stats have settled.
        V090Data vitality = V090Data.getOrMigrate(controller);
        vitality.fusionVitalsPending = true;
        vitality.fusionVitalsFullRefill = true;
        vitality.fusionVitalsHealthFraction = 1.0F;
        vitality.fusionVitalsApplyAt = controller.m_284548_().m_46467_() + 1L;
        V090Data.save(controller, vitality);
    }

    private static void applyPendingFusionVitals(ServerPlayer controller, long now) {
        // Runs once the scheduled tick is reached. If stats are gone or fusionRecovery was cleared
        // by a split, the request is dropped instead of applied.
        if (controller == null) return;
        V090Data data = V090Data.getOrMigrate(controller);
        if (!data.fusionVitalsPending || now < data.fusionVitalsApplyAt) return;
        StatsData stats = stats(controller);
        if (stats == null || !data.fusionRecovery) {
            data.fusionVitalsPending = false;
            data.fusionVitalsFullRefill = false;
            data.fusionVitalsHealthFraction = 1.0F;
            data.fusionVitalsApplyAt = 0L;
            V090Data.save(controller, data);
            return;
        }
        float dmzMaximum = Math.max(1.0F, stats.getMaxHealth());
        float entityMaximum = Math.max(1.0F, controller.m_21233_());
        // Wait up to 20 ticks for the entity's maximum health to catch up with DMZ's.
        if (entityMaximum + 0.01F < dmzMaximum && now < data.fusionVitalsApplyAt + 20L) {
            return;
        }
        // Health becomes entity maximum times the stored fraction, at least 1; a full refill also
        // fills energy, stamina and poise to their maximums.
        controller.m_21153_(Math.max(1.0F, entityMaximum * data.fusionVitalsHealthFraction));
        if (data.fusionVitalsFullRefill) {
            Resources resources = stats.getResources();
            resources.setCurrentEnergy(stats.getMaxEnergy());
            resources.setCurrentStamina(stats.getMaxStamina());
            resources.setCurrentPoise(stats.getMaxPoise());
        }
        data.fusionVitalsPending = false;
        data.fusionVitalsFullRefill = false;
        data.fusionVitalsHealthFraction = 1.0F;
        data.fusionVitalsApplyAt = 0L;
        V090Data.save(controller, data);
        V090Network.sync(controller, data);
        syncDmz(controller);
        NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(controller), controller);
    }

    private static void configureNative(MinecraftServer server, Session session) {
        // Controller-side setup for a DMZ-committed pair: skill union, race forms at level zero,
        // composed appearance, projected tints, a vitals refill, and a FUSED effect lasting the
        // remaining session time on both players. It does nothing unless the controller and
        // exactly two contributors are online.
        ServerPlayer controller = server.m_6846_().m_11259_(session.controller());
        if (controller == null) return;
        List<ServerPlayer> players = onlineContributors(server, session);
        // Two online players are required; one missing player leaves the session unconfigured, and
        // the tick loop calls this again on a later tick.
        if (players.size() != 2) return;
        StatsData leaderStats = stats(controller);
        StatsData partnerStats = stats(players.get(0) == controller ? players.get(1) : players.get(0));
        if (leaderStats == null || partnerStats == null) return;
        mergeSkills(leaderStats, List.of(leaderStats, partnerStats));
        grantRaceForms(leaderStats,
                FusionAppearancePolicy.distinctRaces(session.contributors().stream()
                        .map(FusionLifecycleService::projectedRace).toList()), false);
        List<Character> appearances = List.of(
                characterFromSnapshot(session.contributors().get(0)),
                characterFromSnapshot(session.contributors().get(1)));
        composeAppearance(leaderStats.getCharacter(), appearances,
                FusionAppearancePolicy.reverseContributorRegions(session.method()));
        applyProjectedAppearance(controller, session, appearances);
        scheduleFusionFullRefill(controller);
        int effectTicks = (int) Math.min(Integer.MAX_VALUE,
                Math.max(1L, session.endAt() - controller.m_284548_().m_46467_()));
        for (ServerPlayer player : players) {
            player.m_7292_(new MobEffectInstance(MainEffects.FUSED.get(), effectTicks, 0, false, false));
            syncDmz(player);
        }
    }

    private static void enforceActive(MinecraftServer server, Session session, long now) {
        // Returns without splitting when the controller is offline. Contributors are checked in
        // order and the first problem ends the call: an absent or dead player or another dimension
        // starts a recovery split unless permanent, while a missing band always starts a
        // presentation split.
        ServerPlayer controller = server.m_6846_().m_11259_(session.controller());
        if (controller == null) return;
        for (FusionParticipantSnapshot snapshot : session.contributors()) {
            if (snapshot.npc()) continue;
            ServerPlayer player = server.m_6846_().m_11259_(snapshot.uuid());
            if (player == null || !player.m_6084_()) {
                if (!session.permanent()) {
                    split(server, session, true, "participant " + snapshot.name() + " disconnected or died");
                }
                return;
            }
            if (player.m_9236_().m_46472_() != controller.m_9236_().m_46472_()) {
                if (!session.permanent()) {
                    split(server, session, true, "participant " + snapshot.name() + " changed dimension");
                }
                return;
            }
            // Test-preset five-way sessions are exempt from the band rule here; armBandRemoved
            // still splits them.
            if (session.method().requiresBand() && !isTestFiveWay(session)
                    && !FusionArmBandItem.isEquipped(player)) {
                split(server, session, false, "Fusion Arm Band removed by " + snapshot.name());
                return;
            }
            StatsData stats = stats(player);
            // Permanent sessions keep whatever DMZ timer they already had.
            if (stats != null && !session.permanent()) {
                stats.getStatus().setFusionTimer((int) Math.min(Integer.MAX_VALUE,
                        Math.max(0L, session.endAt() - now)));
            }
        }
        chargeCurrentForm(controller, session, now);
    }

    /** Manual forms remain usable, but reduce the session's remaining timer. */
    private static void chargeCurrentForm(ServerPlayer controller, Session session, long now) {
        // The signature combines the active form and stack form, and the penalty is the sum of
        // both parts; session.chargeForm decides whether this signature is charged now.
        StatsData stats = stats(controller);
        if (stats == null || session.permanent()) return;
        Character character = stats.getCharacter();
        String signature = FusionFormPenaltyPolicy.signature(character.getActiveFormGroup(),
                character.getActiveForm(), character.getActiveStackFormGroup(),
                character.getActiveStackForm());
        long penalty = FusionFormPenaltyPolicy.penaltyTicks(character.getActiveFormGroup(),
                character.getActiveForm()) + FusionFormPenaltyPolicy.penaltyTicks(
                character.getActiveStackFormGroup(), character.getActiveStackForm());
        if (session.chargeForm(signature, now, penalty)) {
            FusionSessionSavedData.get(controller.m_284548_()).changed();
            projectSession(controller.f_8924_, session);
            // Minutes are penalty ticks divided by 1200 using integer division: 2400 ticks reads
            // as 2, while 600 reads as 0.
            controller.m_213846_(Component.m_237113_("Fusion timer reduced by "
                    + penalty / 1200L + " minute(s) for " + displayForm(character) + ".")
                    .m_130940_(ChatFormatting.YELLOW));
        }
    }

    public static boolean requestSafeSplit(ServerPlayer requester) {
        return requestSplit(requester, false, "safe unfuse requested");
    }

    public static boolean forceSplit(ServerPlayer requester, boolean operator) {
        return requestSplit(requester, operator,
                operator ? "operator force split" : "forced split");
    }

    private static boolean requestSplit(ServerPlayer requester, boolean overridePermanent, String reason) {
        // Shared path for voluntary and forced splits. A pending staged formation is cancelled
        // instead of split, which applies no cooldown. A permanent session needs the override, and
        // without the override only the controller may split, except for band and five-way
        // methods.
        if (requester == null) return false;
        ensureIndex(requester.f_8924_);
        UUID id = ACTIVE_BY_PLAYER.get(requester.m_20148_());
        Session session = id == null ? null : FusionSessionSavedData.get(requester.m_284548_()).get(id);
        if (session == null) {
            deny(requester, "Safe unfuse unavailable: no active Noea Fusion session owns this player.");
            return false;
        }
        if (PENDING_SCENES.containsKey(session.id())
                && session.state() == FusionLifecycleState.FORMATION) {
            cancelStagedFormation(requester.f_8924_, session, reason);
            return true;
        }
        if (session.permanent() && !overridePermanent) {
            deny(requester, "Safe unfuse unavailable: this Potara fusion is permanent and requires a Dragon wish.");
            return false;
        }
        if (!overridePermanent && !requester.m_20148_().equals(session.controller())
                && session.method() != FusionMethod.ARM_BAND
                && session.method() != FusionMethod.FIVE_WAY) {
            deny(requester, "Safe unfuse denied: only the Fusion controller may split this method.");
            return false;
        }
        split(requester.f_8924_, session, false, reason);
        return true;
    }

    /**
     * Called when a player takes off their band; any band method splits with presentation,
     * test-preset five-way sessions included.
     */
    public static void armBandRemoved(ServerPlayer player) {
        ensureIndex(player.f_8924_);
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        Session session = id == null ? null : FusionSessionSavedData.get(player.m_284548_()).get(id);
        if (session != null && session.method().requiresBand()) {
            split(player.f_8924_, session, false,
                    "Fusion Arm Band removed by " + player.m_7755_().getString());
        }
    }

    private static void split(MinecraftServer server, Session session, boolean recovery, String reason) {
        // Runs in two phases. The first call moves the session to SPLIT, records the reason,
        // reprojects and, for a presentation split, messages players and returns; the tick loop
        // calls again with recovery true at recoveryAt. A recovery call performs both phases at
        // once: it ends the fusion, restores online players and moves to RECOVERY.
        long now = server.m_129783_().m_46467_();
        FusionSessionSavedData saved = FusionSessionSavedData.get(server.m_129783_());
        if (session.state() != FusionLifecycleState.SPLIT) {
            // If beginSplit refuses, the call stops, so repeated split requests do not restart the
            // presentation.
            if (!session.beginSplit(now, SPLIT_PRESENTATION_TICKS)) return;
            session.setError(reason);
            saved.changed();
            projectSession(server, session);
            if (!recovery) {
                for (UUID uuid : session.contributorUuids()) {
                    ServerPlayer participant = server.m_6846_().m_11259_(uuid);
                    if (participant != null) {
                        participant.m_213846_(Component.m_237113_(
                                "Fusion split committed. Restoring contributor ownership in 3 seconds...")
                                .m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD));
                    }
                }
            }
            if (!recovery) return;
        }
        if (!recovery && now < session.recoveryAt()) return;
        // Returns when this session is already inside its recovery body further up the call stack.
        if (!SPLITTING.add(session.id())) return;
        try {
            session.setError(reason);
            saved.changed();
            ServerPlayer controller = server.m_6846_().m_11259_(session.controller());
            // Five-way sessions only drop the bonus on the controller; other methods end DMZ's
            // fusion through the controller when it is still fused and the leader.
            if (session.method() == FusionMethod.FIVE_WAY) {
                // Five-way fusions only carry the custom bonus; there is no native DMZ fusion to end.
                if (controller != null) {
                    StatsData leader = stats(controller);
                    if (leader != null) leader.getBonusStats().removeAllBonuses(FIVE_WAY_BONUS);
                }
            } else if (controller != null) {
                StatsData leader = stats(controller);
                if (leader != null && leader.getStatus().isFused() && leader.getStatus().isFusionLeader()) {
                    FusionLogic.endFusion(controller, leader, recovery);
                }
            }
            // Offline players are skipped here; their index stays unrecovered and login restores
            // them later.
            int playerIndex = 0;
            for (FusionParticipantSnapshot snapshot : session.contributors()) {
                if (snapshot.npc()) continue;
                ServerPlayer player = server.m_6846_().m_11259_(snapshot.uuid());
                if (player != null) {
                    restoreParticipant(player, snapshot, session.method() == FusionMethod.FIVE_WAY);
                    session.markRecovered(playerIndex);
                    player.m_213846_(Component.m_237113_("Fusion split safely: " + reason
                            + ". Inventory ownership was left unchanged.").m_130940_(ChatFormatting.YELLOW));
                }
                playerIndex++;
            }
            session.transition(FusionLifecycleState.RECOVERY);
            saved.changed();
            CONFIGURED.remove(session.id());
            // The session record is kept until every player contributor is restored, which is what
            // lets login finish recovery after a restart.
            if (session.recoveryComplete()) removeSession(saved, session);
        } finally {
            SPLITTING.remove(session.id());
        }
    }

    private static void restoreParticipant(ServerPlayer player, FusionParticipantSnapshot snapshot,
            boolean customFiveWay) {
        // Default restore used by split: the Fusion cooldown is applied.
        restoreParticipant(player, snapshot, customFiveWay, true);
    }

    private static void restoreParticipant(ServerPlayer player, FusionParticipantSnapshot snapshot,
            boolean customFiveWay, boolean applyCooldown) {
        // Ends a DMZ fusion that this player still leads, unless the fusion type is NOEA_FIVE_WAY.
        // Both bonus keys are always removed. The saved character is loaded when present;
        // otherwise the saved appearance is loaded and the snapshot race is set.
        player.m_8127_();
        StatsData stats = stats(player);
        if (stats != null) {
            if (stats.getStatus().isFused() && stats.getStatus().isFusionLeader()
                    && !"NOEA_FIVE_WAY".equals(stats.getStatus().getFusionType())) {
                FusionLogic.endFusion(player, stats, true);
            }
            stats.getBonusStats().removeAllBonuses(FIVE_WAY_BONUS);
            stats.getBonusStats().removeAllBonuses(VIRTUAL_FUSION_BONUS);
            CompoundTag character = snapshot.stats().m_128469_("NoeaPreFusionCharacter");
            if (!character.m_128456_()) stats.getCharacter().load(character);
            else {
                CompoundTag appearance = snapshot.stats().m_128469_("NoeaPreFusionAppearance");
                if (!appearance.m_128456_()) stats.getCharacter().loadAppearance(appearance);
                stats.getCharacter().setRace(snapshot.race());
            }
            CompoundTag skills = snapshot.stats().m_128469_("NoeaPreFusionSkills");
            if (!skills.m_128456_()) restoreProgressionSafeSkills(stats, snapshot, skills);
            // Status is cleared when DMZ still marks the player fused or the session is five-way,
            // because five-way status was written by this class and no DMZ fusion exists to clear
            // it.
            if (stats.getStatus().isFused() || customFiveWay
                    || "NOEA_FIVE_WAY".equals(stats.getStatus().getFusionType())) {
                clearFusionStatus(stats);
            }
        }
        player.m_21195_(MainEffects.FUSED.get());
        // An unknown or missing game mode name falls back to SURVIVAL in parseGameMode.
        player.m_143403_(parseGameMode(snapshot.gameMode()));
        clearProjection(player, applyCooldown);
        syncDmz(player);
    }

    /** Restores saved skills without lowering training, attribute or racial skill points. */
    private static void restoreProgressionSafeSkills(StatsData stats,
            FusionParticipantSnapshot snapshot, CompoundTag savedSkills) {
        // After reloading the saved skills, each point counter becomes the larger of its current
        // and saved value. Example: saved 10 training points with 14 now keeps 14; with 6 now it
        // becomes 10.
        stats.getSkills().load(savedSkills);
        CompoundTag savedResources = snapshot.stats().m_128469_("NoeaPreFusionResources");
        if (savedResources.m_128456_()) return;
        Resources before = new Resources();
        before.load(savedResources);
        Resources current = stats.getResources();
        current.setTrainingPoints(Math.max(current.getTrainingPoints(), before.getTrainingPoints()));
        current.setPendingAttributePoints(Math.max(current.getPendingAttributePoints(),
                before.getPendingAttributePoints()));
        current.setRacialSkillCount(Math.max(current.getRacialSkillCount(),
                before.getRacialSkillCount()));
    }

    private static void clearFusionStatus(StatsData stats) {
        // Resets every fusion field on DMZ's status, including the stored original appearance, to
        // an empty tag.
        stats.getStatus().setFused(false);
        stats.getStatus().setFusionLeader(false);
        stats.getStatus().setFusionPartnerUUID(null);
        stats.getStatus().setFusionTimer(0);
        stats.getStatus().setFusionType("");
        stats.getStatus().setFusionName("");
        stats.getStatus().setOriginalAppearance(new CompoundTag());
    }

    private static void clearProjection(ServerPlayer player) {
        clearProjection(player, true);
    }

    private static void clearProjection(ServerPlayer player, boolean applyCooldown) {
        V090Data data = V090Data.getOrMigrate(player);
        // The cooldown end is now plus the configured ticks, with a negative setting treated as
        // zero; without a cooldown it is 0, which counts as expired at once.
        long cooldown = applyCooldown
                ? player.m_284548_().m_46467_()
                        + Math.max(0L, V090Config.FUSION_COOLDOWN_TICKS.get()) : 0L;
        data.fusionRecovery = false;
        data.fusionCooldownEnd = cooldown;
        data.nativeFusionParts = false;
        data.fusionSecondaryRace = "";
        data.fusionSecondarySaiyanTail = false;
        data.fusionCutsceneType = "";
        data.fusionCutsceneMasterUuid = "";
        data.fusionCutsceneStart = 0L;
        data.fusionCutsceneEnd = 0L;
        V090Data.save(player, data);
        player.m_6210_();
        player.refreshDisplayName();
        player.refreshTabListName();
        V090Network.sync(player, V090Data.get(player));
        FusionCompositionAuthority.refresh(player);
    }

    private static void projectSession(MinecraftServer server, Session session) {
        // Mirrors the session into each online player contributor's V090Data and pushes it to
        // clients; NPC and offline contributors are skipped. It is called after every state
        // change, so each field is recomputed from the session each time.
        String uuidList = session.contributorUuids().stream().map(UUID::toString)
                .collect(Collectors.joining(","));
        // Names come from the controller's snapshot, falling back to the first contributor, plus
        // the first non-controller contributor.
        FusionParticipantSnapshot leaderSnapshot = session.contributors().stream()
                .filter(value -> value.uuid().equals(session.controller()))
                .findFirst().orElse(session.contributors().isEmpty() ? null
                        : session.contributors().get(0));
        FusionParticipantSnapshot namingPartner = session.contributors().stream()
                .filter(value -> !value.uuid().equals(session.controller()))
                .findFirst().orElse(null);
        String fusionName = FusionNamePolicy.generate(session.method(),
                leaderSnapshot == null ? "Fusion" : leaderSnapshot.name(),
                namingPartner == null ? "Partner" : namingPartner.name());
        String fusionNameKey = FusionNamePolicy.key(session.method(), session.contributors());
        for (FusionParticipantSnapshot snapshot : session.contributors()) {
            if (snapshot.npc()) continue;
            ServerPlayer player = server.m_6846_().m_11259_(snapshot.uuid());
            if (player == null) continue;
            V090Data data = V090Data.getOrMigrate(player);
            data.fusionRecovery = true;
            data.fusionPermanent = session.permanent();
            data.fusionSessionId = session.id().toString();
            data.fusionState = session.state().name();
            data.fusionMethod = session.method().id();
            data.fusionControllerUuid = session.controller().toString();
            data.fusionContributorUuids = uuidList;
            data.fusionPartnerName = partnerLabel(session, snapshot.uuid());
            data.fusionNameKey = fusionNameKey;
            // A name this player stored for the same name key replaces the generated one.
            String rememberedName = data.rememberedFusionName(fusionNameKey);
            data.fusionDisplayName = rememberedName.isEmpty() ? fusionName : rememberedName;
            // Five-way sessions use a fixed profile id and list the distinct non-blank forms of
            // every NPC profile, joined with " + ".
            if (session.method() == FusionMethod.FIVE_WAY) {
                List<FusionPartnerProfile.Profile> profiles = session.contributors().stream()
                        .filter(FusionParticipantSnapshot::npc)
                        .map(value -> FusionPartnerProfile.resolve(value.stats().m_128461_("FighterId"),
                                value.name(), value.stats().m_128461_("Recipe"))).toList();
                data.fusionPartnerProfileId = "ultra_5way";
                data.fusionPartnerForms = profiles.stream().map(FusionPartnerProfile.Profile::forms)
                        .filter(value -> value != null && !value.isBlank()).distinct()
                        .collect(Collectors.joining(" + "));
            }
            // For pairs, an NPC partner is resolved with its name as the lookup id, while a player
            // partner gets an id built from the UUID.
            if (session.method() != FusionMethod.FIVE_WAY) {
                FusionParticipantSnapshot partner = session.contributors().stream()
                        .filter(value -> !value.uuid().equals(snapshot.uuid()))
                        .findFirst().orElse(null);
                if (partner != null && partner.npc()) {
                    FusionPartnerProfile.Profile profile = FusionPartnerProfile.resolve(
                            partner.name(), partner.name(), partner.stats().m_128461_("Recipe"));
                    data.fusionPartnerProfileId = profile.id();
                    data.fusionPartnerForms = profile.forms();
                } else if (partner != null) {
                    // A real second contributor owns a live DMZ skill ledger, which
                    // is unioned into the controller during formation.
                    data.fusionPartnerProfileId = "player_" + partner.uuid();
                    data.fusionPartnerForms = "Live contributor skill union";
                }
            }
            // The visual race comes first when it is one of the committed races, followed by the
            // rest in their existing order without repeats.
            List<String> committedRaces = FusionAppearancePolicy.distinctRaces(session.contributors()
                    .stream().map(FusionLifecycleService::projectedRace).toList());
            data.fusionVisualRace = UltraAnatomyOwnershipPolicy.primaryRace(session.contributors());
            data.fusionHeadVisualRace = UltraAnatomyOwnershipPolicy.headRace(session.contributors());
            LinkedHashSet<String> orderedRaces = new LinkedHashSet<>();
            if (committedRaces.contains(data.fusionVisualRace)) {
                orderedRaces.add(data.fusionVisualRace);
            }
            orderedRaces.addAll(committedRaces);
            data.fusionAvailableRaces = String.join(",", orderedRaces);
            data.fusionConsentState = session.consent();
            data.fusionValidationError = session.error();
            // The unfuse flag mirrors requestSplit: never for permanent sessions, and only for the
            // controller unless the method uses bands.
            data.fusionSafeUnfuse = session.safeUnfuse() && !session.permanent()
                    && (snapshot.uuid().equals(session.controller()) || session.method().requiresBand());
            data.fusionScale = snapshot.uuid().equals(session.controller())
                    ? fusionScale(session) : 1.0F;
            data.activeFusionEnd = session.permanent() ? 0L : session.endAt();
            // While the session runs, the projected cooldown end is the planned end plus the
            // configured cooldown; clearProjection replaces it with the real value at split.
            data.fusionCooldownEnd = session.permanent() ? 0L
                    : session.endAt() + Math.max(0L, V090Config.FUSION_COOLDOWN_TICKS.get());
            data.fusionPresentationEnd = session.state() == FusionLifecycleState.FORMATION
                    ? session.activeAt() : 0L;
            if (session.state() == FusionLifecycleState.FORMATION) {
                // Five-way formation reuses the dance cutscene type.
                data.fusionCutsceneType = switch (session.method()) {
                    case DANCE -> "dance";
                    case POTARA -> "potara";
                    case ARM_BAND -> "arm_band";
                    case FIVE_WAY -> "dance";
                };
                data.fusionCutsceneStart = session.formedAt();
                data.fusionCutsceneEnd = session.activeAt();
                data.fusionCutsceneMasterUuid = session.contributors().stream()
                        .filter(FusionParticipantSnapshot::npc)
                        .map(value -> value.uuid().toString()).findFirst().orElse("");
            } else if (session.state() == FusionLifecycleState.SPLIT) {
                data.fusionCutsceneType = "split";
                // The split cutscene covers the 60 ticks before recoveryAt, clamped at zero.
                data.fusionCutsceneStart = Math.max(0L, session.recoveryAt() - SPLIT_PRESENTATION_TICKS);
                data.fusionCutsceneEnd = session.recoveryAt();
            } else {
                data.fusionCutsceneType = "";
                data.fusionCutsceneMasterUuid = "";
                data.fusionCutsceneStart = 0L;
                data.fusionCutsceneEnd = 0L;
            }
            data.activeFusionType = session.method().id();
            // The reduce keeps the last charged signature, or empty when nothing has been charged.
            data.fusionFormSignature = session.chargedForms().stream().reduce((a, b) -> b).orElse("");
            V090Data.save(player, data);
            player.m_6210_();
            player.refreshDisplayName();
            player.refreshTabListName();
            V090Network.sync(player, data);
            StatsData projectedStats = stats(player);
            // Mirror the display name into DMZ's fusion status.
            if (projectedStats != null && projectedStats.getStatus().isFused()) {
                projectedStats.getStatus().setFusionName(data.fusionDisplayName);
                syncDmz(player);
            }
        }
    }

    private static void applyProjectedAppearance(ServerPlayer controller, Session session,
            List<Character> contributors) {
        // Writes the controller's projected tints and overlay layers. Hair tint is the mixture of
        // all contributors, primary and secondary are the first two, and eye tint mixes each
        // contributor's two eyes before mixing across contributors. Five-way sessions derive a
        // full outfit palette; Potara adds the marks texture; band and dance only set base tints.
        V090Data data = V090Data.getOrMigrate(controller);
        int[] hair = contributors.stream()
                .mapToInt(value -> rgb(value.getHairColor(), 16777215)).toArray();
        int[] eyes = contributors.stream()
                .mapToInt(value -> FusionAppearancePolicy.mixRgb(
                        rgb(value.getEye1Color(), 13682255), rgb(value.getEye2Color(), 13682255)))
                .toArray();
        data.fusionBaseHairTint = FusionAppearancePolicy.mixRgb(hair);
        data.fusionHairTint = data.fusionBaseHairTint;
        data.fusionHairPrimaryTint = hair.length > 0 ? hair[0] : data.fusionHairTint;
        data.fusionHairSecondaryTint = hair.length > 1 ? hair[1] : data.fusionHairTint;
        data.fusionBaseEyeTint = FusionAppearancePolicy.mixRgb(eyes);
        data.fusionEyeTint = data.fusionBaseEyeTint;
        contributors.stream().anyMatch(value -> "female".equalsIgnoreCase(value.getGender()));
        // The Ultra palette is built from the NPC contributors' recipe hair and primary tints
        // masked to 24 bits, falling back to live hair and aura colors when no NPC is present; the
        // test preset uses its own fixed palette.
        if (session.method() == FusionMethod.FIVE_WAY) {
            List<FusionParticipantSnapshot> selected = session.contributors().stream()
                    .filter(FusionParticipantSnapshot::npc).toList();
            int[] selectedHair = selected.stream()
                    .mapToInt(value -> value.stats().m_128451_("HairTint") & 0xFFFFFF).toArray();
            int[] selectedAuras = selected.stream()
                    .mapToInt(value -> value.stats().m_128451_("PrimaryTint") & 0xFFFFFF).toArray();
            if (selectedHair.length == 0) selectedHair = hair;
            if (selectedAuras.length == 0) selectedAuras = contributors.stream()
                    .mapToInt(value -> rgb(value.getAuraColor(), 16777215)).toArray();
            boolean testPreset = isTestFiveWay(session);
            UltraFusionPalette.Palette palette = testPreset
                    ? UltraFusionPalette.defaultTestPreset()
                    : UltraFusionPalette.from(selectedAuras, selectedHair);
            data.ultraFusionAppearance = true;
            data.ultraFinalExplosionUsed = false;
            data.ultraJacketTint = palette.jacket();
            data.ultraLiningTint = palette.lining();
            data.ultraLowerJacketTint = palette.lowerJacket();
            data.ultraSashTint = palette.sash();
            data.ultraPantsTint = palette.pants();
            data.ultraBootsTint = palette.boots();
            data.ultraGauntletsTint = palette.gauntlets();
            data.ultraBandsTint = palette.bands();
            data.ultraLegWrapTint = palette.legWrap();
            data.ultraBeltTint = palette.belt();
            data.ultraHairTint = palette.hair();
            data.ultraHairSecondaryTint = palette.hairSecondary();
            data.ultraTailTint = palette.tail();
            data.ultraAuraPrimaryTint = palette.auraPrimary();
            data.ultraAuraSecondaryTint = palette.auraSecondary();
            List<String> ultraIds = session.contributors().stream()
                    .filter(FusionParticipantSnapshot::npc)
                    .map(value -> value.stats().m_128461_("FighterId"))
                    .filter(value -> value != null && !value.isBlank()).toList();
            data.ultraContributorIds = String.join(",", ultraIds);
            // The test preset presents a single saiyan lineage and uses its own hair and headband.
            if (testPreset) {
                data.fusionVisualRace = "saiyan";
                data.fusionHeadVisualRace = "saiyan";
                data.fusionAvailableRaces = "saiyan";
                data.fusionSecondaryRace = "";
                data.fusionSecondarySaiyanTail = false;
            }
            data.ultraUseAuthoredHair = testPreset;
            data.ultraHeadband = testPreset;
            data.fusionMasterHairPreset = 0;
            data.fusionBaseHairTint = palette.hair();
            data.fusionHairTint = palette.hair();
            data.activeFusionLayer = "";
            data.activeFusionMask = "";
            data.activeFusionAccentLayer = "";
            data.fusionPrimaryTint = palette.jacket();
            data.fusionSecondaryTint = palette.sash();
            data.fusionAccentTint = palette.lining();
            data.activeFusionMaster = ultraIds.isEmpty() ? "" : ultraIds.get(0);
            data.activeFusionRecipe = "noeabosses:ultra/" + (testPreset ? "default_test" : "solo_five_way");
        } else if (session.method() == FusionMethod.POTARA) {
            clearUltraAppearance(data);
            data.activeFusionLayer = "noeabosses:textures/entity/fusion_marks.png";
            data.activeFusionMask = "noeabosses:textures/entity/fusion_marks_mask.png";
            data.activeFusionAccentLayer = "";
            data.fusionPrimaryTint = 0xF4F4F4;
            data.fusionSecondaryTint = 0x303038;
            data.fusionAccentTint = 0x000000;
        } else if (session.method() == FusionMethod.ARM_BAND) {
            clearUltraAppearance(data);
            data.activeFusionLayer = "";
            data.activeFusionMask = "";
            data.activeFusionAccentLayer = "";
            data.fusionPrimaryTint = 0x303038;
            data.fusionSecondaryTint = 0xFFFFFF;
            data.fusionAccentTint = 0xFFFFFF;
        } else {
            clearUltraAppearance(data);
            data.activeFusionLayer = "";
            data.activeFusionMask = "";
            data.activeFusionAccentLayer = "";
            data.fusionPrimaryTint = 0x303038;
            data.fusionSecondaryTint = 0xFFFFFF;
            data.fusionAccentTint = 0xFFFFFF;
        }
        List<String> races = FusionAppearancePolicy.distinctRaces(contributors.stream()
                .map(Character::getRaceName).toList());
        String primary = race(controller);
        // The secondary race is the first contributor race that differs from the controller's
        // current race, ignoring case; any secondary race turns on nativeFusionParts.
        data.fusionSecondaryRace = races.stream()
                .filter(value -> !value.equalsIgnoreCase(primary)).findFirst().orElse("");
        data.fusionSecondarySaiyanTail = contributors.stream().anyMatch(
                value -> "saiyan".equalsIgnoreCase(value.getRaceName()) && value.isHasSaiyanTail());
        data.nativeFusionParts = !data.fusionSecondaryRace.isEmpty();
        V090Data.save(controller, data);
        V090Network.sync(controller, data);
        FusionCompositionAuthority.refresh(controller);
    }

    private static void clearUltraAppearance(V090Data data) {
        // Zeroes every Ultra tint and flag so Potara, band and dance sessions do not keep a
        // palette from an earlier five-way session.
        data.ultraFusionAppearance = false;
        data.ultraFinalExplosionUsed = false;
        data.ultraJacketTint = 0;
        data.ultraLiningTint = 0;
        data.ultraLowerJacketTint = 0;
        data.ultraSashTint = 0;
        data.ultraPantsTint = 0;
        data.ultraBootsTint = 0;
        data.ultraGauntletsTint = 0;
        data.ultraBandsTint = 0;
        data.ultraLegWrapTint = 0;
        data.ultraBeltTint = 0;
        data.ultraHairTint = 0;
        data.ultraHairSecondaryTint = 0;
        data.ultraTailTint = 0;
        data.ultraAuraPrimaryTint = 0;
        data.ultraAuraSecondaryTint = 0;
        data.ultraContributorIds = "";
        data.ultraUseAuthoredHair = false;
        data.ultraHeadband = false;
        // Non-Ultra fusions continue to derive their lineage from DMZ's race.
        data.fusionVisualRace = "";
    }

    private static void composeAppearance(Character target, List<Character> contributors,
            boolean reverse) {
        // Null entries are ignored, and an empty list leaves the target unchanged. Colors are
        // mixed across contributors, and each hair variant is merged strand by strand. hairId is
        // set to 0 so resolveHair reads the merged custom hair instead of a preset.
        List<Character> clean = contributors.stream().filter(value -> value != null).toList();
        if (clean.isEmpty()) return;
        int[] hairs = clean.stream().mapToInt(value -> rgb(value.getHairColor(), 16777215)).toArray();
        int[] eyes1 = clean.stream().mapToInt(value -> rgb(value.getEye1Color(), 13682255)).toArray();
        int[] eyes2 = clean.stream().mapToInt(value -> rgb(value.getEye2Color(), 13682255)).toArray();
        int[] auras = clean.stream().mapToInt(value -> rgb(value.getAuraColor(), 16777215)).toArray();
        // Body colors: primary from the second contributor, secondary from the first, tertiary
        // from the third. Example with two contributors: body 1, body2 0, body3 1; with one, all
        // three come from index 0.
        int partner = clean.size() > 1 ? 1 : 0;
        int tertiary = clean.size() > 2 ? 2 : partner;
        target.setBodyColor(clean.get(partner).getBodyColor());
        target.setBodyColor2(clean.get(0).getBodyColor());
        target.setBodyColor3(clean.get(tertiary).getBodyColor());
        target.setHairColor(hex(FusionAppearancePolicy.mixRgb(hairs)));
        target.setEye1Color(hex(FusionAppearancePolicy.mixRgb(eyes1)));
        target.setEye2Color(hex(FusionAppearancePolicy.mixRgb(eyes2)));
        target.setAuraColor(hex(FusionAppearancePolicy.mixAuraRgb(auras)));
        target.setHairBase(combineHair(clean, HairVariant.BASE, reverse));
        target.setHairSSJ(combineHair(clean, HairVariant.SSJ, reverse));
        target.setHairSSJ2(combineHair(clean, HairVariant.SSJ2, reverse));
        target.setHairSSJ3(combineHair(clean, HairVariant.SSJ3, reverse));
        target.setHairId(0);
    }

    /**
     * Merges contributor hair strand by strand; each strand keeps its owner's
     * color, and the global hair tint is the mixture of all contributors.
     */
    private static CustomHair combineHair(List<Character> contributors, HairVariant variant,
            boolean reverse) {
        // Contributors without hair for this variant are dropped, so owner indexes refer to the
        // remaining list. An empty result is returned when no contributor has hair.
        ArrayList<CustomHair> hairs = new ArrayList<>();
        ArrayList<String> colors = new ArrayList<>();
        for (Character contributor : contributors) {
            CustomHair hair = resolveHair(contributor, variant);
            if (hair == null || hair.isEmpty()) continue;
            hairs.add(hair);
            colors.add(hex(rgb(contributor.getHairColor(), 16777215)));
        }
        if (hairs.isEmpty()) return new CustomHair();
        // With more than two contributors, the one with the most visible strands supplies the base.
        int baseOwner = reverse ? hairs.size() - 1 : 0;
        // The base copy comes from the first owner, or the last when reversed. With more than two
        // owners it comes from the one with the most visible strands, the first winning ties
        // because the comparison is strict. Example: counts 12, 30, 30 pick owner 1.
        if (hairs.size() > 2) {
            int richest = -1;
            for (int owner = 0; owner < hairs.size(); owner++) {
                int visible = hairs.get(owner).getVisibleStrandCount();
                if (visible > richest) {
                    richest = visible;
                    baseOwner = owner;
                }
            }
        }
        CustomHair result = hairs.get(baseOwner).copy();
        CustomHair.HairFace[] faces = CustomHair.HairFace.values();
        for (CustomHair.HairFace face : faces) {
            HairStrand[] target = result.getStrands(face);
            for (int index = 0; index < target.length; index++) {
                // The policy assigns each strand index to an owner. If that owner's strand is
                // missing or hidden, the other owners are tried in order, backwards when reversed,
                // wrapping with floorMod. Example: three owners, owner 2, forward order tries 0
                // and then 1.
                int owner = FusionAppearancePolicy.hairOwner(index, hairs.size(), reverse);
                HairStrand[] source = hairs.get(owner).getStrands(face);
                int selectedOwner = owner;
                if (index >= source.length || source[index] == null || !source[index].isVisible()) {
                    for (int offset = 1; offset < hairs.size(); offset++) {
                        int fallbackOwner = Math.floorMod(owner + (reverse ? -offset : offset),
                                hairs.size());
                        HairStrand[] fallback = hairs.get(fallbackOwner).getStrands(face);
                        if (index < fallback.length && fallback[index] != null
                                && fallback[index].isVisible()) {
                            source = fallback;
                            selectedOwner = fallbackOwner;
                            break;
                        }
                    }
                }
                // A copied strand takes its owner's hair color. If no owner has a strand at this
                // index, the base copy keeps its own strand unchanged.
                if (index < source.length && source[index] != null) {
                    target[index] = source[index].copy();
                    target[index].setColor(colors.get(selectedOwner));
                }
            }
        }
        result.setGlobalColor(hex(FusionAppearancePolicy.mixRgb(colors.stream()
                .mapToInt(value -> rgb(value, 0xFFFFFF)).toArray())));
        return result;
    }

    /** Combines a virtual partner's preset hair into the target's hair. */
    static void composeVirtualHair(Character target, int partnerPreset, int partnerTint,
            FusionMethod method) {
        // Does nothing for a null target or a preset of zero or less. The virtual partner exists
        // only as a temporary Character built from the preset, and the final hair color mixes the
        // target's color with the partner tint.
        if (target == null || partnerPreset <= 0) return;
        Character partner = new Character();
        partner.setHairId(partnerPreset);
        partner.setHairColor(hex(partnerTint));
        partner.setHairBase(HairManager.getPresetHair(partnerPreset, ""));
        partner.setHairSSJ(HairManager.getPresetHairSSJ(partnerPreset, ""));
        partner.setHairSSJ2(HairManager.getPresetHairSSJ2(partnerPreset, ""));
        partner.setHairSSJ3(HairManager.getPresetHairSSJ3(partnerPreset, ""));
        boolean reverse = FusionAppearancePolicy.reverseContributorRegions(method);
        List<Character> contributors = List.of(target, partner);
        target.setHairBase(combineHair(contributors, HairVariant.BASE, reverse));
        target.setHairSSJ(combineHair(contributors, HairVariant.SSJ, reverse));
        target.setHairSSJ2(combineHair(contributors, HairVariant.SSJ2, reverse));
        target.setHairSSJ3(combineHair(contributors, HairVariant.SSJ3, reverse));
        target.setHairId(0);
        target.setHairColor(hex(FusionAppearancePolicy.mixRgb(rgb(target.getHairColor(), 0xFFFFFF), partnerTint)));
    }

    /** Clears active forms so the fusion commits from the base form. */
    static boolean forceBaseFormForCommit(ServerPlayer player, StatsData stats) {
        // Returns false when the player, stats or character is missing; otherwise it clears both
        // form layers and returns whether either was active, calling the player update only when
        // something changed.
        if (player == null || stats == null || stats.getCharacter() == null) return false;
        Character character = stats.getCharacter();
        boolean changed = character.hasActiveForm() || character.hasActiveStackForm();
        if (character.hasActiveForm()) character.clearActiveForm(player, false);
        if (character.hasActiveStackForm()) character.clearActiveStackForm(player, false);
        if (changed) player.m_6210_();
        return changed;
    }

    /** Clears the target's hair when at most one of five or more contributors has hair. */
    private static void suppressMinorityLeaderHair(Character target, List<Character> contributors) {
        // Example: five contributors with one hair-bearing BASE variant clear all four hair
        // variants; two hair-bearing contributors keep the merged hair. Fewer than five
        // contributors never clear it.
        if (target == null || contributors == null || contributors.size() < 5) return;
        long hairBearing = contributors.stream()
                .map(value -> resolveHair(value, HairVariant.BASE))
                .filter(value -> value != null && !value.isEmpty())
                .count();
        if (hairBearing > 1) return;
        target.setHairId(0);
        target.setHairBase(new CustomHair());
        target.setHairSSJ(new CustomHair());
        target.setHairSSJ2(new CustomHair());
        target.setHairSSJ3(new CustomHair());
    }

    private enum HairVariant { BASE, SSJ, SSJ2, SSJ3 }

    private static CustomHair resolveHair(Character character, HairVariant variant) {
        // A non-empty custom variant wins; otherwise a positive hairId selects that preset's
        // variant, and hairId 0 or less yields empty hair.
        CustomHair custom = switch (variant) {
            case BASE -> character.getHairBase();
            case SSJ -> character.getHairSSJ();
            case SSJ2 -> character.getHairSSJ2();
            case SSJ3 -> character.getHairSSJ3();
        };
        if (custom != null && !custom.isEmpty()) return custom;
        if (character.getHairId() <= 0) return new CustomHair();
        int preset = character.getHairId();
        return switch (variant) {
            case BASE -> HairManager.getPresetHair(preset, "");
            case SSJ -> HairManager.getPresetHairSSJ(preset, "");
            case SSJ2 -> HairManager.getPresetHairSSJ2(preset, "");
            case SSJ3 -> HairManager.getPresetHairSSJ3(preset, "");
        };
    }

    private static Character characterFromSnapshot(FusionParticipantSnapshot snapshot) {
        // Players with a saved character load it in full; NPCs and players without one load only
        // the saved appearance. The race is always replaced by the contributor policy's race.
        Character character = new Character();
        CompoundTag appearance = snapshot.stats().m_128469_("NoeaPreFusionAppearance");
        CompoundTag savedCharacter = snapshot.stats().m_128469_("NoeaPreFusionCharacter");
        if (!snapshot.npc() && !savedCharacter.m_128456_()) character.load(savedCharacter);
        else if (!appearance.m_128456_()) character.loadAppearance(appearance);
        character.setRace(projectedRace(snapshot));
        if (snapshot.npc()) {
            // Hairless identities and preset zero contribute no hair.
            int preset = Math.max(0, Math.min(255, snapshot.stats().m_128451_("HairPreset")));
            // The preset read from the NPC's tag is clamped to 0 through 255; hairless identities
            // and preset 0 get every hair variant cleared.
            if (hairlessIdentity(snapshot) || preset == 0) {
                character.setHairId(0);
                character.setHairBase(new CustomHair());
                character.setHairSSJ(new CustomHair());
                character.setHairSSJ2(new CustomHair());
                character.setHairSSJ3(new CustomHair());
            } else if (preset > 0) {
                character.setHairId(preset);
                character.setHairBase(HairManager.getPresetHair(preset, ""));
                character.setHairSSJ(HairManager.getPresetHairSSJ(preset, ""));
                character.setHairSSJ2(HairManager.getPresetHairSSJ2(preset, ""));
                character.setHairSSJ3(HairManager.getPresetHairSSJ3(preset, ""));
            }
            // NPC contributors take gender and colors from their recipe tags.
            character.setGender("female".equals(snapshot.stats().m_128461_("Gender")) ? "female"
                    : "male");
            character.setHairColor(hex(snapshot.stats().m_128451_("HairTint")));
            character.setEye1Color(hex(snapshot.stats().m_128451_("EyeTint")));
            character.setEye2Color(hex(snapshot.stats().m_128451_("EyeTint")));
            character.setBodyColor(hex(snapshot.stats().m_128451_("SkinTint")));
            character.setBodyColor2(hex(snapshot.stats().m_128451_("SkinTint")));
            character.setBodyColor3(hex(snapshot.stats().m_128451_("SkinTint")));
            character.setAuraColor(hex(snapshot.stats().m_128451_("PrimaryTint")));
        }
        return character;
    }

    private static String projectedRace(FusionParticipantSnapshot snapshot) {
        return FusionContributorIdentityPolicy.race(snapshot);
    }

    private static boolean hairlessIdentity(FusionParticipantSnapshot snapshot) {
        return FusionContributorIdentityPolicy.hairless(snapshot);
    }

    private static boolean nativeApplied(MinecraftServer server, Session session) {
        // Five-way sessions never use DMZ's fusion, so they always count as applied; a pair counts
        // only when every contributor is online with stats marked fused.
        if (session.method() == FusionMethod.FIVE_WAY) return true;
        for (UUID uuid : session.contributorUuids()) {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            StatsData stats = player == null ? null : stats(player);
            if (stats == null || !stats.getStatus().isFused()) return false;
        }
        return true;
    }

    private static void freezeFormation(MinecraftServer server, Session session) {
        // Zeroes each online contributor's velocity every tick during formation and the split
        // presentation, so participants stay where the scene placed them.
        for (UUID uuid : session.contributorUuids()) {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) {
                player.m_20256_(Vec3.f_82478_);
                player.f_19864_ = true;
            }
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Finds the player's session through the index or, failing that, a scan of the saved data
        // by contributor. Permanent sessions that are still presented are only reprojected. A
        // RECOVERY session restores this player, with cooldown unless the error marks a staged
        // cancellation, and is removed once all are restored. Any other state is cancelled if it
        // is a staged cinematic formation, or otherwise recovery-split.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ensureIndex(player.f_8924_);
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        FusionSessionSavedData saved = FusionSessionSavedData.get(player.m_284548_());
        Session session = id == null ? saved.findByContributor(player.m_20148_()) : saved.get(id);
        if (session == null) return;
        index(session);
        if (session.permanent() && session.state().activePresentation()) {
            projectSession(player.f_8924_, session);
            return;
        }
        if (session.state() == FusionLifecycleState.RECOVERY) {
            int index = playerIndex(session, player.m_20148_());
            FusionParticipantSnapshot snapshot = snapshot(session, player.m_20148_());
            if (snapshot != null) {
                restoreParticipant(player, snapshot, session.method() == FusionMethod.FIVE_WAY,
                        !session.error().startsWith("staged cancellation:"));
            }
            session.markRecovered(index);
            saved.changed();
            if (session.recoveryComplete()) removeSession(saved, session);
        } else {
            if (session.state() == FusionLifecycleState.FORMATION
                    && FusionSceneTimeline.supports(session.method())) {
                cancelStagedFormation(player.f_8924_, session, "restart/login recovery");
            } else {
                split(player.f_8924_, session, true, "restart/login recovery");
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Permanent sessions survive logout. A pending staged scene is cancelled without cooldown;
        // any other session is recovery-split at once, without the presentation.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        Session session = id == null ? null : FusionSessionSavedData.get(player.m_284548_()).get(id);
        if (session != null && !session.permanent()) {
            if (PENDING_SCENES.containsKey(session.id())) {
                cancelStagedFormation(player.f_8924_, session,
                        "participant " + player.m_7755_().getString() + " logged out");
            } else {
                split(player.f_8924_, session, true,
                        "participant " + player.m_7755_().getString() + " logged out");
            }
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Same rule as logout: permanent sessions are kept, staged scenes are cancelled, and all
        // other sessions are recovery-split.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        Session session = id == null ? null : FusionSessionSavedData.get(player.m_284548_()).get(id);
        if (session != null && !session.permanent()) {
            if (PENDING_SCENES.containsKey(session.id())) {
                cancelStagedFormation(player.f_8924_, session,
                        "participant " + player.m_7755_().getString() + " changed dimension");
            } else {
                split(player.f_8924_, session, true,
                        "participant " + player.m_7755_().getString() + " changed dimension");
            }
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // Same rule as logout, triggered by the player's death.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        Session session = id == null ? null : FusionSessionSavedData.get(player.m_284548_()).get(id);
        if (session != null && !session.permanent()) {
            if (PENDING_SCENES.containsKey(session.id())) {
                cancelStagedFormation(player.f_8924_, session,
                        "participant " + player.m_7755_().getString() + " died");
            } else {
                split(player.f_8924_, session, true,
                        "participant " + player.m_7755_().getString() + " died");
            }
        }
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // Forces the index to be rebuilt from saved data for the newly started server.
        indexed = false;
        ensureIndex(event.getServer());
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Every non-permanent session is moved to RECOVERY before shutdown, so players are
        // restored on their next login. Staged ones get the "staged cancellation:" prefix, so that
        // restore skips the cooldown.
        FusionSessionSavedData saved = FusionSessionSavedData.get(event.getServer().m_129783_());
        for (Session session : saved.sessions()) {
            if (!session.permanent() && session.state() != FusionLifecycleState.RECOVERY) {
                session.transition(FusionLifecycleState.RECOVERY);
                session.setError(PENDING_SCENES.containsKey(session.id())
                        ? "staged cancellation: server stopped before the native commit"
                        : "server stopped before split completed");
            }
        }
        saved.changed();
        // All in-memory state is dropped; the thread-locals are removed only for the thread
        // handling this event.
        ACTIVE_BY_PLAYER.clear();
        CONFIGURED.clear();
        SPLITTING.clear();
        PENDING_SCENES.clear();
        COMMIT_ATTEMPTED.clear();
        NATIVE_CINEMATIC_COMMIT.remove();
        FORCE_POTARA_PAYMENT.remove();
        indexed = false;
    }

    public static StatusView status(ServerPlayer player) {
        // Without a session every field is empty or zero; a permanent session reports
        // Long.MAX_VALUE remaining ticks, and both remaining and cooldown values are clamped at
        // zero.
        ensureIndex(player.f_8924_);
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        Session session = id == null ? null : FusionSessionSavedData.get(player.m_284548_()).get(id);
        if (session == null) {
            return new StatusView(false, "", "", "", 0L, 0L, false, false, "", "");
        }
        long now = player.m_284548_().m_46467_();
        return new StatusView(true, session.id().toString(), session.method().id(), session.state().name(),
                session.permanent() ? Long.MAX_VALUE : Math.max(0L, session.endAt() - now),
                Math.max(0L, V090Data.getOrMigrate(player).fusionCooldownEnd - now),
                session.permanent(), session.safeUnfuse(), partnerLabel(session, player.m_20148_()),
                session.error());
    }

    public static Validation diagnosticValidate(ServerPlayer first, ServerPlayer second,
            FusionMethod method) {
        // A null method is checked as DANCE.
        if (first == null || second == null) {
            return Validation.fail("Fusion validation failed: both player arguments are required.");
        }
        return validatePair(first, second, method == null ? FusionMethod.DANCE : method);
    }

    public static boolean setTimedSplit(ServerPlayer player, long ticks) {
        ensureIndex(player.f_8924_);
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        Session session = id == null ? null : FusionSessionSavedData.get(player.m_284548_()).get(id);
        if (session == null || session.permanent()) return false;
        // The new end is clamped to between 1 and 72,000 ticks from now. Example: 0 becomes 1
        // tick, 100,000 becomes 72,000; permanent sessions are refused.
        session.setEndAt(player.m_284548_().m_46467_(),
                player.m_284548_().m_46467_() + Math.max(1L, Math.min(72_000L, ticks)));
        FusionSessionSavedData.get(player.m_284548_()).changed();
        projectSession(player.f_8924_, session);
        return true;
    }

    /** Only the controller of a non-permanent, active five-way session can detonate. */
    public static boolean canUseUltraFinalExplosion(ServerPlayer player) {
        // Requires the caller's session to be five-way, the caller to be its controller, the
        // session non-permanent, in ACTIVE or WARNING, and before its end time.
        if (player == null) return false;
        ensureIndex(player.f_8924_);
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        Session session = id == null ? null : FusionSessionSavedData.get(player.m_284548_()).get(id);
        return session != null && session.method() == FusionMethod.FIVE_WAY
                && session.controller().equals(player.m_20148_()) && !session.permanent()
                && (session.state() == FusionLifecycleState.ACTIVE
                || session.state() == FusionLifecycleState.WARNING)
                && session.endAt() > player.m_284548_().m_46467_();
    }

    /** Shortens the five-way timer and returns the sacrificed ticks, or -1 when unavailable. */
    public static long sacrificeUltraFinalExplosionTime(ServerPlayer player) {
        // The remaining time, at least 1 tick, is reduced by UltraFinalExplosionPolicy, and every
        // online contributor's DMZ timer is set to the new value. The return value is the
        // difference, never negative.
        if (!canUseUltraFinalExplosion(player)) return -1L;
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        FusionSessionSavedData saved = FusionSessionSavedData.get(player.m_284548_());
        Session session = saved.get(id);
        if (session == null) return -1L;
        long now = player.m_284548_().m_46467_();
        long before = Math.max(1L, session.endAt() - now);
        long after = UltraFinalExplosionPolicy.remainingAfterSacrifice(before);
        session.setEndAt(now, now + after);
        saved.changed();
        projectSession(player.f_8924_, session);
        for (UUID contributor : session.contributorUuids()) {
            ServerPlayer online = player.f_8924_.m_6846_().m_11259_(contributor);
            StatsData stats = online == null ? null : stats(online);
            if (stats == null) continue;
            stats.getStatus().setFusionTimer((int) Math.min(Integer.MAX_VALUE, after));
            syncDmz(online);
        }
        return Math.max(0L, before - after);
    }

    public static void resetCooldown(ServerPlayer player) {
        // Clears both the projected cooldown and DMZ's own FusionCooldown entry, then syncs both
        // to the client.
        V090Data data = V090Data.getOrMigrate(player);
        data.fusionCooldownEnd = 0L;
        V090Data.save(player, data);
        StatsData stats = stats(player);
        if (stats != null) stats.getCooldowns().removeCooldown("FusionCooldown");
        V090Network.sync(player, data);
        syncDmz(player);
    }

    public static boolean cycleRaceForms(ServerPlayer player) {
        // Only the session controller can cycle, and only when the contributors span at least two
        // distinct races. Active forms are cleared before the race changes so no form from the
        // previous lineage stays active.
        ensureIndex(player.f_8924_);
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        Session session = id == null ? null : FusionSessionSavedData.get(player.m_284548_()).get(id);
        if (session == null || !player.m_20148_().equals(session.controller())) return false;
        List<String> races = FusionAppearancePolicy.distinctRaces(session.contributors().stream()
                .map(FusionLifecycleService::projectedRace).toList());
        if (races.size() < 2) return false;
        StatsData stats = stats(player);
        if (stats == null) return false;
        String current = V090Data.normalizeId(stats.getCharacter().getRaceName());
        int index = races.indexOf(current);
        // The next race wraps around the list. Example: races saiyan, namekian with current
        // namekian gives saiyan; a current race not in the list (index -1) gives the first race.
        String next = races.get((index + 1 + races.size()) % races.size());
        stats.getCharacter().clearActiveForm(player, false);
        stats.getCharacter().clearActiveStackForm(player, false);
        stats.getCharacter().setRace(next);
        stats.updateTransformationSkillLimits(next);
        syncDmz(player);
        player.m_213846_(Component.m_237113_("Fusion form lineage changed to " + next
                + ". Your first selected contributor remains the visual lineage. Open the X-menu form selector; all borrowed skills are removed on split.")
                .m_130940_(ChatFormatting.AQUA));
        return true;
    }

    private static void saveSession(ServerLevel level, Session session) {
        // Saving also indexes every contributor, so later requests for these players see the
        // session at once.
        FusionSessionSavedData.get(level).put(session);
        index(session);
    }

    private static void removeSession(FusionSessionSavedData saved, Session session) {
        // Index entries are removed only while they still point at this session id, so a player
        // who already belongs to a newer session stays indexed.
        for (UUID uuid : session.contributorUuids()) ACTIVE_BY_PLAYER.remove(uuid, session.id());
        CONFIGURED.remove(session.id());
        PENDING_SCENES.remove(session.id());
        COMMIT_ATTEMPTED.remove(session.id());
        saved.remove(session.id());
    }

    private static void ensureIndex(MinecraftServer server) {
        // The rebuild happens only once until started or stopping resets the flag; later changes
        // go through index and removeSession.
        if (indexed) return;
        ACTIVE_BY_PLAYER.clear();
        for (Session session : FusionSessionSavedData.get(server.m_129783_()).sessions()) index(session);
        indexed = true;
    }

    private static void index(Session session) {
        // Later sessions overwrite earlier entries for the same player.
        for (UUID uuid : session.contributorUuids()) ACTIVE_BY_PLAYER.put(uuid, session.id());
    }

    private static List<ServerPlayer> boundedParty(ServerPlayer controller) {
        // The controller plus up to seven more unique party members, sorted by UUID string so
        // every caller sees the same order. The controller is therefore not necessarily first.
        ArrayList<ServerPlayer> result = new ArrayList<>();
        result.add(controller);
        if (PartyManager.isInParty(controller)) {
            for (ServerPlayer member : PartyManager.getAllPartyMembers(controller)) {
                if (member == null || result.stream().anyMatch(old -> old.m_20148_().equals(member.m_20148_()))) continue;
                result.add(member);
                if (result.size() >= MAX_PARTY_LOOKUP) break;
            }
        }
        result.sort(java.util.Comparator.comparing(player -> player.m_20148_().toString()));
        return result;
    }

    private static List<ServerPlayer> distinctPlayers(List<ServerPlayer> players) {
        // Drops nulls and repeated UUIDs, keeping the first occurrence and its order.
        LinkedHashMap<UUID, ServerPlayer> result = new LinkedHashMap<>();
        if (players != null) {
            for (ServerPlayer player : players) if (player != null) result.putIfAbsent(player.m_20148_(), player);
        }
        return new ArrayList<>(result.values());
    }

    private static List<ServerPlayer> onlineContributors(MinecraftServer server, Session session) {
        // Keeps only contributors that resolve to an online player, so the size shows how many are
        // present.
        ArrayList<ServerPlayer> result = new ArrayList<>();
        for (UUID uuid : session.contributorUuids()) {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) result.add(player);
        }
        return result;
    }

    private static ServerPlayer firstGuest(List<ServerPlayer> players, ServerPlayer controller) {
        return players.stream().filter(player -> player != controller).findFirst().orElse(controller);
    }

    private static UUID firstPartnerUuid(Session session) {
        // Falls back to the controller's own UUID when the session has no other contributor.
        return session.contributors().stream()
                .filter(value -> !value.uuid().equals(session.controller()))
                .map(FusionParticipantSnapshot::uuid).findFirst().orElse(session.controller());
    }

    private static boolean isTestFiveWay(Session session) {
        // True only for five-way sessions in which some NPC snapshot carries the UltraTestPreset
        // flag.
        return session.method() == FusionMethod.FIVE_WAY && session.contributors().stream()
                .filter(FusionParticipantSnapshot::npc)
                .anyMatch(value -> value.stats().m_128471_("UltraTestPreset"));
    }

    private static FusionParticipantSnapshot snapshot(Session session, UUID uuid) {
        // Matches player contributors only, so an NPC with the same UUID is never returned.
        return session.contributors().stream().filter(value -> !value.npc() && value.uuid().equals(uuid))
                .findFirst().orElse(null);
    }

    private static int playerIndex(Session session, UUID uuid) {
        // Position among non-NPC contributors, the indexing markRecovered uses; -1 when the UUID
        // is not a player contributor.
        int index = 0;
        for (FusionParticipantSnapshot snapshot : session.contributors()) {
            if (snapshot.npc()) continue;
            if (snapshot.uuid().equals(uuid)) return index;
            index++;
        }
        return -1;
    }

    private static String partnerLabel(Session session, UUID self) {
        // Lists every other contributor's name joined with " + ", or an empty string when there is
        // none.
        return session.contributors().stream().filter(value -> !value.uuid().equals(self))
                .map(FusionParticipantSnapshot::name).collect(Collectors.joining(" + "));
    }

    private static String consentLabel(FusionMethod method, int participants) {
        return switch (method) {
            case POTARA -> "paired equipped Potara";
            case ARM_BAND -> "both Fusion toggles + equipped bands";
            case DANCE -> "both Fusion toggles + adjacent power-up";
            case FIVE_WAY -> "all " + participants + " party members toggled + powered up";
        };
    }

    private static long stableRequestKey(FusionMethod method, List<UUID> contributors, long now) {
        // 64-bit FNV-style mixing of the method ordinal and both halves of each UUID, finished by
        // an XOR with the game time in 20-tick buckets. Example: times 1000 and 1019 share bucket
        // 50, so the same request within that window gets the same key; time 1020 gives bucket 51.
        long hash = 0xcbf29ce484222325L;
        hash ^= method.ordinal();
        hash *= 1099511628211L;
        for (UUID uuid : contributors) {
            hash ^= uuid.getMostSignificantBits();
            hash *= 1099511628211L;
            hash ^= uuid.getLeastSignificantBits();
            hash *= 1099511628211L;
        }
        return hash ^ Math.max(0L, now / 20L);
    }

    private static StatsData stats(ServerPlayer player) {
        // Null for a null player or a player without the DMZ stats capability.
        return player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    private static String race(ServerPlayer player) {
        // Players without stats or a race name read as "unknown".
        StatsData stats = stats(player);
        return stats == null || stats.getCharacter().getRaceName() == null
                ? "unknown" : stats.getCharacter().getRaceName();
    }

    private static void syncDmz(ServerPlayer player) {
        // Sends DMZ stats to the player and tracking clients only when the player has stats.
        if (player != null && stats(player) != null) {
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        }
    }

    private static void grantRaceForms(StatsData stats, List<String> races, boolean includeNpcMaximum) {
        // Grants each race's form groups from a fixed table; kai and shinjin share the demon
        // table, and unknown races grant nothing. Without the NPC flag, missing skills are
        // registered at level zero and existing levels are left alone. With it, skills are
        // registered or raised to the table level.
        if (stats == null || races == null) return;
        for (String race : races) {
            Map<String, Integer> grants = switch (V090Data.normalizeId(race)) {
                case "saiyan" -> Map.of("superforms", 8, "legendaryforms", 3, "godforms", 4);
                case "frostdemon" -> Map.of("superforms", 5, "friezabiodata", 2, "frostgodforms", 2, "godforms", 4);
                case "namekian" -> Map.of("superforms", 5, "godforms", 4);
                case "majin" -> Map.of("superforms", 4, "mimicforms", 2, "godforms", 4);
                case "bioandroid" -> Map.of("superforms", 5, "androidforms", 5,
                        "piccolobiodata", 2, "godforms", 4);
                case "demon", "kai", "shinjin" -> Map.of("superforms", 3, "demonforms", 3, "godforms", 4);
                case "sphinxian" -> Map.of("superforms", 3, "sphinxianforms", 3);
                case "alien" -> Map.of("superforms", 3, "alienforms", 3);
                case "human" -> Map.of("superforms", 4, "androidforms", 5, "godforms", 4);
                default -> Map.of();
            };
            for (Map.Entry<String, Integer> grant : grants.entrySet()) {
                if (!stats.getSkills().hasSkill(grant.getKey())) {
                    stats.getSkills().registerDefaultSkill(grant.getKey(),
                            includeNpcMaximum ? grant.getValue() : 0);
                }
                // Only raises levels; a skill already above the table value is never lowered.
                if (includeNpcMaximum && stats.getSkills().getSkillLevel(grant.getKey()) < grant.getValue()) {
                    stats.getSkills().setSkillLevel(grant.getKey(), grant.getValue());
                }
            }
        }
    }

    private static void grantPartnerProfile(StatsData stats, FusionPartnerProfile.Profile profile) {
        // Skills are registered or raised to the profile level, never lowered; a mastery below the
        // grant's minimum is raised to it.
        if (stats == null || profile == null) return;
        for (Map.Entry<String, Integer> grant : profile.grants().entrySet()) {
            if (!stats.getSkills().hasSkill(grant.getKey())) {
                stats.getSkills().registerDefaultSkill(grant.getKey(), grant.getValue());
            }
            if (stats.getSkills().getSkillLevel(grant.getKey()) < grant.getValue()) {
                stats.getSkills().setSkillLevel(grant.getKey(), grant.getValue());
            }
        }
        for (FusionPartnerProfile.MasteryGrant grant : profile.masteryGrants()) {
            double current = stats.getCharacter().getFormMasteries().getMastery(
                    grant.group(), grant.form());
            if (current < grant.minimum()) {
                stats.getCharacter().getFormMasteries().setMastery(
                        grant.group(), grant.form(), grant.minimum(), 100.0D);
            }
        }
    }

    private static void applyVirtualFusionBonus(StatsData leader,
            FusionParticipantSnapshot partner, FusionMethod method) {
        // The bonus is the partner's VirtualStat (at least 1) times the policy multiplier, added
        // to every configured boost stat. The partner total is six times VirtualStat, capped at
        // 12,000,000,000. Example: VirtualStat 1000 gives partner total 6000, and with multiplier
        // m each boosted stat gains 1000 × m.
        if (leader == null || partner == null) return;
        int virtualStat = Math.max(1, partner.stats().m_128451_("VirtualStat"));
        long leaderTotal = (long) leader.getStats().getStrength()
                + leader.getStats().getStrikePower() + leader.getStats().getResistance()
                + leader.getStats().getVitality() + leader.getStats().getKiPower()
                + leader.getStats().getEnergy();
        long partnerTotal = Math.min(12_000_000_000L, virtualStat * 6L);
        double multiplier = FusionStatPolicy.twoWayMultiplier(method, leaderTotal, partnerTotal);
        String[] configured = ConfigManager.getServerConfig() != null
                && ConfigManager.getServerConfig().getGameplay() != null
                ? ConfigManager.getServerConfig().getGameplay().getFusionBoosts() : null;
        LinkedHashSet<String> boosts = new LinkedHashSet<>();
        if (configured != null) {
            for (String stat : configured) {
                if (stat != null && !stat.isBlank()) boosts.add(stat.trim());
            }
        }
        // Blank or missing configuration falls back to all six stats.
        if (boosts.isEmpty()) boosts.addAll(List.of("STR", "SKP", "RES", "VIT", "PWR", "ENE"));
        // Earlier virtual bonuses are removed first, so repeated calls replace the bonus instead
        // of stacking it.
        leader.getBonusStats().removeAllBonuses(VIRTUAL_FUSION_BONUS);
        for (String stat : boosts) {
            if (stat != null && !stat.isBlank()) {
                leader.getBonusStats().addBonusSplit(stat, VIRTUAL_FUSION_BONUS, "+",
                        virtualStat * multiplier, true);
            }
        }
    }

    private static long virtualPartnerBattlePower(ServerPlayer controller,
            MasterFusionRecipes.Recipe recipe) {
        // An exact fusion-roster entry wins, clamped to 1 through 10^18; otherwise the strongest
        // sparring fighter for the master is used when positive; otherwise the controller's own
        // battle power, rounded and at least 1; with no stats, 1.
        SparringRoster.Fighter exact = FusionRoster.get(recipe.masterId());
        if (exact != null) {
            return Math.max(1L, Math.min(1_000_000_000_000_000_000L, exact.battlePower()));
        }
        long authored = SparringRoster.forMaster(recipe.masterId()).stream()
                .mapToLong(SparringRoster.Fighter::battlePower).max().orElse(0L);
        if (authored > 0L) return Math.min(1_000_000_000_000_000_000L, authored);
        StatsData controllerStats = stats(controller);
        return controllerStats == null ? 1L : Math.max(1L,
                Math.min(1_000_000_000_000_000_000L,
                        Math.round(Math.max(1.0D, controllerStats.getBattlePowerExact()))));
    }

    private static float fusionScale(Session session) {
        // Five-way sessions use 2.0; a pair whose contributor names contain either of two listed
        // substrings uses 0.88; all others use 1.0.
        if (session.method() == FusionMethod.FIVE_WAY) return 2.0F;
        for (FusionParticipantSnapshot contributor : session.contributors()) {
            String identity = V090Data.normalizeId(contributor.name());
            if (identity.contains("krillin") || identity.contains("kuririn")) return 0.88F;
        }
        return 1.0F;
    }

    private static GameType parseGameMode(String value) {
        // Compares the value, ignoring case, with each GameType's identifier string; null or no
        // match gives SURVIVAL.
        if (value != null) {
            for (GameType gameType : GameType.values()) {
                if (gameType.m_46405_().equalsIgnoreCase(value)) return gameType;
            }
        }
        return GameType.SURVIVAL;
    }

    private static int rgb(String value, int fallback) {
        // Strips "#" and parses hex, keeping the low 24 bits; null or unparseable text returns the
        // fallback masked to 24 bits. Example: "#FF8800" gives 0xFF8800.
        if (value == null) return fallback & 0xFFFFFF;
        String clean = value.trim().replace("#", "");
        try {
            return Integer.parseInt(clean, 16) & 0xFFFFFF;
        } catch (NumberFormatException ignored) {
            return fallback & 0xFFFFFF;
        }
    }

    private static String hex(int color) {
        // Six uppercase hex digits from the low 24 bits; 0xFF gives "0000FF".
        return String.format(Locale.ROOT, "%06X", color & 0xFFFFFF);
    }

    private static String displayForm(Character character) {
        // Gives "base" when both layers are blank, otherwise the form, the stack form, or "form +
        // stack".
        String form = character.getActiveForm();
        String stack = character.getActiveStackForm();
        if (form == null || form.isBlank()) return stack == null || stack.isBlank() ? "base" : stack;
        return stack == null || stack.isBlank() ? form : form + " + " + stack;
    }

    private static void deny(ServerPlayer player, String message) {
        // Stores the message as the projected validation error, syncs it, and shows it in red
        // chat, so clients can display the last failure reason.
        V090Data data = V090Data.getOrMigrate(player);
        data.fusionValidationError = message;
        V090Data.save(player, data);
        V090Network.sync(player, data);
        player.m_213846_(Component.m_237113_(message).m_130940_(ChatFormatting.RED));
    }

    /**
     * Server copy of a staged scene: the packet sent to clients, the partner's UUID, the worn
     * earrings at capture time and an optional Force payment, all compared again by
     * validateStagedFormation before commit.
     */
    private record ServerScene(FusionSceneS2CPacket packet, UUID partner,
            ItemStack controllerPotara, ItemStack partnerPotara,
            ItemStack forcePayment) {
        private static ServerScene capture(Session session, ServerPlayer controller,
                ServerPlayer partner, ItemStack forcePayment) {
            FusionParticipantSnapshot controllerSnapshot = snapshot(
                    session, controller.m_20148_());
            FusionParticipantSnapshot partnerSnapshot = snapshot(
                    session, partner.m_20148_());
            FusionSceneActorSnapshot left = FusionSceneActorSnapshot.capture(
                    controller, controllerSnapshot);
            FusionSceneActorSnapshot right = FusionSceneActorSnapshot.capture(
                    partner, partnerSnapshot);
            // The stage origin is the horizontal midpoint of both players at the lower of their
            // two heights.
            double originX = (controller.m_20185_() + partner.m_20185_()) * 0.5;
            double originY = Math.min(controller.m_20186_(), partner.m_20186_());
            double originZ = (controller.m_20189_() + partner.m_20189_()) * 0.5;
            double dx = partner.m_20185_() - controller.m_20185_();
            double dz = partner.m_20189_() - controller.m_20189_();
            // Yaw points from the controller towards the partner, in degrees from atan2(dz, dx).
            // Example: dx 0, dz 3 gives 90. Players closer than 0.01 blocks horizontally use the
            // controller's own yaw instead.
            float stageYaw = dx * dx + dz * dz < 0.0001D ? controller.m_146908_()
                    : (float) Math.toDegrees(Math.atan2(dz, dx));
            long startedAt = session.formedAt();
            FusionSceneS2CPacket packet = new FusionSceneS2CPacket(
                    session.id(), session.requestKey(), session.method(),
                    FusionSceneS2CPacket.Phase.START,
                    controller.m_9236_().m_46472_().m_135782_().toString(),
                    left, right, originX, originY, originZ, stageYaw,
                    startedAt, startedAt + FusionSceneTimeline.commitOffset(session.method()),
                    startedAt + FusionSceneTimeline.endOffset(session.method()),
                    startedAt + FusionSceneTimeline.expiryOffset(session.method()));
            ItemStack payment = forcePayment == null || forcePayment.m_41619_()
                    ? ItemStack.f_41583_ : forcePayment.m_41777_();
            return new ServerScene(packet, partner.m_20148_(),
                    MasterFusionService.wornEarring(controller).m_41777_(),
                    MasterFusionService.wornEarring(partner).m_41777_(), payment);
        }
    }

    /**
     * Validation outcome: OK carries "Eligible", and fail carries the message that deny shows to
     * the player.
     */
    public record Validation(boolean ok, String message) {
        static final Validation OK = new Validation(true, "Eligible");
        static Validation fail(String message) { return new Validation(false, message); }
    }

    /**
     * Read-only snapshot returned by status for display; remainingTicks is Long.MAX_VALUE for
     * permanent sessions.
     */
    public record StatusView(boolean active, String sessionId, String method, String state,
                             long remainingTicks, long cooldownTicks, boolean permanent,
                             boolean safeUnfuse, String partners, String error) {
    }

    private FusionLifecycleService() {
    }
}
