/*
 * Runs the server side of the Destroyer path. Each entry point loads the player's rank from the
 * registry saved data and their per-player progress record, checks a policy gate, saves a new
 * progress value, and then calls sync to push a full status packet, with reconcile or
 * refreshAppearance updating the tags and look. reconcile is the repair step that many changes end
 * with: it rewrites the rank tags, trims energy to the rank's cap, recovers a trial whose planet
 * was destroyed and records the registry revision. When a progress record reports futureSchema,
 * every entry point either refuses or skips the save, so this class never writes such a record.
 * Limits, costs and pools are read fresh from the current policy snapshot on each call.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.TechniqueData;

import java.awt.Color;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The God of Destruction path on the server. Ranks live in {@link DestroyerRoleSavedData}, training,
 * trials and Destruction Energy in {@link DestroyerProgressData}; the gates are those of
 * {@link DestroyerRolePolicy} and {@link DestroyerAppointmentPolicy}. The rank shows on the player
 * as the tags {@code noeabosses.destroyer.appointed} and {@code .apprentice}; the Hakai aura is
 * {@code .hakai_active}. Status and appearance go to clients through {@link V095Network}.
 */
public final class DestroyerRoleService {
    public static final String APPOINTED_TAG = "noeabosses.destroyer.appointed";
    public static final String APPRENTICE_TAG = "noeabosses.destroyer.apprentice";
    public static final String HAKAI_ACTIVE_TAG = "noeabosses.destroyer.hakai_active";
    /**
     * A boolean key in the player's persistent data. TOGGLE_UNIFORM flips it and appearance reads
     * it, and it only has an effect for appointed Destroyers.
     */
    private static final String UNIFORM_HIDDEN = "NoeaDestroyerUniformHidden";
    /**
     * Degrees per hue button press. The stored hue is never wrapped; only the message and the
     * colour conversion wrap it. For example, two PREVIOUS presses from 0 store -40, and the
     * message reports 320.
     */
    private static final int HUE_STEP = 20;

    private DestroyerRoleService() {}

    public static DestroyerRoleSavedData.Assignment assignment(ServerPlayer player) {
        return registry(player).assignment(player.m_20148_());
    }

    /**
     * Candidates and unranked players get a cap of 0, so reconcile reduces any energy they still
     * hold to zero.
     */
    public static int energyCap(DestroyerRank rank) {
        if (rank == DestroyerRank.DESTROYER) return policy().destroyerAppointedEnergyCap();
        if (rank == DestroyerRank.APPRENTICE) return policy().destroyerApprenticeEnergyCap();
        return 0;
    }

    /** Brings the tags and stored energy in line with the registry rank, then refreshes the appearance. */
    public static void reconcile(ServerPlayer player) {
        DestroyerRank rank = assignment(player).rank();
        setTag(player, APPOINTED_TAG, rank == DestroyerRank.DESTROYER);
        setTag(player, APPRENTICE_TAG, rank == DestroyerRank.APPRENTICE);
        DestroyerProgressData progress = DestroyerProgressData.get(player);
        // A record from a newer schema is left untouched; only the appearance refresh below still
        // runs.
        if (!progress.futureSchema()) {
            int cap = energyCap(rank);
            // recoverDestroyedTrial gets true only when a trial planet is recorded (0 means none)
            // and the deep space data reports that planet destroyed. observeRevision then stamps
            // the current registry revision.
            DestroyerProgressData updated = progress
                    .recoverDestroyedTrial(progress.trialPlanetId() != 0L
                            && DeepSpaceSavedData.get(player.m_284548_()).isPlanetDestroyed(progress.trialPlanetId()))
                    .observeRevision(registry(player).revision());
            // Energy above the cap is lowered to the cap, which also becomes the new maximum. For
            // example, 80 energy under a cap of 50 becomes 50 of 50, stamped with the current game
            // time.
            if (updated.destructionEnergy() > cap) updated = updated.energy(cap, cap, now(player));
            // The record is saved only when it differs from what was loaded, which avoids a write
            // on every reconcile.
            if (!updated.equals(progress)) DestroyerProgressData.save(player, updated);
            // After this step the aura tag cannot stay on a player whose rank holds no energy or
            // whose energy is empty.
            if (!rank.hasDestructionEnergy() || updated.destructionEnergy() <= 0) player.m_20137_(HAKAI_ACTIVE_TAG);
        }
        refreshAppearance(player);
    }

    /**
     * Builds one complete status snapshot for the player's screen. Internal callers pass -1 as the
     * source entity, a null message is sent as an empty string, and openScreen tells the client
     * whether to open the screen.
     */
    public static void sync(ServerPlayer player, int sourceEntityId, boolean openScreen, String message) {
        DestroyerRoleSavedData registry = registry(player);
        DestroyerRoleSavedData.Assignment assignment = registry.assignment(player.m_20148_());
        DestroyerProgressData progress = DestroyerProgressData.get(player);
        V095ServerPolicySnapshot policy = policy();
        // An assignment with no pool falls back to the first configured pool, so the counts and
        // maxima sent below always refer to a named pool.
        String pool = assignment.poolId().isEmpty() ? defaultPool() : assignment.poolId();
        V095Network.syncDestroyer(player, new DestroyerStateS2CPacket(sourceEntityId, assignment.rank(), pool,
                progress.trainingPoints(), progress.trialsMask(), progress.destructionEnergy(),
                energyCap(assignment.rank()), trainingCooldownSeconds(player, progress),
                registry.count(pool, DestroyerRank.DESTROYER), policy.maximumDestroyersPerPool(),
                registry.count(pool, DestroyerRank.APPRENTICE), policy.maximumDestroyerApprenticesPerPool(),
                registry.revision(), policy.destroyerPvpHakai(), policy.destroyerEnvironmentalHakai(),
                player.m_19880_().contains(HAKAI_ACTIVE_TAG), message == null ? "" : message, openScreen));
    }

    public static void refreshAppearance(ServerPlayer player) {
        V095Network.syncDestroyerAppearance(player, appearance(player));
    }

    public static void syncAppearanceToObserver(ServerPlayer observer, ServerPlayer target) {
        V095Network.syncDestroyerAppearanceToObserver(observer, appearance(target));
    }

    /** Story progress that meets the candidacy requirements draws Beerus's attention once. */
    public static void initiateFromStoryProgress(ServerPlayer player) {
        DestroyerProgressData progress = DestroyerProgressData.get(player);
        // Runs only for an unranked player with a current-schema record, no recorded initiator and
        // passing eligibility; any one failure returns without a message.
        if (assignment(player).rank() != DestroyerRank.NONE || progress.futureSchema()
                || !progress.initiatedBy().isEmpty() || !eligibility(player).eligible()) return;
        if (initiate(player, "story-progress"))
            sync(player, -1, false, "Your story deeds drew Beerus's attention: you are now a Destroyer Candidate.");
    }

    /**
     * Dispatches one screen action. Most branches only set a message and fall through to the
     * single sync at the end, which opens the screen. Branches that hand off to another flow (the
     * Whis spar, channelling, the grab) return early and leave their own feedback to that flow.
     */
    public static void handle(ServerPlayer player, DestroyerAction action, int sourceEntityId) {
        DestroyerRank rank = assignment(player).rank();
        DestroyerProgressData progress = DestroyerProgressData.get(player);
        // A newer-schema record stops every action before anything changes, although the screen
        // still opens with the explanation.
        if (progress.futureSchema()) {
            sync(player, sourceEntityId, true, "Your Destroyer progress uses a newer schema; nothing was changed.");
            return;
        }
        String message;
        switch (action) {
            // Unranked players see the first reason they are not yet eligible; ranked players see
            // their rank and next step.
            case OPEN -> message = rank == DestroyerRank.NONE ? eligibility(player).firstReason()
                    : rank.displayName() + ". " + nextStep(rank, progress);
            case BEGIN_CANDIDACY -> {
                DestroyerRolePolicy.Eligibility eligibility = eligibility(player);
                if (rank != DestroyerRank.NONE) message = "You already walk the Destroyer path.";
                else if (!eligibility.eligible()) message = eligibility.firstReason();
                else message = initiate(player, "candidacy")
                        ? "You are now a Destroyer Candidate. Train with Whis to unlock the trials."
                        : "The Destroyer registry could not record your candidacy.";
            }
            case TRAIN_WITH_WHIS -> {
                // The cooldown is computed up front but only decides the third branch. The rank
                // and completion checks come first, so their messages take priority.
                int cooldown = trainingCooldownSeconds(player, progress);
                if (rank != DestroyerRank.CANDIDATE && rank != DestroyerRank.APPRENTICE)
                    message = "Only candidates and apprentices train with Whis.";
                else if (progress.trainingPoints() >= DestroyerProgressData.MAX_TRAINING)
                    message = "Your divine training is complete.";
                else if (cooldown > 0) message = "Whis asks you to rest for " + cooldown + "s before the next session.";
                else {
                    // Only the spar starts here. The training point is credited later by
                    // completeWhisTraining, and this path sends no sync of its own.
                    SparringMatchService.startDestroyerWhisTraining(player, sourceEntityId);
                    return;
                }
            }
            case ATTEMPT_NEXT_TRIAL -> message = attemptNextTrial(rank, progress);
            case ACCEPT_APPRENTICESHIP -> message = acceptApprenticeship(player, rank, progress);
            // This branch only reports the decision; the appointment itself happens in
            // completeZenoAudienceAndAppoint.
            case SEEK_APPOINTMENT -> message = switch (DestroyerAppointmentPolicy.decision(rank, progress.trialsMask(),
                    progress.trainingPoints())) {
                case ALREADY_APPOINTED -> "You already hold the office of God of Destruction.";
                case PROMOTE_AND_APPOINT, APPOINT -> "Audience with Zeno is now available: "
                        + DestroyerTrial.RESTRAINT.description();
                default -> "Complete the Control and Judgment trials and reach "
                        + DestroyerTrial.RESTRAINT.requiredTraining() + " training before seeking appointment.";
            };
            case CHANNEL_HAKAI -> {
                channelHakai(player, true);
                return;
            }
            case CHANNEL_HAKAI_BEAM -> {
                channelHakaiBeam(player, true);
                return;
            }
            case CHANNEL_HAKAI_GRAB -> {
                HakaiGrabService.start(player);
                sync(player, sourceEntityId, false, "");
                return;
            }
            case TOGGLE_HAKAI -> message = toggleHakai(player, rank, progress);
            // For a ranked player, leave always resets progress and tags. Its result only chooses
            // the message, which depends on whether the registry recorded the removal.
            case RESIGN -> message = rank == DestroyerRank.NONE ? "You hold no divine office."
                    : leave(player, "resigned") ? "You resigned from the Destroyer path. Your training records remain."
                    : "The Destroyer registry could not record your resignation.";
            case UNIFORM_HUE_PREVIOUS, UNIFORM_HUE_NEXT -> {
                if (rank != DestroyerRank.DESTROYER) message = "Only an appointed Destroyer wears the uniform.";
                else {
                    // The step is added to the raw stored hue. For example, 340 plus NEXT stores
                    // 360, and the message reports 0.
                    int hue = progress.uniformHue() + (action == DestroyerAction.UNIFORM_HUE_NEXT ? HUE_STEP : -HUE_STEP);
                    DestroyerProgressData.save(player, progress.uniformHue(hue));
                    refreshAppearance(player);
                    message = "Uniform hue set to " + Math.floorMod(hue, 360) + ".";
                }
            }
            case TOGGLE_UNIFORM -> {
                if (rank != DestroyerRank.DESTROYER) message = "Only an appointed Destroyer wears the uniform.";
                else {
                    // The flag is inverted from its current value, so each press alternates
                    // between hidden and shown.
                    boolean hidden = !player.getPersistentData().m_128471_(UNIFORM_HIDDEN);
                    player.getPersistentData().m_128379_(UNIFORM_HIDDEN, hidden);
                    refreshAppearance(player);
                    message = hidden ? "Destroyer uniform hidden." : "Destroyer uniform shown.";
                }
            }
            default -> message = "";
        }
        // All non-returning branches end here, so every message reaches the client together with
        // fresh state.
        sync(player, sourceEntityId, true, message);
    }

    /** Makes the Hakai Sphere ready in the player's techniques; 1 when authorized, 0 otherwise. */
    public static int channelHakai(ServerPlayer player, boolean fromScreen) {
        return channel(player, DivineTechniques.HAKAI_SPHERE_ID, "Hakai Sphere", fromScreen);
    }

    /** Makes the Pure Hakai Beam ready in the player's techniques; 1 when authorized, 0 otherwise. */
    public static int channelHakaiBeam(ServerPlayer player, boolean fromScreen) {
        return channel(player, DivineTechniques.HAKAI_BEAM_ID, "Pure Hakai Beam", fromScreen);
    }

    /** Authorizes one Hakai technique fire and spends its Destruction Energy; false (player told) when refused. */
    public static boolean commitHakaiTechniqueFire(ServerPlayer player, boolean beam) {
        // Permission is checked before energy, so a refused player is told the authorization
        // reason even when they have enough energy.
        DestroyerRolePolicy.Authorization authorization = authorization(player, false);
        if (!authorization.allowed()) {
            player.m_213846_(Component.m_237113_(authorization.reason()).m_130940_(ChatFormatting.RED));
            return false;
        }
        DestroyerRank rank = assignment(player).rank();
        DestroyerProgressData progress = DestroyerProgressData.get(player);
        int cost = policy().destroyerHakaiEnergyCost();
        if (progress.futureSchema() || progress.destructionEnergy() < cost) {
            player.m_213846_(Component.m_237113_((beam ? "Pure Hakai Beam" : "Hakai") + " needs " + cost
                    + " Destruction Energy; you have " + progress.destructionEnergy() + ".").m_130940_(ChatFormatting.RED));
            return false;
        }
        // For example, with a cost of 25, energy of 30 is saved as 5, capped at the rank's limit
        // and stamped with the current time. Energy of 20 is refused above without change.
        DestroyerProgressData.save(player, progress.energy(progress.destructionEnergy() - cost, energyCap(rank), now(player)));
        sync(player, -1, false, "");
        return true;
    }

    public static boolean canResolveHakaiProjectile(ServerPlayer player) {
        return player != null && authorization(player, false).allowed();
    }

    public static boolean canDamageWithHakaiProjectile(ServerPlayer player, LivingEntity target) {
        // The strike counts as a player attack only when the target is another player, so hitting
        // oneself or a mob is checked as a non-player target.
        return player != null && target != null
                && authorization(player, target instanceof Player && target != player).allowed();
    }

    /** The Control trial: a candidate who liberates or conquers a planet judges it. */
    public static boolean completePlanetaryJudgment(ServerPlayer player, long planetId, boolean heroic) {
        DestroyerRank rank = assignment(player).rank();
        DestroyerProgressData progress = DestroyerProgressData.get(player);
        // Control requires the trial path, a current schema, Control not yet done and enough
        // training. Any failure returns false without a message.
        if (!onTrialPath(rank) || progress.futureSchema() || DestroyerTrial.CONTROL.completed(progress.trialsMask())
                || progress.trainingPoints() < DestroyerTrial.CONTROL.requiredTraining()) return false;
        // The judged planet id is stored with its outcome label; Judgment later accepts only that
        // same id.
        DestroyerProgressData.save(player, progress.complete(DestroyerTrial.CONTROL)
                .planetTrial(planetId, heroic ? "liberated" : "conquered"));
        sync(player, -1, false, "Trial complete: " + DestroyerTrial.CONTROL.displayName() + ". Next: "
                + DestroyerTrial.JUDGMENT.description());
        return true;
    }

    /** The Judgment trial: erasing the same planet the candidate judged; true when it was that sanctioned erasure. */
    public static boolean completePlanetaryErasure(ServerPlayer player, long planetId) {
        DestroyerRank rank = assignment(player).rank();
        DestroyerProgressData progress = DestroyerProgressData.get(player);
        // Judgment needs Control done and Judgment not done, the erased planet to match the
        // recorded trial planet, and enough training.
        if (!onTrialPath(rank) || progress.futureSchema() || !DestroyerTrial.CONTROL.completed(progress.trialsMask())
                || DestroyerTrial.JUDGMENT.completed(progress.trialsMask()) || progress.trialPlanetId() != planetId
                || progress.trainingPoints() < DestroyerTrial.JUDGMENT.requiredTraining()) return false;
        // progress is replaced before the message is built, so the completion suffix sees the new
        // trial mask.
        progress = progress.complete(DestroyerTrial.JUDGMENT);
        DestroyerProgressData.save(player, progress);
        sync(player, -1, false, "Trial complete: " + DestroyerTrial.JUDGMENT.displayName() + "."
                + DestroyerAppointmentPolicy.trainingCompletionSuffix(rank, progress.trialsMask(), progress.trainingPoints()));
        return true;
    }

    /** A won spar against Whis adds one training session. */
    public static boolean completeWhisTraining(ServerPlayer player) {
        DestroyerRank rank = assignment(player).rank();
        DestroyerProgressData progress = DestroyerProgressData.get(player);
        if (!onTrialPath(rank) || progress.futureSchema()) return false;
        // The per-session amount comes from the policy, and the current time is recorded, which is
        // what trainingCooldownSeconds measures from.
        progress = progress.train(now(player), policy().destroyerTrainingPerSession());
        DestroyerProgressData.save(player, progress);
        sync(player, -1, false, "Whis training complete: " + progress.trainingPoints() + "/100."
                + DestroyerAppointmentPolicy.trainingCompletionSuffix(rank, progress.trialsMask(), progress.trainingPoints()));
        return true;
    }

    /**
     * The final audience: an eligible candidate or apprentice is appointed by Zeno. True when the
     * audience took place (the click is consumed), false for anyone not due an audience.
     */
    public static boolean completeZenoAudienceAndAppoint(ServerPlayer player) {
        DestroyerRank rank = assignment(player).rank();
        DestroyerProgressData progress = DestroyerProgressData.get(player);
        if (progress.futureSchema()) return false;
        DestroyerAppointmentPolicy.Decision decision = DestroyerAppointmentPolicy.decision(rank, progress.trialsMask(),
                progress.trainingPoints());
        if (decision != DestroyerAppointmentPolicy.Decision.PROMOTE_AND_APPOINT
                && decision != DestroyerAppointmentPolicy.Decision.APPOINT) return false;
        DestroyerRoleSavedData registry = registry(player);
        long now = now(player);
        // A candidate is promoted to apprentice first. An existing apprentice gets a successful
        // result wrapping their current assignment, so both cases go through the single appoint
        // call below.
        DestroyerRoleSavedData.Result result = decision == DestroyerAppointmentPolicy.Decision.PROMOTE_AND_APPOINT
                ? registry.promoteApprentice(player.m_20148_(), policy().maximumDestroyerApprenticesPerPool(), now)
                : DestroyerRoleSavedData.Result.ok(registry.assignment(player.m_20148_()), List.of(), false);
        // If the promotion succeeds but appoint fails, the promotion stays recorded in the
        // registry. reconcile below aligns the tags with whatever rank the registry now holds.
        if (result.success()) result = registry.appoint(player.m_20148_(), policy().maximumDestroyersPerPool(), now);
        if (!result.success()) {
            reconcile(player);
            sync(player, -1, false, "Zeno listened, but: " + result.message());
            player.m_213846_(Component.m_237113_(result.message()).m_130940_(ChatFormatting.YELLOW));
            // true is returned even on failure, because the audience itself took place.
            return true;
        }
        int cap = energyCap(DestroyerRank.DESTROYER);
        // Appointment marks Restraint complete and fills energy to the Destroyer cap before
        // reconcile runs.
        DestroyerProgressData.save(player, progress.complete(DestroyerTrial.RESTRAINT).energy(cap, cap, now)
                .observeRevision(registry.revision()));
        reconcile(player);
        sync(player, -1, false, "Zeno appointed you God of Destruction.");
        player.m_213846_(Component.m_237113_("Zeno appointed you God of Destruction.")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
        return true;
    }

    /** Zeno's erasure of the office: the rank and energy go, training records stay. */
    public static void revokeForMisconduct(ServerPlayer player) {
        // leave's result is ignored here; the revocation message is sent even if the registry held
        // no entry.
        leave(player, "revoked-misconduct");
        sync(player, -1, false, "Zeno revoked your Destroyer office for misconduct.");
    }

    /** Test Lab: makes the player a candidate with full training, ready to attempt the trials. */
    public static void grantTestProgress(ServerPlayer player) {
        // Stops on a newer-schema record, like the other writers.
        if (DestroyerProgressData.get(player).futureSchema()) return;
        if (assignment(player).rank() == DestroyerRank.NONE) initiate(player, "test-lab");
        // Progress is loaded again because initiate may just have saved a new record. The full
        // training amount is passed as the amount to train by.
        DestroyerProgressData.save(player, DestroyerProgressData.get(player).train(now(player), DestroyerProgressData.MAX_TRAINING));
        reconcile(player);
        sync(player, -1, true, "Test Lab: Destroyer candidacy prepared with full training.");
    }

    /**
     * Shared by both Hakai techniques. It only unlocks the technique and spends no energy;
     * spending happens per fire in commitHakaiTechniqueFire.
     */
    private static int channel(ServerPlayer player, String techniqueId, String name, boolean fromScreen) {
        DestroyerRolePolicy.Authorization authorization = authorization(player, false);
        if (!authorization.allowed()) {
            player.m_213846_(Component.m_237113_(authorization.reason()).m_130940_(ChatFormatting.RED));
            // The refusal reason goes to chat in every case, and to the screen as well when the
            // action came from it.
            if (fromScreen) sync(player, -1, true, authorization.reason());
            return 0;
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        TechniqueData technique = PredefinedTechniques.REGISTRY.get(techniqueId);
        // A player without stats or a server without the technique gets a chat message only, with
        // no screen sync.
        if (stats == null || technique == null) {
            player.m_213846_(Component.m_237113_(name + " is not available on this server.").m_130940_(ChatFormatting.RED));
            return 0;
        }
        try {
            // A new instance is built with the no-argument constructor and loaded from the
            // template's saved form, so the player is given that new instance rather than the
            // registry's template object.
            TechniqueData copy = technique.getClass().getDeclaredConstructor().newInstance();
            copy.load(technique.save());
            stats.getTechniques().unlockTechnique(copy);
        } catch (ReflectiveOperationException exception) {
            player.m_213846_(Component.m_237113_(name + " could not be channelled.").m_130940_(ChatFormatting.RED));
            return 0;
        }
        String message = name + " is channelled; equip it in a technique slot to release it.";
        player.m_213846_(Component.m_237113_(message).m_130940_(ChatFormatting.LIGHT_PURPLE));
        sync(player, -1, fromScreen, message);
        return 1;
    }

    /**
     * Only reports the next trial or what blocks it; no state changes here.
     */
    private static String attemptNextTrial(DestroyerRank rank, DestroyerProgressData progress) {
        if (!onTrialPath(rank)) return "Begin candidacy before attempting the trials.";
        DestroyerTrial next = DestroyerTrial.next(progress.trialsMask());
        // next being null means every trial bit in the mask is already set.
        if (next == null) return "Every trial is complete.";
        if (progress.trainingPoints() < next.requiredTraining())
            return next.displayName() + " needs " + next.requiredTraining() + " training; you have "
                    + progress.trainingPoints() + ".";
        return next.displayName() + ": " + next.description();
    }

    /**
     * Requires the candidate rank and both Control and Judgment; the registry can still refuse,
     * for example when the pool's apprentice limit is reached, and its message is returned as is.
     */
    private static String acceptApprenticeship(ServerPlayer player, DestroyerRank rank, DestroyerProgressData progress) {
        if (rank != DestroyerRank.CANDIDATE) return "Only a candidate can accept apprenticeship.";
        if (!DestroyerTrial.CONTROL.completed(progress.trialsMask()) || !DestroyerTrial.JUDGMENT.completed(progress.trialsMask()))
            return "Complete the Control and Judgment trials first.";
        DestroyerRoleSavedData registry = registry(player);
        DestroyerRoleSavedData.Result result = registry.promoteApprentice(player.m_20148_(),
                policy().maximumDestroyerApprenticesPerPool(), now(player));
        if (!result.success()) return result.message();
        int cap = energyCap(DestroyerRank.APPRENTICE);
        // A new apprentice starts with full energy at the apprentice cap, and the registry
        // revision is stamped with it.
        DestroyerProgressData.save(player, progress.energy(cap, cap, now(player)).observeRevision(registry.revision()));
        reconcile(player);
        return "You are now a God of Destruction Apprentice.";
    }

    private static String toggleHakai(ServerPlayer player, DestroyerRank rank, DestroyerProgressData progress) {
        // Turning the aura off needs no permission or energy, so a player who has lost the rank
        // can still clear it.
        if (player.m_19880_().contains(HAKAI_ACTIVE_TAG)) {
            player.m_20137_(HAKAI_ACTIVE_TAG);
            refreshAppearance(player);
            return "The Hakai aura fades.";
        }
        DestroyerRolePolicy.Authorization authorization = authorization(player, false);
        if (!authorization.allowed()) return authorization.reason();
        // Turning the aura on requires some energy but spends none; reconcile removes the tag
        // again once energy reaches 0.
        if (progress.destructionEnergy() <= 0) return "You have no Destruction Energy to sustain the aura.";
        player.m_20049_(HAKAI_ACTIVE_TAG);
        refreshAppearance(player);
        return "The Hakai aura surrounds you.";
    }

    /**
     * The registry entry comes first. The progress record is saved only after the registry accepts
     * it, with the source and the new revision, and reconcile then applies the tags.
     */
    private static boolean initiate(ServerPlayer player, String source) {
        DestroyerRoleSavedData registry = registry(player);
        DestroyerRoleSavedData.Result result = registry.initiate(player.m_20148_(), player.m_36316_().getName(),
                defaultPool(), source, now(player));
        if (!result.success()) return false;
        DestroyerProgressData.save(player, DestroyerProgressData.get(player).begin(source, registry.revision()));
        reconcile(player);
        return true;
    }

    /**
     * The registry removal, the energy reset to 0 of 0 and the restamp with the reason all run
     * even if the registry had no entry. The return value reports only the removal.
     */
    private static boolean leave(ServerPlayer player, String reason) {
        DestroyerRoleSavedData registry = registry(player);
        boolean removed = registry.remove(player.m_20148_(), reason).success();
        DestroyerProgressData progress = DestroyerProgressData.get(player);
        if (!progress.futureSchema())
            DestroyerProgressData.save(player, progress.energy(0, 0, now(player)).begin(reason, registry.revision()));
        // The aura tag is removed directly, because reconcile skips its own aura cleanup for
        // newer-schema records.
        player.m_20137_(HAKAI_ACTIVE_TAG);
        reconcile(player);
        return removed;
    }

    private static String nextStep(DestroyerRank rank, DestroyerProgressData progress) {
        if (rank == DestroyerRank.DESTROYER) return "Destruction Energy regenerates while the aura rests.";
        DestroyerTrial next = DestroyerTrial.next(progress.trialsMask());
        return next == null ? "Every trial is complete." : "Next trial: " + next.displayName() + ".";
    }

    private static DestroyerRolePolicy.Eligibility eligibility(ServerPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // God ki counts as present when either of these two skill levels is above 0. A player
        // without stats counts as lacking it.
        boolean godKi = stats != null && (stats.getSkills().getSkillLevel("godkienhancement") > 0
                || stats.getSkills().getSkillLevel("godforms") > 0);
        // ActivityAdmission reporting any problem counts as being busy with another activity.
        return DestroyerRolePolicy.eligibility(player.m_6084_(),
                player.m_19880_().contains("noeabosses.beerus_planet_unlocked"),
                DeepSpaceTravel.hasCompletedStory(player), godKi, fusionBusy(player, V090Data.getOrMigrate(player)),
                ActivityAdmission.problem(player) != null, policy());
    }

    /**
     * playerTarget is true only for strikes against another player; the policy weighs it against
     * the PvP settings.
     */
    private static DestroyerRolePolicy.Authorization authorization(ServerPlayer player, boolean playerTarget) {
        V090Data data = V090Data.getOrMigrate(player);
        return DestroyerRolePolicy.hakai(assignment(player).rank(), fusionBusy(player, data),
                player.m_20148_().toString().equals(data.fusionControllerUuid),
                ActivityAdmission.problem(player) != null, playerTarget, policy());
    }

    private static boolean fusionBusy(ServerPlayer player, V090Data data) {
        // A fusion counts as busy both during recovery and while the fusion lifecycle service owns
        // the player.
        return data.fusionRecovery || FusionLifecycleService.ownsNativeLifecycle(player);
    }

    private static DestroyerAppearanceS2CPacket appearance(ServerPlayer player) {
        boolean appointed = assignment(player).rank() == DestroyerRank.DESTROYER;
        int hue = DestroyerProgressData.get(player).uniformHue();
        // The uniform shows only for an appointed Destroyer without the hidden flag. The rank
        // flag, the colour and the aura state are sent either way.
        return new DestroyerAppearanceS2CPacket(player.m_20148_(), appointed,
                appointed && !player.getPersistentData().m_128471_(UNIFORM_HIDDEN),
                Color.HSBtoRGB(hue / 360.0F, 0.74F, 0.82F) & 0xFFFFFF,
                player.m_19880_().contains(HAKAI_ACTIVE_TAG));
    }

    private static int trainingCooldownSeconds(ServerPlayer player, DestroyerProgressData progress) {
        // A time of 0 or less means no training yet, so there is no cooldown.
        if (progress.lastTrainingGameTime() <= 0L) return 0;
        long ready = progress.lastTrainingGameTime() + policy().destroyerTrainingCooldownSeconds() * 20L;
        // Ticks are turned into seconds rounded up. For example, with a 60 second cooldown,
        // training at tick 1000 and now at tick 1500, ready is 2200 and (700 + 19) / 20 gives 35.
        // Once past ready, the result is clamped to 0.
        return (int) Math.max(0L, (ready - now(player) + 19L) / 20L);
    }

    private static boolean onTrialPath(DestroyerRank rank) {
        // Only candidates and apprentices can train or take trials; appointed Destroyers and
        // unranked players cannot.
        return rank == DestroyerRank.CANDIDATE || rank == DestroyerRank.APPRENTICE;
    }

    private static void setTag(ServerPlayer player, String tag, boolean present) {
        if (present) player.m_20049_(tag);
        else player.m_20137_(tag);
    }

    private static DestroyerRoleSavedData registry(ServerPlayer player) {
        // Looked up from the player's current level on every call, so no registry reference is
        // kept between calls.
        return DestroyerRoleSavedData.get(player.m_284548_());
    }

    private static V095ServerPolicySnapshot policy() {
        return V095ServerPolicySnapshot.current();
    }

    private static String defaultPool() {
        // Requires at least one configured pool; an empty pool list makes this get(0) throw.
        return policy().destroyerUniversePools().get(0);
    }

    private static long now(ServerPlayer player) {
        // Game time in ticks, the unit used for training stamps and energy timestamps throughout.
        return player.m_284548_().m_46467_();
    }
}
