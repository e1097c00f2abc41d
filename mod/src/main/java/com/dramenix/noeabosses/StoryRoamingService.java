/*
 * Runs server-side roaming sparring characters. explore() spawns saga entities near players who
 * reach new 64-block cells, chosen by story progress and realm; each is tagged with MARK and
 * tracked in TRACKED. Hitting one calls challenge(), which stores the player's UUID under ACTIVE.
 * The event handlers then cancel targeting, attacks and damage outside that pairing, and
 * finalDamage queues a yield message in FINISH. Each server tick applies queued alignment
 * penalties, drains FINISH, ends spars that break the rules, despawns expired roamers and runs
 * exploration. All state is static and cleared when the server stops.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.SparringMasterEntity;
import com.dramenix.noeabosses.sense.SensePowerResolver;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class StoryRoamingService {
    /**
     * Boolean flag in persistent data marking an entity as a roamer; isRoamer, join and spawn all
     * key on it.
     */
    public static final String MARK = "NoeaStoryRoamer";
    /**
     * Holds the challenger's UUID; while the key is present a spar is running, and owner() and
     * active() read it.
     */
    public static final String ACTIVE = "NoeaStoryChallenger";
    /**
     * Roamer UUID to yield message, filled by finalDamage and consumed by finish() in the next
     * tick; the tick clears it afterwards, so entries for roamers that are not loaded are dropped.
     */
    private static final Map<UUID, String> FINISH = new HashMap<>();
    /**
     * Killer's alignment captured before the kill, so the penalty is measured from that value.
     */
    private record Penalty(UUID player, int before) {}
    /**
     * Filled by death() and applied, then cleared, at the end of the next server tick.
     */
    private static final List<Penalty> PENALTIES = new ArrayList<>();
    /**
     * Filled on level join; entries for removed entities are pruned lazily by loaded().
     */
    private static final Map<UUID, DBSagasEntity> TRACKED = new HashMap<>();

    /**
     * Null-safe; an entity without the flag reads as not a roamer.
     */
    public static boolean isRoamer(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(MARK);
    }

    /**
     * Takes copied snapshots of completed and accepted quest ids; a player without stats counts as
     * having neither.
     */
    public static StoryRoamingPolicy.Progress progress(ServerPlayer player) {
        StatsData stats = SensePowerResolver.stats(player);
        if (stats == null) return new StoryRoamingPolicy.Progress(Set.of(), Set.of());
        PlayerQuestData quests = stats.getPlayerQuestData();
        return new StoryRoamingPolicy.Progress(
                Set.copyOf(quests.getCompletedQuestIds()),
                Set.copyOf(quests.getAcceptedQuestIds()));
    }

    /**
     * Overworld is EARTH; the other-world dimension splits into HELL or OTHERWORLD; the
     * planet-surface dimension becomes MOON or PLANET by its region, or NONE outside any region;
     * every other dimension is NONE.
     */
    public static StoryRoamingPolicy.Realm realm(Entity entity) {
        String dim = entity.m_9236_().m_46472_().m_135782_().toString();
        if (dim.equals("minecraft:overworld")) return StoryRoamingPolicy.Realm.EARTH;
        if (entity.m_9236_().m_46472_().equals(HellService.OTHER_WORLD))
            return OtherworldCompatibility.inHell(entity) ? StoryRoamingPolicy.Realm.HELL : StoryRoamingPolicy.Realm.OTHERWORLD;
        if (dim.equals("dragonminez:namek")) return StoryRoamingPolicy.Realm.NAMEK;
        if (entity.m_9236_() instanceof ServerLevel level && dim.equals("dmzsuper:planet_surface")) {
            PlanetRegionData.Region region = PlanetRegionData.get(level).at(entity.m_20183_());
            return region == null ? StoryRoamingPolicy.Realm.NONE
                    : region.moon() ? StoryRoamingPolicy.Realm.MOON : StoryRoamingPolicy.Realm.PLANET;
        }
        return StoryRoamingPolicy.Realm.NONE;
    }

    /**
     * Builds the "same place" key used by active() and findPosition: the realm name, or the region
     * id on planets and moons. Two entities on one planet surface but in different regions get
     * different keys.
     */
    private static String region(Entity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel) || realm(entity) != StoryRoamingPolicy.Realm.PLANET
                && realm(entity) != StoryRoamingPolicy.Realm.MOON) return realm(entity).name();
        PlanetRegionData.Region region = PlanetRegionData.get((ServerLevel) entity.m_9236_()).at(entity.m_20183_());
        return region == null ? "" : Long.toString(region.id());
    }

    /**
     * Returns the online player stored under ACTIVE, or null when no spar is running or that
     * player is offline.
     */
    private static ServerPlayer owner(DBSagasEntity saga) {
        CompoundTag data = saga.getPersistentData();
        return data.m_128403_(ACTIVE) ? saga.m_20194_().m_6846_().m_11259_(data.m_128342_(ACTIVE)) : null;
    }

    /**
     * Prefers the causing entity over the direct one, then follows projectile owners at most four
     * times. A shot from a projectile still credits the shooter, and the bound stops loops on
     * circular ownership. Non-living results give null.
     */
    public static LivingEntity attacker(DamageSource source) {
        Entity entity = source.m_7639_();
        if (entity == null) entity = source.m_7640_();
        for (int i = 0; i < 4 && entity instanceof Projectile projectile; i++) entity = projectile.m_19749_();
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * The gate for every spar interaction. It needs the stored challenger, the same level, a
     * living player in the allowed game state, and an equal region key. In the tick, any failure
     * ends the spar.
     */
    private static boolean active(DBSagasEntity saga, ServerPlayer player) {
        return player != null && saga.getPersistentData().m_128403_(ACTIVE)
                && saga.getPersistentData().m_128342_(ACTIVE).equals(player.m_20148_())
                && player.m_9236_() == saga.m_9236_() && player.m_6084_() && !player.m_5833_() && !player.m_7500_()
                && region(player).equals(region(saga));
    }

    /** Returns the tracked, still living roamers in the given level. */
    public static List<DBSagasEntity> loaded(ServerLevel level) {
        List<DBSagasEntity> result = new ArrayList<>();
        // Pruning through the values view also removes the map entries, so removed entities are
        // not kept.
        TRACKED.values().removeIf(Entity::m_213877_);
        for (DBSagasEntity saga : TRACKED.values())
            if (saga.m_9236_() == level && saga.m_6084_()) result.add(saga);
        return result;
    }

    /**
     * Refuses when any of these fail: a roamer not already sparring and past its rest time, within
     * 5 blocks (25 is a squared distance) and in sight, a player with a created character, a
     * catalog moment still eligible for the player in this realm, and no other active spar for the
     * player. Only then are ACTIVE and the start tick written.
     */
    public static boolean challenge(ServerPlayer player, DBSagasEntity saga) {
        CompoundTag data = saga.getPersistentData();
        long now = saga.m_9236_().m_46467_();
        if (!isRoamer(saga) || player.m_7500_() || player.m_5833_() || !player.m_6084_()
                || data.m_128403_(ACTIVE) || now < data.m_128454_("NoeaStoryRest")
                || player.m_20280_(saga) > 25.0 || !player.m_142582_(saga) || player.m_7307_(saga)) return false;
        StatsData stats = SensePowerResolver.stats(player);
        if (stats == null || !stats.getStatus().isHasCreatedCharacter() || UniverseMovement.exclusive(player)) return false;
        StoryRoamingCatalog.Moment moment = StoryRoamingCatalog.all().stream()
                .filter(x -> x.id().equals(data.m_128461_("NoeaStoryMoment"))).findFirst().orElse(null);
        if (moment == null || !moment.eligible(progress(player), realm(saga))) return false;
        // A player may spar only one roamer at a time.
        for (DBSagasEntity other : loaded(player.m_284548_())) if (active(other, player)) return false;
        data.m_128362_(ACTIVE, player.m_20148_());
        // The tick ends any spar older than 2400 ticks, measured from this value.
        data.m_128356_("NoeaStoryFightAt", now);
        saga.m_6710_(player); player.m_213846_(Component.m_237113_(
                "Sparring: " + saga.m_7755_().getString() + ". Either fighter yields at 5% health; move 48 blocks away to leave."));
        return true;
    }

    /**
     * A roamer may clear its target (null is allowed) but may only target its active challenger.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void target(LivingChangeTargetEvent event) {
        if (event.getEntity() instanceof DBSagasEntity saga && isRoamer(saga) && event.getNewTarget() != null
                && (!(event.getNewTarget() instanceof ServerPlayer player) || !active(saga, player))) event.setCanceled(true);
    }

    /**
     * Client-side events are skipped.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void attack(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity attacker = attacker(event.getSource());
        if (event.getEntity() instanceof DBSagasEntity saga && isRoamer(saga)) {
            // Hits on a roamer from non-players are always cancelled.
            if (!(attacker instanceof ServerPlayer player)) { event.setCanceled(true); return; }
            // A hit counts if the spar is already active, or if the player struck directly and
            // challenge() succeeds; projectiles therefore never start a spar.
            if (!active(saga, player) && !(event.getSource().m_7640_() == player && challenge(player, saga))) {
                if (event.getSource().m_7640_() == player) {
                    long now = player.m_9236_().m_46467_(); CompoundTag data = saga.getPersistentData();
                    // The refusal cue is rate-limited to once per 40 ticks per player.
                    if (now >= player.getPersistentData().m_128454_("NoeaStoryCueAt")) {
                        player.getPersistentData().m_128356_("NoeaStoryCueAt", now + 40L);
                        String cue = data.m_128403_(ACTIVE) ? "This fighter is already sparring."
                                : data.m_128454_("NoeaStoryRest") > now
                                ? "Resting: " + ((data.m_128454_("NoeaStoryRest") - now + 19) / 20) + "s before another spar."
                                : "Spar unavailable: check story progress, Survival mode and clear reach.";
                        player.m_5661_(Component.m_237113_(cue), true);
                    }
                } event.setCanceled(true);
            }
        }
        // The roamer's own hits land only on its active challenger.
        if (attacker instanceof DBSagasEntity sparring && isRoamer(sparring)
                && (!(event.getEntity() instanceof ServerPlayer player) || !active(sparring, player))) event.setCanceled(true);
    }

    /**
     * Called with computed damage. It returns 0 for roamer fights outside an active pairing,
     * leaves unrelated fights unchanged, and otherwise caps the hit with
     * StoryRoamingPolicy.safeDamage.
     */
    public static float finalDamage(LivingEntity victim, DamageSource source, float damage) {
        if (victim.m_9236_().f_46443_) return damage;
        LivingEntity attacker = attacker(source); DBSagasEntity roamer = null;
        if (victim instanceof DBSagasEntity saga && isRoamer(saga)) {
            if (!(attacker instanceof ServerPlayer player) || !active(saga, player)) return 0F; roamer = saga;
        } else if (attacker instanceof DBSagasEntity sparring && isRoamer(sparring)) {
            if (!(victim instanceof ServerPlayer player) || !active(sparring, player)) return 0F; roamer = sparring;
        }
        if (roamer == null) return damage;
        float allowed = StoryRoamingPolicy.safeDamage(victim.m_21223_(), victim.m_21233_(), damage);
        // Yield threshold is health minus max(1, 5% of max health). With max 200 and health 50 the
        // threshold is 40, so a hit of 40 or more queues a yield; the message depends on whether
        // the roamer or the player yielded.
        if (damage > 0 && damage >= Math.max(0F, victim.m_21223_() - Math.max(1F, victim.m_21233_() * 0.05F)))
            FINISH.put(roamer.m_20148_(), victim == roamer ? "Your opponent yields. Well fought!"
                    : "You yield. Train, recover and try again.");
        return allowed;
    }

    /**
     * Runs at HIGHEST so the killer's alignment is stored on the entity before other listeners can
     * change it; death() reads it later.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void beforeDeath(LivingDeathEvent event) {
        if (isRoamer(event.getEntity()) && attacker(event.getSource()) instanceof ServerPlayer player) {
            StatsData stats = SensePowerResolver.stats(player);
            if (stats != null) event.getEntity().getPersistentData().m_128405_("NoeaStoryAlignmentBeforeDeath", stats.getResources().getAlignment());
        }
    }

    /**
     * Runs at LOWEST so cancelled deaths are skipped; the KillCounted flag makes repeated death
     * events for one entity queue only one penalty.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void death(LivingDeathEvent event) {
        if (event.isCanceled() || !isRoamer(event.getEntity()) || !(event.getEntity().m_9236_() instanceof ServerLevel)) return;
        CompoundTag data = event.getEntity().getPersistentData();
        if (data.m_128471_("NoeaStoryKillCounted")) return;
        data.m_128379_("NoeaStoryKillCounted", true);
        if (attacker(event.getSource()) instanceof ServerPlayer player) {
            StatsData stats = SensePowerResolver.stats(player);
            // Falls back to the current alignment when no snapshot was stored.
            if (stats != null) PENALTIES.add(new Penalty(player.m_20148_(), data.m_128441_("NoeaStoryAlignmentBeforeDeath")
                    ? data.m_128451_("NoeaStoryAlignmentBeforeDeath") : stats.getResources().getAlignment()));
        }
    }

    /**
     * Roamers never drop items or experience.
     */
    @SubscribeEvent public static void drops(LivingDropsEvent event) { if (isRoamer(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void experience(LivingExperienceDropEvent event) { if (isRoamer(event.getEntity())) event.setDroppedExperience(0); }

    /**
     * Roamers saved before revision 2 are removed on load instead of joining.
     */
    @SubscribeEvent public static void join(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_() && event.loadedFromDisk() && isRoamer(event.getEntity())
                && event.getEntity().getPersistentData().m_128451_("NoeaStoryRevision") < 2) {
            event.setCanceled(true); event.getEntity().m_146870_(); return;
        }
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof DBSagasEntity saga && isRoamer(saga))
            TRACKED.put(saga.m_20148_(), saga);
        // A reloaded roamer loses any stale spar and target, and rests 100 ticks before it can be
        // challenged.
        if (!event.getLevel().m_5776_() && event.loadedFromDisk() && event.getEntity() instanceof DBSagasEntity saga && isRoamer(saga)) {
            saga.getPersistentData().m_128473_(ACTIVE); saga.m_6710_(null); saga.stopCasting(); saga.stopCombo();
            saga.getPersistentData().m_128356_("NoeaStoryRest", saga.m_9236_().m_46467_() + 100L);
        }
    }

    /**
     * Looks up the owner before clearing ACTIVE, because owner() reads that key. Sets rest to now
     * + COOLDOWN, clears targets, navigation, casting, combos and launch state, stops motion, and
     * removes projectiles the roamer owns in its level.
     */
    private static void finish(DBSagasEntity saga, String message) {
        ServerPlayer owner = owner(saga); saga.getPersistentData().m_128473_(ACTIVE);
        saga.getPersistentData().m_128356_("NoeaStoryRest", saga.m_9236_().m_46467_() + StoryRoamingConfig.COOLDOWN.get());
        saga.m_6710_(null); saga.m_6703_(null); saga.m_21573_().m_26573_(); saga.stopCasting(); saga.stopCombo();
        AerialCombatService.cancelLaunch(saga); saga.m_20256_(Vec3.f_82478_);
        if (owner != null) { AerialCombatService.cancelLaunch(owner); owner.m_213846_(Component.m_237113_(message + " Rematch after "
                + (StoryRoamingConfig.COOLDOWN.get() + 19) / 20 + " seconds.")); }
        List<Entity> owned = new ArrayList<>();
        for (Entity entity : ((ServerLevel) saga.m_9236_()).m_8583_())
            if (entity instanceof Projectile projectile && projectile.m_19749_() == saga) owned.add(entity);
        for (Entity entity : owned) entity.m_146870_();
    }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        // Work runs only in the END phase, once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Players offline this tick are skipped, and their penalty is lost when the list clears.
        for (Penalty penalty : PENALTIES) {
            ServerPlayer player = server.m_6846_().m_11259_(penalty.player()); if (player == null) continue;
            StatsData stats = SensePowerResolver.stats(player); if (stats == null) continue;
            // evilAfter gets the pre-kill alignment, the current one and the EVIL setting; the
            // change is then synced to the client.
            stats.getResources().setAlignment(StoryRoamingPolicy.evilAfter(penalty.before(),
                    stats.getResources().getAlignment(), StoryRoamingConfig.EVIL.get()));
            NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
            player.m_213846_(Component.m_237113_("You killed a roaming training character. Your alignment moved toward evil."));
        }
        PENALTIES.clear();
        for (ServerLevel level : server.m_129785_()) {
            long now = level.m_46467_(); List<DBSagasEntity> mobs = loaded(level);
            for (DBSagasEntity saga : mobs) {
                // Queued yields are applied first, so a yielding hit ends the spar in the same
                // tick.
                CompoundTag data = saga.getPersistentData(); String end = FINISH.remove(saga.m_20148_());
                if (end != null) finish(saga, end);
                if (data.m_128403_(ACTIVE)) {
                    ServerPlayer player = owner(saga);
                    // A null owner fails active() first, so the distance check never runs on null.
                    // 2304 is 48 squared, matching the 48-block exit in the challenge message.
                    if (!StoryRoamingConfig.ENABLED.get() || !active(saga, player)
                            || player.m_20280_(saga) > 2304.0 || now - data.m_128454_("NoeaStoryFightAt") > 2400L
                            || player.m_20159_() || FusionLifecycleService.forming(player) || AtmosphereTravelService.active(player))
                        finish(saga, "Sparring ended.");
                    continue;
                }
                // Idle roamers are removed when disabled or older than LIFE ticks; otherwise,
                // every 20 ticks, they drop their target and heal 5% of max health.
                if (!StoryRoamingConfig.ENABLED.get()
                        || now - data.m_128454_("NoeaStoryBorn") > StoryRoamingConfig.LIFE.get()) saga.m_146870_();
                else if (now % 20L == 0L) { saga.m_6710_(null); saga.m_5634_(saga.m_21233_() * 0.05F); }
            }
            // Exploration runs only on ticks divisible by CHECK and while the checked game rule is
            // on.
            if (!StoryRoamingConfig.ENABLED.get() || now % StoryRoamingConfig.CHECK.get() != 0L
                    || !level.m_46469_().m_46207_(GameRules.f_46134_)) continue;
            // The same mobs list is shared across players, so spawns for one player count toward
            // the caps for the next.
            for (ServerPlayer player : level.m_6907_()) explore(player, mobs);
        }
        // Drops yields for roamers that were not visited this tick.
        FINISH.clear();
    }

    /**
     * Spawning is capped by TOTAL roamers per level and by NEAR roamers within 128 blocks (16384
     * is 128 squared).
     */
    private static void explore(ServerPlayer player, List<DBSagasEntity> mobs) {
        StatsData stats = SensePowerResolver.stats(player);
        if (player.m_5833_() || player.m_7500_() || !player.m_6084_() || stats == null
                || !stats.getStatus().isHasCreatedCharacter() || realm(player) == StoryRoamingPolicy.Realm.NONE
                || UniverseMovement.exclusive(player)) return;
        if (mobs.size() >= StoryRoamingConfig.TOTAL.get()
                || mobs.stream().filter(saga -> saga.m_20280_(player) < 16384.0).count()
                >= StoryRoamingConfig.NEAR.get()) return;
        CompoundTag data = player.getPersistentData();
        if (!PlayerHistoryPersistence.explorationWritable(data)) return;
        // Cell key is dimension, region and a 64-block grid; floorDiv puts x = -1 in cell -1, not
        // 0, so no cell straddles zero.
        String cell = player.m_9236_().m_46472_().m_135782_() + ":" + region(player) + ":"
                + Math.floorDiv(player.m_146903_(), 64) + ":" + Math.floorDiv(player.m_146907_(), 64);
        Vec3 last = new Vec3(data.m_128459_("NoeaExploreX"), player.m_20186_(), data.m_128459_("NoeaExploreZ"));
        // Requires at least DISTANCE of horizontal movement since the last recorded point; the
        // player's own Y is used, so height is ignored.
        if (data.m_128441_("NoeaExploreX") && last.m_82557_(player.m_20182_())
                < Math.pow(StoryRoamingConfig.DISTANCE.get(), 2)) return;
        ListTag history = data.m_128437_("NoeaExploreCells", 8);
        for (Tag tag : history) if (tag.m_7916_().equals(cell)) return;
        history.add(StringTag.m_129297_(cell));
        while (history.size() > 128) history.remove(0);
        data.m_128365_("NoeaExploreCells", history); data.m_128347_("NoeaExploreX", player.m_20185_());
        data.m_128347_("NoeaExploreZ", player.m_20189_());
        // The cell and position are saved before the chance roll, so a failed roll still uses up
        // the cell.
        if (player.m_217043_().m_188500_() >= StoryRoamingConfig.CHANCE.get()) return;
        List<StoryRoamingCatalog.Moment> choices = StoryRoamingCatalog.eligible(progress(player), realm(player));
        if (choices.isEmpty()) return;
        StoryRoamingCatalog.Moment choice = choices.get(player.m_217043_().m_188503_(choices.size()));
        // Moon moments must also pass a 1-in-5 roll.
        if (choice.moon() && player.m_217043_().m_188503_(5) != 0) return;
        DBSagasEntity mob = spawn(player, choice, false); if (mob != null) mobs.add(mob);
    }

    /**
     * The nearby flag chooses close placement. Health, melee and ki damage come from the quest
     * kill objective times difficulty and SCALE, with floors of 1 health and 0.1 melee damage.
     * Revision 2 matches the check in join().
     */
    public static DBSagasEntity spawn(ServerPlayer player, StoryRoamingCatalog.Moment moment, boolean nearby) {
        if (!moment.eligible(progress(player), realm(player))) return null;
        EntityType<?> type = moment.type();
        if (type == null || !(type.m_20615_(player.m_284548_()) instanceof DBSagasEntity saga)) return null;
        if (saga instanceof SparringMasterEntity special) special.setStyle(moment.style());
        Vec3 at = findPosition(player, saga, nearby);
        if (at == null) { saga.m_146870_(); return null; }
        KillObjective kill = moment.kill(); Quest quest = QuestRegistry.getQuest(moment.quest()); StatsData stats = SensePowerResolver.stats(player);
        if (kill == null || quest == null || stats == null) return null;
        Difficulty difficulty = stats.getPlayerQuestData().getQuestDifficulty(moment.quest());
        double scale = StoryRoamingConfig.SCALE.get(); CompoundTag data = saga.getPersistentData();
        data.m_128379_(MARK, true); data.m_128405_("NoeaStoryRevision", 2); data.m_128359_("NoeaStoryMoment", moment.id());
        data.m_128359_("NoeaStoryQuest", moment.quest()); data.m_128347_("NoeaStoryScale", scale);
        saga.m_20049_("noeabosses.story_protected"); data.m_128359_("dmz_difficulty", difficulty.name());
        data.m_128379_("dmz_stats_configured", true); data.m_128356_("NoeaStoryBorn", player.m_9236_().m_46467_());
        data.m_128362_("NoeaStoryDiscoverer", player.m_20148_());
        if (realm(player) == StoryRoamingPolicy.Realm.MOON || realm(player) == StoryRoamingPolicy.Realm.PLANET) {
            PlanetRegionData.Region region = PlanetRegionData.get(player.m_284548_()).at(player.m_20183_());
            data.m_128356_("NoeaPlanetId", region.id());
        } saga.m_21051_(Attributes.f_22276_).m_22100_(Math.max(1D, quest.getScaledKillHealth(kill, 1) * difficulty.hpMultiplier() * scale));
        saga.m_21051_(Attributes.f_22281_).m_22100_(Math.max(.1D, quest.getScaledKillMeleeDamage(kill, 1) * difficulty.damageMultiplier() * scale));
        saga.setKiBlastDamage((float) (quest.getScaledKillKiDamage(kill, 1) * difficulty.damageMultiplier() * scale));
        if (kill.getTextureVariant() >= 0) saga.setTextureVariant(kill.getTextureVariant());
        saga.setAiTierById(kill.getAiTier()); saga.setTransformationDisabled(true); saga.m_21530_();
        // Battle power is clamped to the int range.
        if (moment.power() > 0) { data.m_128347_("NoeaMatchedBattlePower", moment.power()); saga.setBattlePower((int) Math.min(Integer.MAX_VALUE, moment.power())); }
        saga.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_() + 180F, 0F); name(saga, moment);
        // Health is set to full before the entity is added; if adding fails, null is returned.
        saga.m_21153_(saga.m_21233_()); if (!player.m_284548_().m_7967_(saga)) return null;
        // Heal to full again once the entity has joined the level.
        saga.m_21153_(saga.m_21233_());
        return saga;
    }

    /**
     * Drops "End Saga " from the type name and, except for guests, appends the quest id after its
     * first colon: "x:3" gives " · ch. 3"; with no colon the whole id is used.
     */
    private static void name(DBSagasEntity saga, StoryRoamingCatalog.Moment moment) {
        String title = saga.m_6095_().m_20676_().getString().replace("End Saga ", "");
        String chapter = moment.guest() ? "" : " · ch. " + moment.quest().substring(moment.quest().indexOf(':') + 1);
        saga.m_6593_(Component.m_237113_(title + " · " + moment.label() + chapter + " [Sparring]")); saga.m_20340_(true);
    }

    /**
     * Makes up to 12 tries. Nearby tries grow from 5 to 11.6 blocks out; the others use 32 to 56
     * blocks (nextInt(25) is 0 to 24). Columns whose chunk lookup returns null are skipped.
     */
    private static Vec3 findPosition(ServerPlayer player, DBSagasEntity saga, boolean nearby) {
        ServerLevel level = player.m_284548_();
        for (int i = 0; i < 12; i++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2D, radius = nearby
                    ? 5D + i * .6D : 32 + player.m_217043_().m_188503_(25);
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * radius),
                    z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * radius);
            if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) continue;
            // In HELL the search runs from 12 above the player (at most -16) down to 20 below;
            // elsewhere it runs from 2 above the heightmap down 8 blocks, never below min height +
            // 2.
            int top = realm(player) == StoryRoamingPolicy.Realm.HELL ? Math.min(-16, player.m_146904_() + 12)
                    : level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 2;
            int bottom = realm(player) == StoryRoamingPolicy.Realm.HELL ? Math.max(level.m_141937_() + 2, player.m_146904_() - 20)
                    : Math.max(level.m_141937_() + 2, top - 8);
            for (int y = top; y >= bottom; y--) {
                BlockPos pos = new BlockPos(x, y, z);
                // Needs a sturdy upward face below and an empty fluid state at the spot.
                if (!level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
                        || !level.m_6425_(pos).m_76178_()) continue;
                // Moves the entity to test its box; spawn() sets the final position afterwards.
                Vec3 v = new Vec3(x + .5D, y, z + .5D); saga.m_146884_(v); AABB box = saga.m_20191_();
                // Rejects spots more than 8 (nearby) or 24 blocks off the player's height, blocked
                // or colliding spots, and spots in another realm or region.
                if (Math.abs(y - player.m_20186_()) > (nearby ? 8 : 24)
                        || !UniverseMovement.clear(level, saga, Vec3.f_82478_) || level.m_46855_(box)
                        || realm(saga) != realm(player) || !region(saga).equals(region(player))) continue;
                // Accepts only when no living entity lies within 3 blocks of the box.
                if (level.m_6249_(saga, box.m_82400_(3), entity -> entity instanceof LivingEntity).isEmpty()) return v;
            }
        }
        return null;
    }

    /**
     * Clears static state so nothing carries over into a later server in the same process.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) {
        FINISH.clear(); PENALTIES.clear();
        TRACKED.clear();
    }
    private StoryRoamingService() {}
}
