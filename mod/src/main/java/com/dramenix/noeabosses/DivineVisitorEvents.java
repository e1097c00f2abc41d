/*
 * Runs a timed visit by Beerus and Whis in the Overworld, and makes talking to either visitor
 * unlock Beerus's Planet for that player. A throttled server tick first reconciles any tagged
 * visitors already in the world, once per server. It then despawns the pair when the saved
 * active-until time passes, and otherwise rolls a spawn near a random Overworld player on a fixed
 * schedule. spawnVisitorsNear runs the same reconcile and expiry steps before a spawn made by
 * command. Visit timing lives in DivineVisitorSavedData, while the per-server RuntimeState holds
 * the throttle, the reconcile flag and a spawn re-entry guard.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.MainEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DivineVisitorEvents {
    /**
     * Player tag that records the unlock; it is copied on clone and read at login and respawn to
     * resync the client.
     */
    public static final String BEERUS_PLANET_UNLOCK_TAG = "noeabosses.beerus_planet_unlocked";
    /**
     * Entity tag that marks both visitors; the load filter, the interaction handler and both
     * expiry sweeps find visitors only through it.
     */
    public static final String VISITOR_TAG = "noeabosses.divine_visitor";

    /**
     * Persistent-data key holding the absolute game time at which a visitor expires; a missing key
     * reads as 0, which every check treats as no expiry.
     */
    private static final String EXPIRES_AT = "NoeaDivineVisitorExpiresAt";

    /**
     * 6000 ticks is five minutes at 20 ticks per second, which matches the broadcast message.
     */
    private static final int VISIT_DURATION_TICKS = 6_000;
    private static final int SPAWN_CHECK_INTERVAL = 1_200;
    /**
     * Each due check succeeds with a 1 in 180 chance, so at one check per 1200 ticks a visit
     * starts on average about every 216000 ticks.
     */
    private static final int SPAWN_CHANCE = 180;
    private static final int MAINTENANCE_INTERVAL = 20;

    /**
     * Weak keys let a stopped server's state be collected; every access goes through runtimeState,
     * which synchronizes on this map.
     */
    private static final Map<MinecraftServer, RuntimeState> RUNTIME_STATES = new WeakHashMap<>();

    private DivineVisitorEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();
        ServerLevel overworld = server.overworld();
        long gameTime = overworld.getGameTime();
        RuntimeState runtime = runtimeState(server);
        // If the overworld clock has not moved since the last handled tick, nothing runs again for
        // the same game time.
        if (runtime.lastProcessedGameTime == gameTime) {
            return;
        }
        runtime.lastProcessedGameTime = gameTime;
        // The first call always passes, because nextMaintenanceGameTime starts at Long.MIN_VALUE.
        if (gameTime < runtime.nextMaintenanceGameTime) {
            return;
        }
        runtime.nextMaintenanceGameTime = gameTime + MAINTENANCE_INTERVAL;

        DivineVisitorSavedData data = DivineVisitorSavedData.get(overworld);
        // Reconciliation must come before the expiry check, so that visitors saved in the world
        // from an earlier run extend or restore activeUntil before anything is judged expired.
        if (!runtime.reconciled) {
            reconcileLegacyVisitors(overworld, data, gameTime);
            runtime.reconciled = true;
        }

        expireVisitIfNeeded(overworld, data, gameTime);
        if (data.isVisitActive(gameTime)) {
            return;
        }

        long nextCheck = data.getNextSpawnCheck();
        // A stored check of 0 or less means no check is scheduled yet; the first pass only
        // schedules one 1200 ticks ahead and rolls nothing.
        if (nextCheck <= 0L) {
            data.scheduleNextCheck(gameTime + SPAWN_CHECK_INTERVAL);
            return;
        }
        if (gameTime < nextCheck) {
            return;
        }
        // The next check is scheduled before the roll, so a failed roll or an empty player list
        // still waits the full interval.
        data.scheduleNextCheck(gameTime + SPAWN_CHECK_INTERVAL);

        List<ServerPlayer> candidates = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level().dimension() == Level.OVERWORLD && !player.isSpectator()) {
                candidates.add(player);
            }
        }
        // With no candidates the short-circuit skips the random roll entirely.
        if (candidates.isEmpty() || overworld.random.nextInt(SPAWN_CHANCE) != 0) {
            return;
        }

        ServerPlayer anchor = candidates.get(overworld.random.nextInt(candidates.size()));
        // false selects the random ring position 48 to 80 blocks from the anchor.
        trySpawnVisitors(anchor, data, runtime, false);
    }

    @SubscribeEvent
    public static void onVisitorLoaded(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (!event.getEntity().getTags().contains(VISITOR_TAG)) {
            return;
        }
        long expiresAt = event.getEntity().getPersistentData().getLong(EXPIRES_AT);
        // A visitor loading back in after its expiry is refused entry to the level; an expiry of 0
        // never cancels.
        if (expiresAt > 0L && event.getLevel().getGameTime() >= expiresAt) {
            event.setCanceled(true);
        }
    }

    /**
     * Highest priority and receiveCanceled make this handler claim every click on a visitor, even
     * one another handler already cancelled.
     */
    @SubscribeEvent(
            priority = EventPriority.HIGHEST,
            receiveCanceled = true
    )
    public static void onVisitorInteraction(PlayerInteractEvent.EntityInteract event) {
        if (!event.getTarget().getTags().contains(VISITOR_TAG)) {
            return;
        }
        event.setCanceled(true);
        // Cancelling with sidedSuccess keeps the normal entity interaction from running on either
        // side.
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));

        if (event.getEntity() instanceof ServerPlayer player) {
            // addTag's result chooses the message, but completeUnlock runs every time, so a repeat
            // click still resyncs the client and the advancement.
            boolean newlyUnlocked = player.addTag(BEERUS_PLANET_UNLOCK_TAG);
            completeUnlock(player);
            if (newlyUnlocked) {
                player.sendSystemMessage(Component.literal(
                        "Whis marks Beerus's Planet in your Space Pod navigation system.").withStyle(ChatFormatting.AQUA));
                player.sendSystemMessage(Component.literal(
                        "Beerus and Whis will only teach you after you travel to their planet.").withStyle(ChatFormatting.GOLD));
            } else {
                player.sendSystemMessage(Component.literal(
                        "Beerus's Planet is already available in your Space Pod.").withStyle(ChatFormatting.GRAY));
            }
        }
    }

    /**
     * Unlocks without the visitor interaction and returns 1 as a success count.
     */
    public static int unlock(ServerPlayer player) {
        player.addTag(BEERUS_PLANET_UNLOCK_TAG);
        completeUnlock(player);
        player.sendSystemMessage(Component.literal(
                "Beerus's Planet has been added to your Space Pod.").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Player data is migrated before the tag is read.
            V095PlayerData.migrate(player);
            boolean unlocked = player.getTags().contains(BEERUS_PLANET_UNLOCK_TAG);
            // The sync is sent even when unlocked is false, so the client state matches the tag.
            SparringNetwork.syncBeerusPlanetUnlock(player, unlocked);
            if (unlocked) {
                awardUnlockAdvancement(player);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal().getTags().contains(BEERUS_PLANET_UNLOCK_TAG)) {
            event.getEntity().addTag(BEERUS_PLANET_UNLOCK_TAG);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            V095PlayerData.migrate(player);
            boolean unlocked = player.getTags().contains(BEERUS_PLANET_UNLOCK_TAG);
            SparringNetwork.syncBeerusPlanetUnlock(player, unlocked);
            if (unlocked) {
                awardUnlockAdvancement(player);
            }
        }
    }

    /**
     * Order: record the unlock in player data, tell the client it is unlocked, then award the
     * advancement.
     */
    private static void completeUnlock(ServerPlayer player) {
        V095PlayerData.markBeerusUnlocked(player);
        SparringNetwork.syncBeerusPlanetUnlock(player, true);
        awardUnlockAdvancement(player);
    }

    private static void awardUnlockAdvancement(ServerPlayer player) {
        Advancement advancement = player.getServer().getAdvancements().getAdvancement(
                ResourceLocation.fromNamespaceAndPath("noeabosses", "divine_coordinates"));
        // A missing advancement is skipped silently.
        if (advancement != null) {
            player.getAdvancements().award(advancement, "talked_to_divine_visitor");
        }
    }

    /**
     * Returns the number of visitors spawned, 0 or 2, and refuses outside the Overworld or while a
     * visit is active.
     */
    public static int spawnVisitorsNear(ServerPlayer anchor) {
        if (anchor.level().dimension() != Level.OVERWORLD) {
            anchor.sendSystemMessage(Component.literal("Beerus and Whis can only visit the Overworld.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        ServerLevel level = anchor.serverLevel();
        DivineVisitorSavedData data = DivineVisitorSavedData.get(level);
        RuntimeState runtime = runtimeState(level.getServer());
        long gameTime = level.getGameTime();
        // The same one-time reconcile as the tick path, so a command issued before the first
        // maintenance pass still sees visitors already in the world.
        if (!runtime.reconciled) {
            reconcileLegacyVisitors(level, data, gameTime);
            runtime.reconciled = true;
        }
        expireVisitIfNeeded(level, data, gameTime);
        if (data.isVisitActive(gameTime)) {
            anchor.sendSystemMessage(Component.literal("Beerus and Whis are already visiting Earth.")
                    .withStyle(ChatFormatting.GRAY));
            return 0;
        }

        int spawned = trySpawnVisitors(anchor, data, runtime, true);
        if (spawned == 0) {
            anchor.sendSystemMessage(Component.literal(
                            "The divine visitors could not be created. Check the server log for an entity registration error.")
                    .withStyle(ChatFormatting.RED));
        }
        return spawned;
    }

    private static int trySpawnVisitors(
            ServerPlayer anchor,
            DivineVisitorSavedData data,
            RuntimeState runtime,
            boolean commandSpawn) {
        // Re-entry guard; the finally block clears the flag even if spawning throws.
        if (runtime.spawnInProgress) {
            return 0;
        }
        runtime.spawnInProgress = true;
        try {
            return spawnVisitorsNow(anchor, data, commandSpawn);
        } finally {
            runtime.spawnInProgress = false;
        }
    }

    private static int spawnVisitorsNow(ServerPlayer anchor, DivineVisitorSavedData data, boolean commandSpawn) {
        ServerLevel level = anchor.serverLevel();
        BlockPos center = commandSpawn
                ? findCommandSpawnPosition(level, anchor)
                : findSpawnPosition(level, anchor.blockPosition());
        Mob beerus = (Mob) ((EntityType) MainEntities.MASTER_BEERUS.get()).create(level);
        Mob whis = (Mob) ((EntityType) MainEntities.MASTER_WHIS.get()).create(level);
        // Both entities must exist; whichever one was created is discarded and 0 is returned, so a
        // lone visitor is never left behind.
        if (beerus == null || whis == null) {
            if (beerus != null) {
                beerus.discard();
            }
            if (whis != null) {
                whis.discard();
            }
            return 0;
        }

        // For example, at game time 10000 both visitors expire at 16000.
        long expiresAt = level.getGameTime() + VISIT_DURATION_TICKS;
        configureVisitor(beerus, center, expiresAt, "Beerus (Visiting Earth)");
        // Whis stands 3 blocks along +x from Beerus, on the same Y.
        configureVisitor(whis, center.offset(3, 0, 0), expiresAt, "Whis (Visiting Earth)");
        // If Beerus fails to join, only Whis exists and is discarded; if Whis fails, Beerus is
        // already in the level and is discarded.
        if (!level.addFreshEntity(beerus)) {
            whis.discard();
            return 0;
        }
        if (!level.addFreshEntity(whis)) {
            beerus.discard();
            return 0;
        }
        // The visit is recorded only after both visitors have joined.
        data.activateUntil(expiresAt);

        if (commandSpawn) {
            anchor.sendSystemMessage(Component.literal(
                            "Beerus and Whis appeared at " + center.getX() + ", " + center.getY() + ", "
                                    + center.getZ() + ".")
                    .withStyle(ChatFormatting.GREEN));
        }
        for (ServerPlayer player : level.players()) {
            // 65536 is 256 squared, so players within 256 blocks of Beerus get the message.
            if (player.distanceToSqr(beerus) <= 65_536.0) {
                player.sendSystemMessage(Component.literal(
                                "A divine pressure settles over the area... Beerus and Whis are visiting Earth for five minutes.")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
        return 2;
    }

    private static void configureVisitor(Mob visitor, BlockPos position, long expiresAt, String name) {
        // The visitor is centred on the block, with yaw and pitch at 0.
        visitor.moveTo(position.getX() + 0.5, position.getY(), position.getZ() + 0.5, 0.0F, 0.0F);
        visitor.addTag(VISITOR_TAG);
        visitor.getPersistentData().putLong(EXPIRES_AT, expiresAt);
        visitor.setCustomName(Component.literal(name));
        visitor.setCustomNameVisible(true);
        visitor.setNoAi(false);
        // The visitors cannot be hurt and never despawn on their own; only the expiry sweeps and
        // the load filter remove them.
        visitor.setInvulnerable(true);
        visitor.setPersistenceRequired();
    }

    private static BlockPos findSpawnPosition(ServerLevel level, BlockPos origin) {
        double angle = level.random.nextDouble() * Math.PI * 2.0;
        // nextInt(33) gives 0 to 32, so the distance runs from 48 to 80 inclusive; for example,
        // angle 0 at distance 50 lands 50 blocks along +x.
        int distance = 48 + level.random.nextInt(33);
        int x = origin.getX() + (int) Math.round(Math.cos(angle) * distance);
        int z = origin.getZ() + (int) Math.round(Math.sin(angle) * distance);
        // Y is the top of the column's motion-blocking, non-leaf heightmap, with no further check
        // of the spot.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new BlockPos(x, y, z);
    }

    private static BlockPos findCommandSpawnPosition(ServerLevel level, ServerPlayer anchor) {
        double lookX = anchor.getLookAngle().x;
        double lookZ = anchor.getLookAngle().z;
        double horizontal = Math.sqrt(lookX * lookX + lookZ * lookZ);
        // When the look is nearly vertical, the horizontal direction falls back to +z.
        if (horizontal < 0.01) {
            lookX = 0.0;
            lookZ = 1.0;
            horizontal = 1.0;
        }

        int distance = 8;
        // The horizontal look is normalised and scaled to 8 blocks: a look of (0.3, 0.4) has
        // length 0.5 and gives offsets of round(4.8) = 5 on x and round(6.4) = 6 on z.
        int x = anchor.blockPosition().getX() + (int) Math.round(lookX / horizontal * distance);
        int z = anchor.blockPosition().getZ() + (int) Math.round(lookZ / horizontal * distance);
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Takes the higher of the anchor's feet level and the surface top.
        int y = Math.max(anchor.blockPosition().getY(), surface);
        return new BlockPos(x, y, z);
    }

    /**
     * Scans every loaded entity carrying the visitor tag. Expired ones are discarded, and live
     * ones push activeUntil to their expiry. A visitor without an expiry counts as expiring 6000
     * ticks from now, so at time 500 it yields 6500.
     */
    private static void reconcileLegacyVisitors(ServerLevel level, DivineVisitorSavedData data, long gameTime) {
        long activeUntil = data.getActiveUntil();
        List<Entity> expired = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (!entity.getTags().contains(VISITOR_TAG)) {
                continue;
            }
            long expiresAt = entity.getPersistentData().getLong(EXPIRES_AT);
            if (expiresAt > 0L && gameTime >= expiresAt) {
                expired.add(entity);
            } else {
                activeUntil = Math.max(activeUntil, expiresAt > 0L ? expiresAt : gameTime + VISIT_DURATION_TICKS);
            }
        }
        // Entities are collected first and discarded afterwards, so the entity iteration is not
        // changed while it runs.
        for (Entity entity : expired) {
            entity.discard();
        }
        // Saved data is written only when some visitor remains active past the current time.
        if (activeUntil > gameTime) {
            data.activateUntil(activeUntil);
        }
    }

    /**
     * Runs only once a recorded visit has reached its end; every tagged entity in the loaded level
     * is then discarded and the visit cleared, while unloaded visitors are caught later by
     * onVisitorLoaded.
     */
    private static void expireVisitIfNeeded(ServerLevel level, DivineVisitorSavedData data, long gameTime) {
        long activeUntil = data.getActiveUntil();
        if (activeUntil <= 0L || gameTime < activeUntil) {
            return;
        }
        List<Entity> visitors = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity.getTags().contains(VISITOR_TAG)) {
                visitors.add(entity);
            }
        }
        for (Entity entity : visitors) {
            entity.discard();
        }
        data.clearActiveVisit();
    }

    private static RuntimeState runtimeState(MinecraftServer server) {
        synchronized (RUNTIME_STATES) {
            return RUNTIME_STATES.computeIfAbsent(server, ignored -> new RuntimeState());
        }
    }

    /**
     * Held in memory only and rebuilt for each server instance, so reconciliation runs again after
     * each restart.
     */
    private static final class RuntimeState {
        private long lastProcessedGameTime = Long.MIN_VALUE;
        private long nextMaintenanceGameTime = Long.MIN_VALUE;
        private boolean reconciled;
        private boolean spawnInProgress;
    }
}
