/*
 * Implements the administrator commands over two stores: the world's DestroyerRoleSavedData
 * registry of rank assignments and each player's DestroyerProgressData. Commands that change a
 * role refuse newer-schema data and update the registry first. They then rewrite the player's
 * progress with the registry's new revision and call DestroyerRoleService.reconcile and sync so
 * the player's state and client view follow. Pool limits and the default pool come from the
 * current V095ServerPolicySnapshot. Each method returns a Brigadier result: 1 on success, 0 after
 * a red failure message.
 */
package com.dramenix.noeabosses;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class DestroyerAdminService {
    /**
     * Prints three lines (registry totals, pool occupancy and the player's progress) even when
     * either store is newer-schema. Only the return value reflects that, as 0.
     */
    public static int report(CommandSourceStack source, ServerPlayer player) {
        DestroyerRoleSavedData registry = registry(player);
        DestroyerRoleSavedData.Assignment assignment = registry.assignment(player.m_20148_());
        DestroyerProgressData progress = DestroyerProgressData.get(player);
        // An empty pool id falls back to the default pool, so occupancy is still shown.
        String pool = assignment.poolId().isEmpty() ? defaultPool() : assignment.poolId();
        success(source, "Destroyer registry schema=" + registry.schemaVersion() + ", revision=" + registry.revision()
                + ", assignments=" + registry.assignments().size() + ".");
        success(source, pool + ": appointed=" + registry.count(pool, DestroyerRank.DESTROYER)
                + "/" + policy().maximumDestroyersPerPool()
                + ", apprentices=" + registry.count(pool, DestroyerRank.APPRENTICE)
                + "/" + policy().maximumDestroyerApprenticesPerPool() + ".");
        success(source, player.m_36316_().getName() + ": rank=" + assignment.rank().displayName()
                + ", training=" + progress.trainingPoints() + "/100"
                + ", trials=" + Integer.bitCount(progress.trialsMask()) + "/3"
                + ", energy=" + progress.destructionEnergy() + "/" + DestroyerRoleService.energyCap(assignment.rank())
                + ", source=" + assignment.source() + ".");
        return registry.futureSchema() || progress.futureSchema() ? 0 : 1;
    }

    public static int assign(CommandSourceStack source, ServerPlayer player, DestroyerRank rank) {
        DestroyerRoleSavedData registry = registry(player);
        if (registry.futureSchema()) return failure(source, "The Destroyer registry uses a newer schema; no downgrade was attempted.");
        if (DestroyerProgressData.get(player).futureSchema()) return failure(source, "The player's Destroyer progress uses a newer schema; no downgrade was attempted.");
        String pool = defaultPool();
        long now = player.m_284548_().m_46467_();
        // Limit checks skip a player who already holds the requested rank, so re-assigning the
        // same rank never fails on a full pool. With a limit of one, a second player is refused
        // and must go through replace. Candidate assignments are not limited here.
        if (rank == DestroyerRank.DESTROYER && registry.count(pool, DestroyerRank.DESTROYER) >= policy().maximumDestroyersPerPool()
                && registry.assignment(player.m_20148_()).rank() != DestroyerRank.DESTROYER) {
            return failure(source, "The configured appointment limit is full; use replace for succession.");
        }
        if (rank == DestroyerRank.APPRENTICE && registry.count(pool, DestroyerRank.APPRENTICE) >= policy().maximumDestroyerApprenticesPerPool()
                && registry.assignment(player.m_20148_()).rank() != DestroyerRank.APPRENTICE) {
            return failure(source, "The configured apprentice limit is full.");
        }
        // The pool is always the default pool, whatever pool the player held before. The registry
        // changes before progress so that prepareProgress can stamp the new revision.
        DestroyerRoleSavedData.Result result = registry.force(player.m_20148_(), player.m_36316_().getName(), pool, rank, "administrator", now);
        if (!result.success()) return failure(source, result.message());
        prepareProgress(player, rank, registry.revision(), now);
        DestroyerRoleService.reconcile(player);
        DestroyerRoleService.sync(player, -1, false, "An administrator assigned " + rank.displayName() + ".");
        success(source, player.m_36316_().getName() + " is now " + rank.displayName() + " in " + pool + ".");
        return 1;
    }

    public static int replace(CommandSourceStack source, ServerPlayer player) {
        DestroyerRoleSavedData registry = registry(player);
        if (registry.futureSchema()) return failure(source, "The Destroyer registry uses a newer schema; no downgrade was attempted.");
        if (DestroyerProgressData.get(player).futureSchema()) return failure(source, "The player's Destroyer progress uses a newer schema; no downgrade was attempted.");
        String pool = defaultPool();
        long now = player.m_284548_().m_46467_();
        // registry.replace decides which appointed players are displaced, and its result lists
        // their UUIDs for the loop below.
        DestroyerRoleSavedData.Result result = registry.replace(player.m_20148_(), player.m_36316_().getName(), pool, now);
        if (!result.success()) return failure(source, result.message());
        for (UUID displaced : result.displaced()) {
            // Only displaced players who are currently online are reconciled and told. Offline
            // ones get no update from this method.
            ServerPlayer online = source.m_81377_().m_6846_().m_11259_(displaced);
            if (online != null) {
                DestroyerRoleService.reconcile(online);
                DestroyerRoleService.sync(online, -1, false, "Your Destroyer appointment ended through administrator succession.");
            }
        }
        // The new Destroyer's progress is prepared after the displaced players are handled, using
        // the revision left by replace.
        prepareProgress(player, DestroyerRank.DESTROYER, registry.revision(), now);
        DestroyerRoleService.reconcile(player);
        DestroyerRoleService.sync(player, -1, false, "You were appointed through administrator succession.");
        success(source, player.m_36316_().getName() + " replaced " + result.displaced().size() + " appointed Destroyer(s) in " + pool + ".");
        return 1;
    }

    public static int revoke(CommandSourceStack source, ServerPlayer player) {
        DestroyerRoleSavedData registry = registry(player);
        // Both schema checks share one message here, unlike assign and replace.
        if (registry.futureSchema() || DestroyerProgressData.get(player).futureSchema()) {
            return failure(source, "Newer-schema Destroyer data was preserved; revocation was not applied.");
        }
        // If remove fails, its message is shown and progress stays untouched.
        DestroyerRoleSavedData.Result result = registry.remove(player.m_20148_(), "administrator-revocation");
        if (!result.success()) return failure(source, result.message());
        long now = player.m_284548_().m_46467_();
        // Only energy is cleared; completed training and trials are kept.
        DestroyerProgressData progress = DestroyerProgressData.get(player)
                .energy(0, 0, now)
                .observeRevision(registry.revision());
        DestroyerProgressData.save(player, progress);
        DestroyerRoleService.reconcile(player);
        DestroyerRoleService.sync(player, -1, false, "An administrator revoked your Destroyer role.");
        success(source, "Revoked " + player.m_36316_().getName() + " without deleting completed training records.");
        return 1;
    }

    /**
     * Sets Destruction Energy without touching the rank. The request is clamped to the rank's cap,
     * so with a cap of 500 a request of 800 stores 500 and the command still succeeds.
     */
    public static int energy(CommandSourceStack source, ServerPlayer player, int requested) {
        if (DestroyerProgressData.get(player).futureSchema()) return failure(source, "The player's Destroyer progress uses a newer schema; no downgrade was attempted.");
        DestroyerRank rank = registry(player).assignment(player.m_20148_()).rank();
        int cap = DestroyerRoleService.energyCap(rank);
        // A rank whose cap is zero or less cannot hold energy, so the command fails before writing
        // anything.
        if (cap <= 0) return failure(source, "Destruction Energy requires apprentice or appointed rank.");
        int bounded = Math.max(0, Math.min(cap, requested));
        DestroyerProgressData progress = DestroyerProgressData.get(player)
                .energy(bounded, cap, player.m_284548_().m_46467_());
        DestroyerProgressData.save(player, progress);
        DestroyerRoleService.sync(player, -1, false, "An administrator set Destruction Energy to " + bounded + ".");
        success(source, player.m_36316_().getName() + " now has " + bounded + "/" + cap + " Destruction Energy.");
        return 1;
    }

    /**
     * Rebuilds progress for an administrator assignment. begin tags it with the administrator
     * source and revision, and ranked assignments then get full training and trials. Energy is
     * then filled to the rank's cap before the revision is observed and the record saved.
     */
    private static void prepareProgress(ServerPlayer player, DestroyerRank rank, int revision, long now) {
        DestroyerProgressData progress = DestroyerProgressData.get(player).begin("administrator", revision);
        if (rank == DestroyerRank.APPRENTICE || rank == DestroyerRank.DESTROYER) {
            // Ranked assignments receive full training and all three trials.
            progress = progress.train(now, 100)
                    .complete(DestroyerTrial.CONTROL)
                    .complete(DestroyerTrial.JUDGMENT)
                    .complete(DestroyerTrial.RESTRAINT);
        }
        // Energy is set to full for the new rank, so a promoted player starts at the cap instead
        // of keeping an old value.
        int cap = DestroyerRoleService.energyCap(rank);
        progress = progress.energy(cap, cap, now).observeRevision(revision);
        DestroyerProgressData.save(player, progress);
    }

    private static DestroyerRoleSavedData registry(ServerPlayer player) {
        return DestroyerRoleSavedData.get(player.m_284548_());
    }

    private static V095ServerPolicySnapshot policy() {
        return V095ServerPolicySnapshot.current();
    }

    /**
     * Uses the first configured universe pool, and get(0) throws if the policy lists none.
     */
    private static String defaultPool() {
        return policy().destroyerUniversePools().get(0);
    }

    private static void success(CommandSourceStack source, String message) {
        source.m_288197_(() -> Component.m_237113_(message).m_130940_(ChatFormatting.AQUA), false);
    }

    /**
     * Sends the message in red and returns 0, the result every failed command here passes back.
     */
    private static int failure(CommandSourceStack source, String message) {
        source.m_81352_(Component.m_237113_(message).m_130940_(ChatFormatting.RED));
        return 0;
    }

    private DestroyerAdminService() {
    }
}
