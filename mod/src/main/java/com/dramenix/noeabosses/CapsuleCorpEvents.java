/*
 * Reserves, builds, guards and removes one Capsule Corp structure on the server, through Forge
 * event handlers and methods that player commands call. A chunk load runs a seeded per-chunk roll
 * that can reserve a site in CapsuleCorpSavedData. On each server tick,
 * CapsuleCorpSchematicBuilder advances, a reservation still at Y 0 is resolved through
 * StructurePlacementSearch, and the resulting center goes to scheduleBuild. The build callback
 * from scheduleBuild marks the data built and spawns the two tagged NPCs. After that, every 200
 * ticks the NPCs are re-checked and blocks are repaired, while the break, place and explosion
 * handlers keep blocks inside the protected box unchanged. The saved data and the builder's
 * isBuilding/isRemoving flags are the shared state that decides whether building or removal may
 * start.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.FormDesignerEntity;
import com.dramenix.noeabosses.entity.FusionExpertBulmaEntity;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CapsuleCorpEvents {
    /**
     * Only chunks whose mixed hash floorMods to zero by this value reserve a site, so roughly one
     * in 1500 eligible chunks qualifies.
     */
    private static final int RARITY = 1500;
    /**
     * Minimum horizontal distance in blocks from worldSpawn; it is compared squared as a long, so
     * the threshold is 1000 * 1000 = 1,000,000.
     */
    private static final int MIN_DISTANCE = 1000;
    /**
     * Minimum horizontal gap to the saved tournament center; squared this is 102,400.
     */
    private static final int MIN_TOURNAMENT_SEPARATION = 320;
    /**
     * XORed into the seeded hash input before mixing, so changing it changes which chunks win the
     * roll in every world.
     */
    private static final long HASH_SALT = 4846242992870933836L;
    /**
     * Added to each Bulma spawned here; ensureBulma and removeOldBulmas only act on Bulma entities
     * that carry this tag.
     */
    public static final String BULMA_TAG = "NoeaCapsuleCorpFusionExpert";
    /**
     * Added to each form designer spawned here; the designer searches and removals only act on
     * entities that carry this tag.
     */
    public static final String FORM_DESIGNER_TAG = "NoeaCapsuleCorpFormDesigner";

    /**
     * Holds only static handlers and helpers, so it is never instantiated.
     */
    private CapsuleCorpEvents() {
    }

    /**
     * Decides for each newly loaded chunk whether it reserves the automatic site. The reservation
     * only stores a position with Y 0; onServerTick surveys and builds there later. Example: a
     * chunk 900 blocks east and 500 south of spawn gives 810,000 + 250,000 = 1,060,000, which is
     * at least 1,000,000, so it passes the distance check.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only a ServerLevel equal to Level.f_46428_ rolls; every other level is ignored.
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) return;
        // No rolls while a removal runs, so a new site cannot be reserved before the old blocks
        // are gone, even though remove clears the saved position at once.
        if (CapsuleCorpSchematicBuilder.isRemoving()) return;
        CapsuleCorpSavedData data = CapsuleCorpSavedData.get(level);
        // Once any position is stored, whether built, building or still being surveyed, no other
        // chunk can claim a site.
        if (data.isScheduled()) return;
        ChunkPos chunk = event.getChunk().m_7697_();
        int blockX = chunk.m_151390_();
        int blockZ = chunk.m_151393_();
        BlockPos worldSpawn = level.m_220360_();
        // The differences are widened to long before squaring, so distant coordinates do not
        // overflow int.
        long spawnDx = blockX - worldSpawn.m_123341_();
        long spawnDz = blockZ - worldSpawn.m_123343_();
        if (spawnDx * spawnDx + spawnDz * spawnDz < (long) MIN_DISTANCE * MIN_DISTANCE) return;
        // A null tournament position skips this check, leaving only the spawn distance.
        BlockPos tournamentCenter = TournamentSavedData.get(level).getPosition();
        if (tournamentCenter != null
                && horizontalDistanceSqr(tournamentCenter, new BlockPos(blockX, 0, blockZ))
                < (long) MIN_TOURNAMENT_SEPARATION * MIN_TOURNAMENT_SEPARATION) {
            return;
        }
        // Deterministic per-chunk roll derived from the world seed
        long value = mix(level.m_7328_() ^ HASH_SALT
                ^ ((long) chunk.f_45578_ * 341873128712L)
                ^ ((long) chunk.f_45579_ * 132897987541L));
        // floorMod keeps the remainder in 0..1499 even for negative hashes, so a single residue
        // wins.
        if (Math.floorMod(value, RARITY) == 0) {
            // Y 0 marks the site as not yet surveyed. schedule also nulls the requester, which
            // makes this an automatic, announced site.
            data.schedule(new BlockPos(blockX, 0, blockZ));
        }
    }

    /**
     * Runs all deferred work once per tick, in the END phase: it advances the builder, looks after
     * a finished site every 200 game ticks, and turns a pending reservation into a build.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Uses the level from m_129783_, the same level that CapsuleCorpSavedData.get reads its
        // record from.
        ServerLevel level = event.getServer().m_129783_();
        // The builder advances on every tick, whatever the saved state.
        CapsuleCorpSchematicBuilder.tick(level);
        CapsuleCorpSavedData data = CapsuleCorpSavedData.get(level);
        BlockPos position = data.getPosition();
        // Maintenance runs only when the game time is a multiple of 200 (e.g. 4000, but not 4001);
        // repair is called with 128.
        if (data.isBuilt() && position != null && level.m_46467_() % 200L == 0L) {
            ensureBulma(level, position);
            ensureFormDesigner(level, position);
            CapsuleCorpSchematicBuilder.repair(level, position, 128);
        }
        // Nothing starts when there is no reservation, the site is already built, or the builder
        // is busy. A busy builder leaves the reservation in place for a later tick.
        if (position == null || data.isBuilt()
                || CapsuleCorpSchematicBuilder.isBuilding()
                || CapsuleCorpSchematicBuilder.isRemoving()) return;
        // A reservation with a non-zero Y skips the search and is scheduled again at that exact
        // center. One example is a center saved by markBuildStarted whose builder is no longer
        // running.
        BlockPos center = position;
        // Y 0 means an unsurveyed reservation. The search is polled each tick until it returns a
        // center or a failure reason; the last argument tells it whether a player asked for this
        // site.
        if (position.m_123342_() == 0) {
            AutomaticStructureSite.Result result = StructurePlacementSearch.poll(
                    level, position, true, data.getPlacementRequester() != null);
            // Still searching, so try again next tick with the same saved data.
            if (result.pending()) return;
            // A failed search drops the reservation entirely, so a later chunk load or command can
            // reserve a new site.
            if (result.center() == null) {
                // Read before clearPlacement, which nulls the requester.
                UUID requester = data.getPlacementRequester();
                data.clearPlacement();
                if (requester != null) {
                    // An offline requester yields null and gets no message.
                    ServerPlayer player = level.m_7654_().m_6846_().m_11259_(requester);
                    if (player != null) {
                        player.m_213846_(Component.m_237113_(
                                "Placement canceled: " + result.reason()
                                        + ". Choose a flatter, clear site.")
                                .m_130940_(ChatFormatting.YELLOW));
                    }
                }
                return;
            }
            center = result.center();
        }
        // Only automatic sites, which have no requester, get the server-wide announcement when
        // they finish.
        scheduleBuild(level, center, data.getPlacementRequester() == null);
    }

    /**
     * Surveyed placement, the same as passing false for force.
     */
    public static int buildNear(ServerPlayer player) {
        return buildNear(player, false);
    }

    /** With force the site is not surveyed: the build goes right at the spot, within the world's height and border. */
    public static int buildNear(ServerPlayer player, boolean force) {
        // Returns 1 when a placement is queued and 0 when it is refused; each refusal also sends
        // the player a reason.
        ServerLevel level = player.m_20194_().m_129783_();
        CapsuleCorpSavedData existing = CapsuleCorpSavedData.get(level);
        // Any stored position, whether built, building or being surveyed, blocks a new request.
        if (existing.isScheduled()) {
            player.m_213846_(Component.m_237113_(
                            "Capsule Corp already exists or is reserved at "
                                    + existing.getPosition().m_123344_()
                                    + ". Remove the existing structure before placing another.")
                    .m_130940_(ChatFormatting.YELLOW));
            return 0;
        }
        if (CapsuleCorpSchematicBuilder.isBuilding() || CapsuleCorpSchematicBuilder.isRemoving()) {
            player.m_213846_(Component.m_237113_(
                            "A Capsule Corp build or removal is already in progress.")
                    .m_130940_(ChatFormatting.YELLOW));
            return 0;
        }
        // The angle from m_146908_ becomes a unit step on each axis, so the target lies 120 blocks
        // along each nonzero axis, in one of eight directions. Example: 90 degrees gives -sin = -1
        // and cos ≈ 0, so the center is 120 blocks toward negative X.
        double radians = Math.toRadians(player.m_146908_());
        int forwardX = (int) Math.round(-Math.sin(radians));
        int forwardZ = (int) Math.round(Math.cos(radians));
        BlockPos center = new BlockPos(
                player.m_146903_() + forwardX * 120,
                0,
                player.m_146907_() + forwardZ * 120);
        // ForcedStructurePlacement must return a center that fits the world height and border. A
        // null result saves nothing.
        if (force) {
            BlockPos forced = ForcedStructurePlacement.center(level, center, false, 1);
            if (forced == null) {
                player.m_213846_(Component.m_237113_("Forced placement does not fit within the world height or border."));
                return 0;
            }
            // Saved with the player's UUID, so the completion and failure messages in
            // scheduleBuild can reach them.
            CapsuleCorpSavedData.get(level).scheduleManual(forced, player.m_20148_(), true);
            player.m_213846_(Component.m_237113_("Forced Capsule Corp build queued at " + forced.m_123344_()
                    + ". Terrain and existing builds in its footprint will be overwritten.").m_130940_(ChatFormatting.GOLD));
            return 1;
        }
        // scheduleManual saves the site with the requester; onServerTick then searches from this
        // point on its next tick.
        CapsuleCorpSavedData.get(level).scheduleManual(center, player.m_20148_());
        player.m_213846_(Component.m_237113_(
                        "Surveying a safe Capsule Corp site near "
                                + center.m_123344_()
                                + " (checking nearby alternatives if needed).")
                .m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Returns 1 when removal starts. Only a finished build can be removed; a reservation that is
     * still pending or being surveyed is refused here.
     */
    public static int remove(ServerPlayer player) {
        ServerLevel level = player.m_20194_().m_129783_();
        CapsuleCorpSavedData data = CapsuleCorpSavedData.get(level);
        BlockPos position = data.getPosition();
        if (position == null || !data.isBuilt()) {
            player.m_213846_(Component.m_237113_("Capsule Corp is not currently built.")
                    .m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        if (CapsuleCorpSchematicBuilder.isBuilding() || CapsuleCorpSchematicBuilder.isRemoving()) {
            player.m_213846_(Component.m_237113_(
                            "A Capsule Corp build or removal is already in progress.")
                    .m_130940_(ChatFormatting.YELLOW));
            return 0;
        }
        // The callback runs when removal finishes, so it looks the player up again by UUID instead
        // of using the player object from the command.
        if (!CapsuleCorpSchematicBuilder.scheduleRemoval(level, position, removed -> {
            ServerPlayer online = level.m_7654_().m_6846_().m_11259_(player.m_20148_());
            if (online != null) {
                online.m_213846_(Component.m_237113_(
                                "Capsule Corp removal completed at " + removed.m_123344_() + ".")
                        .m_130940_(ChatFormatting.GREEN));
            }
        })) {
            player.m_213846_(Component.m_237113_("Capsule Corp removal could not be started.")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        // Protection ends here, because isInside sees no position after clearPlacement. The
        // isRemoving checks in onChunkLoad and buildNear stop a new site from being reserved until
        // removal ends.
        removeOldBulmas(level, position);
        removeOldFormDesigners(level, position);
        data.clearPlacement();
        player.m_213846_(Component.m_237113_(
                        "Bounded Capsule Corp removal started. Only unchanged schematic blocks will be removed; terrain grading and later edits are preserved.")
                .m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Reports three states: built, Y 0 meaning the site is still being surveyed, and any other Y
     * meaning a build in progress.
     */
    public static int locate(ServerPlayer player) {
        CapsuleCorpSavedData data = CapsuleCorpSavedData.get(player.f_8924_.m_129783_());
        BlockPos position = data.getPosition();
        if (position == null) {
            player.m_213846_(Component.m_237113_("Capsule Corp has not spawned yet.")
                    .m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        player.m_213846_(Component.m_237113_("Capsule Corp "
                        + (data.isBuilt() ? "at " : position.m_123342_() == 0 ? "site search near " : "building at ")
                        + position.m_123344_())
                .m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Starts the builder at center and, if it starts, saves the center with markBuildStarted. The
     * callback finishes the bookkeeping once the build completes.
     */
    private static void scheduleBuild(ServerLevel level, BlockPos center, boolean announce) {
        CapsuleCorpSavedData data = CapsuleCorpSavedData.get(level);
        // Read now, because markBuilt inside the callback nulls the requester before the owner
        // would be messaged.
        UUID requester = data.getPlacementRequester();
        boolean started = CapsuleCorpSchematicBuilder.schedule(level, center, data.isForcedPlacement(), built -> {
            CapsuleCorpSavedData saved = CapsuleCorpSavedData.get(level);
            // Saves the position that the builder passes to the callback.
            saved.markBuilt(built);
            if (requester != null) {
                ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(requester);
                if (owner != null) {
                    owner.m_213846_(Component.m_237113_(
                                    "Capsule Corp completed at " + built.m_123344_())
                            .m_130940_(ChatFormatting.GREEN));
                }
            }
            // The NPCs are spawned only after the blocks exist. ensureBulma and ensureFormDesigner
            // replace them later if they go missing.
            spawnBulma(level, built);
            spawnFormDesigner(level, built);
            // markCreatorCreditShown returns true only once per saved record, so the credits are
            // broadcast on the first completed build only.
            if (saved.markCreatorCreditShown()) {
                level.m_7654_().m_6846_().m_240416_(
                        MapCreatorCredits.capsuleCorp(), false);
            }
            if (announce) {
                level.m_7654_().m_6846_().m_240416_(Component.m_237113_(
                                "Capsule Corp has appeared somewhere in the Overworld!")
                        .m_130940_(ChatFormatting.GOLD), false);
            }
        });
        if (started) {
            data.markBuildStarted(center);
        } else {
            // If the build does not start, StructureChunkLease.release is called and the
            // reservation is dropped, so a new roll or request can start over.
            StructureChunkLease.release(level, true);
            data.clearPlacement();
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
     * Creates a fresh tagged Bulma at the builder's Bulma position and saves its UUID once the
     * level accepts it. It returns without changes if the entity type yields null or m_143340_
     * rejects the position.
     */
    private static void spawnBulma(ServerLevel level, BlockPos center) {
        FusionExpertBulmaEntity bulma = NoeaEntities.FUSION_EXPERT_BULMA.get().m_20615_(level);
        if (bulma == null) return;
        BlockPos position = CapsuleCorpSchematicBuilder.bulmaPosition(center);
        if (!level.m_143340_(position)) return;
        // Old tagged Bulmas are removed only after both checks pass, so an early return leaves
        // existing ones in place.
        removeOldBulmas(level, center);
        // Centered on the block with +0.5 on X and Z, facing 180.
        bulma.m_7678_(position.m_123341_() + 0.5, position.m_123342_(), position.m_123343_() + 0.5,
                180.0F, 0.0F);
        bulma.m_21557_(false);
        bulma.m_20331_(true);
        bulma.m_21530_();
        bulma.m_20049_(BULMA_TAG);
        // The UUID is saved only when m_7967_ accepts the entity.
        if (level.m_7967_(bulma)) {
            CapsuleCorpSavedData.get(level).setBulmaUuid(bulma.m_20148_());
        }
    }

    /**
     * Tries, in order: the saved UUID, the loaded owner from CanonicalNpcLifecycleEvents, tagged
     * Bulmas near the site, and finally a fresh spawn.
     */
    private static void ensureBulma(ServerLevel level, BlockPos center) {
        BlockPos position = CapsuleCorpSchematicBuilder.bulmaPosition(center);
        // If m_143340_ rejects the spot, nothing is checked or spawned; onServerTick tries again
        // 200 ticks later.
        if (!level.m_143340_(position)) return;
        CapsuleCorpSavedData data = CapsuleCorpSavedData.get(level);
        Entity existing = data.getBulmaUuid() == null
                ? null : level.m_8791_(data.getBulmaUuid());
        // A living entity under the saved UUID is only moved back to its spot; other tagged Bulmas
        // are left alone in this branch.
        if (existing instanceof FusionExpertBulmaEntity bulma && bulma.m_6084_()) {
            bulma.m_21557_(false);
            placeBulma(bulma, position);
            return;
        }
        Entity canonical = CanonicalNpcLifecycleEvents.loadedOwner(level, "fusion_expert_bulma");
        // A living owner from CanonicalNpcLifecycleEvents is adopted: it is tagged, placed and
        // saved, so the first check finds it next time.
        if (canonical instanceof FusionExpertBulmaEntity bulma && bulma.m_6084_()) {
            bulma.m_20049_(BULMA_TAG);
            bulma.m_21530_();
            bulma.m_20331_(true);
            bulma.m_21557_(false);
            placeBulma(bulma, position);
            data.setBulmaUuid(bulma.m_20148_());
            return;
        }
        // Searches the protected bounds grown by 8 blocks on every side, counting only living
        // tagged Bulmas.
        List<FusionExpertBulmaEntity> bulmas = level.m_6443_(
                FusionExpertBulmaEntity.class,
                bounds(center).m_82400_(8.0),
                entity -> entity.m_6084_() && entity.m_19880_().contains(BULMA_TAG));
        if (bulmas.isEmpty()) {
            spawnBulma(level, center);
            return;
        }
        // The one nearest its spot by squared distance is kept, and every other match is
        // discarded, so duplicates do not pile up.
        bulmas.sort(Comparator.comparingDouble(entity ->
                entity.m_20275_(position.m_123341_() + 0.5, position.m_123342_(), position.m_123343_() + 0.5)));
        FusionExpertBulmaEntity keep = bulmas.get(0);
        keep.m_21557_(false);
        placeBulma(keep, position);
        data.setBulmaUuid(keep.m_20148_());
        for (int index = 1; index < bulmas.size(); index++) {
            bulmas.get(index).m_146870_();
        }
    }

    /**
     * Follows the same steps as spawnBulma for the form designer, but places it through
     * placeFormDesigner, which faces -90.
     */
    private static void spawnFormDesigner(ServerLevel level, BlockPos center) {
        FormDesignerEntity designer = NoeaEntities.FORM_DESIGNER.get().m_20615_(level);
        if (designer == null) {
            return;
        }
        BlockPos position = CapsuleCorpSchematicBuilder.formDesignerPosition(center);
        if (!level.m_143340_(position)) {
            return;
        }
        removeOldFormDesigners(level, center);
        placeFormDesigner(designer, position);
        designer.m_21557_(false);
        designer.m_20331_(true);
        designer.m_21530_();
        designer.m_20049_(FORM_DESIGNER_TAG);
        if (level.m_7967_(designer)) {
            CapsuleCorpSavedData.get(level).setFormDesignerUuid(designer.m_20148_());
        }
    }

    /**
     * Follows ensureBulma without the CanonicalNpcLifecycleEvents step: the saved UUID first, then
     * tagged designers near the site, then a new spawn.
     */
    private static void ensureFormDesigner(ServerLevel level, BlockPos center) {
        BlockPos position = CapsuleCorpSchematicBuilder.formDesignerPosition(center);
        if (!level.m_143340_(position)) {
            return;
        }
        CapsuleCorpSavedData data = CapsuleCorpSavedData.get(level);
        Entity existing = data.getFormDesignerUuid() == null
                ? null : level.m_8791_(data.getFormDesignerUuid());
        if (existing instanceof FormDesignerEntity designer && designer.m_6084_()) {
            designer.m_21557_(false);
            placeFormDesigner(designer, position);
            return;
        }
        List<FormDesignerEntity> designers = level.m_6443_(
                FormDesignerEntity.class,
                bounds(center).m_82400_(8.0),
                entity -> entity.m_6084_() && entity.m_19880_().contains(FORM_DESIGNER_TAG));
        if (designers.isEmpty()) {
            spawnFormDesigner(level, center);
            return;
        }
        designers.sort(Comparator.comparingDouble(entity ->
                entity.m_20275_(position.m_123341_() + 0.5, position.m_123342_(), position.m_123343_() + 0.5)));
        FormDesignerEntity keep = designers.get(0);
        keep.m_21557_(false);
        placeFormDesigner(keep, position);
        data.setFormDesignerUuid(keep.m_20148_());
        for (int index = 1; index < designers.size(); index++) {
            designers.get(index).m_146870_();
        }
    }

    /**
     * Discards every tagged Bulma in the enlarged box without the living check that ensureBulma
     * applies.
     */
    private static void removeOldBulmas(ServerLevel level, BlockPos center) {
        level.m_6443_(FusionExpertBulmaEntity.class,
                        bounds(center).m_82400_(8.0),
                        entity -> entity.m_19880_().contains(BULMA_TAG))
                .forEach(Entity::m_146870_);
    }

    /**
     * Discards every tagged form designer in the enlarged box, with no living check.
     */
    private static void removeOldFormDesigners(ServerLevel level, BlockPos center) {
        level.m_6443_(FormDesignerEntity.class,
                        bounds(center).m_82400_(8.0),
                        entity -> entity.m_19880_().contains(FORM_DESIGNER_TAG))
                .forEach(Entity::m_146870_);
    }

    /**
     * Moves the designer only when it is more than 0.1 blocks from the target (a squared distance
     * above 0.01), so one already in place is not repositioned on every check.
     */
    private static void placeFormDesigner(FormDesignerEntity designer, BlockPos position) {
        double x = position.m_123341_() + 0.5;
        double z = position.m_123343_() + 0.5;
        if (designer.m_20275_(x, position.m_123342_(), z) > 0.01) {
            designer.m_7678_(x, position.m_123342_(), z, -90.0F, 0.0F);
        }
    }

    /**
     * Same threshold as placeFormDesigner, but Bulma faces 180.
     */
    private static void placeBulma(FusionExpertBulmaEntity bulma, BlockPos position) {
        double x = position.m_123341_() + 0.5;
        double z = position.m_123343_() + 0.5;
        if (bulma.m_20275_(x, position.m_123342_(), z) > 0.01) {
            bulma.m_7678_(x, position.m_123342_(), z, 180.0F, 0.0F);
        }
    }

    /**
     * Runs at highest priority and cancels any block break inside the protected box.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && isInside(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs at highest priority and cancels any entity block placement inside the protected box.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level && isInside(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    /**
     * Removes protected positions from the explosion's block list; the explosion itself is not
     * canceled.
     */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level) {
            event.getAffectedBlocks().removeIf(position -> isInside(level, position));
        }
    }

    /**
     * Tests the block's center point, so block (10, 64, -3) is tested at (10.5, 64.5, -2.5).
     * Returns false in other levels and when no position is saved; a reservation still at Y 0
     * protects a box around Y 0.
     */
    public static boolean isInside(ServerLevel level, BlockPos position) {
        if (level.m_46472_() != Level.f_46428_) return false;
        BlockPos center = CapsuleCorpSavedData.get(level).getPosition();
        return center != null && bounds(center).m_82393_(
                position.m_123341_() + 0.5, position.m_123342_() + 0.5, position.m_123343_() + 0.5);
    }

    /**
     * The +1 on the max X and Z edges takes in the last block column. For example, with halfWidth
     * 20 and center x 100, X spans 80 to 121, which covers the block centers 80.5 through 120.5.
     */
    private static AABB bounds(BlockPos center) {
        return new AABB(
                center.m_123341_() - CapsuleCorpSchematicBuilder.halfWidth(),
                center.m_123342_() - CapsuleCorpSchematicBuilder.protectionDepth(),
                center.m_123343_() - CapsuleCorpSchematicBuilder.halfLength(),
                center.m_123341_() + CapsuleCorpSchematicBuilder.halfWidth() + 1,
                center.m_123342_() + CapsuleCorpSchematicBuilder.height(),
                center.m_123343_() + CapsuleCorpSchematicBuilder.halfLength() + 1);
    }

    /**
     * Ignores Y; the long differences keep squares of distant coordinates from overflowing.
     */
    private static long horizontalDistanceSqr(BlockPos first, BlockPos second) {
        long dx = first.m_123341_() - second.m_123341_();
        long dz = first.m_123343_() - second.m_123343_();
        return dx * dx + dz * dz;
    }

    // 64-bit avalanche finalizer
    private static long mix(long value) {
        // Three xor-shift-by-33 steps with two odd multipliers between them spread every input bit
        // across the result, so neighboring chunks get unrelated rolls.
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        value *= -4265267296055464877L;
        return value ^ (value >>> 33);
    }
}
