/*
 * Defers a player's move into the Otherworld until a standing spot near the requested target is
 * loaded and settled, keeping the request in persistent data under PENDING. nativeTeleport either
 * moves the player at once or calls defer. The per-player tick rechecks the request every 20
 * ticks, holds a chunk ticket at the target, and finishes the move once the chunks and landmarks
 * are ready. A request made while the player awaits respawn is carried across Clone, flagged
 * Respawned, then re-run through nativeTeleport. HELD and DEAD_BODIES live only in memory.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.MainBlocks;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Moves players into the Otherworld once a safe arrival spot is ready, deferring the transfer until then. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class OtherworldArrival {
    public static final String PENDING = "NoeaNativeSpiritArrival";
    private static final int SCHEMA = 1;
    /**
     * Tickets are keyed by player UUID, so release can remove exactly the ticket that retain
     * added.
     */
    private static final TicketType<UUID> TICKET =
            TicketType.m_9465_("noea_spirit_arrival", UUID::compareTo, 40);
    /**
     * At most one held chunk per player; the level and chunk are kept so release removes the
     * ticket from the same place.
     */
    private static final Map<UUID, Held> HELD = new HashMap<>();
    /**
     * Players whose entity died; the weak map lets discarded entities drop out without an explicit
     * remove.
     */
    private static final Set<ServerPlayer> DEAD_BODIES =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * A dead entity always counts as waiting, and live stats clear the body and count as not
     * waiting. Otherwise a tracked body, or a valid request still flagged AwaitingRespawn and not
     * yet Respawned, counts; missing stats fall through to that check.
     */
    public static boolean awaitingRespawn(ServerPlayer player) {
        if (!player.m_6084_()) return true;
        if (StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> stats.getStatus().isAlive()).orElse(false)) {
            DEAD_BODIES.remove(player);
            return false;
        }
        CompoundTag data = player.getPersistentData();
        CompoundTag tag = data.m_128469_(PENDING);
        return DEAD_BODIES.contains(player) || owned(data) && tag.m_128471_("AwaitingRespawn")
                && !tag.m_128471_("Respawned");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // Runs at lowest priority and records only players whose alive check already fails at that
        // point.
        if (event.getEntity() instanceof ServerPlayer player && !player.m_6084_()) DEAD_BODIES.add(player);
    }

    /** Keeps a tracked dead body at zero health while its stats still mark the player as dead. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void keepDeathBody(TickEvent.PlayerTickEvent event) {
        // Players already at zero health are skipped, so health is set to zero only when something
        // raised it on a body whose stats still say dead.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player) || player.m_21223_() <= 0) return;
        CompoundTag data = player.getPersistentData();
        CompoundTag pending = data.m_128469_(PENDING);
        boolean oldBody = DEAD_BODIES.contains(player) || owned(data)
                && pending.m_128471_("AwaitingRespawn") && !pending.m_128471_("Respawned");
        if (oldBody && StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> !stats.getStatus().isAlive()).orElse(false)) player.m_21153_(0);
    }

    private static void release(ServerPlayer p) {
        Held held = HELD.remove(p.m_20148_());
        if (held != null) held.level().m_7726_().m_8438_(TICKET, held.pos(), 1, p.m_20148_());
    }

    private static void retain(ServerPlayer p, ServerLevel level, BlockPos target) {
        ChunkPos pos = new ChunkPos(target);
        Held old = HELD.get(p.m_20148_());
        // Moving to another level or chunk drops the old ticket first, keeping one ticket per
        // player; for the same chunk the ticket is simply added again on each call.
        if (old != null && (old.level() != level || !old.pos().equals(pos))) release(p);
        level.m_7726_().m_8387_(TICKET, pos, 1, p.m_20148_());
        HELD.put(p.m_20148_(), new Held(level, pos));
    }

    // NBT tag type ids: 1 byte, 3 int, 5 float, 8 string, 10 compound
    private static boolean owned(CompoundTag data) {
        // A request counts as owned only if PENDING is a compound with schema 1, finite waiting
        // and target positions, a target height of 0 to 380, a parseable WaitingDimension, finite
        // float Yaw and Pitch, and any flags stored as bytes 0 or 1.
        if (!data.m_128425_(PENDING, 10)) return false;
        CompoundTag tag = data.m_128469_(PENDING);
        Vec3 target = readPosition(tag, "Target");
        return tag.m_128425_("Schema", 3) && tag.m_128451_("Schema") == SCHEMA
                && readPosition(tag, "Waiting") != null && target != null
                && target.f_82480_ >= 0 && target.f_82480_ < 381
                && tag.m_128425_("WaitingDimension", 8)
                && ResourceLocation.m_135820_(tag.m_128461_("WaitingDimension")) != null
                && tag.m_128425_("Yaw", 5) && tag.m_128425_("Pitch", 5)
                && Float.isFinite(tag.m_128457_("Yaw")) && Float.isFinite(tag.m_128457_("Pitch"))
                && (!tag.m_128441_("AwaitingRespawn") || tag.m_128425_("AwaitingRespawn", 1)
                    && (tag.m_128445_("AwaitingRespawn") == 0 || tag.m_128445_("AwaitingRespawn") == 1))
                && (!tag.m_128441_("Respawned") || tag.m_128425_("Respawned", 1)
                    && (tag.m_128445_("Respawned") == 0 || tag.m_128445_("Respawned") == 1));
    }

    private static void clearOwned(ServerPlayer player, String reason) {
        // The ticket is always released, but the record is logged and removed only when it passes
        // owned, so foreign data stays in place.
        release(player);
        if (owned(player.getPersistentData())) {
            LogUtils.getLogger().info("Noea spirit arrival {}: player={} position={} request={}",
                    reason, player.m_20148_(), player.m_20182_(),
                    player.getPersistentData().m_128423_(PENDING));
            player.getPersistentData().m_128473_(PENDING);
        }
    }

    private static Vec3 atHeight(ServerPlayer player, ServerLevel level, BlockPos base, int radius) {
        // Scans square rings of growing Chebyshev radius at base height, nearest first; ring r has
        // 8r cells, so radius 4 checks 1+8+16+24+32 = 81 positions.
        for (int r = 0; r <= radius; r++) for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
            BlockPos pos = base.m_7918_(dx, 0, dz);
            // Cells in unloaded chunks, or with fluid at foot or head level, are skipped without
            // loading anything.
            if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null
                    || !level.m_6425_(pos).m_76178_() || !level.m_6425_(pos.m_7494_()).m_76178_()) continue;
            Vec3 at = DismountHelper.m_38441_(EntityType.f_20532_, level, pos, true);
            // When the dismount search finds nothing, a cell above an Otherworld cloud block is
            // still accepted, but only with the HELL setting on and in the Otherworld level.
            if (at == null && V1Config.value(V1Config.HELL) && level.m_46472_().equals(HellService.OTHER_WORLD)
                    && level.m_8055_(pos.m_7495_()).m_60713_(MainBlocks.OTHERWORLD_CLOUD.get())) {
                at = Vec3.m_82539_(pos);
            }
            // The spot must lie from y 0 up to below three under the top build height, and a
            // standing-pose box placed there must not collide.
            if (at != null && at.f_82480_ >= 0 && at.f_82480_ < level.m_151558_() - 3
                    && level.m_45756_(player, player.m_6972_(Pose.STANDING).m_20393_(at))) return at;
        }
        return null;
    }

    /** Prefer the requested position, then the nearest clear spot straight below it. */
    public static Vec3 safeLanding(ServerPlayer player, ServerLevel level, Vec3 preferred) {
        // Checks radius 4 at the preferred height first, then single cells from one below it down
        // to y 1; returns null if none qualifies.
        BlockPos base = BlockPos.m_274446_(preferred);
        Vec3 ready = atHeight(player, level, base, 4);
        if (ready != null) return ready;
        for (int y = Math.min(base.m_123342_() - 1, level.m_151558_() - 3); y >= 1; y--) {
            ready = atHeight(player, level, new BlockPos(base.m_123341_(), y, base.m_123343_()), 0);
            if (ready != null) return ready;
        }
        return null;
    }

    public static void nativeTeleport(ServerPlayer player, ServerLevel level, double x, double y,
                                      double z, float yaw, float pitch) {
        // Only the Otherworld level with minimum build height -512 gets deferred handling; any
        // other level gets a plain teleport.
        if (!level.m_46472_().equals(HellService.OTHER_WORLD) || level.m_141937_() != OtherworldCompatibility.NOEA_MIN_Y) {
            player.m_8999_(level, x, y, z, yaw, pitch);
            return;
        }
        // While the player waits to respawn nothing moves; the request is stored with
        // AwaitingRespawn set.
        if (awaitingRespawn(player)) {
            defer(player, x, y, z, yaw, pitch, true);
            return;
        }
        Vec3 target = new Vec3(x, y, z);
        level.m_46745_(BlockPos.m_274446_(target));
        Vec3 ready = OtherworldLandmarkMigration.arrivalSettled(level, BlockPos.m_274446_(target))
                ? atHeight(player, level, BlockPos.m_274446_(target), 4) : null;
        if (ready != null) {
            clearOwned(player, "completed direct");
            player.m_8999_(level, ready.f_82479_, ready.f_82480_, ready.f_82481_, yaw, pitch);
            player.f_19789_ = 0;
            return;
        }
        // Otherwise the player is parked on the first clear cell going down from two below the
        // target, if one exists, and the request is deferred either way. defer records that parked
        // position as the waiting spot, so later ticks find the player within range.
        Vec3 temporary = null;
        for (int sy = Math.min((int) Math.floor(y) - 2, level.m_151558_() - 3);
             sy >= 1 && temporary == null; sy--) {
            temporary = atHeight(player, level, new BlockPos((int) Math.floor(x), sy, (int) Math.floor(z)), 0);
        }
        if (temporary != null) {
            player.m_8999_(level, temporary.f_82479_, temporary.f_82480_, temporary.f_82481_, yaw, pitch);
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0;
        }
        defer(player, x, y, z, yaw, pitch, false);
    }

    private static void defer(ServerPlayer player, double x, double y, double z, float yaw, float pitch,
                              boolean respawn) {
        // A PENDING entry that fails owned is left untouched, and no new request is stored over
        // it.
        if (player.getPersistentData().m_128441_(PENDING) && !owned(player.getPersistentData())) {
            player.m_213846_(Component.m_237113_("Your saved arrival data belongs to another version. It has been "
                    + "retained; automatic transfer is paused."));
            return;
        }
        // Starts from a copy of any existing request, overwrites every field and stores the copy
        // back; Respawned is always reset to false.
        CompoundTag pending = player.getPersistentData().m_128469_(PENDING).m_6426_();
        pending.m_128405_("Schema", SCHEMA);
        pending.m_128359_("WaitingDimension", player.m_9236_().m_46472_().m_135782_().toString());
        pending.m_128347_("WaitingX", player.m_20185_());
        pending.m_128347_("WaitingY", player.m_20186_());
        pending.m_128347_("WaitingZ", player.m_20189_());
        pending.m_128347_("TargetX", x);
        pending.m_128347_("TargetY", y);
        pending.m_128347_("TargetZ", z);
        pending.m_128350_("Yaw", yaw);
        pending.m_128350_("Pitch", pitch);
        pending.m_128379_("AwaitingRespawn", respawn);
        pending.m_128379_("Respawned", false);
        player.getPersistentData().m_128365_(PENDING, pending);
        LogUtils.getLogger().info("Noea spirit arrival deferred: player={} request={}",
                player.m_20148_(), pending);
        if (!respawn) player.m_213846_(Component.m_237113_("Otherworld's arrival platform is not ready. "
                + "You will move there when it is safe if you remain here; moving away cancels that transfer."));
    }

    private static Vec3 readPosition(CompoundTag tag, String prefix) {
        // All three coordinates must be double tags, finite, with x and z below 2.9999984E7 and y
        // below 2048 in magnitude; otherwise the result is null.
        for (String axis : new String[] {"X", "Y", "Z"}) {
            // 6 is the double tag type
            if (!tag.m_128425_(prefix + axis, 6)) return null;
        }
        Vec3 pos = new Vec3(tag.m_128459_(prefix + "X"), tag.m_128459_(prefix + "Y"), tag.m_128459_(prefix + "Z"));
        return Double.isFinite(pos.f_82479_) && Double.isFinite(pos.f_82480_) && Double.isFinite(pos.f_82481_)
                && Math.abs(pos.f_82479_) < 2.9999984E07 && Math.abs(pos.f_82481_) < 2.9999984E07
                && Math.abs(pos.f_82480_) < 2_048 ? pos : null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs only on ticks where the player's tick count is a multiple of 20.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)
                || p.f_19797_ % 20 != 0) return;
        if (!owned(p.getPersistentData())) {
            release(p);
            return;
        }
        // While the player waits to respawn, the ticket is dropped but the request is kept.
        if (awaitingRespawn(p)) {
            release(p);
            return;
        }

        CompoundTag tag = p.getPersistentData().m_128469_(PENDING);
        Vec3 wait = readPosition(tag, "Waiting");
        Vec3 target = readPosition(tag, "Target");
        // Repeats the field checks for the values read below; a failure only drops the ticket and
        // leaves the record.
        if (wait == null || target == null || target.f_82480_ < 0 || target.f_82480_ >= 381
                || !tag.m_128425_("WaitingDimension", 8) || !tag.m_128425_("Yaw", 5)
                || !tag.m_128425_("Pitch", 5) || !Float.isFinite(tag.m_128457_("Yaw"))
                || !Float.isFinite(tag.m_128457_("Pitch"))
                || tag.m_128441_("AwaitingRespawn") && !tag.m_128425_("AwaitingRespawn", 1)) {
            release(p);
            return;
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (stats == null) {
            release(p);
            return;
        }
        // Live stats, a running temporary return timer, riding, or an activity problem end the
        // request.
        if (stats.getStatus().isAlive() || stats.getStatus().getTempReturnTimer() > 0 || p.m_20159_()
                || ActivityAdmission.problem(p) != null) {
            clearOwned(p, "cancelled by life/activity state");
            return;
        }
        // Reached only after a respawn has cleared awaitingRespawn. Waits until the connection and
        // player list both point at this instance, then reruns nativeTeleport, which completes or
        // stores a fresh request.
        if (tag.m_128471_("AwaitingRespawn")) {
            if (p.f_8906_ == null || p.f_8906_.f_9743_ != p
                    || p.f_8924_.m_6846_().m_11259_(p.m_20148_()) != p) return;
            ServerLevel other = p.f_8924_.m_129880_(HellService.OTHER_WORLD);
            if (other == null) return;
            nativeTeleport(p, other, target.f_82479_, target.f_82480_, target.f_82481_,
                    tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
            return;
        }
        // Leaving the recorded dimension, drifting more than 2 blocks from the waiting spot
        // (squared distance above 4), entering Hell, riding, or an activity problem cancels the
        // request.
        if (stats.getStatus().isAlive() || stats.getStatus().getTempReturnTimer() > 0
                || !tag.m_128461_("WaitingDimension").equals(
                p.m_9236_().m_46472_().m_135782_().toString())
                || p.m_20182_().m_82557_(wait) > 4 || OtherworldCompatibility.inHell(p) || p.m_20159_()
                || ActivityAdmission.problem(p) != null) {
            clearOwned(p, "cancelled by departure");
            return;
        }

        ServerLevel other = p.f_8924_.m_129880_(HellService.OTHER_WORLD);
        if (other == null) return;
        BlockPos at = BlockPos.m_274446_(target);
        retain(p, other, at);
        if (!OtherworldEntityReadiness.loaded(other, new ChunkPos(at), 1)) return;
        // Every chunk under the 9-block square around the target must be present and pass its
        // check; e.g. a target x of 30 covers chunk columns (26>>4)=1 to (34>>4)=2.
        for (int cx = (at.m_123341_() - 4) >> 4; cx <= (at.m_123341_() + 4) >> 4; cx++) {
            for (int cz = (at.m_123343_() - 4) >> 4; cz <= (at.m_123343_() + 4) >> 4; cz++) {
                if (other.m_7726_().m_7131_(cx, cz) == null
                        || !other.m_7726_().m_7131_(cx, cz).m_6332_()) return;
            }
        }
        if (!OtherworldLandmarkMigration.arrivalSettled(other, at)) return;
        Vec3 ready = atHeight(p, other, BlockPos.m_274446_(target), 4);
        if (ready == null) return;
        clearOwned(p, "completed delayed");
        p.m_8999_(other, ready.f_82479_, ready.f_82480_, ready.f_82481_,
                tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
        p.m_20256_(Vec3.f_82478_);
        p.f_19789_ = 0;
    }

    /** Carries the pending arrival over to the new player and marks it respawned after a death. */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // The old entity's ticket and body tracking end here; the new entity gets a copy of the
        // request only if it has none of its own.
        if (event.getOriginal() instanceof ServerPlayer original) {
            release(original);
            DEAD_BODIES.remove(original);
        }
        if (!event.getEntity().getPersistentData().m_128441_(PENDING)
                && event.getOriginal().getPersistentData().m_128441_(PENDING)) {
            event.getEntity().getPersistentData().m_128365_(PENDING,
                    event.getOriginal().getPersistentData().m_128423_(PENDING).m_6426_());
        }
        CompoundTag data = event.getEntity().getPersistentData();
        // Respawned is set only on a death clone whose owned request still awaits respawn and
        // equals the original's, so a changed request is not flagged.
        if (!event.isWasDeath() || !owned(data)
                || !data.m_128469_(PENDING).m_128471_("AwaitingRespawn")
                || !data.m_128423_(PENDING).equals(event.getOriginal().getPersistentData().m_128423_(PENDING))) return;
        data.m_128469_(PENDING).m_128379_("Respawned", true);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            release(p);
            DEAD_BODIES.remove(p);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        HELD.clear();
        DEAD_BODIES.clear();
    }

    private OtherworldArrival() {}

    private record Held(ServerLevel level, ChunkPos pos) {}
}
