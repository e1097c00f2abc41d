/*
 * Drives the single World Tournament arena in the Overworld. Player commands reserve a site in
 * TournamentSavedData, and the server tick loop turns that reservation into a site survey, a
 * schematic build, periodic repairs and mob clearing. TournamentSavedData holds the shared state:
 * position, built flag, requester, forced flag, pending repair and announcer UUID.
 * TournamentSchematicBuilder owns the running build, repair and removal jobs, so every entry point
 * checks its isBuilding, isRepairing and isRemoving flags before starting another. A saved
 * position with Y of 0 marks a site still to be surveyed, and StructurePlacementSearch is polled
 * each tick until it returns a center or a failure.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.TournamentAnnouncerEntity;
import com.dragonminez.common.init.block.custom.DragonBallBlock;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Schedules, builds, repairs and removes the single global World Tournament arena and its announcer. */
@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WorldTournamentEvents {
    private static final int RARITY = 1500;
    private static final int MIN_DISTANCE = 1_000;
    /**
     * Unit step along X and Z produced by forward; each component is -1, 0 or 1 and the two are
     * never both zero.
     */
    private record VecXZ(int x, int z) {}

    private WorldTournamentEvents() {
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
    }

    /**
     * Handles only the END phase, then advances builder jobs, keeps the announcer and court in
     * repair on fixed tick intervals, and finally turns a pending reservation into a scheduled
     * build.
     */
    @SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        ServerLevel level = event.getServer().m_129783_();
        TournamentSavedData data = TournamentSavedData.get(level);
        BlockPos pos = data.getPosition();
        // While the saved data reports an unstarted natural survey, the whole tick is skipped,
        // including builder progress below.
        if (data.isUnstartedNaturalSurvey()) return;
        // Advances the queued builder job first, so the isBuilding, isRepairing and isRemoving
        // checks below see this tick's state.
        TournamentSchematicBuilder.tick(level);
        // Read once so all three repair branches agree on whether a fight is running during this
        // tick.
        boolean matchActive = SparringMatchService.hasActiveWorldTournamentFight(level);
        // Every 200 ticks a built arena gets an announcer check, plus a court repair with argument
        // 128 unless a fight, a queued full repair or another builder job could overlap it.
        if (data.isBuilt() && pos != null && level.m_46467_() % 200L == 0L) {
            ensureAnnouncer(level, pos);
            if (!matchActive && !data.isRepairPending() && !TournamentSchematicBuilder.isRepairing()
                    && !TournamentSchematicBuilder.isRemoving()) {
                TournamentSchematicBuilder.repairCourt(level, pos, 128);
            }
        }
        // While a fight runs the court repair above is held back, so the announcer pad alone is
        // restored every 10 ticks.
        if (data.isBuilt() && pos != null && matchActive && level.m_46467_() % 10L == 0L) {
            TournamentSchematicBuilder.repairAnnouncerPad(level, pos);
        }
        // A repair requested by queuePostMatchRepair waits until no fight is active and the
        // builder is idle, then runs as one scheduled job.
        if (data.isRepairPending() && pos != null && !matchActive && !TournamentSchematicBuilder.isBuilding()
                && !TournamentSchematicBuilder.isRepairing() && !TournamentSchematicBuilder.isRemoving()) {
            // The completion callback re-reads TournamentSavedData at finish time, clears the
            // repair flag, then restores the pad before ensureAnnouncer looks for a floor on it.
            TournamentSchematicBuilder.scheduleRepair(level, pos, center -> {
                TournamentSavedData.get(level).completeRepair();
                TournamentSchematicBuilder.repairAnnouncerPad(level, center);
                ensureAnnouncer(level, center);
                level.m_7654_().m_6846_().m_240416_(Component.m_237113_(
                        "The World Tournament arena has been fully restored.").m_130940_(ChatFormatting.GOLD), false);
            });
        }
        // Unwanted mobs are cleared from a built arena every 40 ticks.
        if (data.isBuilt() && pos != null && level.m_46467_() % 40L == 0L) {
            SparringMatchService.clearUnwantedTournamentMobs(level);
        }
        // Everything after this line only schedules builds. It stops when there is no position,
        // when the arena is built and needs no stage upgrade, or when a build or removal is
        // running. A built arena that needs an upgrade falls through and is rebuilt.
        if (pos == null || (data.isBuilt() && !data.needsStageUpgrade()) || TournamentSchematicBuilder.isBuilding()
                || TournamentSchematicBuilder.isRemoving()) return;
        BlockPos builtCenter = pos;
        // Only unforced first-time requests still at Y 0 are surveyed; forced placements and stage
        // upgrades build straight at the saved position.
        if (!data.needsStageUpgrade() && !data.isForcedPlacement() && pos.m_123342_() == 0) {
            AutomaticStructureSite.Result site = StructurePlacementSearch.poll(level, pos, false,
                    data.getPlacementRequester() != null);
            // The survey is still running; it is polled again next tick.
            if (site.pending()) return;
            if (site.center() == null) {
                // The requester is read before clearPlacement discards it, so the failure message
                // still reaches the player if they are online.
                java.util.UUID failedRequester = data.getPlacementRequester();
                data.clearPlacement();
                if (failedRequester != null) {
                    ServerPlayer failedPlayer = level.m_7654_().m_6846_().m_11259_(failedRequester);
                    if (failedPlayer != null) failedPlayer.m_213846_(Component.m_237113_(
                            "Placement canceled: " + site.reason() + ". Choose a flatter, clear site.")
                            .m_130940_(ChatFormatting.YELLOW));
                }
                return;
            }
            // The surveyed center replaces the Y-0 request and may lie elsewhere nearby.
            builtCenter = site.center();
        }
        // Broadcast only when no player made the request, so only natural placements are announced
        // server-wide.
        scheduleBuild(level, builtCenter, data.getPlacementRequester() == null);
    }

    /**
     * Unforced form; the site is surveyed before anything is built.
     */
    public static int buildNear(ServerPlayer player) {
        return buildNear(player, false);
    }

    /**
     * Returns 1 when a build or survey was queued and 0 when refused, always telling the player
     * why.
     */
    public static int buildNear(ServerPlayer player, boolean forcePlacement) {
        ServerLevel level = player.m_20194_().m_129783_();
        TournamentSavedData data = TournamentSavedData.get(level);
        // An unstarted natural survey is dropped so the player's request takes its place.
        if (data.isUnstartedNaturalSurvey()) {
            StructurePlacementSearch.cancel(level, false);
            data.clearPlacement();
        }
        // Forced placement is allowed only while the player stands in the Overworld.
        if (forcePlacement && player.m_284548_().m_46472_() != Level.f_46428_) {
            player.m_213846_(Component.m_237113_("Run forced structure placement in the Overworld."));
            return 0;
        }
        // A forced request may replace an unbuilt Y-0 survey, but not a build that has already
        // started.
        if (forcePlacement && data.isScheduled() && !data.isBuilt() && data.getPosition().m_123342_() == 0
                && !TournamentSchematicBuilder.isBuilding()) {
            // A forced placement replaces a pending site survey.
            StructurePlacementSearch.cancel(level, false);
            data.clearPlacement();
        }
        // Any reservation still present here blocks the request: an unbuilt one reports its
        // progress, a built one must be removed first.
        if (data.isScheduled()) {
            if (!data.isBuilt()) {
                player.m_213846_(Component.m_237113_("World Tournament "
                        + (TournamentSchematicBuilder.isBuilding() ? "is building at "
                                : "is surveying/resuming near ")
                        + data.getPosition().m_123344_()
                        + ". Placement continues in the background.").m_130940_(ChatFormatting.GOLD));
                return 0;
            }
            player.m_213846_(Component.m_237113_("World Tournament already exists or is reserved at "
                    + data.getPosition().m_123344_()
                    + ". Remove the existing structure before placing another.").m_130940_(ChatFormatting.YELLOW));
            return 0;
        }
        VecXZ direction = forward(player);
        // The site is 72 blocks ahead in the facing snapped to eight directions. For yaw 0, x
        // rounds to 0 and z to 1, giving +72 Z. For yaw 45 both round to magnitude 1, giving a
        // 72-block diagonal offset.
        int preferredX = player.m_146903_() + direction.x * 72;
        int preferredZ = player.m_146907_() + direction.z * 72;
        // Y 0 marks the request as still to be surveyed, which onServerTick, locate and isInside
        // rely on.
        BlockPos requested = new BlockPos(preferredX, 0, preferredZ);
        // Any running job, including a repair, blocks a new placement even though no reservation
        // exists.
        if (TournamentSchematicBuilder.isBuilding() || TournamentSchematicBuilder.isRepairing()
                || TournamentSchematicBuilder.isRemoving()) {
            player.m_213846_(Component.m_237113_(
                    "A World Tournament build, restoration, or removal is already in progress.").m_130940_(ChatFormatting.YELLOW));
            return 0;
        }
        if (forcePlacement) {
            // A null result means the footprint does not fit the world height or border at this
            // spot.
            BlockPos forced = ForcedStructurePlacement.center(level, requested, false, 2);
            if (forced == null) {
                player.m_213846_(Component.m_237113_("Forced placement does not fit within the world height or border."));
                return 0;
            }
            // The true flag marks the placement as forced, so onServerTick skips the survey and
            // the builder receives data.isForcedPlacement() as true.
            data.scheduleManual(forced, player.m_20148_(), true);
            player.m_213846_(Component.m_237113_("Forced World Tournament build queued at "
                    + forced.m_123344_()
                    + ". Terrain and existing builds in its footprint will be overwritten."
            ).m_130940_(ChatFormatting.GOLD));
            return 1;
        }
        // The Y-0 request is surveyed over later ticks; the method returns as soon as it is
        // queued.
        data.scheduleManual(requested, player.m_20148_());
        player.m_213846_(Component.m_237113_("Surveying a safe World Tournament site near "
                + requested.m_123344_()
                + " (checking nearby alternatives if needed).").m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Cancels an unbuilt reservation at once, or schedules a bounded removal of a built arena.
     * Returns 1 on success and 0 when refused.
     */
    public static int remove(ServerPlayer player) {
        ServerLevel level = player.m_20194_().m_129783_();
        TournamentSavedData data = TournamentSavedData.get(level);
        BlockPos origin = data.getPosition();
        // An unbuilt reservation whose build has not begun is cancelled immediately. One already
        // building falls through and is reported as not built.
        if (origin != null && !data.isBuilt() && !TournamentSchematicBuilder.isBuilding()) {
            StructurePlacementSearch.cancel(level, false);
            data.clearPlacement();
            player.m_213846_(Component.m_237113_("Pending World Tournament placement canceled. "
                    + "You can choose another site.").m_130940_(ChatFormatting.YELLOW));
            return 1;
        }
        if (origin == null || !data.isBuilt()) {
            player.m_213846_(Component.m_237113_("The World Tournament is not currently built.")
                    .m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        if (SparringMatchService.hasActiveWorldTournament(level)) {
            player.m_213846_(Component.m_237113_(
                    "The World Tournament cannot be removed during an active match.").m_130940_(ChatFormatting.RED));
            return 0;
        }
        if (TournamentSchematicBuilder.isBuilding() || TournamentSchematicBuilder.isRepairing()
                || TournamentSchematicBuilder.isRemoving()) {
            player.m_213846_(Component.m_237113_(
                    "A World Tournament build, restoration, or removal is already in progress.")
                    .m_130940_(ChatFormatting.YELLOW));
            return 0;
        }
        // The completion callback looks the requester up by UUID, so the message reaches them only
        // if they are online when removal finishes.
        if (!TournamentSchematicBuilder.scheduleRemoval(level, origin, center -> {
            ServerPlayer caller = level.m_7654_().m_6846_().m_11259_(player.m_20148_());
            if (caller != null) {
                caller.m_213846_(Component.m_237113_("World Tournament removal completed at " + center.m_123344_()
                        + ".").m_130940_(ChatFormatting.GREEN));
            }
        })) {
            player.m_213846_(Component.m_237113_("World Tournament removal could not be started.")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        // Announcers are removed and the placement cleared only after the removal job was
        // accepted; on failure the saved data is left as it was.
        removeOldAnnouncers(level, origin);
        data.clearPlacement();
        player.m_213846_(Component.m_237113_(
                "Bounded World Tournament removal started. Only unchanged schematic blocks will be removed; "
                        + "terrain grading and later edits are preserved.").m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Reports the saved position: built, still surveying (Y 0), or otherwise building.
     */
    public static int locate(ServerPlayer player) {
        TournamentSavedData data = TournamentSavedData.get(player.f_8924_.m_129783_());
        BlockPos pos = data.getPosition();
        if (pos == null) {
            player.m_213846_(Component.m_237113_("The World Tournament has not spawned yet.")
                    .m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        player.m_213846_(Component.m_237113_("World Tournament "
                + (data.isBuilt() ? "at " : pos.m_123342_() == 0 ? "site search near " : "building at ")
                + pos.m_123344_()).m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Hands the center to the schematic builder with a completion callback that marks the arena
     * built, spawns the announcer and announces the result. On refusal it releases the chunk lease
     * and rolls back the reservation.
     */
    private static void scheduleBuild(ServerLevel level, BlockPos center, boolean broadcast) {
        TournamentSavedData data = TournamentSavedData.get(level);
        // Captured now because the callback runs on a later tick, after the saved requester may
        // have changed.
        java.util.UUID requester = data.getPlacementRequester();
        boolean scheduled = TournamentSchematicBuilder.schedule(level, center, origin -> {
            TournamentSavedData saved = TournamentSavedData.get(level);
            // Marked built first, so the steps after it and later ticks see a finished arena.
            saved.markBuilt(origin);
            if (requester != null) {
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(requester);
                if (player != null) {
                    player.m_213846_(Component.m_237113_("World Tournament completed at " + origin.m_123344_())
                            .m_130940_(ChatFormatting.GREEN));
                }
            }
            spawnAnnouncer(level, origin);
            SparringMatchService.clearUnwantedTournamentMobs(level);
            // The creator credit is broadcast only when markCreatorCreditShown returns true.
            if (saved.markCreatorCreditShown()) {
                level.m_7654_().m_6846_().m_240416_(MapCreatorCredits.worldTournament(), false);
            }
            if (broadcast) {
                level.m_7654_().m_6846_().m_240416_(Component.m_237113_(
                        "A World Martial Arts Tournament arena has appeared somewhere in the Overworld!")
                        .m_130940_(ChatFormatting.GOLD), false);
            }
        }, data.isForcedPlacement());
        if (scheduled) {
            // Stores the real build center, which may differ from the Y-0 request after a survey.
            data.markBuildStarted(center);
        } else {
            StructureChunkLease.release(level, false);
            // A refused stage upgrade keeps the arena marked built at center; a refused first
            // build drops the reservation entirely.
            if (data.isBuilt()) data.markBuilt(center);
            else data.clearPlacement();
            if (requester != null) {
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(requester);
                if (player != null) player.m_213846_(Component.m_237113_(
                        "Placement canceled: terrain elevation changed or the saved height is unsafe.")
                        .m_130940_(ChatFormatting.YELLOW));
            }
        }
    }

    /**
     * Creates a fresh announcer on the pad found by findAnnouncerFloor. It gives up before
     * removing anything if the entity cannot be created or the floor position fails the m_143340_
     * check.
     */
    private static void spawnAnnouncer(ServerLevel level, BlockPos origin) {
        TournamentAnnouncerEntity announcer = NoeaEntities.TOURNAMENT_ANNOUNCER.get().m_20615_(level);
        if (announcer == null) return;
        BlockPos floor = findAnnouncerFloor(level, origin);
        if (!level.m_143340_(floor)) return;
        // Existing announcers near the arena are discarded first, so at most one remains.
        removeOldAnnouncers(level, origin);
        // Centered on the floor block and rotated to yaw 180.
        announcer.m_7678_(floor.m_123341_() + 0.5D, floor.m_123342_(), floor.m_123343_() + 0.5D, 180.0F, 0.0F);
        announcer.m_6593_(Component.m_237113_("Announcer").m_130940_(ChatFormatting.GOLD));
        announcer.m_20340_(true);
        announcer.m_21557_(true);
        announcer.m_20331_(true);
        announcer.m_21530_();
        // The tag is what the damage, death and interaction handlers and the scans test, so it
        // must be set before the entity is added.
        announcer.m_20049_("noeabosses.tournament_announcer");
        // The UUID is saved only when the level accepted the entity.
        if (level.m_7967_(announcer)) {
            TournamentSavedData.get(level).setAnnouncerUuid(announcer.m_20148_());
        }
    }

    /**
     * Keeps exactly one live announcer. If the saved UUID still resolves to a live entity nothing
     * changes. Otherwise it scans 140 blocks around the origin and spawns a new announcer when
     * none is found.
     */
    private static void ensureAnnouncer(ServerLevel level, BlockPos origin) {
        BlockPos pad = findAnnouncerFloor(level, origin);
        if (!level.m_143340_(pad)) return;
        TournamentSavedData data = TournamentSavedData.get(level);
        if (data.getAnnouncerUuid() != null) {
            Entity current = level.m_8791_(data.getAnnouncerUuid());
            if (current != null && current.m_6084_()) return;
        }
        net.minecraft.world.phys.AABB scan = new net.minecraft.world.phys.AABB(origin).m_82400_(140.0D);
        java.util.List<Entity> announcers = level.m_6249_((Entity) null, scan, entity -> entity.m_6084_()
                && (entity instanceof TournamentAnnouncerEntity
                        || entity.m_19880_().contains("noeabosses.tournament_announcer")));
        if (announcers.isEmpty()) {
            spawnAnnouncer(level, origin);
            return;
        }
        // Keep the announcer closest to the pad and discard any duplicates.
        announcers.sort(java.util.Comparator.comparingDouble(entity ->
                entity.m_20275_(pad.m_123341_() + 0.5D, pad.m_123342_(), pad.m_123343_() + 0.5D)));
        Entity primary = announcers.get(0);
        data.setAnnouncerUuid(primary.m_20148_());
        primary.m_20049_("noeabosses.tournament_announcer");
        primary.m_6593_(Component.m_237113_("Announcer").m_130940_(ChatFormatting.GOLD));
        primary.m_20340_(true);
        for (int index = 1; index < announcers.size(); index++) announcers.get(index).m_146870_();
    }

    /**
     * Discards every announcer, by class or tag, within 140 blocks of the origin, including ones
     * that are not alive.
     */
    private static void removeOldAnnouncers(ServerLevel level, BlockPos origin) {
        level.m_6249_((Entity) null, new net.minecraft.world.phys.AABB(origin).m_82400_(140.0D),
                        entity -> entity instanceof TournamentAnnouncerEntity
                                || entity.m_19880_().contains("noeabosses.tournament_announcer"))
                .forEach(Entity::m_146870_);
    }

    /**
     * Anchored 17 blocks along +X from the court center. Radius 0 checks only the anchor column;
     * radius r checks only the ring where |x| or |z| equals r, so r = 1 visits 8 columns. The
     * result depends on the blocks currently in the level, so callers may get a different pad
     * after edits.
     */
    private static BlockPos findAnnouncerFloor(ServerLevel level, BlockPos origin) {
        BlockPos court = TournamentSchematicBuilder.courtCenter(origin);
        BlockPos anchor = court.m_7918_(17, 0, 0);
        // Search rings of growing radius for a solid block with two free blocks above it.
        for (int radius = 0; radius <= 8; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (radius > 0 && Math.abs(x) != radius && Math.abs(z) != radius) continue;
                    // Each column is scanned from origin Y + 12 down to origin Y - 2, so the
                    // highest free spot in the column wins.
                    for (int y = origin.m_123342_() + 12; y >= origin.m_123342_() - 2; y--) {
                        BlockPos start = new BlockPos(anchor.m_123341_() + x, y, anchor.m_123343_() + z);
                        if (!level.m_8055_(start.m_7495_()).m_60795_()
                                && level.m_8055_(start).m_60795_()
                                && level.m_8055_(start.m_7494_()).m_60795_()) {
                            return start;
                        }
                    }
                }
            }
        }
        // If no column within radius 8 qualifies, the fight floor is used instead.
        return TournamentSchematicBuilder.findFightFloor(level, origin);
    }

    /**
     * Runs at the highest priority so the announcer takes no damage; any entity carrying the tag
     * is protected and healed to full health.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void protectAnnouncer(net.minecraftforge.event.entity.living.LivingDamageEvent event) {
        if (event.getEntity().m_19880_().contains("noeabosses.tournament_announcer")) {
            event.setCanceled(true);
            event.getEntity().m_21153_(event.getEntity().m_21233_());
        }
    }

    /**
     * Cancels the death of any tagged entity and refills its health.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void preventAnnouncerDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        if (event.getEntity().m_19880_().contains("noeabosses.tournament_announcer")) {
            event.setCanceled(true);
            event.getEntity().m_21153_(event.getEntity().m_21233_());
        }
    }

    /**
     * Replaces normal interaction with a tagged entity; on the server it opens the sparring screen
     * in tournament mode for that entity's id.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void onAnnouncerInteraction(net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract event) {
        if (!event.getTarget().m_19880_().contains("noeabosses.tournament_announcer")) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().f_46443_));
        if (event.getEntity() instanceof ServerPlayer player) {
            SparringNetwork.open(player, event.getTarget().m_19879_(), "tournament", true);
        }
    }

    /**
     * True when pos lies in the 7 by 7 column around the pad, from pad Y - 2 up to pad Y. With the
     * pad at (100, 64, 50), (103, 62, 47) is inside but (104, 64, 50) is not.
     */
    public static boolean isAnnouncerLandingPad(ServerLevel level, BlockPos pos) {
        if (level.m_46472_() != Level.f_46428_) return false;
        BlockPos origin = TournamentSavedData.get(level).getPosition();
        if (origin == null) return false;
        BlockPos pad = findAnnouncerFloor(level, origin);
        return Math.abs(pos.m_123341_() - pad.m_123341_()) <= 3
                && Math.abs(pos.m_123343_() - pad.m_123343_()) <= 3
                && pos.m_123342_() >= pad.m_123342_() - 2 && pos.m_123342_() <= pad.m_123342_();
    }

    /**
     * Called after a match; only a built Overworld arena is repaired.
     */
    public static void queuePostMatchRepair(ServerLevel level) {
        if (level.m_46472_() != Level.f_46428_) return;
        TournamentSavedData data = TournamentSavedData.get(level);
        BlockPos origin = data.getPosition();
        if (!data.isBuilt() || origin == null) return;
        // Restore the announcer pad immediately; the rest of the arena is repaired on a later tick.
        TournamentSchematicBuilder.repairAnnouncerPad(level, origin);
        data.requestRepair();
    }

    /**
     * Tests whether pos lies in the arena's footprint box, from origin Y - 3 up to but not
     * including origin Y plus height().
     */
    public static boolean isInside(ServerLevel level, BlockPos pos) {
        if (level.m_46472_() != Level.f_46428_) return false;
        BlockPos origin = TournamentSavedData.get(level).getPosition();
        // An unforced, unbuilt Y-0 site has no real height yet and counts as outside. Forced or
        // built arenas are tested even when their Y is 0.
        if (origin == null || origin.m_123342_() == 0
                && !TournamentSavedData.get(level).isForcedPlacement()
                && !TournamentSavedData.get(level).isBuilt()) return false;
        return Math.abs(pos.m_123341_() - origin.m_123341_()) <= TournamentSchematicBuilder.halfWidth()
                && Math.abs(pos.m_123343_() - origin.m_123343_()) <= TournamentSchematicBuilder.halfLength()
                && pos.m_123342_() >= origin.m_123342_() - 3
                && pos.m_123342_() < origin.m_123342_() + TournamentSchematicBuilder.height();
    }

    public static boolean isDragonBall(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60734_() instanceof DragonBallBlock;
    }

    /**
     * Returns null when no position is saved; an unbuilt reservation still yields a floor search
     * at its position.
     */
    public static BlockPos getFightFloor(ServerLevel level) {
        BlockPos origin = TournamentSavedData.get(level).getPosition();
        return origin == null ? null : TournamentSchematicBuilder.findFightFloor(level, origin);
    }

    /**
     * Rounds the yaw-based direction to the nearest of eight directions.
     */
    private static VecXZ forward(ServerPlayer player) {
        double yaw = Math.toRadians(player.m_146908_());
        int x = (int) Math.round(-Math.sin(yaw));
        int z = (int) Math.round(Math.cos(yaw));
        // Fallback so the step is never zero.
        if (x == 0 && z == 0) z = 1;
        return new VecXZ(x, z);
    }

    private static long mix(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        return value ^ value >>> 33;
    }
}
