/*
 * Server-side Forge event handlers run the deep space dimension. Player ticks count down NBT
 * timers, move players between dimensions, apply stellar heat and lazily spawn the bodies near
 * each player. Level ticks and impact events test ki projectiles against planets and asteroids;
 * onKiAttackFired stamps charge and technique onto the fired projectile, and
 * attemptPlanetDestruction reads them back to decide detonation. The layout is deterministic:
 * sectorId and mix64 turn the world seed into candidate positions, kinds, tiers and palettes,
 * which DeepSpaceSavedData can pin or mark destroyed. Static maps and player NBT carry state
 * between calls.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.DeepSpaceAsteroidEntity;
import com.dramenix.noeabosses.entity.DeepSpaceBlackHoleEntity;
import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.dramenix.noeabosses.entity.SuperDragonBallEntity;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed to the Forge event bus for the noeabosses mod id; every handler is static and the
 * private constructor keeps the class from being created.
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class DeepSpaceEvents {
    /**
     * Persistent-data keys stamped on a fired projectile by onKiAttackFired and read back by
     * attemptPlanetDestruction: the charge multiplier, the ki type name and the technique id.
     */
    private static final String CHARGE_TAG = "NoeaDeepSpaceCharge";
    private static final String TYPE_TAG = "NoeaDeepSpaceKiType";
    private static final String TECHNIQUE_TAG = "NoeaDeepSpaceTechnique";
    /**
     * Game time of the last failure message, kept on the player; failure messages are only sent
     * when more than 40 ticks have passed since it.
     */
    private static final String FAILURE_TICK_TAG = "NoeaDeepSpaceFailureTick";
    /**
     * Marks a projectile that has already struck a planet or asteroid, so the level-tick sweep and
     * the impact event do not process the same hit twice.
     */
    private static final String HANDLED_TAG = "NoeaDeepSpacePlanetHandled";
    /**
     * Edge length of the procedural grid cells; each cell has one candidate body position, from
     * candidateX, candidateY and candidateZ.
     */
    private static final int SECTOR_SIZE = 256;
    /**
     * Edge length of the coarser star regions; each region yields exactly one procedural star from
     * proceduralStar.
     */
    private static final int STAR_REGION_SIZE = 4096;
    /**
     * Distance from a star's surface within which a heat overlay is synced; damage uses the
     * shorter STELLAR_DAMAGE_REACH, so a band of 160 blocks shows heat without hurting.
     */
    private static final double STELLAR_HEAT_REACH = 420.0;
    private static final double STELLAR_DAMAGE_REACH = 260.0;
    /**
     * Extra gap added to the two spacing radii when resolvedBodyKind checks whether two major
     * bodies sit too close together.
     */
    private static final double MAJOR_BODY_CLEARANCE = 180.0;
    /**
     * The single Y layer that removeLegacyObsidianFloor scans and clears.
     */
    private static final int LEGACY_FLOOR_Y = 64;
    /**
     * Star-specific counts used by handlePlanetDetonationTick for bursts per cadence step, final
     * shockwaves and debris pieces; package-visible, so other classes in the package can read
     * them.
     */
    static final int STAR_DETONATION_BURSTS = 4;
    static final int STAR_FINAL_SHOCKWAVES = 3;
    static final int STAR_DEBRIS_COUNT = 30;
    /**
     * Last ki attack fired by each player, keyed by player UUID and overwritten on every fire;
     * attemptPlanetDestruction falls back to it for charge and technique for up to 200 ticks.
     */
    private static final Map<UUID, RecentKiAttack> RECENT_KI_ATTACKS = new HashMap<>();
    /**
     * Maps a sector id to the game time of its last full population pass, so populateNearbySpace
     * skips the heavy pass for 80 ticks; once it holds more than 4096 entries, those older than
     * 1200 ticks are pruned.
     */
    private static final Map<Long, Long> POPULATED_SECTORS = new HashMap<>();
    /**
     * Hashed keys of chunks already scanned for the legacy floor; a key stays here, so each chunk
     * is scanned at most once while the set keeps it.
     */
    private static final Set<Long> CHECKED_FLOOR_CHUNKS = new HashSet<>();

    private DeepSpaceEvents() {
    }

    /**
     * Runs once per server player per tick. Timers and dragon-ball upkeep run in every dimension;
     * dimension-specific work follows, with early returns so space-only work never runs on a
     * planet surface or in other dimensions.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase and server-side players are handled, so client player copies never
        // touch the persistent data.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        CompoundTag persistent = player.getPersistentData();
        // Counts the entry cooldown down by one per tick while it is positive and leaves it at
        // zero.
        String cooldownKey = "NoeaDeepSpaceEntryCooldown";
        int cooldown = persistent.m_128451_(cooldownKey);
        if (cooldown > 0) {
            persistent.m_128405_(cooldownKey, cooldown - 1);
        }

        // Countdown set to 20 on a dimension change. A tick that reads 1 stores 0 and refreshes
        // names, so the refresh runs on the 20th tick after the change: 20→19, …, 1→0 plus
        // refresh.
        int nameRefresh = persistent.m_128451_("NoeaNameTagRefresh");
        if (nameRefresh > 0) {
            persistent.m_128405_("NoeaNameTagRefresh", nameRefresh - 1);
            if (nameRefresh == 1) {
                refreshVisibleNames(player);
            }
        }

        // Black hole exposure is dropped once more than two ticks have passed since the last
        // exposure time; with a last exposure at 1000 it survives at 1002 and is removed at 1003.
        if (persistent.m_128451_("NoeaBlackHoleExposure") > 0 &&
                player.m_9236_().m_46467_() - persistent.m_128454_("NoeaBlackHoleLastExposure") > 2L) {
            persistent.m_128473_("NoeaBlackHoleExposure");
        }

        // Once every 20 ticks: refresh saved ball state, convert legacy ball stacks, then check
        // for a full set. Migration comes first so that converted stacks are counted by
        // consolidateSuperDragonBalls, and the radar sync sees the inventory after both.
        if (player.f_19797_ % 20 == 0) {
            DeepSpaceSavedData.get(player.m_284548_()).refreshSuperDragonBalls(player.m_9236_().m_46467_());
            migrateLegacySuperDragonBalls(player);
            consolidateSuperDragonBalls(player);
            syncSuperDragonBallRadar(player);
        }

        // A living, non-spectator player above Y 500 in the Overworld is moved into space; the
        // return keeps the rest of this tick from running against the old dimension.
        if (player.m_9236_().m_46472_() == Level.f_46428_ && player.m_20186_() > 500.0
                && !player.m_5833_() && player.m_6084_()) {
            DeepSpaceTravel.enterSpaceFromEarth(player);
            return;
        }

        // On a planet surface the client is resynced every 100 ticks from the planet values stored
        // in the player's NBT, nearby encounters are repaired, and leaving the band from Y -50 up
        // to below 300 sends the player back to space.
        if (player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)) {
            if (player.f_19797_ % 100 == 0) {
                DeepSpaceNetwork.sync(player, true,
                        persistent.m_128451_("NoeaDeepSpacePlanetPalette"),
                        persistent.m_128451_("NoeaDeepSpacePlanetTier"),
                        persistent.m_128454_("NoeaDeepSpacePlanetSeed"),
                        persistent.m_128451_("NoeaDeepSpacePlanetBodyKind"),
                        persistent.m_128454_("NoeaDeepSpacePlanetId"));
                DeepSpaceEncounterService.repairNearbyEncounters(player);
            }
            if (player.m_20186_() >= 300.0 || player.m_20186_() < -50.0) {
                DeepSpaceTravel.returnToSpace(player);
            }
            return;
        }

        // In the NAMEK dimension the height band only applies when the player's stored planet id
        // is the canonical NAMEK_ID; otherwise the player stays put.
        if (player.m_9236_().m_46472_().equals(DeepSpaceTravel.NAMEK)) {
            long planetId = persistent.m_128454_("NoeaDeepSpacePlanetId");
            if (planetId == CanonicalSolarSystem.NAMEK_ID &&
                    (player.m_20186_() >= 300.0 || player.m_20186_() < -50.0)) {
                DeepSpaceTravel.returnToSpace(player);
            }
            return;
        }

        // Everything below this point runs only in the SPACE dimension.
        if (!player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) {
            return;
        }

        // Staggered schedules: heat every 5 ticks, with damage only on ticks that are also
        // multiples of 20; floor cleanup every 20; population every 40; landmark sync every 100. A
        // tick count of 40 therefore runs heat with damage, cleanup and population together.
        if (player.f_19797_ % 5 == 0) {
            updateStellarHeat(player, player.f_19797_ % 20 == 0);
        }
        if (player.f_19797_ % 20 == 0) {
            removeLegacyObsidianFloor(player.m_284548_(), player.m_146902_());
        }
        if (player.f_19797_ % 40 == 0) {
            populateNearbySpace(player);
        }
        if (player.f_19797_ % 100 == 0) {
            syncFarLandmarks(player);
        }
    }

    /**
     * On login, tells the client whether the home moon has been destroyed, so the sky matches
     * saved state from the start.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DeepSpaceNetwork.syncMoonState(player, DeepSpaceSavedData.get(player.m_284548_()).isPlanetDestroyed(DeepSpaceTravel.HOME_MOON_ID));
        }
    }

    /**
     * Clears any stellar heat overlay from the old dimension, schedules the name refresh for 20
     * ticks later and resyncs the moon state. Landmarks are pushed at once on entering space
     * instead of waiting for the 100-tick cadence.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DeepSpaceNetwork.syncStellarHeat(player, 0.0F, 0.0F, 0);
            player.getPersistentData().m_128405_("NoeaNameTagRefresh", 20);
            DeepSpaceNetwork.syncMoonState(player, DeepSpaceSavedData.get(player.m_284548_()).isPlanetDestroyed(DeepSpaceTravel.HOME_MOON_ID));
            if (player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) {
                syncFarLandmarks(player);
            }
        }
    }

    /**
     * Re-sends synched entity data to this player for every entity within 256 blocks that has a
     * custom name and shows it, so name tags appear after the dimension change; entities whose
     * value list is null or empty are skipped.
     */
    private static void refreshVisibleNames(ServerPlayer player) {
        for (Entity entity : player.m_284548_().m_6249_(
                player, player.m_20191_().m_82400_(256.0),
                candidate -> candidate.m_7770_() != null && candidate.m_20151_())) {
            List<SynchedEntityData.DataValue<?>> values =
                    entity.m_20088_().m_252804_();
            if (values != null && !values.isEmpty()) {
                player.f_8906_.m_9829_(new ClientboundSetEntityDataPacket(entity.m_19879_(), values));
            }
        }
    }

    /**
     * Respawning can place the player in a new level, so the moon state is sent again.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DeepSpaceNetwork.syncMoonState(player, DeepSpaceSavedData.get(player.m_284548_()).isPlanetDestroyed(DeepSpaceTravel.HOME_MOON_ID));
        }
    }

    /**
     * Each END tick of the SPACE level, first advances the station builder, even with no players,
     * then sweeps ki projectiles against planets and asteroids. This catches beams and fast shots
     * whose path crosses a body without producing an entity hit.
     */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) ||
                !level.m_46472_().equals(DeepSpaceTravel.SPACE)) {
            return;
        }
        DeepSpaceStationBuilder.tick(level);

        // With no players present the projectile sweep is skipped, because projectiles are only
        // gathered from boxes around players.
        if (level.m_6907_().isEmpty()) {
            return;
        }

        // Collects unhandled live projectiles within 620 blocks of any player; the HashSet removes
        // duplicates where the boxes of two players overlap.
        Set<AbstractKiProjectile> projectiles = new HashSet<>();
        for (ServerPlayer player : level.m_6907_()) {
            projectiles.addAll(level.m_6443_(
                    AbstractKiProjectile.class,
                    player.m_20191_().m_82400_(620.0),
                    projectile -> !projectile.m_213877_() &&
                            !projectile.getPersistentData().m_128471_(HANDLED_TAG)));
        }
        for (AbstractKiProjectile projectile : projectiles) {
            // Skips projectiles that have been removed since they were gathered.
            if (projectile.m_213877_()) {
                continue;
            }
            boolean handled = false;
            // Only planets that are not already detonating are tested, inside the swept path
            // padded by 260 blocks; the first planet hit takes the projectile, and the break stops
            // further tests.
            List<DeepSpacePlanetEntity> planets = level.m_6443_(DeepSpacePlanetEntity.class,
                    projectileSweepBounds(projectile, 260.0),
                    planet -> !planet.m_213877_() && !planet.isDetonating());
            for (DeepSpacePlanetEntity planet : planets) {
                Vec3 impact = findPlanetImpact(projectile, planet);
                if (impact == null) {
                    continue;
                }
                // The projectile is tagged handled before the destruction attempt, so a later
                // impact event for the same projectile is ignored by the sweep.
                projectile.getPersistentData().m_128379_(HANDLED_TAG, true);
                showKiImpact(level, projectile, impact);
                attemptPlanetDestruction(projectile, planet);
                handled = true;
                break;
            }
            // Asteroids are only tested when no planet took the hit and the projectile still
            // exists; an asteroid hit breaks the asteroid and consumes the projectile.
            if (!handled && !projectile.m_213877_()) {
                List<DeepSpaceAsteroidEntity> asteroids = level.m_6443_(
                        DeepSpaceAsteroidEntity.class, projectileSweepBounds(projectile, 9.0),
                        asteroid -> !asteroid.m_213877_());
                for (DeepSpaceAsteroidEntity asteroid : asteroids) {
                    Vec3 impact = findAsteroidImpact(projectile, asteroid);
                    if (impact == null) {
                        continue;
                    }
                    projectile.getPersistentData().m_128379_(HANDLED_TAG, true);
                    showKiImpact(level, projectile, impact);
                    asteroid.breakApart(true);
                    projectile.m_146870_();
                    break;
                }
            }
        }
    }

    /**
     * Builds a box around the path a projectile covers this tick. A firing wave or laser spans
     * from its current position along its facing for the beam length, or twice its size if that is
     * longer; other projectiles span from the previous position to the current position plus
     * velocity. The box grows by the larger of padding and size × 1.5: size 4 with padding 9 gives
     * 9, size 10 gives 15.
     */
    private static AABB projectileSweepBounds(AbstractKiProjectile projectile, double padding) {
        // Waves and lasers start at their current position, because their beam extends forward
        // from the entity; other projectiles start at their previous-tick position so the whole
        // move is covered.
        Vec3 start = projectile instanceof KiWaveEntity || projectile instanceof KiLaserEntity ? projectile.m_20182_() :
                new Vec3(projectile.f_19854_, projectile.f_19855_, projectile.f_19856_);
        Vec3 end;
        if (projectile instanceof KiWaveEntity wave && wave.isFiring()) {
            Vec3 direction = Vec3.m_82498_(projectile.m_146909_(), projectile.m_146908_()).m_82541_();
            double length = Math.max(wave.getBeamLength(), projectile.getSize() * 2.0F);
            end = start.m_82549_(direction.m_82490_(length));
        } else if (projectile instanceof KiLaserEntity laser && laser.isFiring()) {
            Vec3 direction = Vec3.m_82498_(projectile.m_146909_(), projectile.m_146908_()).m_82541_();
            double length = Math.max(laser.getBeamLength(), projectile.getSize() * 2.0F);
            end = start.m_82549_(direction.m_82490_(length));
        } else {
            end = projectile.m_20182_().m_82549_(projectile.m_20184_());
        }
        return new AABB(Math.min(start.f_82479_, end.f_82479_), Math.min(start.f_82480_, end.f_82480_), Math.min(start.f_82481_, end.f_82481_),
                Math.max(start.f_82479_, end.f_82479_), Math.max(start.f_82480_, end.f_82480_), Math.max(start.f_82481_, end.f_82481_))
                .m_82400_(Math.max(padding, projectile.getSize() * 1.5));
    }

    /**
     * Records every ki attack fired by a server player and stamps the nearest matching projectile
     * so a later planet hit knows its charge and technique. Hakai grabs and Hakai authorization
     * are resolved here, before any projectile reaches a planet.
     */
    @SubscribeEvent
    public static void onKiAttackFired(DMZEvent.KiAttackFireEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) ||
                !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        UUID ownerId = player.m_20148_();
        String techniqueId = event.getKiAttack().getId();
        // While a Hakai grab is running for this player, the fire event is ignored entirely,
        // including the recent-attack record.
        if (HakaiGrabService.busy(player)) {
            return;
        }
        // The grab technique does not keep its projectiles: every projectile of this technique
        // owned by the player within 30 blocks is discarded, and the grab service takes over.
        if ("noea_hakai_erasure_grab".equals(techniqueId)) {
            for (AbstractKiProjectile projectile : level.m_6443_(AbstractKiProjectile.class,
                    player.m_20191_().m_82400_(30.0),
                    q -> ownerId.equals(q.getOwnerUUID()) && techniqueId.equals(q.getTechniqueId()))) projectile.m_146870_();
            HakaiGrabService.start(player);
            return;
        }
        boolean hakaiTechnique = DivineTechniques.isHakaiTechnique(techniqueId);
        // Authorization is committed only for Hakai techniques, through short-circuit evaluation;
        // every other technique counts as authorized. The boolean tells the service whether the
        // beam variant fired.
        boolean hakaiAuthorized = !hakaiTechnique || DestroyerRoleService.commitHakaiTechniqueFire(player,
                "noea_hakai_beam".equals(techniqueId));
        RecentKiAttack recent = new RecentKiAttack(
                event.getChargeMultiplier(),
                techniqueId,
                event.getKiAttack().getKiType().name(),
                level.m_46467_()
        );
        // Stored before the projectile search, so the charge and technique fallback in
        // attemptPlanetDestruction exists even when no projectile is found within 30 blocks.
        RECENT_KI_ATTACKS.put(ownerId, recent);
        List<AbstractKiProjectile> candidates = level.m_6443_(
                AbstractKiProjectile.class,
                player.m_20191_().m_82400_(30.0),
                projectile -> {
                    UUID projectileOwner = projectile.getOwnerUUID();
                    return ownerId.equals(projectileOwner) &&
                            techniqueId.equals(projectile.getTechniqueId());
                }
        );
        // Of the player's projectiles with this technique, only the one nearest the player is
        // stamped as the one this fire event produced; an unauthorized Hakai projectile is
        // discarded instead of being tagged.
        candidates.stream()
                .min(Comparator.comparingDouble(projectile -> projectile.m_20280_(player)))
                .ifPresent(projectile -> {
                    if (!hakaiAuthorized) {
                        projectile.m_146870_();
                        return;
                    }
                    projectile.getPersistentData().m_128350_(CHARGE_TAG, event.getChargeMultiplier());
                    projectile.getPersistentData().m_128359_(TYPE_TAG,
                            event.getKiAttack().getKiType().name());
                    projectile.getPersistentData().m_128359_(TECHNIQUE_TAG, techniqueId);
                    if (hakaiTechnique) {
                        // Hakai projectiles get a persistent flag plus a beam or sphere variant,
                        // 100 armor penetration, and block destruction only when the current
                        // server policy allows environmental Hakai.
                        projectile.getPersistentData().m_128379_("NoeaAuthorizedHakaiProjectile", true);
                        projectile.getPersistentData().m_128359_("NoeaHakaiVariant",
                                "noea_hakai_beam".equals(techniqueId) ? "beam" : "sphere");
                        projectile.setArmorPenetration(100);
                        projectile.setBlockDestructionEnabled(V095ServerPolicySnapshot.current().destroyerEnvironmentalHakai());
                    }
                });
    }

    /**
     * Handles direct entity hits by ki projectiles on planets and asteroids; the default impact is
     * cancelled for both, so the projectile does not explode or damage them the usual way.
     */
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getRayTraceResult() instanceof EntityHitResult entityHit) ||
                !(event.getProjectile() instanceof AbstractKiProjectile projectile)) {
            return;
        }
        Entity target = entityHit.m_82443_();
        if (target instanceof DeepSpacePlanetEntity planet) {
            event.setCanceled(true);
            // Tagged handled so the level-tick sweep will not test this projectile again;
            // particles are shown only on the server, and attemptPlanetDestruction itself returns
            // when the planet is not on a server level.
            projectile.getPersistentData().m_128379_(HANDLED_TAG, true);
            if (projectile.m_9236_() instanceof ServerLevel serverLevel) {
                showKiImpact(serverLevel, projectile, entityHit.m_82450_());
            }
            attemptPlanetDestruction(projectile, planet);
        } else if (target instanceof DeepSpaceAsteroidEntity asteroid) {
            event.setCanceled(true);
            // Asteroids break only on the server; on the client the event is just cancelled.
            if (!projectile.m_9236_().f_46443_) {
                asteroid.breakApart(true);
                projectile.m_146870_();
            }
        }
    }

    /**
     * When a player picks up a ball item, the star number is marked collected in the saved data
     * and announced, with a second message once all balls are collected. Star 0 marks a stack that
     * is not a ball.
     */
    @SubscribeEvent
    public static void onSuperDragonBallPickup(PlayerEvent.ItemPickupEvent event) {
        int star = DeepSpaceItems.getSuperDragonBallStar(event.getStack());
        if (star == 0 || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(player.m_284548_());
        saved.markSuperDragonBallCollected(star);
        player.m_5661_(Component.m_237110_(
                "message.noeabosses.super_dragon_ball.found", star), false);
        if (saved.hasAllSuperDragonBalls()) {
            player.m_5661_(Component.m_237115_(
                    "message.noeabosses.super_dragon_ball.all_found"), false);
        }
    }

    /**
     * Replaces each ball stack in the player's inventory with the result of migrateLegacy. The
     * flag is set for every ball stack found, whether or not migrateLegacy changed it, and a
     * single inventory resync follows the loop.
     */
    private static void migrateLegacySuperDragonBalls(ServerPlayer player) {
        boolean changed = false;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_150930_(DeepSpaceItems.SUPER_DRAGON_BALL.get())) {
                continue;
            }
            player.m_150109_().m_6836_(slot, DeepSpaceItems.migrateLegacy(stack));
            changed = true;
        }
        if (changed) {
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
        }
    }

    /**
     * Once the inventory holds at least one ball of each star from 1 to 7, takes exactly one of
     * each and gives a summoning token. Players who already hold a token are skipped, so
     * consolidation only happens while no token is held.
     */
    private static void consolidateSuperDragonBalls(ServerPlayer player) {
        if (player.m_150109_().m_36063_(new ItemStack(DeepSpaceItems.SUPER_SHENRON_SUMMON.get()))) {
            return;
        }
        // Indexed by star number; slot 0 is never used, and the loop after the scan returns on the
        // first star that is missing.
        boolean[] found = new boolean[8];
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            int star = DeepSpaceItems.getSuperDragonBallStar(player.m_150109_().m_8020_(slot));
            if (star >= 1 && star <= 7) found[star] = true;
        }
        for (int star = 1; star <= 7; star++) if (!found[star]) return;
        // Removes one item from the first stack found for each star; with two three-star stacks,
        // only the earlier slot shrinks.
        boolean[] removed = new boolean[8];
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            int star = DeepSpaceItems.getSuperDragonBallStar(stack);
            if (star >= 1 && star <= 7 && !removed[star]) {
                stack.m_41774_(1);
                removed[star] = true;
            }
        }
        ItemStack summoningToken = new ItemStack(DeepSpaceItems.SUPER_SHENRON_SUMMON.get());
        // If the token cannot be added, or part of it is left over, the rest is dropped at the
        // player with no pickup delay so it can be collected straight away.
        if (!player.m_150109_().m_36054_(summoningToken) || !summoningToken.m_41619_()) {
            ItemEntity dropped = player.m_36176_(summoningToken, false);
            if (dropped != null) dropped.m_32061_();
        }
        player.m_150109_().m_6596_(); player.f_36095_.m_38946_();
        player.m_5661_(Component.m_237115_("message.noeabosses.super_shenron.seven_united"), false);
        player.m_284548_().m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 1.0,
                player.m_20189_(), 140, 2.5, 2.5, 2.5, 0.16);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11736_,
                SoundSource.PLAYERS, 2.0F, 0.65F);
    }

    /**
     * Credits a player for killing an entity tagged with a planet id, trying the causing entity
     * first and then the direct one; kills with no resolvable player are ignored.
     */
    @SubscribeEvent
    public static void onPlanetDefenderDefeated(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level) ||
                !event.getEntity().getPersistentData().m_128441_("NoeaPlanetId")) {
            return;
        }
        ServerPlayer player = resolveKillingPlayer(level, event.getSource().m_7639_());
        if (player == null) player = resolveKillingPlayer(level, event.getSource().m_7640_());
        if (player == null) return;
        DeepSpaceEncounterService.handleDeath(level, event.getEntity(), player);
    }

    /**
     * Resolves a player from a killer entity. A ki projectile counts through its loaded owner or,
     * failing that, through a lookup of its owner UUID in the server player list, which yields
     * null for players who are not online.
     */
    private static ServerPlayer resolveKillingPlayer(ServerLevel level, Entity source) {
        if (source instanceof ServerPlayer player) return player;
        if (source instanceof AbstractKiProjectile projectile) {
            Entity owner = projectile.m_19749_();
            if (owner instanceof ServerPlayer player) return player;
            UUID ownerId = projectile.getOwnerUUID();
            return ownerId == null ? null : level.m_7654_().m_6846_().m_11259_(ownerId);
        }
        return null;
    }

    /**
     * Decides whether a projectile that reached a planet destroys it. Every path past the first
     * guard discards the projectile; success begins detonation and grants rewards, and failure
     * sends a throttled reason.
     */
    private static void attemptPlanetDestruction(AbstractKiProjectile projectile, DeepSpacePlanetEntity planet) {
        // A planet on a non-server level, or one already removed, leaves the projectile untouched.
        if (!(planet.m_9236_() instanceof ServerLevel level) || planet.m_213877_()) {
            return;
        }
        // A planet that is already detonating absorbs the projectile without a second attempt.
        if (planet.isDetonating()) {
            projectile.m_146870_();
            return;
        }

        // The owning player comes from the loaded owner entity, otherwise from the owner UUID; a
        // projectile with no online owner just disperses.
        Entity owner = projectile.m_19749_();
        ServerPlayer player = owner instanceof ServerPlayer serverPlayer ? serverPlayer :
                projectile.getOwnerUUID() == null ? null : level.m_7654_().m_6846_().m_11259_(projectile.getOwnerUUID());
        if (player == null) {
            projectile.m_146870_();
            return;
        }

        // Protected worlds are never destroyed here; the message text depends on isNamek, and the
        // reply is sent to the action bar.
        if (CanonicalSolarSystem.isProtectedWorld(planet.getPlanetId())) {
            player.m_5661_(Component.m_237113_(planet.isNamek()
                    ? "Planet Namek is a protected story world and cannot be conquered or erased."
                    : "Earth can be conquered after the story, but its home world cannot be erased.")
                    .m_130940_(ChatFormatting.AQUA), true);
            projectile.m_146870_();
            return;
        }

        // A projectile counts as Hakai if it was flagged at fire time or its technique id is a
        // Hakai technique; the flag is written back, and the destroyer service must still confirm
        // the player may resolve it now.
        boolean hakaiTagged = projectile.getPersistentData().m_128471_("NoeaAuthorizedHakaiProjectile") ||
                DivineTechniques.isHakaiTechnique(projectile.getTechniqueId());
        if (hakaiTagged) {
            projectile.getPersistentData().m_128379_("NoeaAuthorizedHakaiProjectile", true);
        }
        boolean authorizedHakai = hakaiTagged && DestroyerRoleService.canResolveHakaiProjectile(player);
        if (hakaiTagged && !authorizedHakai) {
            player.m_5661_(Component.m_237113_("The Hakai projectile lost server authorization and dispersed.")
                    .m_130940_(ChatFormatting.RED), true);
            projectile.m_146870_();
            return;
        }
        // Charge comes from the projectile tag first, then from the player's recent attack if it
        // is no more than 200 ticks old, then from size / 2 clamped to 1.0–1.75. Size 1 gives 1.0,
        // size 3 gives 1.5 and size 5 gives 1.75. The size fallback passes the 1.1 overcharge
        // check only from size 2.2 up.
        RecentKiAttack recent = RECENT_KI_ATTACKS.get(player.m_20148_());
        boolean recentValid = recent != null && level.m_46467_() - recent.gameTime() <= 200L;
        float charge = projectile.getPersistentData().m_128457_(CHARGE_TAG);
        if (charge <= 0.0F && recentValid) {
            charge = recent.charge();
        }
        if (charge <= 0.0F) {
            charge = (float) Math.min(1.75, Math.max(1.0, projectile.getSize() / 2.0));
        }

        // Technique id is taken from the projectile tag, then from the projectile itself, then
        // from a recent attack that is still valid.
        String techniqueId = projectile.getPersistentData().m_128461_(TECHNIQUE_TAG);
        if (techniqueId.isBlank()) {
            techniqueId = projectile.getTechniqueId();
        }
        if (techniqueId.isBlank() && recentValid) {
            techniqueId = recent.techniqueId();
        }

        // Authorized Hakai always counts as a destructive shape; otherwise only waves, beams,
        // giant balls and explosions count, plus medium balls of size 1.75 or more.
        boolean destructiveShape = authorizedHakai || switch (projectile.getKiType()) {
            case WAVE, BEAM, GIANT_BALL, EXPLOSION -> true;
            case MEDIUM_BALL -> projectile.getSize() >= 1.75F;
            default -> false;
        };
        // A player without the stats capability has battle power 0, so effective power is 0 and
        // only Hakai can succeed.
        double playerPower = StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> stats.getBattlePowerExact()).orElse(0.0);
        double effectivePower = calculatePlanetBustingPower(playerPower, projectile, charge, techniqueId);
        // Moons skip the overcharge requirement: they need only a destructive shape and enough
        // power, while other bodies also need a charge of at least 1.1. Authorized Hakai bypasses
        // both checks.
        boolean moonReady = planet.isMoon() && destructiveShape
                && effectivePower >= planet.getRequiredPower();
        if (authorizedHakai || moonReady || destructiveShape && charge >= 1.1F &&
                effectivePower >= planet.getRequiredPower()) {
            DeepSpaceSavedData saved = DeepSpaceSavedData.get(level);
            // The previous claim status is read before the destruction is recorded, so the
            // discipline record sees the state before the erasure.
            int previousStatus = saved.getPlanetStatus(planet.getPlanetId());
            boolean sanctionedTrial = false;
            // The home moon uses its own saved flag and is not passed to completePlanetaryErasure;
            // only other bodies can count as a sanctioned trial.
            if (planet.isHomeMoon()) saved.markMoonDestroyed();
            else {
                saved.markPlanetDestroyed(planet.getPlanetId());
                sanctionedTrial = DestroyerRoleService.completePlanetaryErasure(player, planet.getPlanetId());
            }
            if (authorizedHakai) {
                DestroyerDisciplineService.recordPlanetErasure(player, planet.getPlanetId(),
                        previousStatus, sanctionedTrial);
            }
            if (planet.isHomeMoon()) {
                DeepSpaceNetwork.broadcastMoonState(level.m_7654_(), true);
                player.m_5661_(Component.m_237113_(
                        "Earth's Moon destruction sequence initiated! Animals will stop spawning, storms will rage "
                                + "and crops will grow at half speed.")
                        .m_130940_(ChatFormatting.GOLD), false);
            }
            // Rewards and detonation start in the same tick as the kill; the sound is louder for
            // stars and pitched by body type.
            grantDestructionRewards(player, planet);
            planet.beginDetonation();
            warnPlanetOccupants(level, planet);
            Vec3 center = planet.getVisualCenter();
            level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_,
                    3, 2.0, 2.0, 2.0, 0.0);
            level.m_5594_(null, planet.m_20183_(), SoundEvents.f_11894_,
                    SoundSource.HOSTILE, planet.isStar() ? 10.0F : 3.0F,
                    planet.isMoon() ? 1.15F : planet.isStar() ? 0.35F : 0.72F);
            // A collapsing star warns every player in the level, not just those nearby.
            if (planet.isStar()) {
                for (ServerPlayer viewer : level.m_6907_()) {
                    viewer.m_5661_(Component.m_237113_(
                            "WARNING: A star is collapsing. Nearby worlds will be consumed.").m_130944_(
                            ChatFormatting.RED, ChatFormatting.BOLD), false);
                }
            }
            projectile.m_146870_();
            return;
        }

        // Failure messages are sent only when more than 40 ticks have passed since the last one;
        // with the last at 100, the next can be shown at 141. The reason is chosen in order:
        // shape, then charge (shown as a percentage, 1.05 → 105), then power.
        long now = level.m_46467_();
        if (player.getPersistentData().m_128454_(FAILURE_TICK_TAG) + 40L < now) {
            player.getPersistentData().m_128356_(FAILURE_TICK_TAG, now);
            if (!destructiveShape) {
                player.m_5661_(Component.m_237115_(
                        "message.noeabosses.planet.requires_heavy_ki"), true);
            } else if (charge < 1.1F) {
                player.m_5661_(Component.m_237110_(
                        "message.noeabosses.planet.requires_overcharge",
                        Math.round(charge * 100.0F)), true);
            } else {
                player.m_5661_(Component.m_237110_(
                        "message.noeabosses.planet.too_powerful",
                        DeepSpaceTravel.formatPower(effectivePower),
                        DeepSpaceTravel.formatPower(planet.getRequiredPower())), true);
            }
        }
        projectile.m_146870_();
    }

    /**
     * Tests whether the projectile's path this tick passes within reach of the planet's visual
     * center and returns the closest point on that path, or null. Waves and lasers that are not
     * firing never hit.
     */
    private static Vec3 findPlanetImpact(AbstractKiProjectile projectile, DeepSpacePlanetEntity planet) {
        if (projectile instanceof KiWaveEntity wave && !wave.isFiring()) {
            return null;
        }
        if (projectile instanceof KiLaserEntity laser && !laser.isFiring()) {
            return null;
        }
        // Attack radius is size × 1.5 but at least 1.5, so thin projectiles still get a usable hit
        // margin.
        double attackRadius = Math.max(1.5, projectile.getSize() * 1.5);
        Vec3 start;
        Vec3 end;
        if (projectile instanceof KiWaveEntity wave) {
            start = projectile.m_20182_();
            Vec3 direction = Vec3.m_82498_(projectile.m_146909_(),
                    projectile.m_146908_()).m_82541_();
            double length = Math.max(wave.getBeamLength(), projectile.getSize() * 2.0F);
            end = start.m_82549_(direction.m_82490_(length));
        } else if (projectile instanceof KiLaserEntity laser) {
            start = projectile.m_20182_();
            Vec3 direction = Vec3.m_82498_(projectile.m_146909_(),
                    projectile.m_146908_()).m_82541_();
            double length = Math.max(laser.getBeamLength(), projectile.getSize() * 2.0F);
            end = start.m_82549_(direction.m_82490_(length));
        } else {
            start = new Vec3(projectile.f_19854_, projectile.f_19855_, projectile.f_19856_);
            end = projectile.m_20182_().m_82549_(projectile.m_20184_());
        }
        // Projects the center onto the segment: t = ((center − start)·segment) / |segment|²,
        // clamped to 0..1. From (0,0,0) to (10,0,0) with center (4,3,0), t = 0.4 and the closest
        // point is (4,0,0) at distance 3. That hits when the ki hit radius plus the attack radius
        // is at least 3.
        Vec3 center = planet.getVisualCenter();
        Vec3 segment = end.m_82546_(start);
        double lengthSquared = segment.m_82556_();
        // A segment shorter than 1e-4 blocks is treated as a point at start, which avoids dividing
        // by a near-zero length.
        double t = lengthSquared < 1.0E-8 ? 0.0 :
                center.m_82546_(start).m_82526_(segment) / lengthSquared;
        t = Mth.m_14008_(t, 0.0, 1.0);
        Vec3 closest = start.m_82549_(segment.m_82490_(t));
        double hitRadius = planet.getKiHitRadius() + attackRadius;
        return closest.m_82557_(center) <= hitRadius * hitRadius ? closest : null;
    }

    /**
     * Same closest-point test as findPlanetImpact, with a smaller attack radius (size × 0.75, at
     * least 0.55), the asteroid's mid-height as its center and its visual radius as the target
     * size.
     */
    private static Vec3 findAsteroidImpact(AbstractKiProjectile projectile, DeepSpaceAsteroidEntity asteroid) {
        if (projectile instanceof KiWaveEntity wave && !wave.isFiring()) return null;
        if (projectile instanceof KiLaserEntity laser && !laser.isFiring()) return null;
        double attackRadius = Math.max(0.55, projectile.getSize() * 0.75);
        Vec3 start, end;
        if (projectile instanceof KiWaveEntity wave) {
            start = projectile.m_20182_();
            Vec3 direction = Vec3.m_82498_(projectile.m_146909_(), projectile.m_146908_()).m_82541_();
            end = start.m_82549_(direction.m_82490_(Math.max(wave.getBeamLength(), projectile.getSize() * 2.0F)));
        } else if (projectile instanceof KiLaserEntity laser) {
            start = projectile.m_20182_();
            Vec3 direction = Vec3.m_82498_(projectile.m_146909_(), projectile.m_146908_()).m_82541_();
            end = start.m_82549_(direction.m_82490_(Math.max(laser.getBeamLength(), projectile.getSize() * 2.0F)));
        } else {
            start = new Vec3(projectile.f_19854_, projectile.f_19855_, projectile.f_19856_);
            end = projectile.m_20182_().m_82549_(projectile.m_20184_());
        }
        Vec3 center = asteroid.m_20182_().m_82520_(0.0, asteroid.m_20206_() * 0.5, 0.0);
        Vec3 segment = end.m_82546_(start);
        double lengthSquared = segment.m_82556_();
        double t = lengthSquared < 1.0E-8 ? 0.0 : center.m_82546_(start).m_82526_(segment) / lengthSquared;
        Vec3 closest = start.m_82549_(segment.m_82490_(Mth.m_14008_(t, 0.0, 1.0)));
        double hitRadius = asteroid.getVisualRadius() + attackRadius;
        return closest.m_82557_(center) <= hitRadius * hitRadius ? closest : null;
    }

    /**
     * Spawns impact particles scaled to the projectile and plays an impact sound. Count is size ×
     * 8 rounded and clamped to 8–42: size 3 gives 24 main particles and 2 secondary ones, since
     * count / 10 with a minimum of 1. Waves use a lower pitch.
     */
    private static void showKiImpact(ServerLevel level, AbstractKiProjectile projectile, Vec3 impact) {
        int count = Math.max(8, Math.min(42, Math.round(projectile.getSize() * 8.0F)));
        level.m_8767_(ParticleTypes.f_175830_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                count, 1.8, 1.8, 1.8, 0.18);
        level.m_8767_(ParticleTypes.f_123813_, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                Math.max(1, count / 10), 0.8, 0.8, 0.8, 0.04);
        level.m_5594_(null, BlockPos.m_274446_(impact), SoundEvents.f_11913_,
                SoundSource.PLAYERS, 1.4F,
                projectile.getKiType() == AbstractKiProjectile.KiType.WAVE ? 0.72F : 1.05F);
    }

    /**
     * Effective power = player power × type multiplier × max(1, charge²) × size factor. Power
     * 1000, a giant ball (50,000), charge 1.5 (2.25) and size 3 (factor 2) give 225,000,000.
     * Charge below 1 never lowers the result.
     */
    public static double calculatePlanetBustingPower(double playerPower, AbstractKiProjectile projectile,
                                                     float charge, String techniqueId) {
        double techniqueMultiplier = switch (projectile.getKiType()) {
            case GIANT_BALL -> 50_000.0;
            case WAVE -> 30_000.0;
            case BEAM -> 25_000.0;
            case EXPLOSION -> 35_000.0;
            case MEDIUM_BALL -> 18_000.0;
            default -> 1.0;
        };
        // Technique ids are matched lowercase by substring and can only raise the type multiplier,
        // never lower it; a null id is treated as empty.
        String id = techniqueId == null ? "" : techniqueId.toLowerCase();
        if (id.contains("death_ball") || id.contains("supernova") || id.contains("spiritbomb")) {
            techniqueMultiplier = Math.max(techniqueMultiplier, 50_000.0);
        }
        if (id.contains("final_flash")) {
            techniqueMultiplier = Math.max(techniqueMultiplier, 35_000.0);
        }
        // Size factor is size / 1.5 clamped to 1–4, so sizes up to 1.5 add nothing and sizes of 6
        // or more give the maximum of 4.
        double sizeMultiplier = Math.min(4.0, Math.max(1.0, projectile.getSize() / 1.5));
        return playerPower * techniqueMultiplier * Math.max(1.0, charge * charge) * sizeMultiplier;
    }

    /**
     * Plays one tick of a body's detonation, given the tick number of the sequence. Before the
     * body's duration it emits bursts and rumbles; at the duration or later it runs the final
     * blast, consumes nearby worlds for stars, spawns debris, kills surface occupants and discards
     * the planet.
     */
    public static void handlePlanetDetonationTick(ServerLevel level, DeepSpacePlanetEntity planet,
                                                  int tick) {
        Vec3 center = planet.getVisualCenter();
        float radius = planet.getVisualRadius();
        boolean gasGiant = planet.isGasGiant();
        boolean star = planet.isStar();
        // Duration in ticks: 200 for stars, 120 for gas giants, 48 for moons, 80 for other bodies.
        int detonationDuration = star ? 200 :
                gasGiant ? 120 : planet.isMoon() ? 48 : 80;

        // Bursts fire every 10 ticks for stars, 8 for gas giants and 4 for others, with 3, 4, 5 or
        // 7 random points per step for moons, stars, gas giants and others. Each point lies 25–97%
        // of the visual radius from the center.
        if (tick % (star ? 10 : gasGiant ? 8 : 4) == 0 && tick < detonationDuration) {
            int bursts = planet.isMoon() ? 3 : star ? STAR_DETONATION_BURSTS : gasGiant ? 5 : 7;
            for (int i = 0; i < bursts; i++) {
                Vec3 direction = new Vec3(level.f_46441_.m_188583_(), level.f_46441_.m_188583_(),
                        level.f_46441_.m_188583_()).m_82541_();
                Vec3 burst = center.m_82549_(direction.m_82490_(radius *
                        (0.25 + level.f_46441_.m_188500_() * 0.72)));
                level.m_8767_(ParticleTypes.f_123813_, burst.f_82479_, burst.f_82480_, burst.f_82481_,
                        gasGiant || star ? 1 : 2, 1.2, 1.2, 1.2, 0.08);
                level.m_8767_(ParticleTypes.f_123815_, burst.f_82479_, burst.f_82480_, burst.f_82481_,
                        star ? 2 : gasGiant ? 3 : 8, 2.0, 2.0, 2.0, 0.16);
                level.m_8767_(ParticleTypes.f_123744_, burst.f_82479_, burst.f_82480_, burst.f_82481_,
                        star ? 4 : gasGiant ? 5 : 12, 1.6, 1.6, 1.6, 0.12);
                level.m_8767_(ParticleTypes.f_175830_, burst.f_82479_, burst.f_82480_, burst.f_82481_,
                        star ? 3 : gasGiant ? 4 : 10, 2.0, 2.0, 2.0, 0.2);
            }
        }

        // Rumbles at ticks 20, 40 and 60 for every body; gas giants and stars add 80 and 100, and
        // stars add 120 through 180. Pitch is 0.95 at 20, 0.72 at 40 and 0.52 afterwards.
        if (tick == 20 || tick == 40 || tick == 60 ||
                (gasGiant || star) && (tick == 80 || tick == 100) ||
                star && (tick == 120 || tick == 140 || tick == 160 || tick == 180)) {
            float pitch = tick == 20 ? 0.95F : tick == 40 ? 0.72F : 0.52F;
            level.m_5594_(null, planet.m_20183_(), SoundEvents.f_11913_,
                    SoundSource.HOSTILE, 3.5F, pitch);
            level.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_, center.f_82481_,
                    planet.isMoon() ? 2 : gasGiant || star ? 2 : 5,
                    radius * 0.15, radius * 0.15, radius * 0.15, 0.0);
            // Stars never get these mid-sequence explosions, and gas giants only get one at tick
            // 60. The explosions use interaction NONE, so blocks are left alone.
            if (!star && (!gasGiant || tick == 60)) {
                level.m_254849_(null,
                        center.f_82479_ + level.f_46441_.m_188583_() * radius * 0.25,
                        center.f_82480_ + level.f_46441_.m_188583_() * radius * 0.25,
                        center.f_82481_ + level.f_46441_.m_188583_() * radius * 0.25,
                        planet.isMoon() ? 6.0F : star ? 18.0F : gasGiant ? 12.0F : 10.0F,
                        Level.ExplosionInteraction.NONE);
            }
        }

        // Every tick before the duration ends here; the final blast below runs at the duration
        // tick or any later tick.
        if (tick < detonationDuration) {
            return;
        }

        BlockPos blastPos = BlockPos.m_274446_(center);
        level.m_5594_(null, blastPos, SoundEvents.f_11913_,
                SoundSource.HOSTILE, 12.0F, 0.32F);
        level.m_5594_(null, blastPos, SoundEvents.f_11892_,
                SoundSource.HOSTILE, 9.0F, 0.48F);
        level.m_5594_(null, blastPos, SoundEvents.f_12555_,
                SoundSource.HOSTILE, 8.0F, 0.55F);
        level.m_5594_(null, blastPos, SoundEvents.f_12090_,
                SoundSource.HOSTILE, 10.0F, 0.38F);
        // Particle spread scales with size: 2.4 × radius for stars and 1.45 × radius for gas
        // giants.
        double spread = star ? radius * 2.4 : gasGiant ? radius * 1.45 : radius;
        level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_,
                star ? 8 : gasGiant ? 9 : 16, spread * 0.35, spread * 0.35, spread * 0.35, 0.0);
        level.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_, center.f_82481_,
                planet.isMoon() ? 10 : star ? 8 : gasGiant ? 12 : 24,
                spread * 0.45, spread * 0.45, spread * 0.45, 0.0);
        level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_, center.f_82481_,
                planet.isMoon() ? 240 : star ? 220 : gasGiant ? 280 : 720,
                spread * 0.70, spread * 0.70, spread * 0.70, 0.64);
        level.m_8767_(ParticleTypes.f_123756_, center.f_82479_, center.f_82480_, center.f_82481_,
                planet.isMoon() ? 80 : star ? 48 : gasGiant ? 72 : 220,
                spread * 0.55, spread * 0.55, spread * 0.55, 0.42);
        level.m_8767_(ParticleTypes.f_123777_, center.f_82479_, center.f_82480_, center.f_82481_,
                planet.isMoon() ? 80 : star ? 48 : gasGiant ? 96 : 200,
                spread * 0.72, spread * 0.72, spread * 0.72, 0.25);
        level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_, center.f_82481_,
                planet.isMoon() ? 160 : star ? 120 : gasGiant ? 170 : 420,
                spread * 0.75, spread * 0.75, spread * 0.75, 0.55);
        level.m_8767_(ParticleTypes.f_123745_, center.f_82479_, center.f_82480_, center.f_82481_,
                planet.isMoon() ? 90 : star ? 72 : gasGiant ? 110 : 260,
                spread * 0.65, spread * 0.65, spread * 0.65, 0.34);
        // Final shockwaves are spaced evenly on a ring at 55% of the radius; three shockwaves sit
        // at 0°, 120° and 240°.
        int shockwaves = planet.isMoon() ? 3 : star ? STAR_FINAL_SHOCKWAVES : gasGiant ? 2 : 7;
        for (int i = 0; i < shockwaves; i++) {
            double angle = Math.PI * 2.0 * i / shockwaves;
            level.m_254849_(null, center.f_82479_ + Math.cos(angle) * radius * 0.55, center.f_82480_,
                    center.f_82481_ + Math.sin(angle) * radius * 0.55,
                    planet.isMoon() ? 7.0F : star ? 24.0F : gasGiant ? 15.0F : 13.0F,
                    Level.ExplosionInteraction.NONE);
        }
        // The effect kind sent to clients: 5 for stars, 1 for moons, 3 for gas giants and 2 for
        // other bodies. Stars reach every player in the level; other bodies only reach players
        // within 900, 520 or 720 blocks.
        int effectKind = star ? 5 : planet.isMoon() ? 1 : gasGiant ? 3 : 2;
        for (ServerPlayer viewer : level.m_6907_()) {
            double effectRange = star ? Double.MAX_VALUE : gasGiant ? 900.0 : planet.isMoon() ? 520.0 : 720.0;
            if (!star && !(viewer.m_20238_(center) <= effectRange * effectRange)) continue;
            DeepSpaceNetwork.visualEffect(viewer, effectKind, center, star ? 1.35F : gasGiant ? 1.0F : planet.isMoon() ? 0.72F : 0.88F);
        }
        // Only a star consumes nearby worlds, within 900 blocks, before debris and occupant
        // handling.
        if (star) {
            destroyNearbyWorlds(level, planet, 900.0);
        }
        spawnDebris(level, planet, planet.isMoon() ? 26 : star ? STAR_DEBRIS_COUNT : gasGiant ? 36 : 72);
        destroyPlanetOccupants(level, planet);
        planet.m_146870_();
    }

    /**
     * Destroys everything a collapsing star reaches within blastRadius. Loaded body entities are
     * marked, warned, cleared of occupants and discarded; bodies in the canonical table are then
     * marked destroyed even if their entity is not loaded. Other stars and protected worlds are
     * spared.
     */
    private static void destroyNearbyWorlds(ServerLevel level, DeepSpacePlanetEntity star,
                                            double blastRadius) {
        Vec3 center = star.getVisualCenter();
        double blastRadiusSqr = blastRadius * blastRadius;
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(level);
        Set<Long> consumedIds = new HashSet<>();
        for (DeepSpacePlanetEntity body : level.m_6443_(DeepSpacePlanetEntity.class,
                new AABB(center, center).m_82400_(blastRadius),
                body -> body != star && !body.m_213877_() && !body.isStar() &&
                        !CanonicalSolarSystem.isProtectedWorld(body.getPlanetId()))) {
            // The entity search uses a cube, so this sphere test drops bodies that are only in the
            // cube's corners.
            if (body.getVisualCenter().m_82557_(center) > blastRadiusSqr) continue;
            consumedIds.add(body.getPlanetId());
            if (body.isHomeMoon()) {
                saved.markMoonDestroyed();
                DeepSpaceNetwork.broadcastMoonState(level.m_7654_(), true);
            } else saved.markPlanetDestroyed(body.getPlanetId());
            warnPlanetOccupants(level, body);
            Vec3 bodyCenter = body.getVisualCenter();
            level.m_8767_(ParticleTypes.f_123747_, bodyCenter.f_82479_, bodyCenter.f_82480_, bodyCenter.f_82481_,
                    2, body.getVisualRadius() * 0.3, body.getVisualRadius() * 0.3,
                    body.getVisualRadius() * 0.3, 0.0);
            destroyPlanetOccupants(level, body);
            body.m_146870_();
        }
        // Canonical bodies are checked by table coordinates. consumedIds.add fails for ids handled
        // in the entity pass, so each body is marked only once; kind 4 entries are skipped just as
        // stars are skipped in the entity pass.
        for (CanonicalSolarSystem.Body body : CanonicalSolarSystem.bodies()) {
            if (body.id() == star.getPlanetId() || CanonicalSolarSystem.isProtectedWorld(body.id()) ||
                    body.kind() == 4) continue;
            double dx = body.x() - center.f_82479_, dy = body.y() - center.f_82480_, dz = body.z() - center.f_82481_;
            if (dx * dx + dy * dy + dz * dz > blastRadiusSqr || !consumedIds.add(body.id())) continue;
            if (body.id() == DeepSpaceTravel.HOME_MOON_ID) {
                saved.markMoonDestroyed();
                DeepSpaceNetwork.broadcastMoonState(level.m_7654_(), true);
            } else saved.markPlanetDestroyed(body.id());
        }
    }

    /**
     * Warns players on the planet-surface dimension whose stored planet id matches the detonating
     * body; nothing happens if that dimension is not loaded.
     */
    private static void warnPlanetOccupants(ServerLevel space, DeepSpacePlanetEntity planet) {
        ServerLevel surface = space.m_7654_().m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        if (surface == null) return;
        for (ServerPlayer occupant : surface.m_6907_()) {
            if (occupant.getPersistentData().m_128454_("NoeaDeepSpacePlanetId") != planet.getPlanetId()) continue;
            occupant.m_5661_(Component.m_237115_("message.noeabosses.planet.detonation_warning"), false);
            surface.m_5594_(null, occupant.m_20183_(), SoundEvents.f_11894_,
                    SoundSource.HOSTILE, 4.0F, 0.55F);
            surface.m_8767_(ParticleTypes.f_123747_, occupant.m_20185_(), occupant.m_20186_() + 1.0,
                    occupant.m_20189_(), 3, 2.0, 2.0, 2.0, 0.0);
        }
    }

    /**
     * Kills every non-spectator on the surface whose stored planet id matches, with effects first.
     * The player list is copied before iterating, so forceCosmicDeath can change the live list
     * without disturbing the loop.
     */
    private static void destroyPlanetOccupants(ServerLevel space, DeepSpacePlanetEntity planet) {
        ServerLevel surface = space.m_7654_().m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        if (surface == null) return;
        for (ServerPlayer occupant : List.copyOf(surface.m_6907_())) {
            if (occupant.m_5833_() || occupant.getPersistentData().m_128454_("NoeaDeepSpacePlanetId") != planet.getPlanetId()) continue;
            Vec3 position = occupant.m_20182_().m_82520_(0.0, 1.0, 0.0);
            surface.m_8767_(ParticleTypes.f_123747_, position.f_82479_, position.f_82480_, position.f_82481_, 14, 5.0, 4.0, 5.0, 0.0);
            surface.m_8767_(ParticleTypes.f_123812_, position.f_82479_, position.f_82480_, position.f_82481_, 18, 6.0, 5.0, 6.0, 0.0);
            surface.m_8767_(ParticleTypes.f_123744_, position.f_82479_, position.f_82480_, position.f_82481_, 360, 8.0, 6.0, 8.0, 0.65);
            surface.m_5594_(null, occupant.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 12.0F, 0.35F);
            surface.m_254849_(null, position.f_82479_, position.f_82480_, position.f_82481_, 18.0F, Level.ExplosionInteraction.NONE);
            occupant.m_5661_(Component.m_237115_("message.noeabosses.planet.destroyed_beneath"), false);
            DivineImmortalityEvents.forceCosmicDeath(occupant);
        }
    }

    /**
     * Grants training points of 25,000 × 2.35^(tier−1) × the body-kind reward multiplier, capped
     * at 1e9, and removes 5 + 4 × tier alignment, capped at 35. Tier 3 with multiplier 1 gives
     * 138,062.5 points (138,063 in the message) and 17 alignment; tier 8 caps at 35. The message
     * is sent even without stats.
     */
    private static void grantDestructionRewards(ServerPlayer player, DeepSpacePlanetEntity planet) {
        int tier = planet.getTier();
        float tp = (float) Math.min(1_000_000_000.0,
                25_000.0 * Math.pow(2.35, tier - 1) * V095GameplayTuning.rewardMultiplier(planet.getBodyKind()));
        int evil = Math.min(35, 5 + tier * 4);
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            data.getResources().addTrainingPoints(tp);
            data.getResources().removeAlignment(evil);
        });
        player.m_5661_(Component.m_237110_(
                "message.noeabosses.planet.destroyed",
                DeepSpaceTravel.formatPower(planet.getRequiredPower()),
                Math.round(tp), evil), false);
    }

    /**
     * Spawns count asteroid entities flying outward from the body's center. Each starts 20–85% of
     * the visual radius out, moving in a random direction at a speed of 0.38 to 1.30. The
     * configure call gets the loop index plus the palette, and a random 120–279.
     */
    private static void spawnDebris(ServerLevel level, DeepSpacePlanetEntity planet, int count) {
        Vec3 center = planet.getVisualCenter();
        for (int i = 0; i < count; i++) {
            DeepSpaceAsteroidEntity debris = DeepSpaceEntities.ASTEROID.get().m_20615_(level);
            if (debris == null) {
                continue;
            }
            Vec3 direction = new Vec3(level.f_46441_.m_188583_(), level.f_46441_.m_188583_(),
                    level.f_46441_.m_188583_()).m_82541_();
            double speed = 0.38 + level.f_46441_.m_188500_() * 0.92;
            debris.configure(i + planet.getPalette(), 120 + level.f_46441_.m_188503_(160));
            Vec3 start = center.m_82549_(direction.m_82490_(planet.getVisualRadius() *
                    (0.20 + level.f_46441_.m_188500_() * 0.65)));
            debris.m_6027_(start.f_82479_, start.f_82480_, start.f_82481_);
            debris.m_20256_(direction.m_82490_(speed));
            level.m_7967_(debris);
        }
    }

    /**
     * Finds the star whose surface is nearest the player's eye, syncs the heat overlay, and on
     * damage passes hurts the player based on distance and battle power. Surface distance is
     * distance to center minus visual radius, so it goes negative inside the star.
     */
    private static void updateStellarHeat(ServerPlayer player, boolean dealDamage) {
        ServerLevel level = player.m_284548_();
        // Stars are searched 500 blocks beyond the heat reach, because distance is measured to the
        // surface and large stars have centers far past their surfaces.
        List<DeepSpacePlanetEntity> stars = level.m_6443_(
                DeepSpacePlanetEntity.class, player.m_20191_().m_82400_(STELLAR_HEAT_REACH + 500.0),
                body -> body.isStar() && !body.m_213877_() && !body.isDetonating());
        DeepSpacePlanetEntity nearest = null;
        double nearestSurface = Double.MAX_VALUE;
        for (DeepSpacePlanetEntity star : stars) {
            double surface = player.m_146892_().m_82554_(star.getVisualCenter()) - star.getVisualRadius();
            if (surface < nearestSurface) { nearest = star; nearestSurface = surface; }
        }
        // With no live star in range, the overlay is cleared with zeros, so leaving the heat zone
        // resets the client.
        if (nearest == null || nearestSurface > STELLAR_HEAT_REACH) {
            DeepSpaceNetwork.syncStellarHeat(player, 0.0F, 0.0F, 0);
            return;
        }

        // Proximity is 1 at or inside the surface and falls linearly to 0 at 420 blocks. Immersion
        // measures depth inside the star against max(28, 0.42 × radius): with radius 150 the
        // divisor is 63, so 31.5 blocks deep gives 0.5.
        double proximity = Mth.m_14008_(1.0 - Math.max(0.0, nearestSurface) / STELLAR_HEAT_REACH, 0.0, 1.0);
        double immersion = Mth.m_14008_(-nearestSurface / Math.max(28.0, nearest.getVisualRadius() * 0.42), 0.0, 1.0);
        DeepSpaceNetwork.syncStellarHeat(player, (float) proximity, (float) immersion, nearest.getPalette());
        if (!dealDamage || nearestSurface > STELLAR_DAMAGE_REACH) {
            return;
        }

        // Heat resistance grows with battle power relative to the star's required power.
        double battlePower = StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> stats.getBattlePowerExact()).orElse(1.0);
        // The resistance target is required power / 108,000, at least 1. With a target of 10,000,
        // battle power 10,000 gives full resistance, which cuts damage to 18%, while power 100
        // gives (0.01)^0.22 ≈ 0.36, cutting damage to about 70%. Missing stats count as power 1.
        double resistanceTarget = Math.max(1.0, nearest.getRequiredPower() / 108_000.0);
        double resistance = Mth.m_14008_(Math.pow(Math.max(0.0, battlePower) / resistanceTarget, 0.22), 0.0, 1.0);
        double damageProximity = Mth.m_14008_(1.0 - Math.max(0.0, nearestSurface) / STELLAR_DAMAGE_REACH, 0.0, 1.0);
        // Inside the star damage is 10 to 20, growing with immersion; outside it is 0.55 + 5.45 ×
        // p², where p falls from 1 at the surface to 0 at 260 blocks. At 130 blocks p = 0.5,
        // giving about 1.91 before resistance and tuning.
        double baseDamage = nearestSurface <= 0.0 ? 10.0 + 10.0 * immersion :
                0.55 + 5.45 * damageProximity * damageProximity;
        float damage = V095GameplayTuning.environmentDamage(baseDamage * (1.0 - resistance * 0.82));
        if (damage > 0.0F) {
            player.m_6469_(player.m_269291_().m_269549_(), damage);
        }
        // This runs on ticks that are multiples of 5, so the action-bar warning appears every 40
        // ticks, naming the rounded distance to the surface or warning of contact.
        if (player.f_19797_ % 40 == 0) {
            String warning = nearestSurface <= 0.0 ? "PHOTOSPHERE CONTACT - escape immediately!" :
                    "Stellar heat rising: " + Math.max(0L, Math.round(nearestSurface)) + " blocks from the surface";
            player.m_5661_(Component.m_237113_(warning).m_130940_(
                    nearestSurface <= 0.0 ? ChatFormatting.RED : ChatFormatting.GOLD), true);
        }
    }

    /**
     * Keeps the space around a player populated: fixed systems every call, a full 3×3-sector pass
     * at most once per 80 ticks per sector, and moons and balls every call. Stale procedural
     * planets and black holes are discarded when the distribution no longer places them. Nothing
     * runs when the policy disables deep space.
     */
    private static void populateNearbySpace(ServerPlayer player) {
        if (!V095ServerPolicySnapshot.current().deepSpaceEnabled()) return;
        ServerLevel level = player.m_284548_();
        double homeCenterX = 119.0;
        // Every 200 ticks, the home system is ensured when the player is within 420 blocks of
        // (119, 700) horizontally: 420² is 176,400, and the player's own Y is used, so height is
        // ignored.
        if (player.f_19797_ % 200 == 0 &&
                player.m_20275_(homeCenterX, player.m_20186_(), 700.0) < 176400.0) {
            ensureHomeSystem(level);
        }
        long worldSeed = level.m_7328_();
        int sectorX = Mth.m_14107_(player.m_20185_() / SECTOR_SIZE);
        int sectorZ = Mth.m_14107_(player.m_20189_() / SECTOR_SIZE);
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(level);

        // Canonical bodies are migrated and spawned first, then custom planets, the asteroid belt
        // and procedural stars. These are table-driven and do not depend on the per-sector
        // throttle.
        migrateCanonicalLayout(level, saved);
        ensureCanonicalBodiesNear(level, player, saved);
        ensureCustomPlanetsNear(level, player, saved);
        ensureCanonicalAsteroidsNear(level, player, saved);
        ensureProceduralStarsNear(level, player, saved, worldSeed);

        // A procedural planet is identified by its id matching the sector id of the cell it stands
        // in; it is removed, unless detonating, when proceduralPresent no longer places a body
        // there.
        for (DeepSpacePlanetEntity old : level.m_45976_(DeepSpacePlanetEntity.class,
                player.m_20191_().m_82400_(520.0))) {
            int sx = Mth.m_14107_(old.m_20185_() / SECTOR_SIZE);
            int sz = Mth.m_14107_(old.m_20189_() / SECTOR_SIZE);
            if (old.getPlanetId() == sectorId(worldSeed, sx, sz) && !old.isDetonating() &&
                    !proceduralPresent(level, sx, sz, old.getPlanetId())) old.m_146870_();
        }
        // A black hole is stale when it sits within 0.1 block of its sector's candidate point, its
        // mixed value passes the 1-in-173 residue test, and SpaceDistribution no longer places a
        // black hole in that sector.
        for (DeepSpaceBlackHoleEntity old : level.m_45976_(DeepSpaceBlackHoleEntity.class,
                player.m_20191_().m_82400_(700.0))) {
            int hx = Mth.m_14107_(old.m_20185_() / SECTOR_SIZE), hz = Mth.m_14107_(old.m_20189_() / SECTOR_SIZE);
            long mixed = DeepSpaceTravel.mix64(sectorId(worldSeed, hx, hz));
            if (Math.floorMod(mixed >>> 47, 173L) == 0L && old.m_20182_().m_82531_(
                    candidateX(hx, mixed), candidateY(mixed), candidateZ(hz, mixed)) < 0.01 &&
                    !SpaceDistribution.blackHole(worldSeed, hx, hz)) old.m_146870_();
        }

        long populationKey = sectorId(worldSeed, sectorX, sectorZ);
        long now = level.m_46467_();
        Long lastPopulation = POPULATED_SECTORS.get(populationKey);
        // Within 80 ticks of a full pass for this sector, only moons of loaded planets within 800
        // blocks and nearby balls are ensured.
        if (lastPopulation != null && now - lastPopulation < 80L) {
            for (DeepSpacePlanetEntity parent : level.m_45976_(DeepSpacePlanetEntity.class,
                    player.m_20191_().m_82400_(800.0))) {
                if (!parent.isDetonating()) ensureSatelliteBodies(level, parent.getPlanetId(), parent.getPlanetSeed(),
                        parent.m_20185_(), parent.m_20186_(), parent.m_20189_(), parent.getBodyKind(), parent.getPalette());
            }
            ensureNearbySuperDragonBalls(level, player, saved, worldSeed);
            return;
        }
        POPULATED_SECTORS.put(populationKey, now);
        // The map is pruned only once it grows past 4096 entries, dropping sectors last populated
        // more than 1200 ticks ago.
        if (POPULATED_SECTORS.size() > 4096) {
            POPULATED_SECTORS.entrySet().removeIf(entry -> now - entry.getValue() > 1200L);
        }

        // First pass over the 3×3 neighborhood: ensures moons around every procedural body that is
        // present and not excluded by the home reserve, a star, a custom planet, a black-hole
        // candidate or a station.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            int sx = sectorX + dx, sz = sectorZ + dz;
            long id = sectorId(worldSeed, sx, sz), mixed = DeepSpaceTravel.mix64(id);
            double x = candidateX(sx, mixed), z = candidateZ(sz, mixed), y = candidateY(mixed);
            if (insideHomeSystemReserve(x, z) || isNearProceduralStar(worldSeed, x, y, z) ||
                    isNearCustomPlanet(x, y, z, 260.0) || isBlackHoleSector(mixed) || isAbandonedStationSector(mixed)) continue;
            if (proceduralPresent(level, sx, sz, id)) {
                int k = selectedBodyKind(level, sx, sz, mixed);
                ensureSatelliteBodies(level, id, mixed, x, y, z, k, selectedPalette(level, sx, sz, mixed, k));
            }
        }

        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            int sx = sectorX + dx, sz = sectorZ + dz;
            long id = sectorId(worldSeed, sx, sz), mixed = DeepSpaceTravel.mix64(id);
            double x = candidateX(sx, mixed), z = candidateZ(sz, mixed), y = candidateY(mixed);
            BlockPos candidate = BlockPos.m_274561_(x, y, z);
            boolean currentSector = dx == 0 && dz == 0;
            // The current sector's candidate chunk is loaded on demand; neighbor sectors are only
            // filled when already loaded and within 430 blocks of the player.
            if (currentSector) level.m_46745_(candidate);
            if (!currentSector && (!level.m_46805_(candidate) || player.m_20275_(x, y, z) > 430.0 * 430.0)) continue;
            if (insideHomeSystemReserve(x, z) || isNearProceduralStar(worldSeed, x, y, z) || isNearCustomPlanet(x, y, z, 260.0)) continue;

            // A sector holds a black hole, a station or a planet. Stations are occupied for one
            // residue in three of a bit field, and half of the unoccupied ones are broken.
            if (SpaceDistribution.blackHole(worldSeed, sx, sz)) {
                ensureBlackHole(level, id, x, y, z);
            } else if (isAbandonedStationSector(mixed)) {
                boolean occupied = Math.floorMod(mixed >>> 29, 3L) == 0L;
                boolean broken = !occupied && Math.floorMod(mixed >>> 23, 2L) == 0L;
                DeepSpaceStationBuilder.schedule(level, id, x, z, occupied, broken, mixed);
            } else {
                int bodyKind = selectedBodyKind(level, sx, sz, mixed);
                if (!proceduralPresent(level, sx, sz, id)) continue;
                // Destroyed planets are not respawned, but the sector's asteroid field is still
                // generated around the candidate point, sized by the body kind's visual radius.
                if (!saved.isPlanetDestroyed(id)) ensurePlanet(level, id, mixed, x, y, z, bodyKind);
                float bodyRadius = visualRadius(bodyKind);
                DeepSpaceAsteroidBuilder.ensureGenerated(level, id, mixed, sx, sz, SECTOR_SIZE, x, y, z, bodyRadius);
            }
        }
        // Moons of any loaded, non-detonating planet within 800 blocks are ensured as well, which
        // also covers canonical and custom parents.
        for (DeepSpacePlanetEntity parent : level.m_45976_(DeepSpacePlanetEntity.class,
                player.m_20191_().m_82400_(800.0))) {
            if (!parent.isDetonating()) ensureSatelliteBodies(level, parent.getPlanetId(), parent.getPlanetSeed(),
                    parent.m_20185_(), parent.m_20186_(), parent.m_20189_(), parent.getBodyKind(), parent.getPalette());
        }
        ensureNearbySuperDragonBalls(level, player, saved, worldSeed);
    }

    /**
     * Spawns or updates the procedural planet of a sector. Kind and palette are pinned in saved
     * data first, so later reads through selectedBodyKind and selectedPalette return these values.
     * Power is the tuned required power for kind and tier.
     */
    private static void ensurePlanet(ServerLevel level, long id, long mixed, double x, double y,
                                     double z, int bodyKind) {
        int tier = bodyTier(mixed, bodyKind);
        int cellX = Mth.m_14107_(x / SECTOR_SIZE), cellZ = Mth.m_14107_(z / SECTOR_SIZE);
        int palette = selectedPalette(level, cellX, cellZ, mixed, bodyKind);
        DeepSpaceSavedData.get(level).rememberBodyLayout(id, bodyKind, palette);
        ensureSatelliteBodies(level, id, mixed, x, y, z, bodyKind, palette);
        double power = V095GameplayTuning.requiredPlanetPower(
                CelestialDestructionBalance.requiredPower(bodyKind, tier));
        // A matching entity already within 72 blocks is reconfigured only when kind, faction, tier
        // or palette differ, or power drifts by more than max(1, 0.1%); its claim state is
        // refreshed either way. A power of 2e9 tolerates 2e6.
        AABB search = new AABB(x - 72.0, y - 72.0, z - 72.0, x + 72.0, y + 72.0, z + 72.0);
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(level);
        List<DeepSpacePlanetEntity> existing = level.m_6443_(DeepSpacePlanetEntity.class,
                search, planet -> planet.getPlanetId() == id);
        if (!existing.isEmpty()) {
            int status = saved.getPlanetStatus(id);
            String owner = saved.getPlanetOwner(id);
            for (DeepSpacePlanetEntity loaded : existing) {
                int expectedFaction = DeepSpaceEncounterService.factionForBody(mixed, bodyKind, id, palette);
                if (loaded.getBodyKind() != bodyKind || loaded.getFaction() != expectedFaction ||
                        loaded.getTier() != tier || loaded.getPalette() != palette ||
                        Math.abs(loaded.getRequiredPower() - power) > Math.max(1.0, power * 0.001)) {
                    loaded.configure(id, mixed, tier, palette, power, bodyKind);
                }
                loaded.setClaimState(status, owner);
            }
            return;
        }
        DeepSpacePlanetEntity planet = DeepSpaceEntities.PLANET.get().m_20615_(level);
        if (planet == null) {
            return;
        }
        planet.configure(id, mixed, tier, palette, power, bodyKind);
        planet.setClaimState(saved.getPlanetStatus(id), saved.getPlanetOwner(id));
        // New planets get a yaw from the mixed value modulo 360, so the same sector always faces
        // the same way.
        planet.m_7678_(x, y, z, Math.floorMod(mixed, 360L), 0.0F);
        level.m_7967_(planet);
    }

    /**
     * Ensures only the home Earth and home moon from the canonical table, without loading chunks;
     * unloaded positions are skipped.
     */
    public static void ensureHomeSystem(ServerLevel level) {
        ensureHomeSystem(level, false);
    }

    /**
     * loadChunks decides whether unloaded positions are loaded to place the home bodies or
     * skipped; power passes through the gameplay tuning.
     */
    public static void ensureHomeSystem(ServerLevel level, boolean loadChunks) {
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(level);
        for (CanonicalSolarSystem.Body body : CanonicalSolarSystem.bodies()) {
            if (body.id() == DeepSpaceTravel.HOME_EARTH_ID ||
                    body.id() == DeepSpaceTravel.HOME_MOON_ID) {
                ensureHomePlanet(level, saved, body.id(), body.seed(), body.x(), body.y(), body.z(),
                        body.tier(), body.palette(),
                        V095GameplayTuning.requiredPlanetPower(body.power()), body.kind(), loadChunks);
            }
        }
    }

    /**
     * Spawns or refreshes every canonical body within 520 blocks of the player, or 720 for kind 4,
     * loading chunks as needed.
     */
    private static void ensureCanonicalBodiesNear(ServerLevel level, ServerPlayer player,
                                                  DeepSpaceSavedData saved) {
        for (CanonicalSolarSystem.Body body : CanonicalSolarSystem.bodies()) {
            double loadDistance = body.kind() == 4 ? 720.0 : 520.0;
            if (player.m_20275_(body.x(), body.y(), body.z()) > loadDistance * loadDistance) {
                continue;
            }
            ensureHomePlanet(level, saved, body.id(), body.seed(), body.x(), body.y(), body.z(),
                    body.tier(), body.palette(),
                    V095GameplayTuning.requiredPlanetPower(body.power()), body.kind(), true);
        }
    }

    /**
     * Keeps custom planet definitions in step with the world when the policy allows them. Every
     * 200 ticks every loaded tagged planet is reconciled: removed if its definition is gone or it
     * was destroyed (unless detonating), otherwise reconfigured. Definitions within 560 blocks are
     * then spawned or updated.
     */
    private static void ensureCustomPlanetsNear(ServerLevel level, ServerPlayer player, DeepSpaceSavedData saved) {
        if (!V095ServerPolicySnapshot.current().customPlanetDefinitionsEnabled()) return;
        List<V095CustomDefinitionRegistry.PlanetDefinition> definitions =
                V095CustomDefinitionRegistry.current().planets();
        Map<Long, V095CustomDefinitionRegistry.PlanetDefinition> byId = new HashMap<>();
        // Indexed by numeric id; when two definitions share an id, the later one wins in this map.
        for (var definition : definitions) byId.put(definition.numericId(), definition);
        if (player.f_19797_ % 200 == 0) {
            List<DeepSpacePlanetEntity> loaded = new ArrayList<>();
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof DeepSpacePlanetEntity planet &&
                        planet.getPersistentData().m_128441_("NoeaCustomPlanetDefinition")) loaded.add(planet);
            }
            for (DeepSpacePlanetEntity planet : loaded) {
                var definition = byId.get(planet.getPlanetId());
                if (definition == null || saved.isPlanetDestroyed(planet.getPlanetId())) {
                    if (!planet.isDetonating()) planet.m_146870_();
                } else configureCustomPlanet(planet, definition, saved);
            }
        }
        for (var definition : definitions) {
            if (saved.isPlanetDestroyed(definition.numericId()) || player.m_20275_(definition.x(), definition.y(), definition.z()) > 560.0 * 560.0) continue;
            BlockPos position = BlockPos.m_274561_(definition.x(), definition.y(), definition.z());
            // The definition's chunk is loaded before searching, and an existing planet with the
            // same id within 180 blocks is reused instead of spawning a duplicate.
            level.m_46745_(position);
            AABB search = new AABB(definition.x() - 180.0, definition.y() - 180.0, definition.z() - 180.0,
                    definition.x() + 180.0, definition.y() + 180.0, definition.z() + 180.0);
            List<DeepSpacePlanetEntity> existing = level.m_6443_(DeepSpacePlanetEntity.class,
                    search, planet -> planet.getPlanetId() == definition.numericId());
            if (!existing.isEmpty()) {
                existing.forEach(planet -> configureCustomPlanet(planet, definition, saved));
                continue;
            }
            DeepSpacePlanetEntity planet = DeepSpaceEntities.PLANET.get().m_20615_(level);
            if (planet == null) continue;
            configureCustomPlanet(planet, definition, saved);
            level.m_7967_(planet);
        }
    }

    /**
     * Applies a custom definition to a planet: reconfigures on drift of id, tier, palette, kind or
     * power above max(1, 0.1%), snaps it back if it has moved more than 1 block, and refreshes
     * tag, claim state and a visible name with tier and tuned power.
     */
    private static void configureCustomPlanet(DeepSpacePlanetEntity planet,
                                              V095CustomDefinitionRegistry.PlanetDefinition definition,
                                              DeepSpaceSavedData saved) {
        double power = V095GameplayTuning.requiredPlanetPower(definition.baseRequiredPower());
        if (planet.getPlanetId() != definition.numericId() || planet.getTier() != definition.tier() ||
                planet.getPalette() != definition.palette() || planet.getBodyKind() != definition.bodyKind() ||
                Math.abs(planet.getRequiredPower() - power) > Math.max(1.0, power * 0.001)) {
            planet.configure(definition.numericId(), definition.seed(), definition.tier(), definition.palette(), power, definition.bodyKind());
        }
        if (planet.m_20275_(definition.x(), definition.y(), definition.z()) > 1.0) {
            planet.m_7678_(definition.x(), definition.y(), definition.z(),
                    Math.floorMod(definition.seed(), 360L), 0.0F);
            // Marks the entity as moved so the teleport reaches clients.
            planet.f_19864_ = true;
        }
        planet.getPersistentData().m_128359_("NoeaCustomPlanetDefinition", definition.id());
        planet.setClaimState(saved.getPlanetStatus(definition.numericId()),
                saved.getPlanetOwner(definition.numericId()));
        planet.m_6593_(Component.m_237113_(definition.displayName() + " - Tier " + definition.tier() + " World (" +
                DeepSpaceTravel.formatPower(power) + ")"));
        planet.m_20340_(true);
    }

    /**
     * True when a point lies within a custom planet's spacing radius plus padding; with kind 2 and
     * padding 260 the limit is 376 blocks. Always false when custom definitions are disabled.
     */
    private static boolean isNearCustomPlanet(double x, double y, double z, double padding) {
        if (!V095ServerPolicySnapshot.current().customPlanetDefinitionsEnabled()) return false;
        for (var definition : V095CustomDefinitionRegistry.current().planets()) {
            double minimum = spacingRadius(definition.bodyKind()) + padding;
            double dx = x - definition.x(), dy = y - definition.y(), dz = z - definition.z();
            if (dx * dx + dy * dy + dz * dz < minimum * minimum) return true;
        }
        return false;
    }

    /**
     * Reconciles every loaded planet entity with the canonical table. Non-canonical planets are
     * only removed when destroyed and not detonating; canonical ones are deduplicated, removed if
     * destroyed, snapped to their table position, reconfigured on drift and given fresh claim
     * state.
     */
    private static void migrateCanonicalLayout(ServerLevel level, DeepSpaceSavedData saved) {
        List<DeepSpacePlanetEntity> loadedPlanets = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof DeepSpacePlanetEntity planet) {
                loadedPlanets.add(planet);
            }
        }
        Set<Long> seen = new HashSet<>();
        for (DeepSpacePlanetEntity planet : loadedPlanets) {
            CanonicalSolarSystem.Body body = CanonicalSolarSystem.body(planet.getPlanetId());
            if (body == null) {
                if (saved.isPlanetDestroyed(planet.getPlanetId()) && !planet.isDetonating()) {
                    planet.m_146870_();
                }
                continue;
            }
            // The first entity seen for a canonical id is kept; later ones are discarded,
            // detonating or not.
            if (!seen.add(body.id())) {
                planet.m_146870_();
                continue;
            }
            if (saved.isPlanetDestroyed(body.id()) && !planet.isDetonating()) {
                planet.m_146870_();
                continue;
            }
            // A detonating body is not moved, so its explosion stays where it began.
            if (!planet.isDetonating() && planet.m_20275_(body.x(), body.y(), body.z()) > 1.0) {
                planet.m_6027_(body.x(), body.y(), body.z());
                planet.f_19864_ = true;
            }
            double configuredPower = V095GameplayTuning.requiredPlanetPower(body.power());
            if (planet.getTier() != body.tier() ||
                    planet.getPalette() != body.palette() ||
                    planet.getBodyKind() != body.kind() ||
                    Math.abs(planet.getRequiredPower() - configuredPower) > Math.max(1.0, configuredPower * 0.001)) {
                planet.configure(body.id(), body.seed(), body.tier(), body.palette(), configuredPower, body.kind());
            }
            planet.setClaimState(saved.getPlanetStatus(body.id()), saved.getPlanetOwner(body.id()));
        }
    }

    /**
     * Spawns each breakable belt asteroid within 340 blocks that is not recorded as destroyed and
     * has no entity with its id within 8 blocks, loading its chunk first.
     */
    private static void ensureCanonicalAsteroidsNear(ServerLevel level, ServerPlayer player,
                                                     DeepSpaceSavedData saved) {
        for (CanonicalSolarSystem.Asteroid asteroid : CanonicalSolarSystem.asteroidBelt()) {
            if (saved.isAsteroidDestroyed(asteroid.id()) ||
                    player.m_20275_(asteroid.x(), asteroid.y(), asteroid.z()) > 340.0 * 340.0) {
                continue;
            }
            BlockPos position = BlockPos.m_274561_(asteroid.x(), asteroid.y(), asteroid.z());
            level.m_46745_(position);
            AABB search = new AABB(asteroid.x() - 8.0, asteroid.y() - 8.0, asteroid.z() - 8.0,
                    asteroid.x() + 8.0, asteroid.y() + 8.0, asteroid.z() + 8.0);
            if (!level.m_6443_(DeepSpaceAsteroidEntity.class, search,
                    entity -> entity.getAsteroidId() == asteroid.id()).isEmpty()) {
                continue;
            }
            DeepSpaceAsteroidEntity entity = DeepSpaceEntities.ASTEROID.get().m_20615_(level);
            if (entity == null) {
                continue;
            }
            // Configured from the asteroid's seed modulo 4 and a fixed -1, with the table radius;
            // the name is not shown.
            entity.configure(asteroid.id(), (int) Math.floorMod(asteroid.seed(), 4L), -1, asteroid.radius());
            entity.m_7678_(asteroid.x(), asteroid.y(), asteroid.z(),
                    Math.floorMod(asteroid.seed(), 360L), 0.0F);
            entity.m_6593_(Component.m_237113_("Breakable Asteroid"));
            entity.m_20340_(false);
            level.m_7967_(entity);
        }
    }

    /**
     * Ensures the procedural stars of the 3×3 star regions around the player, skipping those in
     * the protected region, those destroyed and those more than 760 blocks away; they are spawned
     * with kind 4.
     */
    private static void ensureProceduralStarsNear(ServerLevel level, ServerPlayer player,
                                                  DeepSpaceSavedData saved, long worldSeed) {
        int regionX = Mth.m_14107_(player.m_20185_() / (double) STAR_REGION_SIZE);
        int regionZ = Mth.m_14107_(player.m_20189_() / (double) STAR_REGION_SIZE);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            ProceduralStar star = proceduralStar(worldSeed, regionX + dx, regionZ + dz);
            if (CanonicalSolarSystem.isInsideProtectedRegion(star.x(), star.z()) ||
                    saved.isPlanetDestroyed(star.id()) ||
                    player.m_20275_(star.x(), star.y(), star.z()) > 760.0 * 760.0) continue;
            ensureHomePlanet(level, saved, star.id(), star.seed(), star.x(), star.y(), star.z(),
                    star.tier(), star.palette(), star.power(), 4, true);
        }
    }

    /**
     * Tier ranges by kind, from bits 8 and up of the mixed value: kind 0 gives 2–6, kind 1 gives
     * 1–4, kind 2 gives 5–8, kind 3 gives 4–8, kind 4 gives 9–12 and any other kind gives 1.
     */
    private static int bodyTier(long mixed, int bodyKind) {
        return switch (bodyKind) {
            case 0 -> 2 + (int) Math.floorMod(mixed >>> 8, 5L);
            case 1 -> 1 + (int) Math.floorMod(mixed >>> 8, 4L);
            case 2 -> 5 + (int) Math.floorMod(mixed >>> 8, 4L);
            case 3 -> 4 + (int) Math.floorMod(mixed >>> 8, 5L);
            case 4 -> 9 + (int) Math.floorMod(mixed >>> 8, 4L);
            default -> 1;
        };
    }

    /**
     * Ensures a planet from a landmark entry with kind 3 and tier 8 fixed, and power from the
     * balance table for that kind and tier; its chunk is loaded.
     */
    public static void ensureLegendaryPlanet(ServerLevel level, DeepSpaceLandmarksPacket.Entry b) {
        ensureHomePlanet(level, DeepSpaceSavedData.get(level), b.id(), b.seed(), b.x(), b.y(), b.z(), 8,
                b.palette(), V095GameplayTuning.requiredPlanetPower(CelestialDestructionBalance.requiredPower(3, 8)), 3, true);
    }

    /**
     * Spawns or reconfigures one body at fixed coordinates unless it is destroyed; only the MOON
     * kind has its layout pinned here. Unlike ensurePlanet, an existing entity within 160 blocks
     * is always reconfigured, not only on drift.
     */
    private static void ensureHomePlanet(ServerLevel level, DeepSpaceSavedData saved, long id,
                                         long seed, double x, double y, double z, int tier,
                                         int palette, double power, int bodyKind, boolean loadChunk) {
        if (saved.isPlanetDestroyed(id)) {
            return;
        }
        if (bodyKind == DeepSpacePlanetEntity.MOON) saved.rememberBodyLayout(id, bodyKind, palette);
        BlockPos bodyPos = BlockPos.m_274561_(x, y, z);
        // Unloaded positions are skipped when loadChunk is false, otherwise the chunk is loaded so
        // the search and spawn can work.
        if (!level.m_46805_(bodyPos)) {
            if (!loadChunk) return;
            level.m_46745_(bodyPos);
        }
        AABB search = new AABB(x - 160.0, y - 160.0, z - 160.0, x + 160.0, y + 160.0, z + 160.0);
        List<DeepSpacePlanetEntity> existing = level.m_6443_(DeepSpacePlanetEntity.class,
                search, planet -> planet.getPlanetId() == id);
        if (!existing.isEmpty()) {
            for (DeepSpacePlanetEntity planet : existing) {
                planet.configure(id, seed, tier, palette, power, bodyKind);
                planet.setClaimState(saved.getPlanetStatus(id), saved.getPlanetOwner(id));
            }
            return;
        }
        DeepSpacePlanetEntity planet = DeepSpaceEntities.PLANET.get().m_20615_(level);
        if (planet == null) {
            return;
        }
        planet.configure(id, seed, tier, palette, power, bodyKind);
        planet.setClaimState(saved.getPlanetStatus(id), saved.getPlanetOwner(id));
        planet.m_6027_(x, y, z);
        level.m_7967_(planet);
    }

    /**
     * Raw body kind from a roll of 0–9 on bits 25 and up: rolls 0–3 give kind 1 (40%), 4–6 give
     * kind 0 (30%), 7–8 give kind 3 (20%) and 9 gives kind 2 (10%).
     */
    private static int bodyKind(long mixed) {
        int roll = (int) Math.floorMod(mixed >>> 25, 10L);
        if (roll <= 3) return 1;
        if (roll <= 6) return 0;
        if (roll <= 8) return 3;
        return 2;
    }

    /**
     * Demotes a major body to kind 1 when another major body in the surrounding 5×5 sectors is too
     * close. The limit is the sum of both spacing radii plus MAJOR_BODY_CLEARANCE: kinds 3 and 2
     * need 136 + 116 + 180 = 432 blocks. Of a clashing pair, only the one with the larger unsigned
     * mixed value is demoted. Neighbors are judged by their raw kind.
     */
    private static int resolvedBodyKind(long worldSeed, int sectorX, int sectorZ, long mixed) {
        int currentKind = bodyKind(mixed);
        if (currentKind == DeepSpacePlanetEntity.MOON) return currentKind;
        double x = candidateX(sectorX, mixed), y = candidateY(mixed), z = candidateZ(sectorZ, mixed);
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            if (dx == 0 && dz == 0) continue;
            int otherX = sectorX + dx, otherZ = sectorZ + dz;
            long otherId = sectorId(worldSeed, otherX, otherZ), otherMixed = DeepSpaceTravel.mix64(otherId);
            // Black-hole candidates and station sectors hold no body, so they never force a
            // demotion.
            if (isBlackHoleSector(otherMixed) || isAbandonedStationSector(otherMixed)) continue;
            int otherKind = bodyKind(otherMixed);
            if (otherKind == DeepSpacePlanetEntity.MOON) continue;
            double ox = candidateX(otherX, otherMixed), oy = candidateY(otherMixed), oz = candidateZ(otherZ, otherMixed);
            double minimum = spacingRadius(currentKind) + spacingRadius(otherKind) + MAJOR_BODY_CLEARANCE;
            double ddx = x - ox, ddy = y - oy, ddz = z - oz;
            if (ddx * ddx + ddy * ddy + ddz * ddz >= minimum * minimum) continue;
            if (Long.compareUnsigned(mixed, otherMixed) > 0) return 1;
        }
        return currentKind;
    }

    /**
     * X of a sector's candidate point: 48 to 207 blocks into the 256-block cell, so it never
     * leaves its sector. Sector 2 with mixed % 160 = 10 gives 512 + 58 = 570.
     */
    private static double candidateX(int sectorX, long mixed) {
        return sectorX * (double) SECTOR_SIZE + 48.0 + Math.floorMod(mixed, 160L);
    }
    /**
     * Z uses bits 17 and up, so it varies independently of X within the same 48–207 offset range.
     */
    private static double candidateZ(int sectorZ, long mixed) {
        return sectorZ * (double) SECTOR_SIZE + 48.0 + Math.floorMod(mixed >>> 17, 160L);
    }
    /**
     * Height of candidate points, from 58 up to 301.
     */
    private static double candidateY(long mixed) {
        return 58.0 + Math.floorMod(mixed >>> 35, 244L);
    }
    /**
     * Per-kind spacing radii for clearance checks; unknown kinds use 76.
     */
    private static double spacingRadius(int bodyKind) {
        return switch (bodyKind) {
            case 1 -> 18.0;
            case 2 -> 116.0;
            case 3 -> 136.0;
            case 4 -> 170.0;
            default -> 76.0;
        };
    }
    private static boolean insideHomeSystemReserve(double x, double z) {
        return CanonicalSolarSystem.isInsideProtectedRegion(x, z);
    }

    /**
     * Per-kind visual radii used to size asteroid fields; unknown kinds use 68.
     */
    private static float visualRadius(int bodyKind) {
        return switch (bodyKind) {
            case 1 -> 16.0F;
            case 2 -> 105.0F;
            case 3 -> 78.0F;
            case 4 -> 150.0F;
            default -> 68.0F;
        };
    }

    /**
     * Only a cheap candidate test on the mixed value; SpaceDistribution.blackHole decides whether
     * a black hole is really there.
     */
    private static boolean isBlackHoleSector(long mixed) { return SpaceDistribution.blackHoleCandidate(mixed); }

    /**
     * A sector is a station sector when bits 37 and up hit one residue out of 401.
     */
    private static boolean isAbandonedStationSector(long mixed) {
        return Math.floorMod(mixed >>> 37, 401L) == 0L;
    }

    /**
     * Derives the one star of a star region from the world seed and region coordinates with fixed
     * salts. It sits 720 to 3375 blocks into the 4096-block region, at Y 92–245, with tier 9–12,
     * palette 0–5 and power from the balance table for kind 4.
     */
    private static ProceduralStar proceduralStar(long worldSeed, int regionX, int regionZ) {
        long id = DeepSpaceTravel.mix64(worldSeed ^ 0x5354415252454749L ^
                regionX * -7046029254386353131L ^ regionZ * -4417276706812531889L);
        long mixed = DeepSpaceTravel.mix64(id ^ 0x53554e5355524641L);
        double x = regionX * (double) STAR_REGION_SIZE + 720.0 + Math.floorMod(mixed, 2656L);
        double z = regionZ * (double) STAR_REGION_SIZE + 720.0 + Math.floorMod(mixed >>> 21, 2656L);
        double y = 92.0 + Math.floorMod(mixed >>> 42, 154L);
        int tier = 9 + (int) Math.floorMod(mixed >>> 9, 4L);
        int palette = (int) Math.floorMod(mixed >>> 18, 6L);
        return new ProceduralStar(id, mixed, x, y, z, tier, palette,
                V095GameplayTuning.requiredPlanetPower(CelestialDestructionBalance.requiredPower(4, tier)));
    }

    /**
     * True when a point lies within 720 blocks of the star of its own or any neighboring region;
     * stars in the protected region are ignored.
     */
    private static boolean isNearProceduralStar(long worldSeed, double x, double y, double z) {
        int regionX = Mth.m_14107_(x / STAR_REGION_SIZE), regionZ = Mth.m_14107_(z / STAR_REGION_SIZE);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            ProceduralStar star = proceduralStar(worldSeed, regionX + dx, regionZ + dz);
            if (CanonicalSolarSystem.isInsideProtectedRegion(star.x(), star.z())) continue;
            double ddx = x - star.x(), ddy = y - star.y(), ddz = z - star.z();
            if (ddx * ddx + ddy * ddy + ddz * ddz < 720.0 * 720.0) return true;
        }
        return false;
    }

    /**
     * Spawns a black hole at a sector's candidate point unless any black hole already lies within
     * 160 blocks; existing ones are not matched by id.
     */
    private static void ensureBlackHole(ServerLevel level, long id, double x, double y, double z) {
        AABB search = new AABB(x - 160.0, y - 160.0, z - 160.0, x + 160.0, y + 160.0, z + 160.0);
        if (!level.m_45976_(DeepSpaceBlackHoleEntity.class, search).isEmpty()) return;
        DeepSpaceBlackHoleEntity blackHole = DeepSpaceEntities.BLACK_HOLE.get().m_20615_(level);
        if (blackHole == null) return;
        blackHole.m_6027_(x, y, z);
        level.m_7967_(blackHole);
    }

    /**
     * Spawns each uncollected ball within 1200 blocks of the player. Positions in unloaded chunks
     * are only loaded within 320 blocks, non-entity-ticking positions are skipped, and a ball of
     * the same star within 48 blocks prevents a duplicate.
     */
    private static void ensureNearbySuperDragonBalls(ServerLevel level, ServerPlayer player,
                                                     DeepSpaceSavedData saved, long seed) {
        for (int star = 1; star <= 7; star++) {
            if (saved.isSuperDragonBallCollected(star)) {
                continue;
            }
            int targetStar = star;
            BlockPos target = getSuperDragonBallPosition(seed, star);
            double x = target.m_123341_() + 0.5;
            double y = target.m_123342_() + 0.5;
            double z = target.m_123343_() + 0.5;
            if (player.m_20275_(x, y, z) > 1200.0 * 1200.0) {
                continue;
            }
            BlockPos position = BlockPos.m_274561_(x, y, z);
            if (!level.m_46805_(position) && player.m_20275_(x, y, z) > 320.0 * 320.0) {
                continue;
            }
            if (!level.m_46805_(position)) {
                level.m_46745_(position);
            }
            if (!level.m_143340_(position)) {
                continue;
            }
            AABB search = new AABB(x - 48.0, y - 48.0, z - 48.0, x + 48.0, y + 48.0, z + 48.0);
            if (!level.m_6443_(SuperDragonBallEntity.class, search,
                    entity -> entity.getStar() == targetStar).isEmpty()) {
                continue;
            }
            SuperDragonBallEntity ball = DeepSpaceEntities.SUPER_DRAGON_BALL.get().m_20615_(level);
            if (ball == null) {
                continue;
            }
            ball.configureStar(star);
            ball.m_6027_(x, y, z);
            level.m_7967_(ball);
        }
    }

    /**
     * Deterministic ball position from the seed and star: X and Z are even numbers from -16,000 to
     * 16,000 (a residue of 8000 gives 0) and Y runs from 80 to 289.
     */
    public static BlockPos getSuperDragonBallPosition(long seed, int star) {
        long mixed = DeepSpaceTravel.mix64(seed ^ star * -7046029254386353131L);
        int x = (int) ((Math.floorMod(mixed, 16001L) - 8000L) * 2L);
        int z = (int) ((Math.floorMod(mixed >>> 18, 16001L) - 8000L) * 2L);
        int y = (int) (80L + Math.floorMod(mixed >>> 41, 210L));
        return new BlockPos(x, y, z);
    }

    /**
     * A body counts as visited once a surface was generated, it has a non-zero claim status, or
     * region data exists for it on the surface level.
     */
    private static boolean visitedBody(ServerLevel level, long id) {
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(level);
        ServerLevel surface = level.m_7654_().m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        return saved.isSurfaceGenerated(id) || saved.getPlanetStatus(id) != 0 ||
                surface != null && PlanetRegionData.get(surface).get(id) != null;
    }

    /**
     * Returns the exposure to the nearest star: the canonical sun or a procedural star from the
     * 3×3 regions around the point, skipping stars in the home reserve, with the smaller distance
     * winning.
     */
    public static OrbitalEnvironment.Exposure stellarExposure(long seed, double x, double y, double z) {
        CanonicalSolarSystem.Body sun = CanonicalSolarSystem.body(CanonicalSolarSystem.SUN_ID);
        OrbitalEnvironment.Exposure best = OrbitalEnvironment.exposure(new OrbitalEnvironment.Star(
                sun.id(), sun.x(), sun.y(), sun.z(), sun.palette()), x, y, z);
        int rx = Mth.m_14107_(x / (double) STAR_REGION_SIZE), rz = Mth.m_14107_(z / (double) STAR_REGION_SIZE);
        for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
            ProceduralStar star = proceduralStar(seed, rx + a, rz + b);
            if (insideHomeSystemReserve(star.x(), star.z())) continue;
            OrbitalEnvironment.Exposure e = OrbitalEnvironment.exposure(new OrbitalEnvironment.Star(
                    star.id(), star.x(), star.y(), star.z(), star.palette()), x, y, z);
            if (e.distance() < best.distance()) best = e;
        }
        return best;
    }

    /**
     * Body kind in order of precedence: a pinned layout, then the spacing-resolved kind for
     * visited bodies, then the raw kind adjusted by orbital exposure for bodies never seen. Once a
     * layout is pinned, exposure tuning no longer changes the kind.
     */
    private static int selectedBodyKind(ServerLevel level, int sx, int sz, long mixed) {
        long id = sectorId(level.m_7328_(), sx, sz);
        DeepSpaceSavedData.BodyLayout layout = DeepSpaceSavedData.get(level).bodyLayout(id);
        if (layout != null) return layout.kind();
        if (visitedBody(level, id)) return resolvedBodyKind(level.m_7328_(), sx, sz, mixed);
        return OrbitalEnvironment.kind(bodyKind(mixed), stellarExposure(level.m_7328_(),
                candidateX(sx, mixed), candidateY(mixed), candidateZ(sz, mixed)));
    }

    /**
     * Palette in order of precedence: a pinned layout, then surface region data, then a plain hash
     * (bits 16 and up, modulo 6) for visited or named bodies. Otherwise it is discovered from
     * exposure and config, with the exotic roll applied only when the ordinary result is not rare.
     * Both rolls use XZ distance from (-175, 700).
     */
    private static int selectedPalette(ServerLevel level, int sx, int sz, long mixed, int kind) {
        long id = sectorId(level.m_7328_(), sx, sz);
        DeepSpaceSavedData.BodyLayout layout = DeepSpaceSavedData.get(level).bodyLayout(id);
        if (layout != null) return layout.palette();
        ServerLevel surface = level.m_7654_().m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        PlanetRegionData.Region region = surface == null ? null : PlanetRegionData.get(surface).get(id);
        if (region != null) return region.palette();
        if (visitedBody(level, id) || !DeepSpaceSavedData.get(level).getPlanetName(id).isEmpty())
            return Math.floorMod(mixed >>> 16, 6);
        double x = candidateX(sx, mixed), z = candidateZ(sz, mixed);
        var exposure = stellarExposure(level.m_7328_(), x, candidateY(mixed), z);
        int ordinary = PlanetSurfaceStyle.discover(mixed, kind,
                OrbitalEnvironment.palette(mixed, kind, exposure), Math.hypot(x - -175.0, z - 700.0), exposure.temperature(),
                V1Config.value(V1Config.RARE_PLANETS), V1Config.value(V1Config.RARE_PLANET_CHANCE),
                V1Config.value(V1Config.RARE_PLANET_DISTANCE));
        return PlanetSurfaceStyle.rare(ordinary) ? ordinary :
                ExoticWorlds.discover(mixed, kind, ordinary,
                        Math.hypot(x - -175.0, z - 700.0), exposure.temperature(),
                        V1Config.value(V1Config.EXOTIC_WORLDS), V1Config.value(V1Config.EXOTIC_CHANCE),
                        V1Config.value(V1Config.RARE_PLANET_DISTANCE));
    }

    /**
     * Turns the orbital moons of a parent into landmark entries of kind 1. Palette precedence: a
     * pinned layout, then region data, then a hash of the moon palette for visited or named moons,
     * then a varied-moon discovery from stellar temperature.
     */
    private static List<DeepSpaceLandmarksPacket.Entry> resolvedMoons(ServerLevel level,
                                                                      DeepSpaceLandmarksPacket.Entry parent) {
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(level);
        ServerLevel surface = level.m_7654_().m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        return OrbitalEnvironment.moons(parent).stream().map(m -> {
            DeepSpaceSavedData.BodyLayout layout = saved.bodyLayout(m.id());
            PlanetRegionData.Region region = surface == null ? null : PlanetRegionData.get(surface).get(m.id());
            int palette = layout != null ? layout.palette() : region != null ? region.palette() :
                    (visitedBody(level, m.id()) || !saved.getPlanetName(m.id()).isEmpty()) ?
                            Math.floorMod(m.palette(), 6) : ExoticWorlds.discoverMoon(m.seed(), m.palette(),
                            stellarExposure(level.m_7328_(), m.x(), m.y(), m.z()).temperature(),
                            V1Config.value(V1Config.VARIED_MOONS));
            return new DeepSpaceLandmarksPacket.Entry(m.type(), m.id(), m.seed(), m.x(), m.y(), m.z(),
                    1, palette, m.star());
        }).toList();
    }

    /**
     * Appends the surviving moons of every surviving body. Only a copy of the original list is
     * iterated, so the added moons are not scanned for moons of their own.
     */
    private static void addSatelliteLandmarks(ServerLevel level,
                                              Collection<DeepSpaceLandmarksPacket.Entry> bodies) {
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(level);
        ArrayList<DeepSpaceLandmarksPacket.Entry> added = new ArrayList<>();
        for (DeepSpaceLandmarksPacket.Entry b : List.copyOf(bodies)) {
            if (saved.isPlanetDestroyed(b.id())) continue;
            for (DeepSpaceLandmarksPacket.Entry moon : resolvedMoons(level, b)) {
                if (!saved.isPlanetDestroyed(moon.id()))
                    added.add(moon);
            }
        }
        bodies.addAll(added);
    }

    /**
     * Spawns the moons of a body that is not destroyed; each moon is only ensured while some
     * player in the level is within 430 blocks of it, with a tier of 1–4 from its seed.
     */
    private static void ensureSatelliteBodies(ServerLevel level, long id, long seed, double x, double y, double z,
                                              int kind, int palette) {
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(level);
        if (saved.isPlanetDestroyed(id)) return;
        for (DeepSpaceLandmarksPacket.Entry moon : resolvedMoons(level,
                new DeepSpaceLandmarksPacket.Entry((byte) 0, id, seed, x, y, z, kind, palette, 0))) {
            if (level.m_6907_().stream().anyMatch(p -> p.m_20275_(moon.x(), moon.y(), moon.z()) < 430.0 * 430.0))
                ensureHomePlanet(level, saved, moon.id(), moon.seed(), moon.x(), moon.y(), moon.z(), bodyTier(moon.seed(), 1), moon.palette(),
                        V095GameplayTuning.requiredPlanetPower(CelestialDestructionBalance.requiredPower(1, bodyTier(moon.seed(), 1))), 1, true);
        }
    }

    /**
     * Exposes the tier formula so other classes get the same tier for a seed and kind as spawned
     * bodies.
     */
    public static int navigationTier(long seed, int kind) { return bodyTier(seed, kind); }

    /**
     * Decides whether a sector holds a procedural body. Known bodies, pinned, visited or named,
     * are always present. Otherwise the sector must pass the distribution and have no known
     * neighbor within the family clearance. With organized systems on, it must also fall in an
     * orbit band and be at least 900 blocks from any real black hole.
     */
    private static boolean proceduralPresent(ServerLevel level, int sx, int sz, long id) {
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(level);
        if (saved.bodyLayout(id) != null || visitedBody(level, id) || !saved.getPlanetName(id).isEmpty())
            return true;
        if (!SpaceDistribution.present(level.m_7328_(), sx, sz)) return false;
        long mixed = DeepSpaceTravel.mix64(id);
        double x = candidateX(sx, mixed), y = candidateY(mixed), z = candidateZ(sz, mixed);
        double clearance = V1Config.value(V1Config.PLANET_FAMILY_CLEARANCE);
        // Neighbor reach in sectors covers the clearance plus the 160-block spread of candidate
        // offsets: a clearance of 300 gives ceil(460 / 256) = 2, a 5×5 block.
        int reach = (int) Math.ceil((clearance + 160.0) / SECTOR_SIZE);
        for (int a = -reach; a <= reach; a++) for (int b = -reach; b <= reach; b++) {
            if (a == 0 && b == 0) continue;
            long otherId = sectorId(level.m_7328_(), sx + a, sz + b);
            long other = DeepSpaceTravel.mix64(otherId);
            if (Math.hypot(x - candidateX(sx + a, other), z - candidateZ(sz + b, other)) >= clearance) continue;
            if (saved.bodyLayout(otherId) != null || visitedBody(level, otherId) ||
                    !saved.getPlanetName(otherId).isEmpty()) return false;
        }
        if (!V1Config.value(V1Config.ORGANIZED_SYSTEMS)) return true;
        // Tracks the nearest and second-nearest star distances in XZ for the orbit-band test; with
        // only one star found, second stays at Double.MAX_VALUE.
        double nearest = Double.MAX_VALUE, second = Double.MAX_VALUE;
        int rx = Mth.m_14107_(x / (double) STAR_REGION_SIZE), rz = Mth.m_14107_(z / (double) STAR_REGION_SIZE);
        for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
            var star = proceduralStar(level.m_7328_(), rx + a, rz + b);
            if (insideHomeSystemReserve(star.x(), star.z())) continue;
            double distance = Math.sqrt(Math.pow(x - star.x(), 2) + Math.pow(z - star.z(), 2));
            if (distance < nearest) {
                second = nearest;
                nearest = distance;
            } else if (distance < second) second = distance;
        }
        if (!SystemPlacement.orbitBand(nearest, second)) return false;
        for (int a = -4; a <= 4; a++) for (int b = -4; b <= 4; b++) {
            long other = DeepSpaceTravel.mix64(sectorId(level.m_7328_(), sx + a, sz + b));
            if (SpaceDistribution.blackHoleCandidate(other) && Math.hypot(x - candidateX(sx + a, other), z - candidateZ(sz + b, other)) < 900.0 &&
                    SpaceDistribution.blackHole(level.m_7328_(), sx + a, sz + b)) return false;
        }
        return true;
    }

    /**
     * Bodies within range as returned by galaxyBodiesWithoutTreasure, with the treasure planet
     * appended when it is available and within range.
     */
    public static List<DeepSpaceLandmarksPacket.Entry> galaxyBodies(ServerLevel level, Vec3 origin, double range) {
        ArrayList<DeepSpaceLandmarksPacket.Entry> out = new ArrayList<>(
                galaxyBodiesWithoutTreasure(level, origin, range));
        if (TreasurePlanetService.available(level)) {
            DeepSpaceLandmarksPacket.Entry b = TreasurePlanetService.body(level);
            if (origin.m_82531_(b.x(), b.y(), b.z()) <= range * range) out.add(b);
        }
        return out;
    }

    /**
     * Surveys landmarks around an origin: canonical and custom bodies not destroyed, then
     * procedural sectors and stars within range, plus their moons, sorted by distance and capped
     * at 512. Range is clamped to 1000–16,000: 1000 scans ±4 sectors, 16,000 scans ±63.
     */
    public static List<DeepSpaceLandmarksPacket.Entry> galaxyBodiesWithoutTreasure(
            ServerLevel level, Vec3 origin, double range) {
        range = Math.max(1000.0, Math.min(16000.0, range));
        double range2 = range * range;
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(level);
        // Keyed by id, so a later entry with the same id replaces the earlier one without changing
        // its position in the order.
        LinkedHashMap<Long, DeepSpaceLandmarksPacket.Entry> out = new LinkedHashMap<>();
        for (CanonicalSolarSystem.Body b : CanonicalSolarSystem.bodies()) {
            if (!saved.isPlanetDestroyed(b.id()))
                out.put(b.id(), new DeepSpaceLandmarksPacket.Entry((byte) 0, b.id(), b.seed(), b.x(), b.y(), b.z(), b.kind(), b.palette(), 0));
        }
        if (V095ServerPolicySnapshot.current().customPlanetDefinitionsEnabled()) {
            for (var b : V095CustomDefinitionRegistry.current().planets())
                if (!saved.isPlanetDestroyed(b.numericId())) out.put(b.numericId(), new DeepSpaceLandmarksPacket.Entry((byte) 0, b.numericId(), b.seed(), b.x(), b.y(), b.z(), b.bodyKind(), b.palette(), 0));
        }

        int cx = Mth.m_14107_(origin.f_82479_ / SECTOR_SIZE), cz = Mth.m_14107_(origin.f_82481_ / SECTOR_SIZE);
        int r = (int) Math.ceil(range / SECTOR_SIZE);
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            int sx = cx + dx, sz = cz + dz;
            long id = sectorId(level.m_7328_(), sx, sz), mixed = DeepSpaceTravel.mix64(id);
            double x = candidateX(sx, mixed), y = candidateY(mixed), z = candidateZ(sz, mixed);
            if (origin.m_82531_(x, y, z) > range2 || insideHomeSystemReserve(x, z) ||
                    isNearProceduralStar(level.m_7328_(), x, y, z) || isNearCustomPlanet(x, y, z, 260.0) ||
                    isAbandonedStationSector(mixed)) continue;
            // Black holes are entered as type 1 with no kind or palette; planets only when present
            // and not destroyed.
            if (SpaceDistribution.blackHole(level.m_7328_(), sx, sz)) {
                out.put(id, new DeepSpaceLandmarksPacket.Entry((byte) 1, id, mixed, x, y, z, 0, 0, 0));
            } else if (!saved.isPlanetDestroyed(id) && proceduralPresent(level, sx, sz, id)) {
                out.put(id, new DeepSpaceLandmarksPacket.Entry((byte) 0, id, mixed, x, y, z,
                        selectedBodyKind(level, sx, sz, mixed), selectedPalette(level, sx, sz, mixed, selectedBodyKind(level, sx, sz, mixed)), 0));
            }
        }

        int rx = Mth.m_14107_(origin.f_82479_ / STAR_REGION_SIZE), rz = Mth.m_14107_(origin.f_82481_ / STAR_REGION_SIZE);
        int rs = (int) Math.ceil(range / STAR_REGION_SIZE);
        for (int dx = -rs; dx <= rs; dx++) for (int dz = -rs; dz <= rs; dz++) {
            var b = proceduralStar(level.m_7328_(), rx + dx, rz + dz);
            if (insideHomeSystemReserve(b.x(), b.z()) || saved.isPlanetDestroyed(b.id()) || origin.m_82531_(b.x(), b.y(), b.z()) > range2) continue;
            out.put(b.id(), new DeepSpaceLandmarksPacket.Entry((byte) 0, b.id(), b.seed(), b.x(), b.y(), b.z(), 4, b.palette(), 0));
        }

        ArrayList<DeepSpaceLandmarksPacket.Entry> surveyed = new ArrayList<>(out.values());
        addSatelliteLandmarks(level, surveyed);
        return surveyed.stream()
                .sorted(Comparator.comparingDouble(b -> origin.m_82531_(b.x(), b.y(), b.z())))
                .limit(512).toList();
    }

    /**
     * Sends the sky a player on a planet surface should see: the body's canonical coordinates, or
     * the return coordinates stored in their NBT. Candidates come from the canonical table, custom
     * definitions, 5×5 star regions and 9×9 sectors, plus moons. The body itself and destroyed
     * bodies are dropped.
     */
    public static void syncSurfaceSky(ServerPlayer player, long id) {
        ServerLevel space = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
        if (space == null) return;
        CompoundTag tag = player.getPersistentData();
        CanonicalSolarSystem.Body canonical = CanonicalSolarSystem.body(id);
        double x = canonical != null ? canonical.x() : tag.m_128459_("NoeaDeepSpaceReturnX");
        double y = canonical != null ? canonical.y() : tag.m_128459_("NoeaDeepSpaceReturnY");
        double z = canonical != null ? canonical.z() : tag.m_128459_("NoeaDeepSpaceReturnZ");

        DeepSpaceSavedData saved = DeepSpaceSavedData.get(space);
        Map<Long, DeepSpaceLandmarksPacket.Entry> candidates = new HashMap<>();
        for (CanonicalSolarSystem.Body b : CanonicalSolarSystem.bodies())
            candidates.put(b.id(), new DeepSpaceLandmarksPacket.Entry((byte) 0, b.id(), b.seed(), b.x(), b.y(), b.z(), b.kind(), b.palette(), 0));
        if (V095ServerPolicySnapshot.current().customPlanetDefinitionsEnabled()) {
            for (var b : V095CustomDefinitionRegistry.current().planets()) candidates.put(b.numericId(), new DeepSpaceLandmarksPacket.Entry((byte) 0, b.numericId(), b.seed(), b.x(), b.y(), b.z(), b.bodyKind(), b.palette(), 0));
        }
        int rx = Mth.m_14107_(x / STAR_REGION_SIZE), rz = Mth.m_14107_(z / STAR_REGION_SIZE);
        for (int a = -2; a <= 2; a++) for (int c = -2; c <= 2; c++) {
            var b = proceduralStar(space.m_7328_(), rx + a, rz + c);
            if (!CanonicalSolarSystem.isInsideProtectedRegion(b.x(), b.z()))
                candidates.put(b.id(), new DeepSpaceLandmarksPacket.Entry((byte) 0, b.id(), b.seed(), b.x(), b.y(), b.z(), 4, b.palette(), 0));
        }
        int sx = Mth.m_14107_(x / SECTOR_SIZE), sz = Mth.m_14107_(z / SECTOR_SIZE);
        for (int a = -4; a <= 4; a++) for (int c = -4; c <= 4; c++) {
            int tx = sx + a, tz = sz + c;
            long bid = sectorId(space.m_7328_(), tx, tz), mixed = DeepSpaceTravel.mix64(bid);
            double bx = candidateX(tx, mixed), by = candidateY(mixed), bz = candidateZ(tz, mixed);
            if (!proceduralPresent(space, tx, tz, bid) || insideHomeSystemReserve(bx, bz) || isNearProceduralStar(space.m_7328_(), bx, by, bz) ||
                    isNearCustomPlanet(bx, by, bz, 260.0) || isBlackHoleSector(mixed) || isAbandonedStationSector(mixed)) continue;
            candidates.put(bid, new DeepSpaceLandmarksPacket.Entry((byte) 0, bid, mixed, bx, by, bz,
                    selectedBodyKind(space, tx, tz, mixed), selectedPalette(space, tx, tz, mixed, selectedBodyKind(space, tx, tz, mixed)), 0));
        }
        ArrayList<DeepSpaceLandmarksPacket.Entry> skyBodies = new ArrayList<>(candidates.values());
        addSatelliteLandmarks(space, skyBodies);
        List<DeepSpaceLandmarksPacket.Entry> all = skyBodies.stream().filter(b -> b.id() != id && !saved.isPlanetDestroyed(b.id()))
                .sorted(Comparator.comparingDouble(b -> skyDistance(b, x, y, z))).toList();
        ArrayList<DeepSpaceLandmarksPacket.Entry> selected = new ArrayList<>();
        // The sky always gets the nearest star, at whatever distance, followed by up to five
        // non-star bodies within 1200 blocks in order of distance.
        List<DeepSpaceLandmarksPacket.Entry> stars = all.stream().filter(b -> b.bodyKind() == DeepSpacePlanetEntity.STAR).toList();
        if (!stars.isEmpty()) selected.add(stars.get(0));
        all.stream().filter(b -> b.bodyKind() != DeepSpacePlanetEntity.STAR && skyDistance(b, x, y, z) < 1_200.0 * 1_200.0)
                .limit(5).forEach(selected::add);
        DeepSpaceNetwork.planetSky(player, new PlanetSkyPacket(id, x, y, z, List.copyOf(selected)));
    }

    /**
     * Squared distance, used only for ordering and for the squared 1200-block limit.
     */
    private static double skyDistance(DeepSpaceLandmarksPacket.Entry b, double x, double y, double z) {
        return (b.x() - x) * (b.x() - x) + (b.y() - y) * (b.y() - y) + (b.z() - z) * (b.z() - z);
    }

    /**
     * Pushes the long-range landmark list to a player in space: canonical, custom and star
     * landmarks within 5600 blocks, procedural sectors within 6000 and uncollected balls within
     * 2400.
     */
    private static void syncFarLandmarks(ServerPlayer player) {
        if (!player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(level);
        long worldSeed = level.m_7328_();
        int centerSectorX = Mth.m_14107_(player.m_20185_() / SECTOR_SIZE);
        int centerSectorZ = Mth.m_14107_(player.m_20189_() / SECTOR_SIZE);
        double proceduralDistanceSquared;
        double canonicalDistanceSquared;
        // 6000² = 36,000,000 and 5600² = 31,360,000; the 49×49 sector scan below spans ±24 × 256 =
        // ±6144 blocks, enough to cover the 6000-block radius.
        proceduralDistanceSquared = 3.6E07;
        canonicalDistanceSquared = 3.136E07;
        List<DeepSpaceLandmarksPacket.Entry> landmarks = new ArrayList<>();

        for (CanonicalSolarSystem.Body body : CanonicalSolarSystem.bodies()) {
            addCanonicalLandmark(landmarks, player, saved, body, canonicalDistanceSquared);
        }
        if (V095ServerPolicySnapshot.current().customPlanetDefinitionsEnabled()) {
            for (var definition : V095CustomDefinitionRegistry.current().planets()) if (!saved.isPlanetDestroyed(definition.numericId()) &&
                    !(player.m_20275_(definition.x(), definition.y(), definition.z()) > canonicalDistanceSquared))
                landmarks.add(new DeepSpaceLandmarksPacket.Entry((byte) 0, definition.numericId(), definition.seed(), definition.x(), definition.y(), definition.z(), definition.bodyKind(), definition.palette(), 0));
        }

        int starRegionX = Mth.m_14107_(player.m_20185_() / STAR_REGION_SIZE);
        int starRegionZ = Mth.m_14107_(player.m_20189_() / STAR_REGION_SIZE);
        List<ProceduralStar> visibleStars = new ArrayList<>();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                ProceduralStar star = proceduralStar(worldSeed, starRegionX + dx, starRegionZ + dz);
                if (!CanonicalSolarSystem.isInsideProtectedRegion(star.x(), star.z()) &&
                        !saved.isPlanetDestroyed(star.id()) &&
                        !(player.m_20275_(star.x(), star.y(), star.z()) > canonicalDistanceSquared)) {
                    visibleStars.add(star);
                }
            }
        }
        visibleStars.sort(Comparator.comparingDouble(star ->
                player.m_20275_(star.x(), star.y(), star.z())));
        for (ProceduralStar star : visibleStars) {
            landmarks.add(new DeepSpaceLandmarksPacket.Entry((byte) 0,
                    star.id(), star.seed(), star.x(), star.y(), star.z(),
                    4, star.palette(), 0));
        }

        for (int dx = -24; dx <= 24; dx++) {
            for (int dz = -24; dz <= 24; dz++) {
                int sectorX = centerSectorX + dx;
                int sectorZ = centerSectorZ + dz;
                long id = sectorId(worldSeed, sectorX, sectorZ);
                long mixed = DeepSpaceTravel.mix64(id);
                double x = candidateX(sectorX, mixed);
                double y = candidateY(mixed);
                double z = candidateZ(sectorZ, mixed);
                // Exclusions match populateNearbySpace, so far landmarks only show sectors that
                // can later be spawned or hold a black hole.
                if (player.m_20275_(x, y, z) > proceduralDistanceSquared ||
                        insideHomeSystemReserve(x, z) ||
                        isNearProceduralStar(worldSeed, x, y, z) ||
                        isNearCustomPlanet(x, y, z, 260.0) ||
                        isAbandonedStationSector(mixed)) {
                    continue;
                }
                if (SpaceDistribution.blackHole(worldSeed, sectorX, sectorZ)) {
                    landmarks.add(new DeepSpaceLandmarksPacket.Entry((byte) 1, id, mixed, x, y, z, 0, 0, 0));
                } else if (!saved.isPlanetDestroyed(id) && proceduralPresent(level, sectorX, sectorZ, id)) {
                    int bodyKind = selectedBodyKind(level, sectorX, sectorZ, mixed);
                    // The cell recomputed from the candidate point equals the sector itself,
                    // because candidate offsets stay within 48–207 of 256.
                    int palette = selectedPalette(level, Mth.m_14107_(x / SECTOR_SIZE),
                            Mth.m_14107_(z / SECTOR_SIZE), mixed, bodyKind);
                    landmarks.add(new DeepSpaceLandmarksPacket.Entry((byte) 0, id, mixed, x, y, z, bodyKind, palette, 0));
                }
            }
        }

        for (int star = 1; star <= 7; star++) {
            if (saved.isSuperDragonBallCollected(star)) continue;
            BlockPos position = getSuperDragonBallPosition(worldSeed, star);
            double x = position.m_123341_() + 0.5;
            double y = position.m_123342_() + 0.5;
            double z = position.m_123343_() + 0.5;
            if (player.m_20275_(x, y, z) > 2_400.0 * 2_400.0) continue;
            // Ball landmarks are type 2, carrying the star number as id and as the last field.
            landmarks.add(new DeepSpaceLandmarksPacket.Entry((byte) 2, star, worldSeed, x, y, z, 0, 0, star));
        }
        // Only the entries gathered so far are sorted; the treasure planet and moons are appended
        // afterwards, so with more than 256 sorted entries the limit cuts them first.
        landmarks.sort(Comparator.comparingDouble(b -> player.m_20275_(b.x(), b.y(), b.z())));
        if (TreasurePlanetService.available(level)) {
            DeepSpaceLandmarksPacket.Entry b = TreasurePlanetService.body(level);
            if (player.m_20275_(b.x(), b.y(), b.z()) <= proceduralDistanceSquared) landmarks.add(b);
        }
        addSatelliteLandmarks(level, landmarks);
        DeepSpaceNetwork.syncLandmarks(player, landmarks.stream().limit(256).toList());
    }

    private static void addCanonicalLandmark(List<DeepSpaceLandmarksPacket.Entry> landmarks,
                                             ServerPlayer player, DeepSpaceSavedData saved,
                                             CanonicalSolarSystem.Body body,
                                             double maximumDistanceSquared) {
        if (saved.isPlanetDestroyed(body.id()) ||
                player.m_20275_(body.x(), body.y(), body.z()) > maximumDistanceSquared) {
            return;
        }
        landmarks.add(new DeepSpaceLandmarksPacket.Entry((byte) 0, body.id(), body.seed(), body.x(), body.y(), body.z(), body.kind(), body.palette(), 0));
    }

    /**
     * The radar points to the nearest uncollected ball only while the player holds a radar item
     * anywhere in the inventory and is in space. Otherwise, or when every ball is collected, it is
     * sent off with star 0 and the origin.
     */
    private static void syncSuperDragonBallRadar(ServerPlayer player) {
        boolean hasRadar = false;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (player.m_150109_().m_8020_(slot).m_150930_(DeepSpaceItems.SUPER_DRAGON_BALL_RADAR.get())) {
                hasRadar = true;
                break;
            }
        }
        if (!hasRadar || !player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) {
            DeepSpaceNetwork.syncRadar(player, false, 0, BlockPos.f_121853_);
            return;
        }
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(player.m_284548_());
        int nearestStar = 0;
        BlockPos nearestPosition = BlockPos.f_121853_;
        double nearestDistance = Double.MAX_VALUE;
        for (int star = 1; star <= 7; star++) {
            if (saved.isSuperDragonBallCollected(star)) continue;
            BlockPos position = getSuperDragonBallPosition(player.m_284548_().m_7328_(), star);
            double distance = position.m_203193_(player.m_20182_());
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestStar = star;
                nearestPosition = position;
            }
        }
        DeepSpaceNetwork.syncRadar(player, nearestStar != 0, nearestStar, nearestPosition);
    }


    /**
     * Clears an old obsidian floor at LEGACY_FLOOR_Y in the loaded chunks of the 3×3 around the
     * player. A chunk is cleared only when at least 192 of its 256 columns, three quarters, hold
     * obsidian at that layer; each chunk is checked only once.
     */
    private static void removeLegacyObsidianFloor(ServerLevel level, ChunkPos playerChunk) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int chunkX = playerChunk.f_45578_ + dx;
                int chunkZ = playerChunk.f_45579_ + dz;
                if (!level.m_7232_(chunkX, chunkZ)) {
                    continue;
                }

                // The key mixes the world seed with the chunk position, so different worlds on one
                // server do not share entries.
                long key = DeepSpaceTravel.mix64(level.m_7328_() ^ ChunkPos.m_45589_(chunkX, chunkZ));
                // A chunk is recorded as checked before the count, so chunks below the threshold
                // are also never scanned again.
                if (!CHECKED_FLOOR_CHUNKS.add(key)) {
                    continue;
                }

                int obsidian = 0;
                int startX = chunkX << 4;
                int startZ = chunkZ << 4;
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        cursor.m_122178_(startX + x, LEGACY_FLOOR_Y, startZ + z);
                        if (level.m_8055_(cursor).m_60713_(Blocks.f_50080_)) {
                            obsidian++;
                        }
                    }
                }
                if (obsidian < 16 * 16 * 3 / 4) {
                    continue;
                }

                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        cursor.m_122178_(startX + x, LEGACY_FLOOR_Y, startZ + z);
                        if (level.m_8055_(cursor).m_60713_(Blocks.f_50080_)) {
                            // Flag 2 sends the change to clients without neighbor updates; only
                            // obsidian blocks become air.
                            level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hashes the seed with both sector coordinates scaled by long constants, so neighboring
     * sectors get unrelated ids; the id also serves as the procedural body's planet id.
     */
    private static long sectorId(long seed, int x, int z) {
        return DeepSpaceTravel.mix64(seed ^ x * 341873128712L ^ z * 132897987541L);
    }

    /**
     * Snapshot of one ki attack: its charge multiplier, technique id, ki type name and the game
     * time it fired, used for the 200-tick validity window.
     */
    private record RecentKiAttack(float charge, String techniqueId, String kiType,
                                  long gameTime) {
    }

    /**
     * One procedural star; seed holds the second mixed value, from which the coordinates, tier and
     * palette were derived.
     */
    private record ProceduralStar(long id, long seed, double x, double y, double z,
                                  int tier, int palette, double power) {}
}
