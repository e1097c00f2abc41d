/*
 * Runs every managed Fusion on the server as a session that moves through FORMATION, ACTIVE,
 * WARNING, SPLIT and RECOVERY. Native DMZ Fusion events, master and virtual partner requests,
 * arm-band requests and five-way requests are checked here, then turned into sessions stored in
 * FusionSessionSavedData, with a personal recovery record written for each real player. The server
 * tick moves each session through its states: it stages or confirms the native commit, charges
 * form use against the timer, warns before the end and splits the Fusion on timeout or on loss of
 * a participant. Recovery puts each player contributor back from their pre-fusion snapshot, one
 * player at a time, and can wait for players who are offline. The saved journal is the source of
 * truth; the static maps and sets are an in-memory index rebuilt from it, and every entry point
 * calls ensureIndex before it reads them.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.hair.HairStrand;
import com.dragonminez.common.hair.HairStyleSlot;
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
import java.util.Comparator;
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

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class FusionLifecycleService {
    /**
     * Default formation length in ticks for pair methods without a scene timeline (activeAt = now
     * + 80). Virtual sessions also subtract it from now so their formedAt sits one formation
     * length in the past.
     */
    public static final long FORMATION_TICKS = 80L;
    /**
     * Split presentation length handed to beginSplit; projectSession also subtracts it from
     * recoveryAt to get the split cutscene start. The split chat message calls this three seconds,
     * which matches 60 ticks at 20 ticks per second.
     */
    public static final long SPLIT_PRESENTATION_TICKS = 60L;
    /**
     * Bonus-source key for the stat bonuses added by applyFiveWay. restoreParticipant removes
     * every bonus under this key, so it must not change while sessions are saved.
     */
    private static final String FIVE_WAY_BONUS = "NoeaFiveWayFusion";
    /**
     * Bonus-source key for the virtual partner bonus. applyVirtualFusionBonus clears this key
     * before it adds new values, and recovery clears it again.
     */
    private static final String VIRTUAL_FUSION_BONUS = "NoeaVirtualFusion";
    /**
     * Largest list boundedParty returns, counting the controller, so a large DMZ party never
     * yields more than eight candidates for the five-way check.
     */
    private static final int MAX_PARTY_LOOKUP = 8;
    /**
     * In-memory index from a player UUID to the id of the session that still owns that player. It
     * is rebuilt from the saved journal by ensureIndex, and entries are removed with the
     * two-argument remove, so one session can never drop another session's entry.
     */
    private static final Map<UUID, UUID> ACTIVE_BY_PLAYER = new HashMap<>();
    /**
     * Ids of sessions whose skill merge, appearance and refill have already been applied, so the
     * tick loop runs configureNative at most once per session.
     */
    private static final Set<UUID> CONFIGURED = new HashSet<>();
    /**
     * Re-entry guard for the final stage of split: while a session id is in this set, another
     * split call for the same session returns at once.
     */
    private static final Set<UUID> SPLITTING = new HashSet<>();
    /**
     * Staged cinematic scenes waiting for their commit cue, keyed by session id. While an entry
     * exists, the tick loop hands the session to advanceStagedFormation, and logout, death and
     * dimension change cancel it instead of splitting it.
     */
    private static final Map<UUID, ServerScene> PENDING_SCENES = new HashMap<>();
    /**
     * Session ids whose native commit has already been tried at the cue. advanceStagedFormation
     * passes this to the scene policy so a second pass is seen as a replay and the commit is not
     * run again.
     */
    private static final Set<UUID> COMMIT_ATTEMPTED = new HashSet<>();
    /**
     * Set only while performNativeCommit is calling FusionLogic on this thread. nativeFusion reads
     * it so the native event raised by that call is let through for the matching staged session
     * instead of being staged a second time.
     */
    private static final ThreadLocal<UUID> NATIVE_CINEMATIC_COMMIT = new ThreadLocal<>();
    /**
     * Carries a copy of the Force Potara payment from executeForcePotara into nativeFusion on the
     * same thread, where it is stored in the ServerScene so the payment is only taken at the
     * commit cue.
     */
    private static final ThreadLocal<ItemStack> FORCE_POTARA_PAYMENT = new ThreadLocal<>();
    /**
     * True only inside beginAcceptedPlayerArmBand. It tells nativeFusion to treat an arm-band
     * event as a two-player Fusion even when the controller's party has more than two members.
     */
    private static final ThreadLocal<Boolean> EXPLICIT_TWO_PLAYER_BAND = ThreadLocal.withInitial(() -> false);
    /**
     * Whether ACTIVE_BY_PLAYER has been rebuilt since the server started. started and stopping
     * reset it to false so the next ensureIndex reloads from the journal.
     */
    private static boolean indexed;

    /**
     * Claims native DMZ Fusion events, validates them and opens a server-owned session,
     * staging a formation scene where the method supports one.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void nativeFusion(DMZEvent.FusionEvent event) {
        // An event that another handler already canceled is left alone, so no session is opened
        // for a Fusion that will not happen.
        if (event.isCanceled()) {
            return;
        }
        // Only player-to-player Fusions are managed here; any other target is left to the native
        // code unchanged.
        if (!(event.getTarget() instanceof ServerPlayer partner)) {
            return;
        }
        ServerPlayer controller = event.getInitiator();
        // Both players must share the same f_8924_ instance; otherwise the event passes through
        // unmanaged and not canceled.
        if (controller == null || controller.f_8924_ != partner.f_8924_) {
            return;
        }
        // The policy maps the native event type, and whether both players wear an arm band, to a
        // managed method. A null result means this service does not own the request and the native
        // event goes ahead.
        FusionMethod method = NativeFusionPolicy.method(event.getType().name(),
                FusionArmBandItem.isEquipped(controller) && FusionArmBandItem.isEquipped(partner));
        if (method == null) {
            return;
        }
        if (method == FusionMethod.ARM_BAND) {
            // Runs for every arm-band request before the index and validation steps below, so it
            // also happens when the request is later denied.
            ArmBandFusionBridge.restoreOriginalRaces(partner);
        }
        ensureIndex(controller.f_8924_);
        // A non-null value means this event comes from performNativeCommit for a staged session,
        // not from a new player request.
        UUID committing = NATIVE_CINEMATIC_COMMIT.get();
        if (committing != null) {
            var pending = FusionSessionSavedData.get(controller.m_284548_()).get(committing);
            // The native commit is allowed only if it matches the staged session exactly: still in
            // FORMATION, same method, and both players listed as contributors. Returning without
            // canceling lets FusionLogic finish the fusion.
            if (pending != null && pending.state() == FusionLifecycleState.FORMATION
                    && pending.method() == method
                    && pending.contributorUuids().contains(controller.m_20148_())
                    && pending.contributorUuids().contains(partner.m_20148_())) {
                return;
            }
            // Any other native event raised during a cinematic commit is blocked, so the commit
            // can't fuse a different pair.
            event.setCanceled(true);
            return;
        }
        UUID existing = ACTIVE_BY_PLAYER.get(controller.m_20148_());
        // Both players are already indexed to the same session. If that session is still staged
        // with the same method, this is a repeat of the request and is canceled without a message.
        if (existing != null && existing.equals(ACTIVE_BY_PLAYER.get(partner.m_20148_()))) {
            var replay = FusionSessionSavedData.get(controller.m_284548_()).get(existing);
            if (replay != null && replay.state() == FusionLifecycleState.FORMATION
                    && replay.method() == method && PENDING_SCENES.containsKey(existing)) {
                event.setCanceled(true);
                return;
            }
        }
        // Either player already belonging to some other session blocks a new one, so one player is
        // never a contributor to two sessions.
        if (existing != null || ACTIVE_BY_PLAYER.containsKey(partner.m_20148_())) {
            event.setCanceled(true);
            deny(controller, "Fusion request ignored: a participant already belongs to an active Fusion transaction.");
            return;
        }

        // An arm-band request from a host whose party has more than two members becomes a five-way
        // Fusion, unless it came through the explicit two-player path. The native event is always
        // canceled on this branch because the five-way commit is done here, not by DMZ.
        if (method == FusionMethod.ARM_BAND) {
            List<ServerPlayer> boundedParty = boundedParty(controller);
            if (boundedParty.size() > 2 && !EXPLICIT_TWO_PLAYER_BAND.get()) {
                event.setCanceled(true);
                beginExpertFiveWay(controller);
                return;
            }
        }

        // Pair rules: alive, same dimension, within range, stats present, not already fused, and
        // same race or bands where the method needs them. A failure cancels the native event and
        // sends the message to the controller.
        Validation validation = validatePair(controller, partner, method);
        if (!validation.ok()) {
            event.setCanceled(true);
            deny(controller, validation.message());
            return;
        }

        long now = controller.m_284548_().m_46467_();
        // Native pair sessions created here are always timed; permanent sessions only come from
        // other entry points.
        boolean permanent = false;
        List<FusionParticipantSnapshot> snapshots = List.of(
                FusionParticipantSnapshot.capture(controller),
                FusionParticipantSnapshot.capture(partner));
        var session = committedSession(method, controller, snapshots, now, permanent);
        // saveSession has already sent its reason to the players when it refuses, so here the
        // event is only canceled.
        if (!saveSession(controller.m_284548_(), session)) {
            event.setCanceled(true);
            return;
        }
        // Writes the FORMATION projection to both players before any scene or native commit, so
        // clients see the session even if the commit later fails.
        projectSession(controller.f_8924_, session);
        // Methods with a scene timeline do not fuse now. The native event is canceled and the
        // scene is stored; advanceStagedFormation later runs the native commit at the timeline's
        // commit cue through performNativeCommit.
        if (FusionSceneTimeline.supports(method)) {
            event.setCanceled(true);
            ServerScene scene = ServerScene.capture(session, controller, partner,
                    FORCE_POTARA_PAYMENT.get());
            PENDING_SCENES.put(session.id(), scene);
            V090Network.fusionScene(controller.f_8924_, scene.packet());
            controller.m_213846_(Component.m_237113_((method == FusionMethod.POTARA
                            ? "Potara Fusion"
                            : method == FusionMethod.ARM_BAND
                                    ? "Arm Band Fusion"
                                    : "Fusion Dance") + " validated. Server-owned formation started; "
                            + "hold consent and equipment until contact.")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        } else {
            // Methods without a timeline let the native event go ahead right after this handler.
            // Active forms are cleared first so the native commit reads base-form stats. The tick
            // loop then waits up to 10 ticks for both players to be fused.
            forceBaseFormForCommit(controller, stats(controller));
            forceBaseFormForCommit(partner, stats(partner));
        }
    }

    /**
     * Builds the journal record shared by the pair and five-way paths. Real-player UUIDs are
     * sorted so the request key does not depend on which player started the Fusion. The session is
     * walked through REQUEST, CONSENT, VALIDATION and FORMATION in order and returned in
     * FORMATION, not yet saved.
     */
    private static FusionSessionSavedData.Session committedSession(FusionMethod method,
            ServerPlayer controller, List<FusionParticipantSnapshot> snapshots, long now,
            boolean permanent) {
        List<UUID> identities = snapshots.stream()
                .filter(snapshot -> !snapshot.npc())
                .map(FusionParticipantSnapshot::uuid)
                .sorted()
                .toList();
        long requestKey = stableRequestKey(method, identities, now);
        // BEETLE becomes active at once; timeline methods become active when their scene ends;
        // other methods after FORMATION_TICKS. For example, now = 1000 with a method that has no
        // timeline gives activeAt = 1080.
        long activeAt = now + (method == FusionMethod.BEETLE
                ? 0L
                : FusionSceneTimeline.supports(method)
                        ? FusionSceneTimeline.endOffset(method)
                        : FORMATION_TICKS);
        // BEETLE length comes from the server config's fusion seconds through the policy; every
        // other method uses its own default length.
        long duration = method == FusionMethod.BEETLE ? NativeFusionPolicy.beetleDurationTicks(
                ConfigManager.getServerConfig().getGameplay().getFusionDurationSeconds())
                : method.defaultDuration();
        // Long.MAX_VALUE as end time means the timer check in tick is never reached; tick also
        // skips the check for permanent sessions.
        long endAt = permanent ? Long.MAX_VALUE : activeAt + duration;
        var session = new FusionSessionSavedData.Session(UUID.randomUUID(), requestKey,
                FusionLifecycleState.REQUEST, method, controller.m_20148_(), snapshots,
                now, activeAt, endAt, permanent);
        session.transition(FusionLifecycleState.CONSENT);
        session.setConsent(consentLabel(method, snapshots.size()));
        session.transition(FusionLifecycleState.VALIDATION);
        session.transition(FusionLifecycleState.FORMATION);
        return session;
    }

    public static boolean beginMaster(ServerPlayer controller, MastersEntity master,
            MasterFusionRecipes.Recipe recipe, FusionMethod method, boolean permanent) {
        // Master Fusion first needs the controller's sparring wins against this master, then it
        // uses the virtual partner path with the master's UUID and display name.
        if (controller == null || master == null) {
            return false;
        }
        if (!MasterFusionService.requireSparringWins(controller, V090DialogueTracker.masterId(master))) {
            return false;
        }
        return beginVirtual(controller, master.m_20148_(), master.m_7755_().getString(), recipe,
                method, permanent, "player request + server-owned master acceptance");
    }

    public static boolean beginVirtual(ServerPlayer controller, UUID partnerUuid,
            String partnerName, MasterFusionRecipes.Recipe recipe, FusionMethod method,
            boolean permanent, String consent) {
        // Creates a session with one real player and one virtual partner. It skips validatePair
        // and the staged scene and commits straight to ACTIVE. Only the controller's index entry
        // is checked for a clash.
        if (controller == null || partnerUuid == null || recipe == null || method == null) {
            return false;
        }
        ensureIndex(controller.f_8924_);
        if (ACTIVE_BY_PLAYER.containsKey(controller.m_20148_())) {
            return false;
        }
        // The virtual partner has no live stats, so its recipe identity, tints, hair preset,
        // gender and a battle-power-derived VirtualStat are stored in the snapshot tag.
        // characterFromSnapshot and the bonus code read them back later.
        CompoundTag npcAppearance = new CompoundTag();
        npcAppearance.m_128359_("Recipe", recipe.recipeId());
        npcAppearance.m_128359_("FighterId", recipe.masterId());
        npcAppearance.m_128359_("PartnerId", recipe.masterId());
        npcAppearance.m_128405_("PrimaryTint", recipe.primaryTint());
        npcAppearance.m_128405_("SecondaryTint", recipe.secondaryTint());
        npcAppearance.m_128405_("HairTint", recipe.hairTint());
        npcAppearance.m_128405_("EyeTint", recipe.eyeTint());
        npcAppearance.m_128405_("SkinTint", recipe.skinTint());
        npcAppearance.m_128405_("HairPreset", recipe.hairPreset());
        npcAppearance.m_128359_("Gender", recipe.partnerGender());
        // Battle power comes from the Fusion roster, then the sparring roster, then the
        // controller's own value (see virtualPartnerBattlePower). VirtualStat is then derived from
        // it by FusionStatPolicy.
        long partnerBattlePower = virtualPartnerBattlePower(controller, recipe);
        npcAppearance.m_128356_("BattlePower", partnerBattlePower);
        npcAppearance.m_128405_("VirtualStat", FusionStatPolicy
                .virtualStatFromBattlePower(partnerBattlePower));
        List<FusionParticipantSnapshot> snapshots = List.of(
                FusionParticipantSnapshot.capture(controller),
                FusionParticipantSnapshot.npc(partnerUuid,
                        partnerName == null || partnerName.isBlank() ? recipe.masterId() : partnerName,
                        recipe.partnerRace(), npcAppearance));
        long now = controller.m_284548_().m_46467_();
        long end = permanent ? Long.MAX_VALUE : now + method.defaultDuration();
        // The request key hashes only the controller, since the partner is not a player. formedAt
        // is backdated by FORMATION_TICKS and clipped at zero, activeAt is now, and endAt is now
        // plus the method's default length, or Long.MAX_VALUE when permanent.
        var session = new FusionSessionSavedData.Session(UUID.randomUUID(),
                stableRequestKey(method, List.of(controller.m_20148_()), now),
                FusionLifecycleState.REQUEST, method, controller.m_20148_(), snapshots,
                Math.max(0L, now - FORMATION_TICKS), now, end, permanent);
        // The formation steps are run one after another without waiting, so the saved record shows
        // a full path ending in ACTIVE.
        session.transition(FusionLifecycleState.CONSENT);
        session.setConsent(consent == null || consent.isBlank()
                ? "player request + server-owned virtual partner acceptance" : consent);
        session.transition(FusionLifecycleState.VALIDATION);
        session.transition(FusionLifecycleState.FORMATION);
        session.transition(FusionLifecycleState.ACTIVE);
        // If the journal or a personal recovery record can't be written, nothing has been changed
        // on the player yet, so returning false leaves them as they were.
        if (!saveSession(controller.m_284548_(), session)) {
            return false;
        }
        // Marked as configured at once because this path applies its own bonuses and never goes
        // through configureNative.
        CONFIGURED.add(session.id());
        StatsData controllerStats = stats(controller);
        if (controllerStats != null) {
            // Order matters: forms are cleared before the bonus is calculated, because
            // applyVirtualFusionBonus reads the leader's base stats. Granted forms and partner
            // skills are then recorded by rememberGrantedSkills so recovery can remove them again.
            forceBaseFormForCommit(controller, controllerStats);
            applyVirtualFusionBonus(controllerStats, snapshots.get(1), method);
            grantRaceForms(controllerStats,
                    FusionAppearancePolicy.distinctRaces(snapshots.stream()
                            .map(FusionLifecycleService::projectedRace).toList()),
                    false);
            grantPartnerProfile(controllerStats, FusionPartnerProfile
                    .resolve(recipe.masterId(), partnerName, recipe.recipeId()));
            rememberGrantedSkills(controller, session);
            syncDmz(controller);
        }
        projectSession(controller.f_8924_, session);
        // Health, energy, stamina and poise are filled in on the next tick, after the new maximums
        // are in place.
        scheduleFusionFullRefill(controller);
        return true;
    }

    /**
     * Charges a form against the controller's session timer. When chargeForm does not apply a
     * charge, the result is simply whether the session is permanent. A charge that applies is
     * saved and projected to the clients.
     */
    public static boolean chargeManualForm(ServerPlayer controller, String signature, long penalty) {
        ensureIndex(controller.f_8924_);
        UUID id = ACTIVE_BY_PLAYER.get(controller.m_20148_());
        var session = id == null ? null
                : FusionSessionSavedData.get(controller.m_284548_()).get(id);
        if (session == null) {
            return false;
        }
        long now = controller.m_284548_().m_46467_();
        if (!session.chargeForm(signature, now, penalty)) {
            return session.permanent();
        }
        FusionSessionSavedData.get(controller.m_284548_()).changed();
        projectSession(controller.f_8924_, session);
        return true;
    }

    /**
     * Dragon-wish separation. With no indexed session it falls back to the player's personal
     * backup record. With a session, the player's projected session id must be blank or match it,
     * and only permanent sessions qualify.
     */
    public static boolean wishUnfuse(ServerPlayer player) {
        ensureIndex(player.f_8924_);
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        var session = id == null ? null
                : FusionSessionSavedData.get(player.m_284548_()).get(id);
        if (session == null) {
            return wishUnfusePersonalBackup(player);
        }
        String projected = V090Data.get(player).fusionSessionId;
        if (!projected.isBlank() && !projected.equals(session.id().toString())) {
            deny(player, "Permanent wish blocked: projected session " + projected
                    + " conflicts with owning session " + session.id() + ". No character was reset.");
            return false;
        }
        if (!session.permanent()) {
            deny(player, "This Fusion session is timed; no permanent Potara bond is available for the separation wish.");
            return false;
        }
        // recovery = false starts the split presentation; the tick loop restores the contributors
        // once the session reaches its recovery time.
        split(player.f_8924_, session, false, "Dragon wish unfused the permanent Potara bond");
        return true;
    }

    /**
     * Rebuilds and restores a permanent single-player Potara bond from the personal ledger when
     * the world journal no longer has its session. Every check must agree before any character
     * data is touched, and every failure leaves the player as they were.
     */
    private static boolean wishUnfusePersonalBackup(ServerPlayer player) {
        CompoundTag backup = FusionRecoveryLedger.record(player);
        UUID id;
        try {
            // A missing or malformed Session string fails the parse and stops here, before any
            // state is read or written.
            id = UUID.fromString(backup.m_128461_("Session"));
        } catch (IllegalArgumentException invalid) {
            deny(player, "Permanent wish blocked: no valid personal fusion session ID remains. Preserve the original world journal; no character was reset.");
            return false;
        }
        // An id the ledger already marks as restored is never replayed, so the same snapshot can't
        // be applied twice.
        if (FusionRecoveryLedger.restored(player, id)) {
            deny(player, "Permanent wish: session " + id
                    + " was already restored; no snapshot was replayed.");
            return false;
        }
        V090Data data = V090Data.get(player);
        var saved = FusionSessionSavedData.get(player.m_284548_());
        if (!saved.writable()) {
            deny(player, "Permanent wish blocked: unknown fusion journal ownership was retained unchanged.");
            return false;
        }
        // The backup must be the only owner: no index entry for the player, no journal session
        // listing the player, no journal session with this id, and the player's projected session
        // id must be exactly this id.
        if (ACTIVE_BY_PLAYER.containsKey(player.m_20148_())
                || saved.findByContributor(player.m_20148_()) != null || saved.get(id) != null
                || !id.toString().equals(data.fusionSessionId)) {
            deny(player, "Permanent wish blocked: personal session " + id
                    + " does not uniquely match missing-journal ownership; projected="
                    + data.fusionSessionId + ". No character was reset.");
            return false;
        }
        // The backup and the live projection must both say permanent Potara, and the projection
        // must still be in its fused state.
        if (!backup.m_128471_("Permanent") || !"potara".equals(backup.m_128461_("Method"))
                || !data.fusionRecovery || !data.fusionPermanent
                || !"potara".equals(data.fusionMethod)) {
            deny(player, "Permanent wish blocked: the personal snapshot and current projection do not identify the same permanent Potara bond.");
            return false;
        }
        String owner = player.m_20148_().toString();
        // Both the controller field and the contributor list must be exactly this player's UUID
        // string. A comma-joined list of several players never equals a single UUID, so bonds with
        // more than one real player are refused.
        if (!owner.equals(data.fusionControllerUuid) || !owner.equals(data.fusionContributorUuids)) {
            deny(player, "Permanent wish blocked: single-player contributor/controller metadata is missing or multiple real players are recorded. This backup contains only this player's snapshot; restore the original journal. No character was reset.");
            return false;
        }
        FusionParticipantSnapshot snapshot = FusionParticipantSnapshot.fromTag(
                backup.m_128469_("Snapshot"));
        // The snapshot must belong to this player, carry a race and a character or appearance tag,
        // and the player must have DMZ stats to restore into.
        if (!snapshot.uuid().equals(player.m_20148_()) || !hasRestorableIdentity(snapshot)
                || stats(player) == null) {
            deny(player, "Permanent wish blocked: the personal original character snapshot or DMZ capability is missing. No replacement character was invented.");
            return false;
        }
        // The rebuilt session is created straight in RECOVERY with the backup's id and a single
        // snapshot, so recoverAvailable can run its usual per-player restore.
        FusionSessionSavedData.Session recovery =
                new FusionSessionSavedData.Session(id, 0L, FusionLifecycleState.RECOVERY,
                        FusionMethod.POTARA, player.m_20148_(), List.of(snapshot),
                        0L, 0L, Long.MAX_VALUE, true);
        recovery.setError("explicit Dragon wish restored single-player permanent bond from personal snapshot");
        saved.put(recovery);
        index(recovery);
        // The journal holding the recovery session is written before the character changes, so a
        // crash during the restore leaves a record to retry from.
        player.f_8924_.m_129783_().m_8895_().m_78151_();
        recoverAvailable(player.f_8924_, recovery);
        // Success is read back from the ledger, which recoverAvailable acknowledges only after a
        // full restore; a retained error returns false.
        return FusionRecoveryLedger.restored(player, id);
    }

    /**
     * True when the personal ledger holds a permanent bond that has not been restored: Permanent
     * is set, the Session id is not blank, and the Restored entry differs from it.
     */
    static boolean hasPendingPermanentBackup(ServerPlayer player) {
        CompoundTag backup = FusionRecoveryLedger.record(player);
        String id = backup.m_128461_("Session");
        return backup.m_128471_("Permanent") && !id.isBlank()
                && !id.equals(backup.m_128461_("Restored"));
    }

    /**
     * Party-based five-way start from a command, a menu or the arm-band event path. It also
     * checks that no party member is already in a session before committing.
     */
    public static boolean beginExpertFiveWay(ServerPlayer controller) {
        ensureIndex(controller.f_8924_);
        List<ServerPlayer> party = boundedParty(controller);
        Validation validation = validateFiveWay(controller, party);
        if (validation.ok()) {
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
     * Commits the controller plus four virtual Story Fighter contributors as one five-way session.
     */
    public static boolean beginSoloExpertFiveWay(ServerPlayer controller,
            List<SparringRoster.Fighter> fighters, boolean testPreset) {
        // Exactly four fighters are required, so with the controller the session always has five
        // contributors.
        if (controller == null || fighters == null || fighters.size() != 4) {
            return false;
        }
        ensureIndex(controller.f_8924_);
        if (ACTIVE_BY_PLAYER.containsKey(controller.m_20148_())) {
            deny(controller, "Five-way Ultra validation failed: the controller already belongs to an active Fusion transaction.");
            return false;
        }
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        ArrayList<FusionParticipantSnapshot> snapshots = new ArrayList<>();
        snapshots.add(FusionParticipantSnapshot.capture(controller));
        for (SparringRoster.Fighter fighter : fighters) {
            // Fighter ids are compared after normalizeId, so two entries that differ only in form
            // still count as the same fighter and reject the whole request.
            if (fighter == null || !ids.add(V090Data.normalizeId(fighter.id()))) {
                return false;
            }
            // Outside the test preset, every fighter must have been beaten in sparring. One
            // missing win rejects the request before anything is saved.
            if (!testPreset
                    && !MasterFusionService.requireSparringWins(controller, fighter.id())) {
                return false;
            }
            MasterFusionRecipes.Recipe recipe = MasterFusionRecipes.forFighter(fighter);
            snapshots.add(virtualFiveWaySnapshot(fighter.id(), fighter.name(), fighter.battlePower(),
                    recipe, testPreset));
        }
        return commitSoloFiveWay(controller, snapshots, testPreset);
    }

    /**
     * Builds a reversible one-player QA session from four default virtual fighters; no sparring
     * wins are required.
     */
    public static boolean beginDefaultTestFiveWay(ServerPlayer controller) {
        if (controller == null) {
            return false;
        }
        ensureIndex(controller.f_8924_);
        if (ACTIVE_BY_PLAYER.containsKey(controller.m_20148_())) {
            return false;
        }
        ArrayList<FusionParticipantSnapshot> snapshots = new ArrayList<>();
        snapshots.add(FusionParticipantSnapshot.capture(controller));
        // Tint values handed to the four default recipes in turn, index 0 to 3.
        int[] colors = {5626356, 7532618, 5626356, 7532618};
        for (int index = 0; index < 4; index++) {
            MasterFusionRecipes.Recipe recipe = new MasterFusionRecipes.Recipe(
                    "ultra_test_" + (index + 1), "noeabosses:test/ultra_default_" + (index + 1),
                    "", "", "", "male", "saiyan", 1, 2,
                    "Ultra Test Technique", "impact", 2435120,
                    16766505, colors[index], 5626356, 15253148);
            // Every default fighter gets the same battle power of 1,000,000,000,000 and is marked
            // as a test preset, which later selects the default palette and skips the arm-band
            // check in enforceActive.
            snapshots.add(virtualFiveWaySnapshot("ultra_test_" + (index + 1),
                    "Default Ultra " + (index + 1), 1_000_000_000_000L, recipe, true));
        }
        return commitSoloFiveWay(controller, snapshots, true);
    }

    /**
     * Returns five distinct race lineages, led by the controller's race.
     */
    static List<String> defaultTestRaceLineages(String controllerRace) {
        // Builds the test lineage list with the controller's normalized race first (saiyan if
        // blank), then fills from the fixed list, skipping duplicates, until five entries exist.
        // For example, majin gives majin, saiyan, namekian, frostdemon, bioandroid.
        LinkedHashSet<String> result = new LinkedHashSet<>();
        String leader = V090Data.normalizeId(controllerRace);
        result.add(leader.isEmpty() ? "saiyan" : leader);
        for (String race : List.of("saiyan", "namekian", "frostdemon", "majin",
                "bioandroid", "human", "demon")) {
            result.add(race);
            if (result.size() == 5) {
                break;
            }
        }
        return List.copyOf(result);
    }

    /**
     * Shared commit for the solo five-way paths: a FIVE_WAY session is saved and projected, then
     * applyFiveWay runs at once instead of waiting for the tick loop. The consent label set here
     * replaces the party label from committedSession.
     */
    private static boolean commitSoloFiveWay(ServerPlayer controller,
            List<FusionParticipantSnapshot> snapshots, boolean testPreset) {
        long now = controller.m_284548_().m_46467_();
        var session = committedSession(FusionMethod.FIVE_WAY, controller, snapshots, now, false);
        session.setConsent(testPreset
                ? "permission-two default Ultra QA preset"
                : "player selection + four server-owned unlocked Story Fighters");
        if (!saveSession(controller.m_284548_(), session)) {
            return false;
        }
        projectSession(controller.f_8924_, session);
        applyFiveWay(controller.f_8924_, session);
        // Reports failure whenever the session state no longer has activePresentation after
        // applyFiveWay, which can split the session on a missing participant or missing stats.
        if (!session.state().activePresentation()) {
            return false;
        }
        CONFIGURED.add(session.id());
        controller.m_213846_(Component.m_237113_(testPreset
                        ? "Default five-way Ultra Fusion committed for reversible QA."
                        : "Solo five-way Ultra Fusion committed. You control all five contributors; removing your band begins a safe split.")
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        return true;
    }

    /**
     * Makes the virtual contributor snapshot for one five-way fighter. Its UUID is name-based on
     * the normalized fighter id, so the same fighter always gets the same UUID in every session.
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
        // Stored battle power is clamped to the range 1 to 10^18; applyFiveWay reads this value
        // for the fighter's share of the combined battle power.
        appearance.m_128356_("BattlePower", Math.max(1L, Math.min(1_000_000_000_000_000_000L, battlePower)));
        appearance.m_128405_("VirtualStat", FusionStatPolicy.virtualStatFromBattlePower(battlePower));
        appearance.m_128379_("UltraTestPreset", testPreset);
        UUID uuid = UUID.nameUUIDFromBytes(
                ("noeabosses:ultra_fighter:" + V090Data.normalizeId(fighterId))
                        .getBytes(StandardCharsets.UTF_8));
        return FusionParticipantSnapshot.npc(uuid, name, recipe.partnerRace(), appearance);
    }

    /**
     * Party five-way commit. Snapshots follow party order, which boundedParty sorts by UUID
     * string, while the controller argument stays the session controller. applyFiveWay runs at
     * once, and the session is marked configured afterwards.
     */
    private static void beginFiveWay(ServerPlayer controller, List<ServerPlayer> party) {
        long now = controller.m_284548_().m_46467_();
        ArrayList<FusionParticipantSnapshot> snapshots = new ArrayList<>();
        for (ServerPlayer player : party) {
            snapshots.add(FusionParticipantSnapshot.capture(player));
        }
        var session = committedSession(FusionMethod.FIVE_WAY, controller, snapshots, now, false);
        if (!saveSession(controller.m_284548_(), session)) {
            return;
        }
        projectSession(controller.f_8924_, session);
        applyFiveWay(controller.f_8924_, session);
        CONFIGURED.add(session.id());
        controller.m_213846_(Component.m_237113_("Five-way arm-band Fusion committed. You are the controller; removing any band begins a safe split.")
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
    }

    private static Validation validatePair(ServerPlayer controller, ServerPlayer partner,
            FusionMethod method) {
        // Checks run in a fixed order and the first failure is returned, so the message always
        // names the first broken rule, controller before partner at each step.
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
        double maximumRange = NativeFusionPolicy.maximumRange(method);
        // Compares squared distance with the squared range, so no square root is taken. For
        // example, a range of 6 allows a squared distance of up to 36.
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
        // Race names are compared ignoring case, and a player without stats reads as "unknown" in
        // the message.
        if (method.sameRaceRequired() && !race(controller).equalsIgnoreCase(race(partner))) {
            return Validation.fail("Dance validation failed for " + partner.m_7755_().getString()
                    + ": Dance requires matching races (" + race(controller) + " vs "
                    + race(partner) + ").");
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

    /** Hands a player arm-band request to the pending request service. */
    public static void requestPlayerArmBand(ServerPlayer controller, int targetEntityId) {
        ArmBandFusionRequestService.request(controller, targetEntityId);
    }

    static Validation validatePlayerArmBandParticipants(ServerPlayer controller,
            ServerPlayer partner) {
        // Gate for a player-to-player arm-band request. It adds index, server race policy,
        // cooldown, eligibility and line-of-sight checks on top of validatePair. A participant for
        // whom m_9232_ is true counts as unavailable.
        if (controller == null || partner == null || controller.m_9232_() || partner.m_9232_()) {
            return Validation.fail("Arm-band request failed: a participant is unavailable.");
        }
        ensureIndex(controller.f_8924_);
        if (ACTIVE_BY_PLAYER.containsKey(controller.m_20148_())
                || ACTIVE_BY_PLAYER.containsKey(partner.m_20148_())) {
            return Validation.fail("Arm-band request failed: one participant already belongs to a Fusion transaction.");
        }
        Validation validation = validatePair(controller, partner, FusionMethod.ARM_BAND);
        if (!validation.ok()) {
            return validation;
        }
        // Mixed-race arm-band Fusion is refused only when the server policy turns it off;
        // validatePair itself only needs matching races for methods with sameRaceRequired.
        if (!V095ServerPolicySnapshot.current().crossRaceArmBandFusionEnabled()
                && !race(controller).equalsIgnoreCase(race(partner))) {
            return Validation.fail("Arm-band validation failed for " + partner.m_7755_().getString()
                    + ": this server requires matching races.");
        }
        V090Data controllerData = V090Data.getOrMigrate(controller);
        V090Data partnerData = V090Data.getOrMigrate(partner);
        long now = controller.m_284548_().m_46467_();
        // Either player's cooldown end, as saved in V090Data, still lying in the future blocks the
        // request.
        if (now < controllerData.fusionCooldownEnd || now < partnerData.fusionCooldownEnd) {
            return Validation.fail("Arm-band request failed: one participant is still on Fusion cooldown.");
        }
        if (!MasterFusionService.isEligibleState(controller, controllerData)
                || !MasterFusionService.isEligibleState(partner, partnerData)) {
            return Validation.fail("Arm-band request failed: both players must be alive, free, and "
                    + "outside other committed combat or Fusion states.");
        }
        if (!controller.m_142582_(partner)) {
            return Validation.fail("Arm-band request failed: the other player is not in line of sight.");
        }
        return Validation.OK;
    }

    static boolean beginAcceptedPlayerArmBand(ServerPlayer controller, ServerPlayer partner) {
        // Runs the full check again at acceptance time, because the players may have moved or
        // changed state since the request was made.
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
        // The flag stays set for the whole synchronous native call, so the native event
        // nativeFusion receives is handled as a plain two-player band even inside a larger party.
        EXPLICIT_TWO_PLAYER_BAND.set(true);
        try {
            boolean applied = FusionLogic.executeMetamoru(controller, partner, first, second);
            // The native call may only stage a cinematic formation instead of committing at once.
            UUID id = ACTIVE_BY_PLAYER.get(controller.m_20148_());
            var session = id == null ? null : FusionSessionSavedData.get(controller.m_284548_()).get(id);
            // The native call can return false and still leave a staged scene, because
            // nativeFusion cancels the event for timeline methods. A FORMATION arm-band session
            // with a pending scene that includes the partner counts as success.
            boolean staged = session != null && session.method() == FusionMethod.ARM_BAND
                    && session.state() == FusionLifecycleState.FORMATION
                    && session.contributorUuids().contains(partner.m_20148_())
                    && PENDING_SCENES.containsKey(session.id());
            if (!applied && !staged) {
                deny(controller, "Arm-band Fusion was rejected by DMZ's skill or participant-state validation.");
            }
            return applied || staged;
        } finally {
            // Runs even when the native call throws, so the flag never leaks into a later event on
            // this thread, and the partner's races are restored afterwards.
            EXPLICIT_TWO_PLAYER_BAND.remove();
            ArmBandFusionBridge.restoreOriginalRaces(partner);
        }
    }

    static void reportArmBandFailure(ServerPlayer player, String message) {
        if (player != null) {
            deny(player, message);
        }
    }

    static Validation validateFiveWay(ServerPlayer controller, List<ServerPlayer> rawParty) {
        // The host must lead a DMZ party, and after removing duplicates exactly five players must
        // remain. Every one must be alive, in the host's dimension, within range, wearing a band,
        // unfused, and charging the FUSION action as consent.
        if (!PartyManager.isInParty(controller)) {
            return Validation.fail("Five-way validation failed for " + controller.m_7755_().getString()
                    + ": join a DMZ party first.");
        }
        if (!PartyManager.isPartyLeader(controller)) {
            return Validation.fail("Five-way validation failed for " + controller.m_7755_().getString()
                    + ": only the DMZ party host controls the Fusion.");
        }
        List<ServerPlayer> party = distinctPlayers(rawParty);
        if (party.size() != 5) {
            return Validation.fail("Five-way validation failed: the DMZ party must contain exactly 5"
                    + " online participants; found " + party.size() + ".");
        }
        for (ServerPlayer participant : party) {
            if (participant.f_8924_ != controller.f_8924_ || !participant.m_6084_()) {
                return Validation.fail("Five-way validation failed for " + participant.m_7755_().getString()
                        + ": participant is offline or dead.");
            }
            if (participant.m_9236_().m_46472_() != controller.m_9236_().m_46472_()) {
                return Validation.fail("Five-way validation failed for " + participant.m_7755_().getString()
                        + ": participant is in another dimension.");
            }
            // 64.0 is the squared distance, matching the 8-block limit named in the message.
            if (participant.m_20280_(controller) > 64.0D) {
                return Validation.fail("Five-way validation failed for " + participant.m_7755_().getString()
                        + ": participant is farther than 8 blocks from the host.");
            }
            if (!FusionArmBandItem.isEquipped(participant)) {
                return Validation.fail("Five-way validation failed for " + participant.m_7755_().getString()
                        + ": Fusion Arm Band is not equipped.");
            }
            StatsData stats = stats(participant);
            if (stats == null || stats.getStatus().isFused()) {
                return Validation.fail("Five-way validation failed for " + participant.m_7755_().getString()
                        + ": DMZ state is unavailable or already fused.");
            }
            if (stats.getStatus().getSelectedAction() == null
                    || !"FUSION".equalsIgnoreCase(stats.getStatus().getSelectedAction().name())
                    || !stats.getStatus().isActionCharging()) {
                return Validation.fail("Five-way consent missing for " + participant.m_7755_().getString()
                        + ": toggle Fusion in the X menu and power up.");
            }
        }
        return Validation.OK;
    }

    /**
     * Applies a five-way commit. Real contributors are put in base form and their stats read;
     * virtual contributors use their stored VirtualStat and BattlePower. The combined result is
     * applied to the controller as bonuses. The others become spectators placed at the
     * controller's coordinates, and every player gets the fused status and projection.
     */
    private static void applyFiveWay(MinecraftServer server, FusionSessionSavedData.Session session) {
        ServerPlayer controller = server.m_6846_().m_11259_(session.controller());
        if (controller == null) {
            return;
        }
        List<ServerPlayer> players = onlineContributors(server, session);
        // The count must match contributorUuids exactly, so one offline player sends the whole
        // session to recovery instead of letting it form short.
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
        // Clear active forms so every contributor's stats are read from base form.
        for (int index = 0; index < players.size(); index++) {
            forceBaseFormForCommit(players.get(index), allStats.get(index));
        }
        // Stats are read again after the form reset, so the values in the arrays below come from
        // base form.
        Map<UUID, StatsData> liveStats = new HashMap<>();
        for (ServerPlayer player : players) {
            liveStats.put(player.m_20148_(), stats(player));
        }
        int count = session.contributors().size();
        int[] strength = new int[count];
        int[] strikePower = new int[count];
        int[] resistance = new int[count];
        int[] vitality = new int[count];
        int[] kiPower = new int[count];
        int[] energy = new int[count];
        long[] powers = new long[count];
        ArrayList<Character> appearances = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            FusionParticipantSnapshot snapshot = session.contributors().get(index);
            StatsData value = snapshot.npc() ? null : liveStats.get(snapshot.uuid());
            // Virtual contributors use VirtualStat, floored at 1, for all six stats; real players
            // use their own live base stats.
            int virtual = Math.max(1, snapshot.stats().m_128451_("VirtualStat"));
            strength[index] = value == null ? virtual : value.getStats().getStrength();
            strikePower[index] = value == null ? virtual : value.getStats().getStrikePower();
            resistance[index] = value == null ? virtual : value.getStats().getResistance();
            vitality[index] = value == null ? virtual : value.getStats().getVitality();
            kiPower[index] = value == null ? virtual : value.getStats().getKiPower();
            energy[index] = value == null ? virtual : value.getStats().getEnergy();
            powers[index] = value == null
                    ? Math.max(1L, snapshot.stats().m_128454_("BattlePower"))
                    : Math.max(0L, Math.round(value.getBattlePowerExact()));
            appearances.add(characterFromSnapshot(snapshot));
        }
        // Each stat is sent to the controller only as a bonus: the combined target minus the
        // controller's own base value, never negative.
        long battlePower = FusionStatPolicy.fiveWayBattlePower(powers);
        addFiveWayBonus(leaderStats, "STR", FusionStatPolicy.fiveWayStat(strength),
                leaderStats.getStats().getStrength());
        addFiveWayBonus(leaderStats, "SKP", FusionStatPolicy.fiveWayStat(strikePower),
                leaderStats.getStats().getStrikePower());
        addFiveWayBonus(leaderStats, "RES", FusionStatPolicy.fiveWayStat(resistance),
                leaderStats.getStats().getResistance());
        addFiveWayBonus(leaderStats, "VIT", FusionStatPolicy.fiveWayStat(vitality),
                leaderStats.getStats().getVitality());
        addFiveWayBonus(leaderStats, "PWR", FusionStatPolicy.fiveWayStat(kiPower),
                leaderStats.getStats().getKiPower());
        addFiveWayBonus(leaderStats, "ENE", FusionStatPolicy.fiveWayStat(energy),
                leaderStats.getStats().getEnergy());
        mergeSkills(leaderStats, allStats);
        // Five-way race forms are raised to full level whenever any contributor is virtual; a
        // party of five real players only registers the forms at level 0.
        grantRaceForms(leaderStats, FusionAppearancePolicy.distinctRaces(session.contributors()
                .stream().map(FusionLifecycleService::projectedRace).toList()),
                session.contributors().stream().anyMatch(FusionParticipantSnapshot::npc));
        for (FusionParticipantSnapshot snapshot : session.contributors()) {
            if (snapshot.npc()) {
                grantPartnerProfile(leaderStats, FusionPartnerProfile.resolve(
                        snapshot.stats().m_128461_("FighterId"), snapshot.name(),
                        snapshot.stats().m_128461_("Recipe")));
            }
        }
        rememberGrantedSkills(controller, session);
        composeAppearance(leaderStats.getCharacter(), appearances, false);
        // Run after composeAppearance so that, when hair was blended from at most one contributor
        // with hair, all hair slots are cleared instead.
        suppressMinorityLeaderHair(leaderStats.getCharacter(), appearances);
        scheduleFusionFullRefill(controller);
        for (ServerPlayer participant : players) {
            StatsData participantStats = stats(participant);
            participantStats.getStatus().setFused(true);
            participantStats.getStatus().setFusionLeader(participant == controller);
            // The controller points to the first non-controller contributor as its partner; every
            // guest points back to the controller.
            participantStats.getStatus().setFusionPartnerUUID(participant == controller
                    ? firstPartnerUuid(session) : controller.m_20148_());
            // Timer value = endAt - now, capped at Integer.MAX_VALUE and at least 1, so a session
            // already past its end still shows 1.
            participantStats.getStatus().setFusionTimer((int) Math.min(Integer.MAX_VALUE,
                    Math.max(1L, session.endAt() - controller.m_284548_().m_46467_())));
            participantStats.getStatus().setFusionType("NOEA_FIVE_WAY");
            FusionParticipantSnapshot namingPartner = session.contributors().stream()
                    .filter(contributor -> !contributor.uuid().equals(session.controller()))
                    .findFirst().orElse(null);
            participantStats.getStatus().setFusionName(FusionNamePolicy.generate(
                    FusionMethod.FIVE_WAY, controller.m_7755_().getString(),
                    namingPartner == null ? "Ultra" : namingPartner.name()));
            // The FUSED effect lasts the method's default length plus 80 ticks, regardless of how
            // much time the session has left.
            participant.m_7292_(new MobEffectInstance(MainEffects.FUSED.get(), (int) Math.min(Integer.MAX_VALUE,
                    session.method().defaultDuration() + 80L), 0, false, false));
            if (participant != controller) {
                participant.m_143403_(GameType.SPECTATOR);
                participant.m_6021_(controller.m_20185_(), controller.m_20186_(), controller.m_20189_());
                participant.m_7998_(controller, true);
            }
            V090Data projection = V090Data.getOrMigrate(participant);
            // Only the controller gets the 2.0 scale and the battle-power override; guests keep
            // their current values.
            if (participant == controller) {
                projection.fusionScale = 2.0F;
                projection.fusionBattlePowerOverride = battlePower;
            }
            V090Data.save(participant, projection);
            participant.m_6210_();
            V090Network.sync(participant, projection);
            syncDmz(participant);
        }
        applyProjectedAppearance(controller, session, appearances);
    }

    /**
     * Average pre-fusion health fraction of the real contributors, each clamped to 0..1. Without a
     * stored max health, a living player counts as 1 and a dead one as 0. For example, 10 of 20
     * and 20 of 20 give 0.75. With no real players the result is 1.
     */
    static float fiveWayHealthFraction(FusionSessionSavedData.Session session) {
        double total = 0.0D;
        int contributors = 0;
        for (FusionParticipantSnapshot snapshot : session.contributors()) {
            if (snapshot.npc()) {
                continue;
            }
            float maximum = snapshot.stats().m_128441_("NoeaPreFusionMaxHealth")
                    ? snapshot.stats().m_128457_("NoeaPreFusionMaxHealth") : 0.0F;
            double fraction = maximum > 0.0F
                    ? snapshot.health() / maximum
                    : snapshot.health() > 0.0F ? 1.0D : 0.0D;
            total += Math.max(0.0D, Math.min(1.0D, fraction));
            contributors++;
        }
        return contributors == 0 ? 1.0F : (float) (total / contributors);
    }

    /**
     * Adds target minus base to the stat under FIVE_WAY_BONUS, never below zero. For example,
     * target 500 and base 120 give +380, while target 100 and base 120 give +0.
     */
    private static void addFiveWayBonus(StatsData stats, String stat, int target, int base) {
        double bonus = Math.max(0L, (long) target - Math.max(0, base));
        stats.getBonusStats().addBonusSplit(stat, FIVE_WAY_BONUS, "+", bonus, true);
    }

    /**
     * Takes the highest level of each skill across all contributors, then registers skills the
     * controller lacks and raises lower ones. A level the controller already has above the union
     * value is never lowered.
     */
    private static void mergeSkills(StatsData controller, List<StatsData> contributors) {
        LinkedHashMap<String, Integer> union = new LinkedHashMap<>();
        for (StatsData contributor : contributors) {
            for (Map.Entry<String, Skill> entry : contributor
                    .getSkills().getAllSkills().entrySet()) {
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

    /**
     * Drives every saved session once per server tick, in the END phase. Each state is handled in
     * its own block, and a session can move from FORMATION to ACTIVE to WARNING within the same
     * tick.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        ensureIndex(server);
        FusionSessionSavedData data = FusionSessionSavedData.get(server.m_129783_());
        long now = server.m_129783_().m_46467_();
        // Iterates over a copy, because split and recovery can remove sessions from the journal
        // during the loop.
        for (var session : new ArrayList<>(data.sessions())) {
            NativeFusionProgressionBridge.checkpoint(server, session);
            // Pending vitals are applied for the controller of every session, including sessions
            // in recovery; applyPendingFusionVitals returns at once when nothing is due.
            applyPendingFusionVitals(server.m_6846_().m_11259_(session.controller()), now);
            if (session.state() == FusionLifecycleState.RECOVERY) {
                // Recovery is retried every 20 ticks so contributors who come back online are
                // restored without retrying on every tick.
                if (now % 20L == 0L) {
                    recoverAvailable(server, session);
                }
                continue;
            }
            if (session.state() == FusionLifecycleState.SPLIT) {
                // Players stay frozen during the split presentation; the final split runs once now
                // reaches recoveryAt.
                freezeFormation(server, session);
                if (now >= session.recoveryAt()) {
                    split(server, session, true, session.error());
                }
                continue;
            }
            if (session.state() == FusionLifecycleState.FORMATION) {
                freezeFormation(server, session);
                ServerScene staged = PENDING_SCENES.get(session.id());
                if (staged != null) {
                    // Staged sessions are handled only by advanceStagedFormation and skip the
                    // later WARNING, timer and enforcement checks for this tick.
                    advanceStagedFormation(server, data, session, staged, now);
                    continue;
                }
                // A non-staged pair relies on the native event to have fused both players. It is
                // given 10 ticks after formedAt before the session is sent to recovery.
                if (session.method() != FusionMethod.FIVE_WAY
                        && !nativeApplied(server, session)) {
                    if (now > session.formedAt() + 10L) {
                        session.setError("DMZ did not commit the native pair after the validated event.");
                        split(server, session, true, "native commit failed");
                    }
                    continue;
                }
                // configureNative runs once, the first tick both players are fused, even though
                // the session stays in FORMATION until activeAt.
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
            // The 60-second warning is only sent to timed sessions; permanent sessions still
            // change to WARNING but stay silent.
            if (session.state() == FusionLifecycleState.ACTIVE && now >= session.warningAt()) {
                session.transition(FusionLifecycleState.WARNING);
                data.changed();
                projectSession(server, session);
                ServerPlayer controller = server.m_6846_().m_11259_(session.controller());
                if (controller != null && !session.permanent()) {
                    controller.m_213846_(Component.m_237113_("Fusion warning: 60 seconds remain. Safe unfuse is available now.")
                            .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
                }
            }
            // On timeout a split starts with its presentation; enforcement is skipped for this
            // tick.
            if (!session.permanent() && now >= session.endAt()) {
                split(server, session, false, "timer expired");
                continue;
            }
            enforceActive(server, session, now);
        }
    }

    /**
     * Runs the native Potara call with a copy of the payment available to nativeFusion. Success
     * means both players are now fused, or a Potara formation was staged with a non-empty payment
     * and includes the target. The payment itself is taken later, at the commit cue.
     */
    public static boolean executeForcePotara(ServerPlayer owner, ServerPlayer target,
            StatsData ownerStats, StatsData targetStats, ItemStack payment) {
        if (owner == null || target == null || ownerStats == null || targetStats == null
                || payment == null || payment.m_41619_()) {
            return false;
        }
        FORCE_POTARA_PAYMENT.set(payment.m_41777_());
        try {
            FusionLogic.executePothala(owner, target, ownerStats, targetStats);
        } finally {
            FORCE_POTARA_PAYMENT.remove();
        }
        if (ownerStats.getStatus().isFused() && targetStats.getStatus().isFused()) {
            return true;
        }
        UUID id = ACTIVE_BY_PLAYER.get(owner.m_20148_());
        var session = id == null ? null
                : FusionSessionSavedData.get(owner.m_284548_()).get(id);
        ServerScene scene = session == null ? null : PENDING_SCENES.get(session.id());
        return scene != null && scene.forcePayment() != null
                && !scene.forcePayment().m_41619_()
                && session.state() == FusionLifecycleState.FORMATION
                && session.method() == FusionMethod.POTARA
                && session.contributorUuids().contains(target.m_20148_());
    }

    private static void advanceStagedFormation(MinecraftServer server,
            FusionSessionSavedData saved, FusionSessionSavedData.Session session,
            ServerScene scene, long now) {
        // After a commit has been tried and has taken effect, only the looser committed checks
        // apply; before that, the full staged checks must still hold every tick.
        boolean attempted = COMMIT_ATTEMPTED.contains(session.id());
        boolean alreadyCommitted = attempted && nativeApplied(server, session);
        boolean valid = alreadyCommitted
                ? validateCommittedFormation(server, session, scene)
                : validateStagedFormation(server, session, scene);
        // The scene policy picks the action from method, state, formation start, current tick,
        // validity and whether a commit was tried.
        var decision = FusionSceneTransactionPolicy.decide(session.method(), session.state(),
                session.formedAt(), now, valid, attempted);
        if (decision == FusionSceneTransactionPolicy.Decision.WAIT) {
            return;
        }
        if (decision == FusionSceneTransactionPolicy.Decision.CANCEL) {
            // The cancel reason depends on validity: a valid scene that is canceled has timed out,
            // and an invalid one lost consent, equipment, distance or dimension.
            cancelStagedFormation(server, session, valid
                    ? "staged Fusion transaction expired"
                    : "participant consent, equipment, distance, or dimension changed");
            return;
        }
        if (decision == FusionSceneTransactionPolicy.Decision.REJECT_REPLAY) {
            // A replayed decision is only accepted while both players are still natively fused;
            // otherwise the staged session is canceled.
            if (!nativeApplied(server, session)) {
                cancelStagedFormation(server, session,
                        "native Fusion commit failed at the approved cue");
                return;
            }
        } else {
            // Marked before the commit runs, so a commit that fails or throws is never tried a
            // second time.
            COMMIT_ATTEMPTED.add(session.id());
            // Commit natively at the approved cue; a Force Potara payment is consumed only afterwards.
            if (!performNativeCommit(server, session, scene) || !nativeApplied(server, session)) {
                cancelStagedFormation(server, session,
                        "native Fusion commit failed at the approved cue");
                return;
            }
            if (scene.forcePayment() != null && !scene.forcePayment().m_41619_()) {
                ServerPlayer controller = server.m_6846_().m_11259_(session.controller());
                ItemStack current = controller == null ? ItemStack.f_41583_
                        : MasterFusionService.heldMatchingLeftPotara(controller);
                // The controller must still hold a matching left Potara with at least the recorded
                // count, and taking it must succeed. If not, a native fusion that just formed is
                // ended on the leader and the session is canceled, so no Fusion stays without
                // payment.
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
                controller.m_213846_(Component.m_237113_("Force Potara payment committed at contact. The server owns the complete Fusion lifecycle.")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE));
            }
            // Skills, appearance, refill and effects are applied right after the commit, and
            // clients get the COMMITTED scene phase.
            configureNative(server, session);
            CONFIGURED.add(session.id());
            saved.changed();
            projectSession(server, session);
            V090Network.fusionScene(server, scene.packet().withPhase(
                    FusionSceneS2CPacket.Phase.COMMITTED));
        }
        // At activeAt the session becomes ACTIVE, clients get COMPLETE, and the scene and attempt
        // markers are dropped so the tick loop handles the session like any non-staged one.
        if (now >= session.activeAt() && session.state() == FusionLifecycleState.FORMATION) {
            session.transition(FusionLifecycleState.ACTIVE);
            saved.changed();
            projectSession(server, session);
            V090Network.fusionScene(server, scene.packet().withPhase(
                    FusionSceneS2CPacket.Phase.COMPLETE));
            PENDING_SCENES.remove(session.id());
            COMMIT_ATTEMPTED.remove(session.id());
        }
    }

    /**
     * Runs the native commit for a staged scene. Both players are put in base form, the thread
     * marker is set so nativeFusion accepts the resulting event, and the native method for the
     * session is called. The marker is always cleared in finally.
     */
    private static boolean performNativeCommit(MinecraftServer server,
            FusionSessionSavedData.Session session, ServerScene scene) {
        ServerPlayer controller = server.m_6846_().m_11259_(session.controller());
        ServerPlayer partner = server.m_6846_().m_11259_(scene.partner());
        StatsData first = controller == null ? null : stats(controller);
        StatsData second = partner == null ? null : stats(partner);
        if (controller == null || partner == null || first == null || second == null) {
            return false;
        }
        forceBaseFormForCommit(controller, first);
        forceBaseFormForCommit(partner, second);
        NATIVE_CINEMATIC_COMMIT.set(session.id());
        try {
            // Dance and arm band share executeMetamoru. On success, both players' action charge is
            // reset and the fusion sound plays at the controller.
            if (session.method() == FusionMethod.DANCE
                    || session.method() == FusionMethod.ARM_BAND) {
                boolean committed = FusionLogic.executeMetamoru(controller, partner, first, second);
                if (committed) {
                    first.getResources().setActionCharge(0);
                    second.getResources().setActionCharge(0);
                    controller.m_9236_().m_6263_(null, controller.m_20185_(),
                            controller.m_20186_(), controller.m_20189_(), MainSounds.FUSION.get(),
                            SoundSource.PLAYERS, 1.0F, 1.0F);
                }
                return committed;
            }
            // The Potara call's own result is not read; success is decided by both players' fused
            // flags afterwards.
            FusionLogic.executePothala(controller, partner, first, second);
            return first.getStatus().isFused() && second.getStatus().isFused();
        } finally {
            NATIVE_CINEMATIC_COMMIT.remove();
        }
    }

    /**
     * Strict check, run every tick before the commit. Both players must be present and alive, in
     * the dimension the scene recorded, still pass validatePair, and show the same appearance as
     * when the scene started. Method-specific consent or equipment must also be unchanged.
     */
    private static boolean validateStagedFormation(MinecraftServer server,
            FusionSessionSavedData.Session session, ServerScene scene) {
        ServerPlayer controller = server.m_6846_().m_11259_(session.controller());
        ServerPlayer partner = server.m_6846_().m_11259_(scene.partner());
        if (controller == null || partner == null || controller.m_9232_() || partner.m_9232_()
                || !controller.m_6084_() || !partner.m_6084_()) {
            return false;
        }
        if (!controller.m_9236_().m_46472_().m_135782_().toString().equals(scene.packet().dimension())
                || !partner.m_9236_().m_46472_().m_135782_().toString().equals(scene.packet().dimension())) {
            return false;
        }
        // validatePair also needs both players to be unfused, so this check can only pass before
        // the native commit.
        Validation pair = validatePair(controller, partner, session.method());
        if (!pair.ok()) {
            return false;
        }
        StatsData controllerStats = stats(controller);
        StatsData partnerStats = stats(partner);
        if (!appearanceMatches(controllerStats, scene.packet().left())
                || !appearanceMatches(partnerStats, scene.packet().right())) {
            // An appearance change since the scene started invalidates the staged commit.
            return false;
        }
        if (session.method() == FusionMethod.DANCE) {
            return hasDanceConsent(controllerStats) && hasDanceConsent(partnerStats);
        }
        // Arm band has no further per-tick check; the bands themselves were already checked
        // through validatePair.
        if (session.method() == FusionMethod.ARM_BAND) {
            return true;
        }
        ItemStack currentFirst = MasterFusionService.wornEarring(controller);
        ItemStack currentSecond = MasterFusionService.wornEarring(partner);
        // Every earring recorded at scene start must still be worn with at least its recorded
        // count; a slot that was empty at start is not checked.
        if (!scene.controllerPotara().m_41619_()
                && !sameCommittedStack(scene.controllerPotara(), currentFirst)) {
            return false;
        }
        if (!scene.partnerPotara().m_41619_()
                && !sameCommittedStack(scene.partnerPotara(), currentSecond)) {
            return false;
        }
        // With a Force payment, the matching left Potara must still be held. At least one worn
        // earring is then only required when no payment exists.
        if (scene.forcePayment() != null && !scene.forcePayment().m_41619_()) {
            return sameCommittedStack(scene.forcePayment(),
                    MasterFusionService.heldMatchingLeftPotara(controller));
        }
        return !scene.controllerPotara().m_41619_() || !scene.partnerPotara().m_41619_();
    }

    /**
     * Once the native commit has happened, only presence, dimension and distance are checked.
     */
    private static boolean validateCommittedFormation(MinecraftServer server,
            FusionSessionSavedData.Session session, ServerScene scene) {
        ServerPlayer controller = server.m_6846_().m_11259_(session.controller());
        ServerPlayer partner = server.m_6846_().m_11259_(scene.partner());
        if (controller == null || partner == null || controller.m_9232_() || partner.m_9232_()
                || !controller.m_6084_() || !partner.m_6084_()) {
            return false;
        }
        if (!controller.m_9236_().m_46472_().m_135782_().toString().equals(scene.packet().dimension())
                || !partner.m_9236_().m_46472_().m_135782_().toString().equals(scene.packet().dimension())) {
            return false;
        }
        // After commit, the allowed distance is 24 blocks for Potara and 6 for other methods,
        // compared as squares (576 and 36).
        double maximumRange = session.method() == FusionMethod.POTARA ? 24.0D : 6.0D;
        return controller.m_20280_(partner) <= maximumRange * maximumRange;
    }

    /**
     * Dance consent means the FUSION action is selected and currently charging.
     */
    private static boolean hasDanceConsent(StatsData stats) {
        return stats != null && stats.getStatus().getSelectedAction() != null
                && "FUSION".equalsIgnoreCase(stats.getStatus().getSelectedAction().name())
                && stats.getStatus().isActionCharging();
    }

    /**
     * Compares the player's saved appearance tag with the tag captured at scene start, after
     * removing two staging marker keys from the captured tag. Any change to the appearance
     * invalidates the scene.
     */
    private static boolean appearanceMatches(StatsData stats, FusionSceneActorSnapshot committed) {
        if (stats == null || committed == null) {
            return false;
        }
        CompoundTag current = new CompoundTag();
        stats.getCharacter().saveAppearance(current);
        CompoundTag expected = committed.appearance();
        expected.m_128473_("NoeaStagedCharacter");
        expected.m_128473_("NoeaStagedAppearance");
        return current.equals(expected);
    }

    /**
     * Both stacks must be non-empty, the current count must be at least the expected count, and
     * ItemStack.m_150942_ must accept the pair, so a larger stack of the same item still matches.
     */
    private static boolean sameCommittedStack(ItemStack expected, ItemStack current) {
        return expected != null && current != null && !expected.m_41619_()
                && !current.m_41619_() && current.m_41613_() >= expected.m_41613_()
                && ItemStack.m_150942_(expected, current);
    }

    /**
     * Ends a staged formation without a finished Fusion. The scene is dropped and clients get
     * CANCELLED. The reason is stored with the "staged cancellation:" prefix, which later tells
     * recoverAvailable not to apply a Fusion cooldown.
     */
    private static void cancelStagedFormation(MinecraftServer server,
            FusionSessionSavedData.Session session, String reason) {
        ServerScene scene = PENDING_SCENES.remove(session.id());
        COMMIT_ATTEMPTED.remove(session.id());
        if (scene != null) {
            V090Network.fusionScene(server, scene.packet().withPhase(
                    FusionSceneS2CPacket.Phase.CANCELLED));
        }
        session.setError("staged cancellation: " + reason);
        var saved = FusionSessionSavedData.get(server.m_129783_());
        // The session goes straight to RECOVERY, with no split presentation, and restoration is
        // tried at once for contributors who are online.
        session.transition(FusionLifecycleState.RECOVERY);
        saved.changed();
        CONFIGURED.remove(session.id());
        recoverAvailable(server, session);
    }

    /**
     * Queues a full refill for the next tick: health fraction 1, plus energy, stamina and poise to
     * their maximums.
     */
    private static void scheduleFusionFullRefill(ServerPlayer controller) {
        V090Data vitality = V090Data.getOrMigrate(controller);
        vitality.fusionVitalsPending = true;
        vitality.fusionVitalsFullRefill = true;
        vitality.fusionVitalsHealthFraction = 1.0F;
        vitality.fusionVitalsApplyAt = controller.m_284548_().m_46467_() + 1L;
        V090Data.save(controller, vitality);
    }

    /**
     * Applies queued vitals once their tick arrives. A controller with no stats, or no longer
     * projected as fused, has the queue cleared without any change.
     */
    private static void applyPendingFusionVitals(ServerPlayer controller, long now) {
        if (controller == null) {
            return;
        }
        V090Data data = V090Data.getOrMigrate(controller);
        if (!data.fusionVitalsPending || now < data.fusionVitalsApplyAt) {
            return;
        }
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
        // Waits up to 20 ticks for the entity's max health to reach the DMZ maximum. For example,
        // with applyAt = 100, it waits through tick 119 while the entity max is lower and applies
        // anyway from tick 120.
        if (entityMaximum + 0.01F < dmzMaximum && now < data.fusionVitalsApplyAt + 20L) {
            return;
        }
        // Health = entity max times the fraction, at least 1. With the full-refill fraction of 1.0
        // that is the entity's full max health.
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

    /**
     * Completes a native pair after DMZ has fused it. Skills are merged onto the leader, race
     * forms are registered, the grant is recorded for recovery, and the leader's appearance is
     * composed from both snapshots. Vitals are queued and the FUSED effect is given for the
     * remaining time.
     */
    private static void configureNative(MinecraftServer server,
            FusionSessionSavedData.Session session) {
        ServerPlayer controller = server.m_6846_().m_11259_(session.controller());
        if (controller == null) {
            // A missing controller splits a timed session straight into recovery; a permanent
            // session is left until the controller returns.
            if (!session.permanent()) {
                split(server, session, true, "Fusion controller unavailable");
            }
            return;
        }
        List<ServerPlayer> players = onlineContributors(server, session);
        // Needs exactly two online contributors; otherwise it returns without changes, and the
        // tick loop's CONFIGURED mark still stops it from running again.
        if (players.size() != 2) {
            return;
        }
        StatsData leaderStats = stats(controller);
        StatsData partnerStats = stats(players.get(0) == controller ? players.get(1) : players.get(0));
        if (leaderStats == null || partnerStats == null) {
            return;
        }
        mergeSkills(leaderStats, List.of(leaderStats, partnerStats));
        grantRaceForms(leaderStats, FusionAppearancePolicy.distinctRaces(session.contributors()
                .stream().map(FusionLifecycleService::projectedRace).toList()), false);
        rememberGrantedSkills(controller, session);
        // Appearances come from the pre-fusion snapshots, not from live characters, because the
        // live characters may already show the native fused look.
        List<Character> appearances = List.of(
                characterFromSnapshot(session.contributors().get(0)),
                characterFromSnapshot(session.contributors().get(1)));
        composeAppearance(leaderStats.getCharacter(), appearances,
                FusionAppearancePolicy.reverseContributorRegions(session.method()));
        applyProjectedAppearance(controller, session, appearances);
        scheduleFusionFullRefill(controller);
        // Effect length = endAt - now, at least 1 tick and capped at Integer.MAX_VALUE, so a
        // permanent session's effect runs at the maximum.
        int effectTicks = (int) Math.min(Integer.MAX_VALUE,
                Math.max(1L, session.endAt() - controller.m_284548_().m_46467_()));
        for (ServerPlayer player : players) {
            player.m_7292_(new MobEffectInstance(MainEffects.FUSED.get(), effectTicks, 0, false, false));
            syncDmz(player);
        }
    }

    /**
     * Checks each ACTIVE or WARNING tick that every real contributor is online, alive, in the
     * controller's dimension and banded where needed. Then it updates the DMZ timer and charges
     * the controller's current form.
     */
    private static void enforceActive(MinecraftServer server,
            FusionSessionSavedData.Session session, long now) {
        ServerPlayer controller = server.m_6846_().m_11259_(session.controller());
        if (controller == null) {
            if (!session.permanent()) {
                split(server, session, true, "Fusion controller unavailable");
            }
            return;
        }
        for (FusionParticipantSnapshot snapshot : session.contributors()) {
            if (snapshot.npc()) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(snapshot.uuid());
            // A disconnected or dead player splits timed sessions straight into recovery;
            // permanent sessions only skip the rest of this tick.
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
            // Removing a band starts the split presentation, not a recovery split. Test five-way
            // sessions skip this check because their contributors don't wear bands.
            if (session.method().requiresBand() && !isTestFiveWay(session)
                    && !FusionArmBandItem.isEquipped(player)) {
                split(server, session, false, "Fusion Arm Band removed by " + snapshot.name());
                return;
            }
            StatsData stats = stats(player);
            // A real player in a multi-contributor timed session who is no longer natively fused
            // means DMZ ended the Fusion outside this service, so the session is sent to recovery.
            if (stats != null && !session.permanent() && !snapshot.npc()
                    && session.contributorUuids().size() > 1 && !stats.getStatus().isFused()) {
                split(server, session, true, "native Fusion state ended or was lost");
                return;
            }
            if (stats != null && !session.permanent()) {
                stats.getStatus().setFusionTimer((int) Math.min(Integer.MAX_VALUE,
                        Math.max(0L, session.endAt() - now)));
            }
        }
        chargeCurrentForm(controller, session, now);
    }

    /**
     * Charges the controller's active form and stacked form against the timer. The signature
     * identifies the current form pair, and the penalty is the sum of both form penalties.
     * Permanent sessions are never charged.
     */
    private static void chargeCurrentForm(ServerPlayer controller,
            FusionSessionSavedData.Session session, long now) {
        StatsData stats = stats(controller);
        if (stats == null || session.permanent()) {
            return;
        }
        Character character = stats.getCharacter();
        String signature = FusionFormPenaltyPolicy.signature(character.getActiveFormGroup(),
                character.getActiveForm(), character.getActiveStackFormGroup(),
                character.getActiveStackForm());
        long penalty = FusionFormPenaltyPolicy.penaltyTicks(character.getActiveFormGroup(),
                character.getActiveForm())
                + FusionFormPenaltyPolicy.penaltyTicks(character.getActiveStackFormGroup(),
                character.getActiveStackForm());
        if (session.chargeForm(signature, now, penalty)) {
            FusionSessionSavedData.get(controller.m_284548_()).changed();
            projectSession(controller.f_8924_, session);
            // Minutes = penalty / 1200, since a minute is 1200 ticks at 20 ticks per second. The
            // division truncates, so 2400 reports 2 and 1800 reports 1.
            controller.m_213846_(Component.m_237113_("Fusion timer reduced by "
                            + (penalty / 1200L) + " minute(s) for " + displayForm(character) + ".")
                    .m_130940_(ChatFormatting.YELLOW));
        }
    }

    public static boolean requestSafeSplit(ServerPlayer requester) {
        return requestSplit(requester, false, "safe unfuse requested");
    }

    public static boolean forceSplit(ServerPlayer requester, boolean operator) {
        return requestSplit(requester, operator, operator ? "operator force split" : "forced split");
    }

    /**
     * Shared split request. The session comes from the index, or else from a journal lookup by
     * contributor. A staged formation is canceled instead of split. Permanent sessions need the
     * override, and recovery is retried. Only the controller may split, except for arm band and
     * five-way, where any contributor can.
     */
    private static boolean requestSplit(ServerPlayer requester, boolean overridePermanent, String reason) {
        if (requester == null) {
            return false;
        }
        ensureIndex(requester.f_8924_);
        UUID id = ACTIVE_BY_PLAYER.get(requester.m_20148_());
        var session = id == null ? null
                : FusionSessionSavedData.get(requester.m_284548_()).get(id);
        if (session == null) {
            session = FusionSessionSavedData.get(requester.m_284548_()).findByContributor(requester.m_20148_());
        }
        if (session == null) {
            deny(requester, "Safe unfuse unavailable: no active Noea Fusion session owns this player.");
            return false;
        }
        if (PENDING_SCENES.containsKey(session.id())
                && session.state() == FusionLifecycleState.FORMATION) {
            cancelStagedFormation(requester.f_8924_, session, reason);
            return true;
        }
        // Checked after the staged-cancel branch, so even a permanent Potara still in staging can
        // be canceled by a normal request.
        if (session.permanent() && !overridePermanent) {
            deny(requester, "Safe unfuse unavailable: this Potara fusion is permanent and requires a Dragon wish.");
            return false;
        }
        if (session.state() == FusionLifecycleState.RECOVERY) {
            recoverAvailable(requester.f_8924_, session);
            return true;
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
     * Removing a band starts a split only for methods that need a band; any other session is left
     * as it is.
     */
    public static void armBandRemoved(ServerPlayer player) {
        ensureIndex(player.f_8924_);
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        var session = id == null ? null
                : FusionSessionSavedData.get(player.m_284548_()).get(id);
        if (session != null && session.method().requiresBand()) {
            split(player.f_8924_, session, false, "Fusion Arm Band removed by " + player.m_7755_().getString());
        }
    }

    /**
     * Two-stage split. The first call starts the presentation and saves the reason. With recovery
     * = false it stops there, and the tick loop calls it again with recovery = true once now
     * reaches recoveryAt. With recovery = true the session then goes to RECOVERY and its
     * contributors are restored.
     */
    private static void split(MinecraftServer server, FusionSessionSavedData.Session session,
            boolean recovery, String reason) {
        NativeFusionProgressionBridge.checkpoint(server, session);
        long now = server.m_129783_().m_46467_();
        var saved = FusionSessionSavedData.get(server.m_129783_());
        // A session already in RECOVERY only retries restoration, so a second split request never
        // resets it.
        if (session.state() == FusionLifecycleState.RECOVERY) {
            recoverAvailable(server, session);
            return;
        }
        if (session.state() != FusionLifecycleState.SPLIT) {
            // If beginSplit refuses, nothing changes and no message is sent.
            if (!session.beginSplit(now, SPLIT_PRESENTATION_TICKS)) {
                return;
            }
            session.setError(reason);
            saved.changed();
            projectSession(server, session);
            if (!recovery) {
                for (UUID uuid : session.contributorUuids()) {
                    ServerPlayer participant = server.m_6846_().m_11259_(uuid);
                    if (participant != null) {
                        participant.m_213846_(Component.m_237113_("Fusion split committed. Restoring contributor ownership in 3 seconds...")
                                .m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD));
                    }
                }
            }
            if (!recovery) {
                return;
            }
        }
        // Only reached when the session was already in SPLIT: a non-recovery call before
        // recoveryAt waits.
        if (!recovery && now < session.recoveryAt()) {
            return;
        }
        // set.add returns false when the id is already present, so a nested split of the same
        // session during restoration returns at once.
        if (!SPLITTING.add(session.id())) {
            return;
        }
        try {
            session.setError(reason);
            saved.changed();
            session.transition(FusionLifecycleState.RECOVERY);
            saved.changed();
            CONFIGURED.remove(session.id());
            PENDING_SCENES.remove(session.id());
            COMMIT_ATTEMPTED.remove(session.id());
            recoverAvailable(server, session);
        } finally {
            SPLITTING.remove(session.id());
        }
    }

    /**
     * Restores every online real contributor who is not yet restored. Any snapshot that can't be
     * used is left for a later pass. Once every contributor is restored, the session is removed
     * from the journal.
     */
    private static void recoverAvailable(MinecraftServer server,
            FusionSessionSavedData.Session session) {
        var saved = FusionSessionSavedData.get(server.m_129783_());
        ArrayList<Integer> restored = new ArrayList<>();
        int playerIndex = 0;
        for (FusionParticipantSnapshot snapshot : session.contributors()) {
            if (snapshot.npc()) {
                continue;
            }
            // The index counts real players only, skipping virtual contributors, and is the
            // position passed to recovered and markRecovered.
            int index = playerIndex++;
            ServerPlayer player = server.m_6846_().m_11259_(snapshot.uuid());
            if (player == null) {
                continue;
            }
            boolean ownsProjection = session.id().toString().equals(V090Data.get(player).fusionSessionId);
            boolean legacyNativeDebt = legacyNativeDebt(player, session);
            // A player already acknowledged in the ledger, or marked recovered with no projection
            // and no lingering native fusion, needs no restore. The index entry is dropped and
            // only the missing recovered mark is added.
            if (FusionRecoveryLedger.restored(player, session.id())
                    || session.recovered(index) && !ownsProjection && !legacyNativeDebt) {
                ACTIVE_BY_PLAYER.remove(player.m_20148_(), session.id());
                if (!session.recovered(index)) {
                    restored.add(index);
                }
                continue;
            }
            UUID owner = ACTIVE_BY_PLAYER.get(player.m_20148_());
            // A player now owned by a different session is skipped, so this session never
            // overwrites that player's character.
            if (owner != null && !owner.equals(session.id())) {
                continue;
            }
            // A missing capability or an unusable snapshot leaves the player unrestored with an
            // error saved; the next pass tries again.
            if (stats(player) == null || !hasRestorableIdentity(snapshot)) {
                session.setError("Recovery requires intact character snapshot and DMZ capability for "
                        + snapshot.name());
                saved.changed();
                continue;
            }
            // A non-empty result from the progression bridge also keeps the player queued, with
            // the bridge's reason added to the error.
            String checkpointError = NativeFusionProgressionBridge.prepareRecovery(player, session,
                    snapshot);
            if (!checkpointError.isEmpty()) {
                session.setError("Recovery retained for " + snapshot.name()
                        + ": " + checkpointError);
                saved.changed();
                continue;
            }
            // Five-way sessions restore with the custom five-way flag. Staged cancellations pass
            // applyCooldown = false because no Fusion was completed.
            restoreParticipant(player, snapshot, session.method() == FusionMethod.FIVE_WAY,
                    !session.error().startsWith("staged cancellation:"));
            // The ledger acknowledgement comes right after the restore, so a later login or wish
            // sees this session as already restored.
            FusionRecoveryLedger.acknowledge(player, session.id());
            restored.add(index);
            player.m_213846_(Component.m_237113_("Fusion recovered from session " + session.id()
                            + ": restored identity, gender, appearance, owned forms and game mode; "
                            + "removed temporary fusion bonuses. Inventory, attributes and earned "
                            + "currency were retained.")
                    .m_130940_(ChatFormatting.YELLOW));
        }
        // Recovered marks and index removals are applied only after the player data save, so a
        // crash before the save leaves these contributors queued for another try.
        if (!restored.isEmpty()) {
            // Save all player data once for every contributor restored in this pass.
            server.m_6846_().m_11302_();
            for (int index : restored) {
                session.markRecovered(index);
                ACTIVE_BY_PLAYER.remove(session.contributorUuids().get(index), session.id());
            }
            saved.changed();
        }
        // Removed only when every contributor is recovered; a session with a contributor still
        // offline stays in the journal.
        if (session.recoveryComplete()) {
            removeSession(saved, session);
        }
        if (!restored.isEmpty()) {
            server.m_129783_().m_8895_().m_78151_();
        }
    }

    /**
     * True when a recovery session still owns a player whose projection is already cleared, but
     * DMZ still shows that player fused to one of the session's contributors. Such a player still
     * needs restoring.
     */
    private static boolean legacyNativeDebt(ServerPlayer player,
            FusionSessionSavedData.Session session) {
        StatsData current = stats(player);
        UUID owner = ACTIVE_BY_PLAYER.get(player.m_20148_());
        return session.state() == FusionLifecycleState.RECOVERY
                && (owner == null || owner.equals(session.id()))
                && V090Data.get(player).fusionSessionId.isBlank()
                && current != null && current.getStatus().isFused()
                && session.contributorUuids().contains(
                        current.getStatus().getFusionPartnerUUID());
    }

    /**
     * A snapshot can be restored only for a real player with a race and at least one of the saved
     * character or appearance tags.
     */
    private static boolean hasRestorableIdentity(FusionParticipantSnapshot snapshot) {
        return snapshot != null && !snapshot.npc() && !snapshot.race().isBlank()
                && (!snapshot.stats().m_128469_("NoeaPreFusionCharacter").m_128456_()
                || !snapshot.stats().m_128469_("NoeaPreFusionAppearance").m_128456_());
    }

    private static void restoreParticipant(ServerPlayer player, FusionParticipantSnapshot snapshot,
            boolean customFiveWay) {
        restoreParticipant(player, snapshot, customFiveWay, true);
    }

    // applyCooldown is false for staged cancellations, which never completed a Fusion.
    private static void restoreParticipant(ServerPlayer player, FusionParticipantSnapshot snapshot,
            boolean customFiveWay, boolean applyCooldown) {
        // Starts the restore with m_8127_ on the player.
        player.m_8127_();
        StatsData stats = stats(player);
        if (stats != null) {
            // Skills as they are now, before reconciliation, so native-overlay restores can keep
            // skills gained while fused.
            CompoundTag effectiveSkills = stats.getSkills().save();
            // Native-overlay rules apply when DMZ still holds fused data or the snapshot carries a
            // native progression checkpoint.
            boolean nativeOverlay = stats.getFusedData() != null
                    || snapshot.stats().m_128441_("NoeaDmz22FusionProgression");
            NativeFusionProgressionBridge.reconcileParticipant(stats, snapshot);
            stats.setFusedData(null);
            stats.getBonusStats().removeAllBonuses("FusionBonus");
            stats.getBonusStats().removeAllBonuses(FIVE_WAY_BONUS);
            stats.getBonusStats().removeAllBonuses(VIRTUAL_FUSION_BONUS);
            // Works on a copy of the saved character, so the snapshot inside the session stays
            // unchanged if this restore has to be repeated.
            CompoundTag character = snapshot.stats().m_128469_("NoeaPreFusionCharacter").m_6426_();
            if (!character.m_128456_()) {
                CompoundTag current = stats.getCharacter().save();
                // Form masteries are merged with the current values, so mastery earned while fused
                // is kept instead of rolled back to the snapshot.
                for (String key : List.of("FormMasteries", "StackFormMasteries")) {
                    character.m_128365_(key, nativeOverlay
                            ? FusionRecoveryLedger.preserveNativeOwnedMastery(
                                    character.m_128469_(key), current.m_128469_(key))
                            : FusionRecoveryLedger.preserveOwnedMastery(
                                    character.m_128469_(key), current.m_128469_(key)));
                }
                // Keep master interactions and minigame progress gained while fused.
                for (String key : List.of("InteractedMasters", "KnownMinigames")) {
                    if (current.m_128441_(key)) {
                        character.m_128365_(key, current.m_128423_(key).m_6426_());
                    }
                }
                stats.getCharacter().load(character);
            } else {
                // Snapshots without a full character record restore appearance and race only.
                CompoundTag appearance = snapshot.stats().m_128469_("NoeaPreFusionAppearance");
                if (!appearance.m_128456_()) {
                    stats.getCharacter().loadAppearance(appearance);
                }
                stats.getCharacter().setRace(snapshot.race());
            }
            // The saved skill tag is restored without the skills the Fusion granted (the
            // NoeaFusionGrantedSkills tag). For native overlays the result is also merged into the
            // base skills.
            CompoundTag skills = snapshot.stats().m_128469_("NoeaPreFusionSkills");
            if (!skills.m_128456_()) {
                if (nativeOverlay) {
                    CompoundTag recovered = FusionRecoveryLedger.restoreOwnedSkills(skills,
                            snapshot.stats().m_128469_("NoeaFusionGrantedSkills"), effectiveSkills);
                    stats.getBaseSkills().load(FusionRecoveryLedger.preserveNativeOwnedSkills(
                            recovered, stats.getBaseSkills().save()));
                } else {
                    restoreProgressionSafeSkills(stats, snapshot, skills);
                }
            }
            // Party, status, Potara pose and action charge are reset after the character load, so
            // nothing left over from the Fusion survives the restore.
            PartyManager.endFusionParty(player);
            clearFusionStatus(stats);
            stats.getStatus().setPotaraPoseTimer(0);
            stats.getStatus().setPotaraPartnerUUID(null);
            stats.getStatus().setActionCharging(false);
            stats.getResources().setActionCharge(0);
            if (applyCooldown) {
                stats.getCooldowns().addCooldown("FusionCooldown",
                        (int) Math.min(Integer.MAX_VALUE,
                                Math.max(0L, V090Config.FUSION_COOLDOWN_TICKS.get())));
            }
        }
        player.m_21195_(MainEffects.FUSED.get());
        // The saved game mode is restored, with SURVIVAL for unknown values, which also takes
        // five-way guests out of spectator.
        player.m_143403_(parseGameMode(snapshot.gameMode()));
        player.m_9213_(player);
        // Gravity and invisibility are restored only if the snapshot recorded them; otherwise the
        // current values are kept.
        if (snapshot.stats().m_128441_("NoeaPreFusionNoGravity")) {
            player.m_20242_(snapshot.stats().m_128471_("NoeaPreFusionNoGravity"));
        }
        if (snapshot.stats().m_128441_("NoeaPreFusionInvisible")) {
            player.m_6842_(snapshot.stats().m_128471_("NoeaPreFusionInvisible"));
        }
        // The projection is cleared last, after every capability change, and DMZ stats are sent to
        // the clients afterwards.
        clearProjection(player, applyCooldown);
        syncDmz(player);
    }

    /**
     * Restores the pre-fusion skills while leaving out the ones the Fusion granted.
     */
    private static void restoreProgressionSafeSkills(StatsData stats,
            FusionParticipantSnapshot snapshot, CompoundTag savedSkills) {
        // The current skill tag is the third argument, so skills held now are the base when the
        // owned set is rebuilt.
        stats.getSkills().load(FusionRecoveryLedger.restoreOwnedSkills(savedSkills,
                snapshot.stats().m_128469_("NoeaFusionGrantedSkills"), stats.getSkills().save()));
    }

    /**
     * Stores the controller's skill tag, including everything just granted, in its snapshot as
     * NoeaFusionGrantedSkills. Recovery uses it to tell which skills to remove. The personal
     * ledger is then written again with the updated snapshot.
     */
    private static void rememberGrantedSkills(ServerPlayer controller,
            FusionSessionSavedData.Session session) {
        FusionParticipantSnapshot snapshot = snapshot(session, controller.m_20148_());
        if (snapshot == null || stats(controller) == null) {
            return;
        }
        snapshot.stats().m_128365_("NoeaFusionGrantedSkills", stats(controller).getSkills().save());
        FusionSessionSavedData.get(controller.m_284548_()).changed();
        FusionRecoveryLedger.prepare(controller, session, snapshot);
        // Persist player and level data immediately.
        controller.f_8924_.m_6846_().m_11302_();
        controller.f_8924_.m_129783_().m_8895_().m_78151_();
    }

    /**
     * Resets every DMZ fusion status field to its unfused value, including an empty
     * original-appearance tag.
     */
    private static void clearFusionStatus(StatsData stats) {
        stats.setFusedData(null);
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

    /**
     * Resets the Fusion fields of the V090Data projection. The cooldown end becomes now plus the
     * configured cooldown, or 0 when applyCooldown is false. The display name and composition are
     * then refreshed and synced.
     */
    private static void clearProjection(ServerPlayer player, boolean applyCooldown) {
        V090Data data = V090Data.getOrMigrate(player);
        long cooldown = applyCooldown
                ? player.m_284548_().m_46467_()
                + Math.max(0L, V090Config.FUSION_COOLDOWN_TICKS.get())
                : 0L;
        data.fusionRecovery = false;
        data.fusionVitalsPending = false;
        data.fusionVitalsFullRefill = false;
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

    /**
     * Writes the session's current view into each online real contributor's V090Data: ids, method,
     * state, names, races, partner profile, cutscene window, scale, timer end and cooldown end. A
     * player owned by another session is skipped, and a fused player's DMZ fusion name is kept in
     * step with the display name.
     */
    private static void projectSession(MinecraftServer server, FusionSessionSavedData.Session session) {
        String uuidList = session.contributorUuids().stream().map(UUID::toString)
                .collect(Collectors.joining(","));
        // The leader name comes from the controller's snapshot, or from the first contributor when
        // none matches. The naming partner is the first contributor that is not the controller.
        FusionParticipantSnapshot leaderSnapshot = session.contributors().stream()
                .filter(value -> value.uuid().equals(session.controller())).findFirst()
                .orElse(session.contributors().isEmpty() ? null : session.contributors().get(0));
        FusionParticipantSnapshot namingPartner = session.contributors().stream()
                .filter(value -> !value.uuid().equals(session.controller())).findFirst().orElse(null);
        String fusionName = FusionNamePolicy.generate(session.method(),
                leaderSnapshot == null ? "Fusion" : leaderSnapshot.name(),
                namingPartner == null ? "Partner" : namingPartner.name());
        String fusionNameKey = FusionNamePolicy.key(session.method(), session.contributors());
        for (FusionParticipantSnapshot snapshot : session.contributors()) {
            if (snapshot.npc()) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(snapshot.uuid());
            if (player == null) {
                continue;
            }
            UUID owner = ACTIVE_BY_PLAYER.get(player.m_20148_());
            if (owner != null && !owner.equals(session.id())) {
                continue;
            }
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
            String rememberedName = data.rememberedFusionName(fusionNameKey);
            // A name the player has remembered for this contributor key takes priority over the
            // generated name.
            data.fusionDisplayName = rememberedName.isEmpty() ? fusionName : rememberedName;
            // Five-way sessions list the forms of every virtual contributor's profile, without
            // blanks or duplicates, joined with " + ".
            if (session.method() == FusionMethod.FIVE_WAY) {
                List<FusionPartnerProfile.Profile> profiles = session.contributors().stream()
                        .filter(FusionParticipantSnapshot::npc)
                        .map(value -> FusionPartnerProfile.resolve(
                                value.stats().m_128461_("FighterId"), value.name(),
                                value.stats().m_128461_("Recipe")))
                        .toList();
                data.fusionPartnerProfileId = "ultra_5way";
                data.fusionPartnerForms = profiles.stream()
                        .map(FusionPartnerProfile.Profile::forms)
                        .filter(value -> value != null && !value.isBlank())
                        .distinct()
                        .collect(Collectors.joining(" + "));
            }
            // For pairs, the partner is the other contributor from this player's point of view: a
            // virtual partner shows its resolved profile, a real player a player_ id label.
            if (session.method() != FusionMethod.FIVE_WAY) {
                FusionParticipantSnapshot partner = session.contributors().stream()
                        .filter(value -> !value.uuid().equals(snapshot.uuid())).findFirst().orElse(null);
                if (partner != null && partner.npc()) {
                    FusionPartnerProfile.Profile profile = FusionPartnerProfile.resolve(
                            partner.name(), partner.name(), partner.stats().m_128461_("Recipe"));
                    data.fusionPartnerProfileId = profile.id();
                    data.fusionPartnerForms = profile.forms();
                } else if (partner != null) {
                    data.fusionPartnerProfileId = "player_" + partner.uuid();
                    data.fusionPartnerForms = "Live contributor skill union";
                }
            }
            List<String> committedRaces = FusionAppearancePolicy.distinctRaces(session.contributors()
                    .stream().map(FusionLifecycleService::projectedRace).toList());
            data.fusionVisualRace = UltraAnatomyOwnershipPolicy.primaryRace(session.contributors());
            data.fusionHeadVisualRace =
                    UltraAnatomyOwnershipPolicy.headRace(session.contributors());
            // The visual race comes first in the available list only when it is one of the
            // contributor races; the other races follow in contributor order.
            LinkedHashSet<String> orderedRaces = new LinkedHashSet<>();
            if (committedRaces.contains(data.fusionVisualRace)) {
                orderedRaces.add(data.fusionVisualRace);
            }
            orderedRaces.addAll(committedRaces);
            data.fusionAvailableRaces = String.join(",", orderedRaces);
            data.fusionConsentState = session.consent();
            data.fusionValidationError = session.error();
            // Safe unfuse is shown only for timed sessions that allow it, and only to the
            // controller unless the method needs bands.
            data.fusionSafeUnfuse = session.safeUnfuse() && !session.permanent()
                    && (snapshot.uuid().equals(session.controller()) || session.method().requiresBand());
            data.fusionScale = snapshot.uuid().equals(session.controller()) ? fusionScale(session) : 1.0F;
            data.activeFusionEnd = session.permanent() ? 0L : session.endAt();
            // The projected cooldown end is endAt plus the configured cooldown; permanent sessions
            // show 0.
            data.fusionCooldownEnd = session.permanent() ? 0L
                    : session.endAt() + Math.max(0L, V090Config.FUSION_COOLDOWN_TICKS.get());
            // The cutscene runs from formedAt to activeAt during FORMATION. During SPLIT it covers
            // the 60 ticks before recoveryAt, clamped at 0. In every other state it is cleared.
            data.fusionPresentationEnd = session.state() == FusionLifecycleState.FORMATION
                    ? session.activeAt() : 0L;
            if (session.state() == FusionLifecycleState.FORMATION) {
                data.fusionCutsceneType = switch (session.method()) {
                    case POTARA -> "potara";
                    case DANCE -> "dance";
                    case ARM_BAND -> "arm_band";
                    case BEETLE -> "";
                    case FIVE_WAY -> "dance";
                };
                data.fusionCutsceneStart = session.formedAt();
                data.fusionCutsceneEnd = session.activeAt();
                data.fusionCutsceneMasterUuid = session.contributors().stream()
                        .filter(FusionParticipantSnapshot::npc)
                        .map(value -> value.uuid().toString()).findFirst().orElse("");
            } else if (session.state() == FusionLifecycleState.SPLIT) {
                data.fusionCutsceneType = "split";
                data.fusionCutsceneStart = Math.max(0L, session.recoveryAt() - SPLIT_PRESENTATION_TICKS);
                data.fusionCutsceneEnd = session.recoveryAt();
            } else {
                data.fusionCutsceneType = "";
                data.fusionCutsceneMasterUuid = "";
                data.fusionCutsceneStart = 0L;
                data.fusionCutsceneEnd = 0L;
            }
            data.activeFusionType = session.method().id();
            // reduce keeps the last element, so the signature shows the most recently charged
            // form, or empty if none was charged.
            data.fusionFormSignature = session.chargedForms().stream().reduce((first, second) -> second)
                    .orElse("");
            V090Data.save(player, data);
            player.m_6210_();
            player.refreshDisplayName();
            player.refreshTabListName();
            V090Network.sync(player, data);
            // Keep DMZ's fusion name aligned with the projected display name.
            StatsData projectedStats = stats(player);
            if (projectedStats != null && projectedStats.getStatus().isFused()) {
                projectedStats.getStatus().setFusionName(data.fusionDisplayName);
                syncDmz(player);
            }
        }
    }

    /**
     * Writes tints and overlay settings for the fused look to the controller's projection. Hair
     * and eye tints are blended from the contributors. Five-way uses a full palette, Potara adds
     * the marks layer, and the other methods use fixed tints. A secondary race is recorded when
     * the contributors include another race.
     */
    private static void applyProjectedAppearance(ServerPlayer controller,
            FusionSessionSavedData.Session session, List<Character> contributors) {
        V090Data data = V090Data.getOrMigrate(controller);
        int[] hair = contributors.stream()
                .mapToInt(value -> rgb(value.getHairColor(), 0xFFFFFF)).toArray();
        // Each contributor's eye colour is the blend of its two eye colours; those blends are then
        // blended again across contributors.
        int[] eyes = contributors.stream().mapToInt(value -> FusionAppearancePolicy.mixRgb(
                rgb(value.getEye1Color(), 0xD0C64F), rgb(value.getEye2Color(), 0xD0C64F))).toArray();
        data.fusionBaseHairTint = FusionAppearancePolicy.mixRgb(hair);
        data.fusionHairTint = data.fusionBaseHairTint;
        // The primary and secondary hair tints are the first two contributors' hair colours,
        // falling back to the blend when there are fewer.
        data.fusionHairPrimaryTint = hair.length > 0 ? hair[0] : data.fusionHairTint;
        data.fusionHairSecondaryTint = hair.length > 1 ? hair[1] : data.fusionHairTint;
        data.fusionBaseEyeTint = FusionAppearancePolicy.mixRgb(eyes);
        data.fusionEyeTint = data.fusionBaseEyeTint;
        contributors.stream().anyMatch(value -> "female".equalsIgnoreCase(value.getGender()));
        if (session.method() == FusionMethod.FIVE_WAY) {
            List<FusionParticipantSnapshot> selected = session.contributors().stream()
                    .filter(FusionParticipantSnapshot::npc).toList();
            // Five-way palette input comes from the virtual fighters' stored hair and primary
            // tints. If there are none, the contributors' hair and aura colours are used instead.
            int[] selectedHair = selected.stream().mapToInt(value ->
                    value.stats().m_128451_("HairTint") & 0xFFFFFF).toArray();
            int[] selectedAuras = selected.stream().mapToInt(value ->
                    value.stats().m_128451_("PrimaryTint") & 0xFFFFFF).toArray();
            if (selectedHair.length == 0) {
                selectedHair = hair;
            }
            if (selectedAuras.length == 0) {
                selectedAuras = contributors.stream().mapToInt(
                        value -> rgb(value.getAuraColor(), 0xFFFFFF)).toArray();
            }
            boolean testPreset = isTestFiveWay(session);
            var palette = testPreset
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
            if (testPreset) {
                // Override only the presentational lineage; canonical stats remain in `session`.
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
            // The recipe id only tells test sessions and solo five-way sessions apart.
            data.activeFusionRecipe = "noeabosses:ultra/" + (testPreset
                    ? "default_test" : "solo_five_way");
        } else if (session.method() == FusionMethod.POTARA) {
            clearUltraAppearance(data);
            data.activeFusionLayer = "noeabosses:textures/entity/fusion_marks.png";
            data.activeFusionMask = "noeabosses:textures/entity/fusion_marks_mask.png";
            data.activeFusionAccentLayer = "";
            data.fusionPrimaryTint = 0xF4F4F4;
            data.fusionSecondaryTint = 0x303038;
            data.fusionAccentTint = 0;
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
        // Outside the test preset, which keeps its cleared lineage, the secondary race is the first
        // contributor race that differs, ignoring case, from the controller's current race;
        // nativeFusionParts is set whenever one exists.
        if (!isTestFiveWay(session)) {
            data.fusionSecondaryRace = races.stream()
                    .filter(value -> !value.equalsIgnoreCase(primary)).findFirst().orElse("");
            data.fusionSecondarySaiyanTail = contributors.stream()
                    .anyMatch(value -> "saiyan".equalsIgnoreCase(value.getRaceName()) && value.isHasSaiyanTail());
        }
        data.nativeFusionParts = !data.fusionSecondaryRace.isEmpty();
        V090Data.save(controller, data);
        V090Network.sync(controller, data);
        FusionCompositionAuthority.refresh(controller);
    }

    /**
     * Resets every Ultra five-way appearance field to zero or empty, including the visual race, so
     * a pair Fusion never shows Ultra leftovers.
     */
    private static void clearUltraAppearance(V090Data data) {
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
        data.fusionVisualRace = "";
    }

    /**
     * Blends a target character from contributor characters. Body colours are spread across
     * contributors: primary from the second, secondary from the first, tertiary from the third or
     * else the second. Hair, eye and aura colours are blended, and each hair slot is rebuilt
     * strand by strand.
     */
    private static void composeAppearance(Character target, List<Character> contributors,
            boolean reverse) {
        List<Character> clean = contributors.stream().filter(value -> value != null).toList();
        if (clean.isEmpty()) {
            return;
        }
        int[] hairs = clean.stream().mapToInt(value -> rgb(value.getHairColor(), 0xFFFFFF)).toArray();
        int[] eyes1 = clean.stream().mapToInt(value -> rgb(value.getEye1Color(), 0xD0C64F)).toArray();
        int[] eyes2 = clean.stream().mapToInt(value -> rgb(value.getEye2Color(), 0xD0C64F)).toArray();
        int[] auras = clean.stream().mapToInt(value -> rgb(value.getAuraColor(), 0xFFFFFF)).toArray();
        // With a single contributor, partner and tertiary both point to index 0, so all three body
        // colours come from that contributor.
        int partner = clean.size() > 1 ? 1 : 0;
        int tertiary = clean.size() > 2 ? 2 : partner;
        target.setBodyColor(clean.get(partner).getBodyColor());
        target.setBodyColor2(clean.get(0).getBodyColor());
        target.setBodyColor3(clean.get(tertiary).getBodyColor());
        target.setHairColor(hex(FusionAppearancePolicy.mixRgb(hairs)));
        target.setEye1Color(hex(FusionAppearancePolicy.mixRgb(eyes1)));
        target.setEye2Color(hex(FusionAppearancePolicy.mixRgb(eyes2)));
        target.setAuraColor(hex(FusionAppearancePolicy.mixAuraRgb(auras)));
        target.setHairStyle(HairStyleSlot.BASE, combineHair(clean, HairVariant.BASE, reverse));
        target.setHairStyle(HairStyleSlot.SSJ, combineHair(clean, HairVariant.SSJ, reverse));
        target.setHairStyle(HairStyleSlot.SSJ2, combineHair(clean, HairVariant.SSJ2, reverse));
        target.setHairStyle(HairStyleSlot.SSJ3, combineHair(clean, HairVariant.SSJ3, reverse));
        target.setHairStyle(HairStyleSlot.SSJ4, combineHair(clean, HairVariant.SSJ4, reverse));
        // The saved per-slot DMZ strands now represent the mixed form; clear the global preset.
        target.setHairId(0);
    }

    /**
     * Builds one hair slot from the contributors that have hair for it. It starts from a base
     * owner's copy, and each strand position takes its strand and colour from the owner given by
     * FusionAppearancePolicy.hairOwner. Contributors with no hair are left out of the owner list
     * entirely.
     */
    private static CustomHair combineHair(List<Character> contributors, HairVariant variant,
            boolean reverse) {
        ArrayList<CustomHair> hairs = new ArrayList<>();
        ArrayList<String> colors = new ArrayList<>();
        for (Character contributor : contributors) {
            CustomHair hair = resolveHair(contributor, variant);
            if (hair != null && !hair.isEmpty()) {
                hairs.add(hair);
                colors.add(hex(rgb(contributor.getHairColor(), 0xFFFFFF)));
            }
        }
        if (hairs.isEmpty()) {
            return new CustomHair();
        }

        // The base is the first owner, or the last when reverse. With more than two owners, the
        // one with the most visible strands is used instead, and on a tie the earliest wins
        // because the comparison is strict.
        int baseOwner = reverse ? hairs.size() - 1 : 0;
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
        for (CustomHair.HairFace face : CustomHair.HairFace.values()) {
            HairStrand[] target = result.getStrands(face);
            for (int index = 0; index < target.length; index++) {
                int owner = FusionAppearancePolicy.hairOwner(index, hairs.size(), reverse);
                HairStrand[] source = hairs.get(owner).getStrands(face);
                int selectedOwner = owner;
                // When the chosen owner has no visible strand at this position, the other owners
                // are tried in turn, wrapping with floorMod. With three owners and owner 0, the
                // order is 1 then 2, or 2 then 1 when reverse.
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
                // A position where no owner has a strand keeps the base owner's strand unchanged.
                if (index < source.length && source[index] != null) {
                    target[index] = source[index].copy();
                    target[index].setColor(colors.get(selectedOwner));
                }
            }
        }
        // The global colour is the blend of the colours of contributors that have hair, not of all
        // contributors.
        result.setGlobalColor(hex(FusionAppearancePolicy.mixRgb(
                colors.stream().mapToInt(value -> rgb(value, 0xFFFFFF)).toArray())));
        return result;
    }

    /**
     * Merges a virtual partner's preset hair into the target character's hair slots and tint.
     */
    static void composeVirtualHair(Character target, int partnerPreset, int partnerTint,
            FusionMethod method) {
        // A preset id of zero or less means the partner has no hair, and the target is left
        // unchanged.
        if (target == null || partnerPreset <= 0) {
            return;
        }
        // A temporary character carrying only the partner's preset styles and tint, so combineHair
        // can treat it like a real contributor.
        Character partner = new Character();
        partner.setHairId(partnerPreset);
        partner.setHairColor(hex(partnerTint));
        partner.setHairStyle(HairStyleSlot.BASE,
                HairManager.getPresetStyle(partnerPreset, HairStyleSlot.BASE));
        partner.setHairStyle(HairStyleSlot.SSJ,
                HairManager.getPresetStyle(partnerPreset, HairStyleSlot.SSJ));
        partner.setHairStyle(HairStyleSlot.SSJ2,
                HairManager.getPresetStyle(partnerPreset, HairStyleSlot.SSJ2));
        partner.setHairStyle(HairStyleSlot.SSJ3,
                HairManager.getPresetStyle(partnerPreset, HairStyleSlot.SSJ3));
        partner.setHairStyle(HairStyleSlot.SSJ4,
                HairManager.getPresetStyle(partnerPreset, HairStyleSlot.SSJ4));
        boolean reverse = FusionAppearancePolicy.reverseContributorRegions(method);
        List<Character> contributors = List.of(target, partner);
        target.setHairStyle(HairStyleSlot.BASE,
                combineHair(contributors, HairVariant.BASE, reverse));
        target.setHairStyle(HairStyleSlot.SSJ,
                combineHair(contributors, HairVariant.SSJ, reverse));
        target.setHairStyle(HairStyleSlot.SSJ2,
                combineHair(contributors, HairVariant.SSJ2, reverse));
        target.setHairStyle(HairStyleSlot.SSJ3,
                combineHair(contributors, HairVariant.SSJ3, reverse));
        target.setHairStyle(HairStyleSlot.SSJ4,
                combineHair(contributors, HairVariant.SSJ4, reverse));
        target.setHairId(0);
        // Like the slots, the hair colour is a blend of the target's current colour and the
        // partner tint.
        target.setHairColor(hex(FusionAppearancePolicy.mixRgb(
                rgb(target.getHairColor(), 0xFFFFFF), partnerTint)));
    }

    /**
     * Clears the active and stacked forms before a Fusion commit; returns whether anything changed.
     */
    static boolean forceBaseFormForCommit(ServerPlayer player, StatsData stats) {
        if (player == null || stats == null || stats.getCharacter() == null) {
            return false;
        }
        Character character = stats.getCharacter();
        // Read before clearing, so the result reports whether a form was active at the start.
        boolean changed = character.hasActiveForm() || character.hasActiveStackForm();
        if (character.hasActiveForm()) {
            character.clearActiveForm(player, false);
        }
        if (character.hasActiveStackForm()) {
            character.clearActiveStackForm(player, false);
        }
        // m_6210_ runs only when a form was actually cleared.
        if (changed) {
            player.m_6210_();
        }
        return changed;
    }

    /**
     * With five or more contributors of which at most one carries base hair, clears every hair
     * slot so no transformation slot can bring an old style back.
     */
    private static void suppressMinorityLeaderHair(Character target, List<Character> contributors) {
        if (target == null || contributors == null || contributors.size() < 5) {
            return;
        }
        // Counts contributors with base hair through resolveHair, so presets count too. For
        // example, five contributors with only one haired gives 1, and every slot is cleared.
        long hairBearing = contributors.stream().map(value -> resolveHair(value, HairVariant.BASE))
                .filter(value -> value != null && !value.isEmpty()).count();
        if (hairBearing > 1) {
            return;
        }
        target.setHairId(0);
        target.setHairStyle(HairStyleSlot.BASE, new CustomHair());
        target.setHairStyle(HairStyleSlot.SSJ, new CustomHair());
        target.setHairStyle(HairStyleSlot.SSJ2, new CustomHair());
        target.setHairStyle(HairStyleSlot.SSJ3, new CustomHair());
        target.setHairStyle(HairStyleSlot.SSJ4, new CustomHair());
    }

    /**
     * A custom style for the slot wins. Otherwise the preset style for that slot is used when a
     * preset is set. Otherwise an empty hair is returned, never null.
     */
    private static CustomHair resolveHair(Character character, HairVariant variant) {
        CustomHair custom = switch (variant) {
            case BASE -> character.getHairStyle(HairStyleSlot.BASE);
            case SSJ -> character.getHairStyle(HairStyleSlot.SSJ);
            case SSJ2 -> character.getHairStyle(HairStyleSlot.SSJ2);
            case SSJ3 -> character.getHairStyle(HairStyleSlot.SSJ3);
            case SSJ4 -> character.getHairStyle(HairStyleSlot.SSJ4);
        };
        if (custom != null && !custom.isEmpty()) {
            return custom;
        }
        if (character.getHairId() <= 0) {
            return new CustomHair();
        }
        int preset = character.getHairId();
        return switch (variant) {
            case BASE -> HairManager.getPresetStyle(preset, HairStyleSlot.BASE);
            case SSJ -> HairManager.getPresetStyle(preset, HairStyleSlot.SSJ);
            case SSJ2 -> HairManager.getPresetStyle(preset, HairStyleSlot.SSJ2);
            case SSJ3 -> HairManager.getPresetStyle(preset, HairStyleSlot.SSJ3);
            case SSJ4 -> HairManager.getPresetStyle(preset, HairStyleSlot.SSJ4);
        };
    }

    /**
     * Rebuilds a character from a snapshot. Players with a saved character load it in full.
     * Virtual contributors and players without one load only the appearance, and virtual
     * contributors then take hair, gender and colours from their recipe tags. The race always
     * comes from the identity policy.
     */
    private static Character characterFromSnapshot(FusionParticipantSnapshot snapshot) {
        Character character = new Character();
        CompoundTag appearance = snapshot.stats().m_128469_("NoeaPreFusionAppearance");
        CompoundTag savedCharacter = snapshot.stats().m_128469_("NoeaPreFusionCharacter");
        if (snapshot.npc() || savedCharacter.m_128456_()) {
            if (!appearance.m_128456_()) {
                character.loadAppearance(appearance);
            }
        } else {
            character.load(savedCharacter);
        }
        character.setRace(projectedRace(snapshot));
        if (snapshot.npc()) {
            // The preset is clamped to 0..255. A hairless identity or a preset of 0 clears every
            // slot; any other preset fills every slot from HairManager.
            int preset = Math.max(0, Math.min(255, snapshot.stats().m_128451_("HairPreset")));
            if (hairlessIdentity(snapshot) || preset == 0) {
                character.setHairId(0);
                character.setHairStyle(HairStyleSlot.BASE, new CustomHair());
                character.setHairStyle(HairStyleSlot.SSJ, new CustomHair());
                character.setHairStyle(HairStyleSlot.SSJ2, new CustomHair());
                character.setHairStyle(HairStyleSlot.SSJ3, new CustomHair());
                character.setHairStyle(HairStyleSlot.SSJ4, new CustomHair());
            } else if (preset > 0) {
                character.setHairId(preset);
                character.setHairStyle(HairStyleSlot.BASE,
                        HairManager.getPresetStyle(preset, HairStyleSlot.BASE));
                character.setHairStyle(HairStyleSlot.SSJ,
                        HairManager.getPresetStyle(preset, HairStyleSlot.SSJ));
                character.setHairStyle(HairStyleSlot.SSJ2,
                        HairManager.getPresetStyle(preset, HairStyleSlot.SSJ2));
                character.setHairStyle(HairStyleSlot.SSJ3,
                        HairManager.getPresetStyle(preset, HairStyleSlot.SSJ3));
                character.setHairStyle(HairStyleSlot.SSJ4,
                        HairManager.getPresetStyle(preset, HairStyleSlot.SSJ4));
            }
            // Gender is female only for the exact string "female"; anything else, blank included,
            // becomes male.
            character.setGender("female".equals(snapshot.stats().m_128461_("Gender"))
                    ? "female" : "male");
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

    /**
     * Five-way sessions are always treated as committed because they never use a native commit.
     * For pairs, every contributor must be online with stats and fused.
     */
    private static boolean nativeApplied(MinecraftServer server, FusionSessionSavedData.Session session) {
        if (session.method() == FusionMethod.FIVE_WAY) {
            return true;
        }
        for (UUID uuid : session.contributorUuids()) {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            StatsData stats = player == null ? null : stats(player);
            if (stats == null || !stats.getStatus().isFused()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Zeroes the motion of each online contributor and sets f_19864_, every tick during formation
     * and the split presentation.
     */
    private static void freezeFormation(MinecraftServer server, FusionSessionSavedData.Session session) {
        for (UUID uuid : session.contributorUuids()) {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) {
                player.m_20256_(Vec3.f_82478_);
                player.f_19864_ = true;
            }
        }
    }

    /**
     * On login, picks the session that owns the player: the index first, then the player's
     * projected session id if it lists the player, then a recovery session with legacy native
     * debt, then a rebuild from the personal backup. An active permanent session is only shown
     * again; a staged formation is canceled; anything else is split into recovery.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ensureIndex(player.f_8924_);
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        var saved = FusionSessionSavedData.get(player.m_284548_());
        var session = id == null ? saved.findByContributor(player.m_20148_()) : saved.get(id);
        String projected = V090Data.get(player).fusionSessionId;
        // The projected id replaces the indexed choice only when that session really lists this
        // player.
        if (!projected.isBlank()) {
            try {
                var exact = saved.get(UUID.fromString(projected));
                if (exact != null && exact.contributorUuids().contains(player.m_20148_())) {
                    session = exact;
                }
            } catch (IllegalArgumentException ignored) {
                // An unparsable projected id keeps the indexed session.
            }
        }
        if (session == null) {
            for (var candidate : saved.sessions()) {
                if (candidate.contributorUuids().contains(player.m_20148_())
                        && legacyNativeDebt(player, candidate)) {
                    session = candidate;
                    break;
                }
            }
        }
        if (session == null) {
            session = recoverPlayerBackup(player);
        }
        // With nothing found, a permanent backup gets the wish message, a stale projection gets
        // the operator message, and a player with neither gets nothing.
        if (session == null) {
            if (hasPendingPermanentBackup(player)) {
                deny(player, "Permanent Potara personal snapshot retained, but the world "
                        + "journal is missing. Use the legitimate separation wish; ordinary "
                        + "login recovery cannot dissolve the bond.");
            } else if (!projected.isBlank()) {
                deny(player, "Fusion recovery blocked: no session or personal snapshot exists. An operator must inspect the world backup; no character reset was performed.");
            }
            return;
        }
        // A chosen session that differs from the player's indexed owner is refused, so the
        // player's character is not changed.
        String conflict = recoveryOwnershipConflict(player, session);
        if (!conflict.isEmpty()) {
            deny(player, conflict);
            return;
        }
        // The chosen session is indexed again, since it may have come from the backup or the scan
        // and not be in ACTIVE_BY_PLAYER yet.
        index(session);
        if (session.permanent() && session.state().activePresentation()) {
            projectSession(player.f_8924_, session);
            return;
        }
        if (session.state() == FusionLifecycleState.RECOVERY) {
            recoverAvailable(player.f_8924_, session);
        } else if (session.state() == FusionLifecycleState.FORMATION
                && FusionSceneTimeline.supports(session.method())) {
            cancelStagedFormation(player.f_8924_, session, "restart/login recovery");
        } else {
            split(player.f_8924_, session, true, "restart/login recovery");
        }
    }

    /**
     * Logging out ends a timed session at once: a staged one is canceled, anything else is split
     * into recovery. Permanent sessions are left as they are.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        var session = id == null ? null
                : FusionSessionSavedData.get(player.m_284548_()).get(id);
        if (session != null && !session.permanent()) {
            if (PENDING_SCENES.containsKey(session.id())) {
                cancelStagedFormation(player.f_8924_, session, "participant "
                        + player.m_7755_().getString() + " logged out");
            } else {
                split(player.f_8924_, session, true, "participant " + player.m_7755_().getString() + " logged out");
            }
        }
    }

    /**
     * A dimension change is handled like logout: cancel if staged, otherwise a recovery split, and
     * permanent sessions are not touched.
     */
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        var session = id == null ? null
                : FusionSessionSavedData.get(player.m_284548_()).get(id);
        if (session != null && !session.permanent()) {
            if (PENDING_SCENES.containsKey(session.id())) {
                cancelStagedFormation(player.f_8924_, session, "participant "
                        + player.m_7755_().getString() + " changed dimension");
            } else {
                split(player.f_8924_, session, true, "participant " + player.m_7755_().getString()
                        + " changed dimension");
            }
        }
    }

    /**
     * Only player deaths count; a staged session is canceled and a committed timed session goes to
     * recovery.
     */
    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        var session = id == null ? null
                : FusionSessionSavedData.get(player.m_284548_()).get(id);
        if (session != null && !session.permanent()) {
            if (PENDING_SCENES.containsKey(session.id())) {
                cancelStagedFormation(player.f_8924_, session, "participant "
                        + player.m_7755_().getString() + " died");
            } else {
                split(player.f_8924_, session, true, "participant " + player.m_7755_().getString() + " died");
            }
        }
    }

    /**
     * Forces the next ensureIndex call to rebuild the index from the journal of the newly started
     * server.
     */
    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        indexed = false;
        ensureIndex(event.getServer());
    }

    /**
     * On shutdown every timed session not already in recovery is moved to RECOVERY, so the next
     * start restores its players. A staged one gets the staged-cancellation prefix so no cooldown
     * is applied later. Permanent sessions are kept, and all in-memory state is cleared.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        var saved = FusionSessionSavedData.get(event.getServer().m_129783_());
        for (var session : saved.sessions()) {
            if (!session.permanent() && session.state() != FusionLifecycleState.RECOVERY) {
                session.transition(FusionLifecycleState.RECOVERY);
                session.setError(PENDING_SCENES.containsKey(session.id())
                        ? "staged cancellation: server stopped before the native commit"
                        : "server stopped before split completed");
            }
        }
        saved.changed();
        ACTIVE_BY_PLAYER.clear();
        CONFIGURED.clear();
        SPLITTING.clear();
        PENDING_SCENES.clear();
        COMMIT_ATTEMPTED.clear();
        NATIVE_CINEMATIC_COMMIT.remove();
        FORCE_POTARA_PAYMENT.remove();
        indexed = false;
    }

    /**
     * Whether an indexed Noea session owns this player's native Fusion state.
     */
    public static boolean ownsNativeLifecycle(ServerPlayer player) {
        // True only when the index maps the player to a saved session that still lists the player
        // as a contributor.
        if (player == null) {
            return false;
        }
        ensureIndex(player.f_8924_);
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        var session = id == null ? null
                : FusionSessionSavedData.get(player.m_284548_()).get(id);
        return session != null && session.contributorUuids().contains(player.m_20148_());
    }

    /**
     * Routes a native separation into the split pipeline; permanent sessions are kept as they are.
     */
    public static boolean handleNativeEnd(ServerPlayer player, boolean immediate) {
        // Any session found here is non-null because ownsNativeLifecycle checked it. immediate is
        // passed on as split's recovery flag: true restores at once, false starts the
        // presentation.
        if (!ownsNativeLifecycle(player)) {
            return false;
        }
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        var session = FusionSessionSavedData.get(player.m_284548_()).get(id);
        if (session.permanent()) {
            return true;
        }
        split(player.f_8924_, session, immediate, "native Fusion separation");
        return true;
    }

    /**
     * Reads the index without calling ensureIndex first, so before the index is built it reports
     * false.
     */
    public static boolean forming(ServerPlayer player) {
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        var session = id == null ? null
                : FusionSessionSavedData.get(player.m_284548_()).get(id);
        return session != null && session.state() == FusionLifecycleState.FORMATION;
    }

    /**
     * A player without a session gets an inactive view with empty fields. Permanent sessions
     * report Long.MAX_VALUE remaining ticks; timers and cooldown are clamped at zero.
     */
    public static StatusView status(ServerPlayer player) {
        ensureIndex(player.f_8924_);
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        var session = id == null ? null
                : FusionSessionSavedData.get(player.m_284548_()).get(id);
        if (session == null) {
            return new StatusView(false, "", "", "", 0L, 0L, false, false, "", "");
        }
        long now = player.m_284548_().m_46467_();
        return new StatusView(true, session.id().toString(), session.method().id(),
                session.state().name(), session.permanent() ? Long.MAX_VALUE : Math.max(0L, session.endAt() - now),
                Math.max(0L, V090Data.getOrMigrate(player).fusionCooldownEnd - now), session.permanent(),
                session.safeUnfuse(), partnerLabel(session, player.m_20148_()), session.error());
    }

    /**
     * Runs the pair checks without changing anything, using DANCE when no method is given.
     */
    public static Validation diagnosticValidate(ServerPlayer first, ServerPlayer second,
            FusionMethod method) {
        if (first == null || second == null) {
            return Validation.fail("Fusion validation failed: both player arguments are required.");
        }
        return validatePair(first, second, method == null ? FusionMethod.DANCE : method);
    }

    /**
     * Sets a timed session to end after the given ticks, clamped to 1..72000, or up to an hour at
     * 20 ticks per second. Permanent sessions and players without a session are refused.
     */
    public static boolean setTimedSplit(ServerPlayer player, long ticks) {
        ensureIndex(player.f_8924_);
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        var session = id == null ? null
                : FusionSessionSavedData.get(player.m_284548_()).get(id);
        if (session == null || session.permanent()) {
            return false;
        }
        session.setEndAt(player.m_284548_().m_46467_(),
                player.m_284548_().m_46467_() + Math.max(1L, Math.min(72000L, ticks)));
        FusionSessionSavedData.get(player.m_284548_()).changed();
        projectSession(player.f_8924_, session);
        return true;
    }

    /**
     * Only the controller of an active, non-permanent five-way session may use Ultra Final Explosion.
     */
    public static boolean canUseUltraFinalExplosion(ServerPlayer player) {
        // The session must also not have ended yet, so a five-way waiting on its final timer tick
        // can't use the attack.
        if (player == null) {
            return false;
        }
        ensureIndex(player.f_8924_);
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        var session = id == null ? null
                : FusionSessionSavedData.get(player.m_284548_()).get(id);
        return session != null && session.method() == FusionMethod.FIVE_WAY
                && session.controller().equals(player.m_20148_())
                && !session.permanent()
                && (session.state() == FusionLifecycleState.ACTIVE
                        || session.state() == FusionLifecycleState.WARNING)
                && session.endAt() > player.m_284548_().m_46467_();
    }

    /**
     * Shortens the five-way timer by the explosion's cost. Returns the removed ticks, or -1 when
     * no valid Ultra session owns the call.
     */
    public static long sacrificeUltraFinalExplosionTime(ServerPlayer player) {
        if (!canUseUltraFinalExplosion(player)) {
            return -1L;
        }
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        var saved = FusionSessionSavedData.get(player.m_284548_());
        var session = saved.get(id);
        if (session == null) {
            return -1L;
        }
        // before is at least 1 tick. The policy gives the new remaining time, the end is moved to
        // now + after, and every online contributor's DMZ timer is set to after. The result is the
        // time removed, never negative.
        long now = player.m_284548_().m_46467_();
        long before = Math.max(1L, session.endAt() - now);
        long after = UltraFinalExplosionPolicy.remainingAfterSacrifice(before);
        session.setEndAt(now, now + after);
        saved.changed();
        projectSession(player.f_8924_, session);
        for (UUID contributor : session.contributorUuids()) {
            ServerPlayer online = player.f_8924_.m_6846_().m_11259_(contributor);
            StatsData stats = online == null ? null : stats(online);
            if (stats == null) {
                continue;
            }
            stats.getStatus().setFusionTimer((int) Math.min(Integer.MAX_VALUE, after));
            syncDmz(online);
        }
        return Math.max(0L, before - after);
    }

    /**
     * Clears both cooldown records, the projected end and DMZ's FusionCooldown, then syncs both to
     * the client.
     */
    public static void resetCooldown(ServerPlayer player) {
        V090Data data = V090Data.getOrMigrate(player);
        data.fusionCooldownEnd = 0L;
        V090Data.save(player, data);
        StatsData stats = stats(player);
        if (stats != null) {
            stats.getCooldowns().removeCooldown("FusionCooldown");
        }
        V090Network.sync(player, data);
        syncDmz(player);
    }

    /**
     * Advances the controller's form lineage to the next contributor race.
     */
    public static boolean cycleRaceForms(ServerPlayer player) {
        ensureIndex(player.f_8924_);
        UUID id = ACTIVE_BY_PLAYER.get(player.m_20148_());
        var session = id == null ? null : FusionSessionSavedData.get(player.m_284548_()).get(id);
        // Only the session controller can change race lineage, and only when the contributors
        // include at least two distinct races.
        if (session == null || !player.m_20148_().equals(session.controller())) {
            return false;
        }
        List<String> races = FusionAppearancePolicy.distinctRaces(session.contributors().stream()
                .map(FusionLifecycleService::projectedRace).toList());
        if (races.size() < 2) {
            return false;
        }
        StatsData stats = stats(player);
        if (stats == null) {
            return false;
        }
        String current = V090Data.normalizeId(stats.getCharacter().getRaceName());
        // A race not in the list gives index -1, so (−1 + 1 + n) mod n selects the first race.
        // With [saiyan, namekian] and current namekian, (1 + 1 + 2) mod 2 = 0 gives saiyan.
        int index = races.indexOf(current);
        String next = races.get((index + 1 + races.size()) % races.size());
        // Drop any active transformation before switching the race.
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

    /**
     * Saves a new session in a fixed order. First every online contributor's ledger must accept a
     * new record and the journal must be writable. Then the journal entry and index are written
     * and the journal is flushed. Only then are personal records prepared and player data saved. A
     * false result means nothing was written.
     */
    private static boolean saveSession(ServerLevel level, FusionSessionSavedData.Session session) {
        for (UUID uuid : session.contributorUuids()) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(uuid);
            if (player != null && !FusionRecoveryLedger.canPrepare(player)) {
                deny(player, "Fusion blocked: an unknown personal recovery record was retained unchanged.");
                return false;
            }
        }
        if (!FusionSessionSavedData.get(level).writable()) {
            for (UUID uuid : session.contributorUuids()) {
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(uuid);
                if (player != null) {
                    deny(player, "Fusion blocked: the saved fusion journal has unknown or ambiguous ownership. It was retained unchanged.");
                }
            }
            return false;
        }
        FusionSessionSavedData.get(level).put(session);
        index(session);
        // Persist the journal before the personal recovery records are prepared.
        level.m_7654_().m_129783_().m_8895_().m_78151_();
        for (FusionParticipantSnapshot snapshot : session.contributors()) {
            if (!snapshot.npc()) {
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(snapshot.uuid());
                if (player != null) {
                    FusionRecoveryLedger.prepare(player, session, snapshot);
                }
            }
        }
        level.m_7654_().m_6846_().m_11302_();
        return true;
    }

    /**
     * Removes a finished session from the index, the in-memory sets and the journal. The
     * two-argument map remove leaves players already owned by another session untouched.
     */
    private static void removeSession(FusionSessionSavedData saved,
            FusionSessionSavedData.Session session) {
        for (UUID uuid : session.contributorUuids()) {
            ACTIVE_BY_PLAYER.remove(uuid, session.id());
        }
        CONFIGURED.remove(session.id());
        PENDING_SCENES.remove(session.id());
        COMMIT_ATTEMPTED.remove(session.id());
        saved.remove(session.id());
    }

    /**
     * Rebuilds the whole index from the journal once per server start; later calls return at once
     * until indexed is reset.
     */
    private static void ensureIndex(MinecraftServer server) {
        if (indexed) {
            return;
        }
        ACTIVE_BY_PLAYER.clear();
        for (var session : FusionSessionSavedData.get(server.m_129783_()).sessions()) {
            index(session);
        }
        indexed = true;
    }

    /**
     * Unrecovered contributors point to this session. Recovered ones are removed only if they
     * still point here.
     */
    private static void index(FusionSessionSavedData.Session session) {
        List<UUID> players = session.contributorUuids();
        for (int i = 0; i < players.size(); i++) {
            if (!session.recovered(i)) {
                ACTIVE_BY_PLAYER.put(players.get(i), session.id());
            } else {
                ACTIVE_BY_PLAYER.remove(players.get(i), session.id());
            }
        }
    }

    /**
     * Rebuilds a timed recovery session from the player's personal backup when the world journal
     * no longer holds it.
     */
    private static FusionSessionSavedData.Session recoverPlayerBackup(ServerPlayer player) {
        // Builds a one-player recovery session from a timed personal backup. Permanent backups,
        // unparsable ids, restored ids and snapshots that don't match the player return null, so
        // the caller tries the next source.
        if (!FusionSessionSavedData.get(player.m_284548_()).writable()) {
            return null;
        }
        CompoundTag backup = FusionRecoveryLedger.record(player);
        if (backup.m_128471_("Permanent") || !backup.m_128441_("Snapshot")) {
            return null;
        }
        UUID id;
        try {
            id = UUID.fromString(backup.m_128461_("Session"));
        } catch (IllegalArgumentException invalid) {
            return null;
        }
        if (FusionRecoveryLedger.restored(player, id)) {
            return null;
        }
        FusionParticipantSnapshot snapshot = FusionParticipantSnapshot.fromTag(backup.m_128469_("Snapshot"));
        if (!snapshot.uuid().equals(player.m_20148_()) || !hasRestorableIdentity(snapshot)) {
            return null;
        }
        // The controller comes from the backup when present. If the backup has no controller entry
        // and the snapshot's native progression checkpoint can be read, the checkpoint's
        // controller is used instead.
        UUID controller = backup.m_128403_("Controller") ? backup.m_128342_("Controller") : player.m_20148_();
        // Without a stored controller, use the one recorded in the native progression checkpoint.
        var progression = snapshot.stats().m_128469_("NoeaDmz22FusionProgression");
        if (!backup.m_128441_("Controller") && NativeFusionProgressionBridge.readable(progression)) {
            controller = progression.m_128342_("Controller");
        }
        // The rebuilt session has a zero request key and zero times, is not permanent, and starts
        // in RECOVERY, so the caller's restore path handles it directly.
        var recovery = new FusionSessionSavedData.Session(id, 0L,
                FusionLifecycleState.RECOVERY, FusionMethod.parse(backup.m_128461_("Method")),
                controller, List.of(snapshot), 0L, 0L, 0L, false);
        recovery.setError("restored missing world journal from personal pre-fusion backup");
        FusionSessionSavedData.get(player.m_284548_()).put(recovery);
        index(recovery);
        return recovery;
    }

    /**
     * Operator command that finds the player's session the same way as login, then cancels it if
     * staged or runs a recovery split. The result is a text report with the outcome and how many
     * contributors are still waiting.
     */
    public static String recoverForOperator(ServerPlayer player) {
        ensureIndex(player.f_8924_);
        var saved = FusionSessionSavedData.get(player.m_284548_());
        var session = saved.findByContributor(player.m_20148_());
        try {
            // A blank or malformed projected id throws during parsing and keeps the contributor
            // lookup.
            var exact = saved.get(UUID.fromString(V090Data.get(player).fusionSessionId));
            if (exact != null && exact.contributorUuids().contains(player.m_20148_())) {
                session = exact;
            }
        } catch (IllegalArgumentException ignored) {
            // An unparsable projected id keeps the contributor lookup.
        }
        if (session == null) {
            for (var candidate : saved.sessions()) {
                if (candidate.contributorUuids().contains(player.m_20148_())
                        && legacyNativeDebt(player, candidate)) {
                    session = candidate;
                    break;
                }
            }
        }
        if (session == null) {
            session = recoverPlayerBackup(player);
        }
        if (session == null) {
            if (hasPendingPermanentBackup(player)) {
                return "Permanent Potara personal snapshot "
                        + FusionRecoveryLedger.record(player).m_128461_("Session")
                        + " is retained; its world journal is missing. Use the "
                        + "legitimate separation wish. No character, inventory or "
                        + "progression was reset.";
            }
            return "No pending recoverable snapshot for " + player.m_36316_().getName()
                    + ". Native fused=" + (stats(player) != null && stats(player).getStatus().isFused())
                    + ", projected session=" + V090Data.get(player).fusionSessionId
                    + ". No identity, inventory or progression was reset. Preserve playerdata and "
                    + "world/data/noeabosses_fusion_sessions.dat for backup comparison.";
        }
        String conflict = recoveryOwnershipConflict(player, session);
        if (!conflict.isEmpty()) {
            return conflict;
        }
        // Active permanent sessions are refused here too, so this command can't replace the
        // separation wish.
        if (session.permanent() && session.state().activePresentation()) {
            return "Permanent Potara session " + session.id() + " is retained. "
                    + "Use the legitimate separation wish; recovery is not a free "
                    + "permanent-unfuse action.";
        }
        UUID sessionId = session.id();
        if (session.state() == FusionLifecycleState.FORMATION) {
            cancelStagedFormation(player.f_8924_, session, "operator recovery");
        } else {
            split(player.f_8924_, session, true, "operator snapshot recovery");
        }
        // The report counts contributors whose position in contributorUuids is not yet marked
        // recovered.
        FusionSessionSavedData.Session recoveredSession = session;
        return "Session " + sessionId + ": "
                + (FusionRecoveryLedger.restored(player, sessionId)
                ? "restored " + player.m_36316_().getName()
                + " identity/gender/appearance/forms/game mode and cleared fusion state; inventory and currency retained."
                : "recovery pending: " + recoveredSession.error())
                + " Offline contributors remain queued individually; pending="
                + recoveredSession.contributorUuids().stream()
                        .filter(uuid -> !recoveredSession.recovered(recoveredSession.contributorUuids().indexOf(uuid)))
                        .count() + ".";
    }

    /**
     * Returns an empty string when the player is unindexed or indexed to this same session;
     * otherwise a message naming both session ids.
     */
    private static String recoveryOwnershipConflict(
            ServerPlayer player, FusionSessionSavedData.Session session) {
        UUID owner = ACTIVE_BY_PLAYER.get(player.m_20148_());
        if (owner == null || owner.equals(session.id())) {
            return "";
        }
        return "Fusion recovery blocked: selected snapshot " + session.id()
                + " conflicts with owning session " + owner
                + ". No character was reset. Preserve both journals for operator review.";
    }

    /**
     * The controller comes first, then distinct online party members until eight are collected.
     * The list is then sorted by UUID string, so the result does not depend on who started, and
     * the controller need not stay first.
     */
    private static List<ServerPlayer> boundedParty(ServerPlayer controller) {
        ArrayList<ServerPlayer> result = new ArrayList<>();
        result.add(controller);
        if (PartyManager.isInParty(controller)) {
            for (ServerPlayer member : PartyManager.getAllPartyMembers(controller)) {
                if (member != null && result.stream().noneMatch(old -> old.m_20148_().equals(member.m_20148_()))) {
                    result.add(member);
                    if (result.size() >= MAX_PARTY_LOOKUP) {
                        break;
                    }
                }
            }
        }
        result.sort(Comparator.comparing(player -> player.m_20148_().toString()));
        return result;
    }

    /**
     * Removes nulls and later duplicates by UUID, keeping the first player seen for each UUID.
     */
    private static List<ServerPlayer> distinctPlayers(List<ServerPlayer> players) {
        LinkedHashMap<UUID, ServerPlayer> result = new LinkedHashMap<>();
        if (players != null) {
            for (ServerPlayer player : players) {
                if (player != null) {
                    result.putIfAbsent(player.m_20148_(), player);
                }
            }
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Online players among the session's contributors, in contributor order; offline ones are left
     * out instead of added as null.
     */
    private static List<ServerPlayer> onlineContributors(MinecraftServer server,
            FusionSessionSavedData.Session session) {
        ArrayList<ServerPlayer> result = new ArrayList<>();
        for (UUID uuid : session.contributorUuids()) {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) {
                result.add(player);
            }
        }
        return result;
    }

    private static ServerPlayer firstGuest(List<ServerPlayer> players, ServerPlayer controller) {
        return players.stream().filter(player -> player != controller).findFirst().orElse(controller);
    }

    /**
     * The first non-controller contributor, virtual contributors included. With none, the
     * controller's own UUID is returned.
     */
    private static UUID firstPartnerUuid(FusionSessionSavedData.Session session) {
        return session.contributors().stream().filter(value -> !value.uuid().equals(session.controller()))
                .map(FusionParticipantSnapshot::uuid).findFirst().orElse(session.controller());
    }

    /**
     * A five-way session counts as a test session when any virtual contributor has UltraTestPreset
     * set.
     */
    private static boolean isTestFiveWay(FusionSessionSavedData.Session session) {
        return session.method() == FusionMethod.FIVE_WAY && session.contributors().stream()
                .filter(FusionParticipantSnapshot::npc)
                .anyMatch(value -> value.stats().m_128471_("UltraTestPreset"));
    }

    /**
     * Finds only real-player snapshots, so a virtual contributor sharing the UUID is never
     * returned.
     */
    private static FusionParticipantSnapshot snapshot(FusionSessionSavedData.Session session,
            UUID uuid) {
        return session.contributors().stream()
                .filter(value -> !value.npc() && value.uuid().equals(uuid))
                .findFirst().orElse(null);
    }

    private static int playerIndex(FusionSessionSavedData.Session session, UUID uuid) {
        int index = 0;
        for (FusionParticipantSnapshot snapshot : session.contributors()) {
            if (snapshot.npc()) {
                continue;
            }
            if (snapshot.uuid().equals(uuid)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Names of every other contributor joined with " + ". For example, with contributors A, B and
     * C, the label for A is "B + C".
     */
    private static String partnerLabel(FusionSessionSavedData.Session session, UUID self) {
        return session.contributors().stream().filter(value -> !value.uuid().equals(self))
                .map(FusionParticipantSnapshot::name).collect(Collectors.joining(" + "));
    }

    private static String consentLabel(FusionMethod method, int participants) {
        return switch (method) {
            case POTARA -> "paired equipped Potara";
            case ARM_BAND -> "both Fusion toggles + equipped bands";
            case BEETLE -> "paired native Medi-Bug Beetles consumed";
            case DANCE -> "both Fusion toggles + adjacent power-up";
            case FIVE_WAY -> "all " + participants + " party members toggled + powered up";
        };
    }

    /**
     * Hashes the method and each contributor UUID (high then low half) by xor-then-multiply with
     * the fixed constants. The result is xored with now / 20, clamped at 0. For example, ticks
     * 4000 and 4019 both give 200, so a repeat in the same 20-tick window produces the same key.
     */
    private static long stableRequestKey(FusionMethod method, List<UUID> contributors, long now) {
        long hash = 0xcbf29ce484222325L;
        hash = (hash ^ method.ordinal()) * 0x100000001b3L;
        for (UUID uuid : contributors) {
            hash = (hash ^ uuid.getMostSignificantBits()) * 0x100000001b3L;
            hash = (hash ^ uuid.getLeastSignificantBits()) * 0x100000001b3L;
        }
        return hash ^ Math.max(0L, now / 20L);
    }

    /**
     * Looks up the DMZ stats capability, giving null for a null player or a missing capability.
     */
    private static StatsData stats(ServerPlayer player) {
        return player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    /**
     * Returns "unknown" when stats or the race name are missing, so callers can compare without a
     * null check.
     */
    private static String race(ServerPlayer player) {
        StatsData stats = stats(player);
        return stats == null || stats.getCharacter().getRaceName() == null
                ? "unknown" : stats.getCharacter().getRaceName();
    }

    private static void syncDmz(ServerPlayer player) {
        if (player != null && stats(player) != null) {
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        }
    }

    /**
     * Registers form skills for each race in the list. An unknown race gives nothing. Without
     * includeNpcMaximum, missing skills are added at level 0 and existing levels stay; with it,
     * missing ones are added at the listed level and lower levels are raised to it.
     */
    private static void grantRaceForms(StatsData stats, List<String> races, boolean includeNpcMaximum) {
        if (stats == null || races == null) {
            return;
        }
        for (String race : races) {
            Map<String, Integer> grants = switch (V090Data.normalizeId(race)) {
                case "human" -> Map.of("superforms", 4, "androidforms", 5, "godforms", 4);
                case "saiyan" -> Map.of("superforms", 8, "legendaryforms", 3, "godforms", 4);
                case "namekian" -> Map.of("superforms", 5, "godforms", 4);
                case "frostdemon" -> Map.of("superforms", 5, "friezabiodata", 2,
                        "frostgodforms", 2, "godforms", 4);
                case "majin" -> Map.of("superforms", 4, "mimicforms", 2, "godforms", 4);
                case "bioandroid" -> Map.of("superforms", 5, "androidforms", 5,
                        "piccolobiodata", 2, "godforms", 4);
                case "demon", "shinjin", "kai" -> Map.of("superforms", 3,
                        "demonforms", 3, "godforms", 4);
                case "sphinxian" -> Map.of("superforms", 3, "sphinxianforms", 3);
                case "alien" -> Map.of("superforms", 3, "alienforms", 3);
                default -> Map.<String, Integer>of();
            };
            for (Map.Entry<String, Integer> grant : grants.entrySet()) {
                if (!stats.getSkills().hasSkill(grant.getKey())) {
                    // Missing skills are registered at level 0 unless NPC maxima are granted.
                    stats.getSkills().registerDefaultSkill(grant.getKey(),
                            includeNpcMaximum ? grant.getValue() : 0);
                }
                if (includeNpcMaximum && stats.getSkills().getSkillLevel(grant.getKey()) < grant.getValue()) {
                    stats.getSkills().setSkillLevel(grant.getKey(), grant.getValue());
                }
            }
        }
    }

    /**
     * Raises the profile's skills to at least their listed levels, and each form mastery below its
     * minimum is set to that minimum. Values already higher stay.
     */
    private static void grantPartnerProfile(StatsData stats, FusionPartnerProfile.Profile profile) {
        if (stats == null || profile == null) {
            return;
        }
        for (Map.Entry<String, Integer> grant : profile.grants().entrySet()) {
            if (!stats.getSkills().hasSkill(grant.getKey())) {
                stats.getSkills().registerDefaultSkill(grant.getKey(), grant.getValue());
            }
            if (stats.getSkills().getSkillLevel(grant.getKey()) < grant.getValue()) {
                stats.getSkills().setSkillLevel(grant.getKey(), grant.getValue());
            }
        }
        for (FusionPartnerProfile.MasteryGrant grant : profile.masteryGrants()) {
            double current = stats.getCharacter().getFormMasteries()
                    .getMastery(grant.group(), grant.form());
            if (current < grant.minimum()) {
                stats.getCharacter().getFormMasteries().setMastery(
                        grant.group(), grant.form(), grant.minimum(), 100.0D);
            }
        }
    }

    /**
     * Adds the virtual partner's bonus to each boosted stat: VirtualStat times the two-way
     * multiplier. The multiplier compares the leader's six-stat total with a partner total of six
     * times VirtualStat, capped at 12,000,000,000. For example, VirtualStat 1000 gives a partner
     * total of 6000.
     */
    private static void applyVirtualFusionBonus(StatsData leader,
            FusionParticipantSnapshot partner, FusionMethod method) {
        if (leader == null || partner == null) {
            return;
        }
        int virtualStat = Math.max(1, partner.stats().m_128451_("VirtualStat"));
        long leaderTotal = (long) leader.getStats().getStrength()
                + leader.getStats().getStrikePower()
                + leader.getStats().getResistance()
                + leader.getStats().getVitality()
                + leader.getStats().getKiPower()
                + leader.getStats().getEnergy();
        long partnerTotal = Math.min(12_000_000_000L, (long) virtualStat * 6L);
        double multiplier = FusionStatPolicy.twoWayMultiplier(method, leaderTotal, partnerTotal);
        String[] configured = ConfigManager.getServerConfig() != null
                && ConfigManager.getServerConfig().getGameplay() != null
                ? ConfigManager.getServerConfig().getGameplay().getFusionBoosts() : null;
        LinkedHashSet<String> boosts = new LinkedHashSet<>();
        if (configured != null) {
            for (String stat : configured) {
                if (stat != null && !stat.isBlank()) {
                    boosts.add(stat.trim());
                }
            }
        }
        // With no usable stat names in the server config, all six stats are boosted.
        if (boosts.isEmpty()) {
            boosts.addAll(List.of("STR", "SKP", "RES", "VIT", "PWR", "ENE"));
        }
        // Earlier virtual bonuses are removed first, so running this again replaces the bonus
        // instead of stacking it.
        leader.getBonusStats().removeAllBonuses(VIRTUAL_FUSION_BONUS);
        for (String stat : boosts) {
            if (stat == null || stat.isBlank()) {
                continue;
            }
            leader.getBonusStats().addBonusSplit(stat, VIRTUAL_FUSION_BONUS, "+",
                    virtualStat * multiplier, true);
        }
    }

    /**
     * Prefers the exact Fusion roster entry, then the strongest sparring roster fighter for the
     * master, then the controller's own battle power.
     */
    private static long virtualPartnerBattlePower(ServerPlayer controller,
            MasterFusionRecipes.Recipe recipe) {
        // Every result is at least 1 and at most 10^18; a sparring roster value of 0 or less falls
        // through to the controller's own battle power.
        SparringRoster.Fighter exact = FusionRoster.get(recipe.masterId());
        if (exact != null) {
            return Math.max(1L, Math.min(1_000_000_000_000_000_000L, exact.battlePower()));
        }
        long authored = SparringRoster.forMaster(recipe.masterId()).stream()
                .mapToLong(SparringRoster.Fighter::battlePower)
                .max().orElse(0L);
        if (authored > 0L) {
            return Math.min(1_000_000_000_000_000_000L, authored);
        }
        StatsData controllerStats = stats(controller);
        return controllerStats == null ? 1L : Math.max(1L,
                Math.min(1_000_000_000_000_000_000L,
                        Math.round(Math.max(1.0D, controllerStats.getBattlePowerExact()))));
    }

    /**
     * Five-way controllers are shown at 2.0. A pair shows 0.88 when any contributor's normalized
     * name contains one of the two listed fragments, and 1.0 otherwise.
     */
    private static float fusionScale(FusionSessionSavedData.Session session) {
        if (session.method() == FusionMethod.FIVE_WAY) {
            return 2.0F;
        }
        for (FusionParticipantSnapshot contributor : session.contributors()) {
            String identity = V090Data.normalizeId(contributor.name());
            if (identity.contains("krillin") || identity.contains("kuririn")) {
                return 0.88F;
            }
        }
        return 1.0F;
    }

    /**
     * Matches the saved game-mode name against each GameType ignoring case; null or unknown values
     * fall back to SURVIVAL.
     */
    private static GameType parseGameMode(String value) {
        if (value != null) {
            for (GameType gameType : GameType.values()) {
                if (gameType.m_46405_().equalsIgnoreCase(value)) {
                    return gameType;
                }
            }
        }
        return GameType.SURVIVAL;
    }

    /**
     * Parses a hex colour string with or without "#" and keeps the low 24 bits. For example,
     * "#FF00AA" gives 0xFF00AA, and null or invalid text gives the masked fallback.
     */
    private static int rgb(String value, int fallback) {
        if (value == null) {
            return fallback & 0xFFFFFF;
        }
        String clean = value.trim().replace("#", "");
        try {
            return Integer.parseInt(clean, 16) & 0xFFFFFF;
        } catch (NumberFormatException ignored) {
            return fallback & 0xFFFFFF;
        }
    }

    /**
     * Six-digit upper-case hex of the low 24 bits without "#". For example, 0x1234 gives "001234".
     */
    private static String hex(int color) {
        return String.format(Locale.ROOT, "%06X", color & 0xFFFFFF);
    }

    /**
     * Shows the main form, the stack form, both joined with " + ", or "base" when neither is
     * active.
     */
    private static String displayForm(Character character) {
        String form = character.getActiveForm();
        String stack = character.getActiveStackForm();
        if (form == null || form.isBlank()) {
            return stack == null || stack.isBlank() ? "base" : stack;
        }
        return stack == null || stack.isBlank() ? form : form + " + " + stack;
    }

    /**
     * Every refusal is saved as the projected validation error and synced before the red chat
     * message is sent, so the client can show the latest reason.
     */
    private static void deny(ServerPlayer player, String message) {
        V090Data data = V090Data.getOrMigrate(player);
        data.fusionValidationError = message;
        V090Data.save(player, data);
        V090Network.sync(player, data);
        player.m_213846_(Component.m_237113_(message).m_130940_(ChatFormatting.RED));
    }

    /**
     * Result of a check: ok with its message, using the shared OK value when everything passes.
     */
    public record Validation(boolean ok, String message) {
        static final Validation OK = new Validation(true, "Eligible");

        static Validation fail(String message) {
            return new Validation(false, message);
        }
    }

    /**
     * Read-only snapshot returned by status for one player's session.
     */
    public record StatusView(boolean active, String sessionId, String method, String state,
                             long remainingTicks, long cooldownTicks, boolean permanent,
                             boolean safeUnfuse, String partners, String error) {}

    /**
     * Hair slot kinds that combineHair and resolveHair map onto the DMZ hair slots.
     */
    private enum HairVariant {
        BASE, SSJ, SSJ2, SSJ3, SSJ4
    }

    /**
     * Server copy of a staged scene: the packet sent to clients, the partner's UUID, copies of
     * both worn earrings at scene start, and the Force payment or an empty stack. Later checks
     * compare live equipment against these.
     */
    private record ServerScene(FusionSceneS2CPacket packet, UUID partner,
                               ItemStack controllerPotara, ItemStack partnerPotara,
                               ItemStack forcePayment) {
        private static ServerScene capture(FusionSessionSavedData.Session session, ServerPlayer controller,
                                           ServerPlayer partner, ItemStack forcePayment) {
            var controllerSnapshot = snapshot(session, controller.m_20148_());
            var partnerSnapshot = snapshot(session, partner.m_20148_());
            var left = FusionSceneActorSnapshot.capture(controller, controllerSnapshot);
            var right = FusionSceneActorSnapshot.capture(partner, partnerSnapshot);
            // The stage origin is the midpoint of the two players in X and Z, at the lower feet Y.
            // Its yaw points from controller to partner, using atan2 in degrees. When the players
            // are less than 0.01 blocks apart horizontally, the controller's own yaw is used.
            double originX = (controller.m_20185_() + partner.m_20185_()) * 0.5D;
            // Anchor the stage at the lower of the two feet positions.
            double originY = Math.min(controller.m_20186_(), partner.m_20186_());
            double originZ = (controller.m_20189_() + partner.m_20189_()) * 0.5D;
            double dx = partner.m_20185_() - controller.m_20185_();
            double dz = partner.m_20189_() - controller.m_20189_();
            float stageYaw = dx * dx + dz * dz < 1.0e-4D
                    ? controller.m_146908_() : (float) Math.toDegrees(Math.atan2(dz, dx));
            // Cue times are offsets from formedAt taken from the method's timeline: commit, end
            // and expiry.
            long startedAt = session.formedAt();
            var packet = new FusionSceneS2CPacket(session.id(), session.requestKey(),
                    session.method(), FusionSceneS2CPacket.Phase.START,
                    controller.m_9236_().m_46472_().m_135782_().toString(),
                    left, right, originX, originY, originZ, stageYaw, startedAt,
                    startedAt + FusionSceneTimeline.commitOffset(session.method()),
                    startedAt + FusionSceneTimeline.endOffset(session.method()),
                    startedAt + FusionSceneTimeline.expiryOffset(session.method()));
            ItemStack payment = forcePayment == null || forcePayment.m_41619_()
                    ? ItemStack.f_41583_ : forcePayment.m_41777_();
            return new ServerScene(packet, partner.m_20148_(),
                    MasterFusionService.wornEarring(controller).m_41777_(),
                    MasterFusionService.wornEarring(partner).m_41777_(),
                    payment);
        }
    }

    /**
     * Private constructor: the class is only a holder for static handlers and state.
     */
    private FusionLifecycleService() {}
}
