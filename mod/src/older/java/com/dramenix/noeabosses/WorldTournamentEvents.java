/*
 * Runs the life cycle of a single tournament arena whose state lives in TournamentSavedData. A
 * site is reserved in one of two ways: a chunk load far from spawn can pick one with a
 * deterministic hash, or a player command can reserve one ahead of the player. The server tick
 * then polls StructurePlacementSearch while the saved height is 0 and passes the chosen center to
 * TournamentSchematicBuilder. Once the arena is built, the tick keeps one tagged announcer alive,
 * runs timed and post-match repairs and clears mobs, checking the builder's busy flags before most
 * builder calls. Other handlers make the tagged announcer unkillable and turn clicks on it into
 * the sparring screen.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.TournamentAnnouncerEntity;
import com.dragonminez.common.init.block.custom.DragonBallBlock;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WorldTournamentEvents {
    /**
     * Modulus for the chunk hash: a chunk qualifies only when the mixed hash is divisible by 1500,
     * so about one chunk in 1500 past the distance limit reserves a site.
     */
    private static final int RARITY = 1500;
    /**
     * Minimum distance from the spawn position, compared squared in onChunkLoad so no square root
     * is needed.
     */
    private static final int MIN_DISTANCE = 1000;

    /**
     * All members are static event handlers or helpers, so the class is never instantiated.
     */
    private WorldTournamentEvents() {
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only the level equal to Level.f_46428_ can host the arena; every other level and
        // client-side loads are ignored.
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) {
            return;
        }
        // While a removal is running, the placement has already been cleared in remove, so without
        // this check a chunk load could reserve a new site mid-removal.
        if (TournamentSchematicBuilder.isRemoving()) {
            return;
        }

        // Only one site exists at a time: once any placement is scheduled or built, later chunk
        // loads do nothing.
        TournamentSavedData data = TournamentSavedData.get(level);
        if (data.isScheduled()) {
            return;
        }

        ChunkPos chunk = event.getChunk().m_7697_();
        int x = chunk.m_151390_();
        int z = chunk.m_151393_();
        BlockPos spawn = level.m_220360_();
        // The differences are widened to long before squaring. For example, dx = 600 and dz = 800
        // give 1,000,000, which is not below 1000 * 1000, so that chunk passes; dx = 600 and dz =
        // 799 does not.
        long dx = x - spawn.m_123341_();
        long dz = z - spawn.m_123343_();
        if (dx * dx + dz * dz < MIN_DISTANCE * MIN_DISTANCE) {
            return;
        }

        // The multiplications bind tighter than the xors, so each coordinate is scaled before
        // being folded into level.m_7328_(). For a fixed value of that call, the same chunk yields
        // the same hash on every load.
        long hash = mix(level.m_7328_() ^ chunk.f_45578_ * 341873128712L ^ chunk.f_45579_ * 132897987541L);
        // floorMod keeps the remainder in 0..1499 even when the mixed hash is negative, which
        // plain % would not.
        if (Math.floorMod(hash, RARITY) != 0L) {
            return;
        }

        // Height 0 marks the site as unsurveyed, and onServerTick picks it up from there.
        data.schedule(new BlockPos(x, 0, z));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each step below runs once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        ServerLevel level = event.getServer().m_129783_();
        TournamentSchematicBuilder.tick(level);

        TournamentSavedData data = TournamentSavedData.get(level);
        BlockPos scheduled = data.getPosition();
        boolean activeMatch = SparringMatchService.hasActiveWorldTournamentFight(level);

        // Every 200 ticks of level.m_46467_() the announcer is checked. A court repair is started
        // only when no fight, pending repair, repair or removal is in progress.
        if (data.isBuilt() && scheduled != null && level.m_46467_() % 200L == 0L) {
            ensureAnnouncer(level, scheduled);
            if (!activeMatch && !data.isRepairPending()
                    && !TournamentSchematicBuilder.isRepairing()
                    && !TournamentSchematicBuilder.isRemoving()) {
                TournamentSchematicBuilder.repairCourt(level, scheduled, 128);
            }
        }

        // During an active fight only the announcer pad is restored, every 10 ticks, so the full
        // court rebuild never runs under the fighters.
        if (data.isBuilt() && scheduled != null
                && activeMatch && level.m_46467_() % 10L == 0L) {
            TournamentSchematicBuilder.repairAnnouncerPad(level, scheduled);
        }

        // A repair requested by queuePostMatchRepair waits here until the fight has ended and the
        // builder is idle. The callback then clears the pending flag, so the repair is not
        // scheduled twice.
        if (data.isRepairPending() && scheduled != null && !activeMatch
                && !TournamentSchematicBuilder.isBuilding()
                && !TournamentSchematicBuilder.isRepairing()
                && !TournamentSchematicBuilder.isRemoving()) {
            TournamentSchematicBuilder.scheduleRepair(level, scheduled, repairedCenter -> {
                TournamentSavedData.get(level).completeRepair();
                TournamentSchematicBuilder.repairAnnouncerPad(level, repairedCenter);
                ensureAnnouncer(level, repairedCenter);
                level.m_7654_().m_6846_().m_240416_(Component.m_237113_(
                                "The World Tournament arena has been fully restored.").m_130940_(ChatFormatting.GOLD),
                        false);
            });
        }

        // Periodically clear unwanted mobs from the arena.
        if (data.isBuilt() && scheduled != null && level.m_46467_() % 40L == 0L) {
            SparringMatchService.clearUnwantedTournamentMobs(level);
        }

        // The build path continues only when a site exists, the builder is idle, and the arena is
        // either unbuilt or flagged for a stage upgrade.
        if (scheduled == null
                || (data.isBuilt() && !data.needsStageUpgrade())
                || TournamentSchematicBuilder.isBuilding()
                || TournamentSchematicBuilder.isRemoving()) {
            return;
        }

        BlockPos center = scheduled;
        // A stage upgrade reuses the saved center as is and skips the survey. The last argument
        // tells the search whether a player requested this placement.
        if (!data.needsStageUpgrade() && scheduled.m_123342_() == 0) {
            // A height of 0 marks a site that still has to be surveyed.
            AutomaticStructureSite.Result site = StructurePlacementSearch.poll(
                    level,
                    scheduled,
                    false,
                    data.getPlacementRequester() != null);
            // The search can take several ticks; pending results are polled again on the next
            // tick.
            if (site.pending()) {
                return;
            }
            // A null center means no usable site was found. The reservation is dropped so chunk
            // loads may pick a new one, and the requester, if still online, is told the reason.
            if (site.center() == null) {
                UUID requester = data.getPlacementRequester();
                data.clearPlacement();
                if (requester != null) {
                    ServerPlayer player = level.m_7654_().m_6846_().m_11259_(requester);
                    if (player != null) {
                        player.m_213846_(Component.m_237113_("Placement canceled: " + site.reason()
                                        + ". Choose a flatter, clear site.")
                                .m_130940_(ChatFormatting.YELLOW));
                    }
                }
                return;
            }
            center = site.center();
        }

        // Player-requested placements remain local. Automatic discovery keeps its server-wide announcement.
        scheduleBuild(level, center, data.getPlacementRequester() == null);
    }

    /**
     * Returns 1 on success and 0 on refusal. It only reserves a site; the survey and build happen
     * later in onServerTick.
     */
    public static int buildNear(ServerPlayer player) {
        ServerLevel level = player.m_20194_().m_129783_();
        TournamentSavedData existing = TournamentSavedData.get(level);
        if (existing.isScheduled()) {
            player.m_213846_(Component.m_237113_("World Tournament already exists or is reserved at "
                            + existing.getPosition().m_123344_()
                            + ". Remove the existing structure before placing another.")
                    .m_130940_(ChatFormatting.YELLOW));
            return 0;
        }
        // The offset is 72 along each axis of the direction step. For example, a step of (-1, 0)
        // puts the center 72 blocks toward negative x, and a diagonal step of (-1, 1) offsets both
        // x and z by 72.
        VecXZ forward = forward(player);
        int x = player.m_146903_() + forward.x * 72;
        int z = player.m_146907_() + forward.z * 72;
        // Height 0 sends the tick into the survey branch, and the player's UUID is stored as
        // requester so the result messages reach them.
        BlockPos center = new BlockPos(x, 0, z);
        if (TournamentSchematicBuilder.isBuilding() || TournamentSchematicBuilder.isRepairing()
                || TournamentSchematicBuilder.isRemoving()) {
            player.m_213846_(Component.m_237113_("A World Tournament build, restoration, or removal is already in progress.")
                    .m_130940_(ChatFormatting.YELLOW));
            return 0;
        }
        TournamentSavedData.get(level).scheduleManual(center, player.m_20148_());
        player.m_213846_(Component.m_237113_("Surveying a safe World Tournament site near "
                        + center.m_123344_() + " (checking nearby alternatives if needed).")
                .m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Refuses unless the arena is built, no tournament match is active and the builder is idle;
     * returns 1 only when removal was actually scheduled.
     */
    public static int remove(ServerPlayer player) {
        ServerLevel level = player.m_20194_().m_129783_();
        TournamentSavedData data = TournamentSavedData.get(level);
        BlockPos center = data.getPosition();
        if (center == null || !data.isBuilt()) {
            player.m_213846_(Component.m_237113_("The World Tournament is not currently built.")
                    .m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        if (SparringMatchService.hasActiveWorldTournament(level)) {
            player.m_213846_(Component.m_237113_("The World Tournament cannot be removed during an active match.")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        if (TournamentSchematicBuilder.isBuilding() || TournamentSchematicBuilder.isRepairing()
                || TournamentSchematicBuilder.isRemoving()) {
            player.m_213846_(Component.m_237113_("A World Tournament build, restoration, or removal is already in progress.")
                    .m_130940_(ChatFormatting.YELLOW));
            return 0;
        }
        boolean scheduled = TournamentSchematicBuilder.scheduleRemoval(level, center, removedCenter -> {
            // The player is looked up again by UUID when removal finishes, because they may have
            // logged out or reconnected in the meantime.
            ServerPlayer online = level.m_7654_().m_6846_().m_11259_(player.m_20148_());
            if (online != null) {
                online.m_213846_(Component.m_237113_("World Tournament removal completed at "
                                + removedCenter.m_123344_() + ".")
                        .m_130940_(ChatFormatting.GREEN));
            }
        });
        if (!scheduled) {
            player.m_213846_(Component.m_237113_("World Tournament removal could not be started.")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        // Announcers are cleared and the placement dropped as soon as removal starts, not when it
        // finishes; onChunkLoad checks isRemoving so no new site is reserved in between.
        removeOldAnnouncers(level, center);
        data.clearPlacement();
        player.m_213846_(Component.m_237113_("Bounded World Tournament removal started. Only unchanged schematic blocks will be removed; terrain grading and later edits are preserved.")
                .m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    public static int locate(ServerPlayer player) {
        TournamentSavedData data = TournamentSavedData.get(player.f_8924_.m_129783_());
        BlockPos position = data.getPosition();
        if (position == null) {
            player.m_213846_(Component.m_237113_("The World Tournament has not spawned yet.")
                    .m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        player.m_213846_(Component.m_237113_("World Tournament "
                        + (data.isBuilt() ? "at "
                        : position.m_123342_() == 0 ? "site search near " : "building at ")
                        + position.m_123344_())
                .m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Hands the center to the builder. announceGlobally decides whether completion is broadcast to
     * all players.
     */
    private static void scheduleBuild(ServerLevel level, BlockPos center, boolean announceGlobally) {
        TournamentSavedData data = TournamentSavedData.get(level);
        // The requester is read before scheduling so the completion callback can still message
        // them even if the saved data changes later.
        UUID requester = data.getPlacementRequester();
        boolean accepted = TournamentSchematicBuilder.schedule(level, center, builtCenter -> {
            TournamentSavedData saved = TournamentSavedData.get(level);
            saved.markBuilt(builtCenter);
            if (requester != null) {
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(requester);
                if (player != null) {
                    player.m_213846_(Component.m_237113_("World Tournament completed at " + builtCenter.m_123344_())
                            .m_130940_(ChatFormatting.GREEN));
                }
            }
            spawnAnnouncer(level, builtCenter);
            SparringMatchService.clearUnwantedTournamentMobs(level);
            // The creator credit is broadcast only when markCreatorCreditShown returns true.
            if (saved.markCreatorCreditShown()) {
                level.m_7654_().m_6846_().m_240416_(MapCreatorCredits.worldTournament(), false);
            }
            if (announceGlobally) {
                level.m_7654_().m_6846_()
                        .m_240416_(Component.m_237113_("A World Martial Arts Tournament arena has appeared somewhere in the Overworld!").m_130940_(ChatFormatting.GOLD), false);
            }
        });
        if (accepted) {
            data.markBuildStarted(center);
        } else {
            // The build was refused, so release the chunk leases held for it.
            StructureChunkLease.release(level, false);
            // Keep the built marker if the arena already stands; otherwise drop the placement.
            if (data.isBuilt()) {
                // Rewriting the built marker keeps a standing arena recorded after a refused stage
                // upgrade.
                data.markBuilt(center);
            } else {
                data.clearPlacement();
            }
            if (requester != null) {
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(requester);
                if (player != null) {
                    player.m_213846_(Component.m_237113_(
                                    "Placement canceled: terrain elevation changed or the saved height is unsafe.")
                            .m_130940_(ChatFormatting.YELLOW));
                }
            }
        }
    }

    /**
     * Spawns a fresh announcer on the floor next to the court. If level.m_143340_ rejects the
     * spot, the entity is dropped without being added.
     */
    private static void spawnAnnouncer(ServerLevel level, BlockPos center) {
        TournamentAnnouncerEntity announcer = NoeaEntities.TOURNAMENT_ANNOUNCER.get().m_20615_(level);
        if (announcer == null) return;
        BlockPos position = findAnnouncerFloor(level, center);
        if (!level.m_143340_(position)) {
            return;
        }
        // Existing tagged announcers near the center are discarded first, so at most one remains
        // after a successful spawn.
        removeOldAnnouncers(level, center);
        announcer.m_7678_(position.m_123341_() + 0.5, position.m_123342_(),
                position.m_123343_() + 0.5, 180.0F, 0.0F);
        announcer.m_6593_(Component.m_237113_("Announcer").m_130940_(ChatFormatting.GOLD));
        announcer.m_20340_(true);
        announcer.m_21557_(true);
        announcer.m_20331_(true);
        announcer.m_21530_();
        // The tag is what protectAnnouncer, preventAnnouncerDeath and onAnnouncerInteraction test
        // for, so an announcer without it gets no protection and no menu.
        announcer.m_20049_("noeabosses.tournament_announcer");
        // The UUID is saved only if the level accepted the entity, so ensureAnnouncer never chases
        // an entity that was never added.
        if (level.m_7967_(announcer)) {
            TournamentSavedData.get(level).setAnnouncerUuid(announcer.m_20148_());
        }
    }

    /**
     * Keeps exactly one announcer. The stored UUID is tried first; failing that, live announcers
     * within 140 blocks are searched, and a new one is spawned only if none exist.
     */
    private static void ensureAnnouncer(ServerLevel level, BlockPos center) {
        BlockPos expected = findAnnouncerFloor(level, center);
        if (!level.m_143340_(expected)) {
            return;
        }
        TournamentSavedData data = TournamentSavedData.get(level);
        if (data.getAnnouncerUuid() != null) {
            Entity stored = level.m_8791_(data.getAnnouncerUuid());
            if (stored != null && stored.m_6084_()) return;
        }

        List<Entity> present = level.m_6249_((Entity) null, new AABB(center).m_82400_(140.0),
                entity -> entity.m_6084_()
                        && (entity instanceof TournamentAnnouncerEntity
                        || entity.m_19880_().contains("noeabosses.tournament_announcer")));
        if (present.isEmpty()) {
            spawnAnnouncer(level, center);
            return;
        }

        // Candidates are sorted by squared distance to the expected floor. For example, with one
        // announcer 3 blocks away and another 50 away, the near one becomes canonical and the far
        // one is discarded.
        present.sort(Comparator.comparingDouble(entity -> entity.m_20275_(
                expected.m_123341_() + 0.5, expected.m_123342_(), expected.m_123343_() + 0.5)));
        Entity canonical = present.get(0);
        // The survivor is re-tagged and renamed, so an entity matched only by its class also gets
        // the tag the event handlers rely on.
        data.setAnnouncerUuid(canonical.m_20148_());
        canonical.m_20049_("noeabosses.tournament_announcer");
        canonical.m_6593_(Component.m_237113_("Announcer").m_130940_(ChatFormatting.GOLD));
        canonical.m_20340_(true);
        for (int index = 1; index < present.size(); index++) present.get(index).m_146870_();
    }

    /**
     * Unlike ensureAnnouncer, this matches entities whether or not they are alive.
     */
    private static void removeOldAnnouncers(ServerLevel level, BlockPos center) {
        level.m_6249_((Entity) null, new AABB(center).m_82400_(140.0),
                        entity -> entity instanceof TournamentAnnouncerEntity
                                || entity.m_19880_().contains("noeabosses.tournament_announcer"))
                .forEach(Entity::m_146870_);
    }

    /**
     * Searches near a point 17 blocks along x from the court center for a block whose state fails
     * m_60795_ with two blocks above it that pass it. Columns are tried in square rings of radius
     * 0 to 8, and each column is scanned from center height + 12 down to center height - 2.
     */
    private static BlockPos findAnnouncerFloor(ServerLevel level, BlockPos center) {
        BlockPos target = TournamentSchematicBuilder.courtCenter(center).m_7918_(17, 0, 0);
        for (int radius = 0; radius <= 8; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Only the outer ring of each radius is visited, because inner cells were
                    // already checked at smaller radii. For example, radius 2 covers the 16 cells
                    // of a 5x5 square minus its 3x3 core.
                    if (radius > 0 && Math.abs(x) != radius && Math.abs(z) != radius) continue;
                    for (int y = center.m_123342_() + 12; y >= center.m_123342_() - 2; y--) {
                        BlockPos feet = new BlockPos(target.m_123341_() + x, y, target.m_123343_() + z);
                        if (!level.m_8055_(feet.m_7495_()).m_60795_()
                                && level.m_8055_(feet).m_60795_()
                                && level.m_8055_(feet.m_7494_()).m_60795_()) {
                            return feet;
                        }
                    }
                }
            }
        }
        // When no spot passes within the 17x17 area, the builder's fight floor is used instead.
        return TournamentSchematicBuilder.findFightFloor(level, center);
    }

    /**
     * HIGHEST priority cancels the damage before listeners at lower priority see it, and health is
     * reset to m_21233_ in case it already dropped.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectAnnouncer(LivingDamageEvent event) {
        if (!event.getEntity().m_19880_().contains("noeabosses.tournament_announcer")) return;
        event.setCanceled(true);
        event.getEntity().m_21153_(event.getEntity().m_21233_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventAnnouncerDeath(LivingDeathEvent event) {
        if (!event.getEntity().m_19880_().contains("noeabosses.tournament_announcer")) return;
        event.setCanceled(true);
        event.getEntity().m_21153_(event.getEntity().m_21233_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAnnouncerInteraction(PlayerInteractEvent.EntityInteract event) {
        if (!event.getTarget().m_19880_().contains("noeabosses.tournament_announcer")) return;
        event.setCanceled(true);
        // The result depends on the event level's f_46443_ flag; the sparring screen opens only
        // for a server-side player, with the "tournament" mode and the announcer's entity id.
        event.setCancellationResult(InteractionResult.m_19078_(
                event.getLevel().f_46443_));
        if (event.getEntity() instanceof ServerPlayer player) {
            SparringNetwork.open(player, event.getTarget().m_19879_(), "tournament", true);
        }
    }

    /**
     * Marks a box 7x7 wide, from two blocks below the announcer floor up to the floor level. For
     * example, with the floor at (100, 65, 200), position (103, 63, 197) is inside and (104, 65,
     * 200) is not. Each call reruns the floor search.
     */
    public static boolean isAnnouncerLandingPad(ServerLevel level, BlockPos pos) {
        if (level.m_46472_() != Level.f_46428_) {
            return false;
        }
        BlockPos center = TournamentSavedData.get(level).getPosition();
        if (center == null) {
            return false;
        }
        BlockPos feet = findAnnouncerFloor(level, center);
        return Math.abs(pos.m_123341_() - feet.m_123341_()) <= 3
                && Math.abs(pos.m_123343_() - feet.m_123343_()) <= 3
                && pos.m_123342_() >= feet.m_123342_() - 2
                && pos.m_123342_() <= feet.m_123342_();
    }

    /**
     * Only the pad is restored immediately. The full arena repair is left to onServerTick, which
     * starts it once no fight is active.
     */
    public static void queuePostMatchRepair(ServerLevel level) {
        if (level.m_46472_() != Level.f_46428_) {
            return;
        }
        TournamentSavedData data = TournamentSavedData.get(level);
        BlockPos center = data.getPosition();
        if (!data.isBuilt() || center == null) {
            return;
        }
        // Restore the announcer pad now; the full arena repair runs once no match is active.
        TournamentSchematicBuilder.repairAnnouncerPad(level, center);
        data.requestRepair();
    }

    /**
     * Tests a box of halfWidth on x and halfLength on z around the saved position, from 3 below to
     * 40 above its height. It uses the saved position even before the arena is built, when that
     * height may still be 0.
     */
    public static boolean isInside(ServerLevel level, BlockPos pos) {
        if (level.m_46472_() != Level.f_46428_) {
            return false;
        }
        BlockPos center = TournamentSavedData.get(level).getPosition();
        return center != null
                && Math.abs(pos.m_123341_() - center.m_123341_())
                <= TournamentSchematicBuilder.halfWidth()
                && Math.abs(pos.m_123343_() - center.m_123343_())
                <= TournamentSchematicBuilder.halfLength()
                && pos.m_123342_() >= center.m_123342_() - 3
                && pos.m_123342_() <= center.m_123342_() + 40;
    }

    public static boolean isDragonBall(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60734_() instanceof DragonBallBlock;
    }

    /**
     * Returns null when no site is saved; otherwise the builder derives the floor from the saved
     * center.
     */
    public static BlockPos getFightFloor(ServerLevel level) {
        BlockPos center = TournamentSavedData.get(level).getPosition();
        return center == null ? null : TournamentSchematicBuilder.findFightFloor(level, center);
    }

    /**
     * Converts player.m_146908_(), read in degrees, to a step of -1, 0 or 1 on each axis by
     * rounding -sin and cos. Angles near a diagonal give steps on both axes.
     */
    private static VecXZ forward(ServerPlayer player) {
        double yaw = Math.toRadians(player.m_146908_());
        int x = (int) Math.round(-Math.sin(yaw));
        int z = (int) Math.round(Math.cos(yaw));
        if (x == 0 && z == 0) {
            z = 1;
        }
        return new VecXZ(x, z);
    }

    /**
     * Spreads the bits of the combined seed and coordinates through xor-shifts and
     * multiplications, so nearby chunks produce unrelated remainders in the rarity check.
     */
    private static long mix(long value) {
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        value *= -4265267296055464877L;
        return value ^ (value >>> 33);
    }

    /**
     * Holds the direction step from forward; each component is -1, 0 or 1.
     */
    private record VecXZ(int x, int z) {
    }
}
