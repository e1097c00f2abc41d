/*
 * Runs a per-player ki sense practice. start spawns a tagged marker ahead of the player and
 * records it in DEMOS under the player's UUID, and the server tick cycles its matched battle power
 * between a low and a high value. stop, logout, dimension change, shutdown or the tick's own
 * checks discard it. SenseAccess uses active, testEntity and owns so that only the owner senses
 * the marker.
 */
package com.dramenix.noeabosses.sense;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class SenseDemoService {
    /**
     * Persistent-data key holding the owner's UUID, and its presence alone marks an entity as a
     * demo target.
     */
    private static final String OWNER = "NoeaSenseTestOwner";
    private record Demo(ServerPlayer owner, ArmorStand target, long start, double low, double high) {}
    /**
     * Shared by every handler here. It holds at most one entry per player, because start always
     * stops the old demo first.
     */
    private static final Map<UUID, Demo> DEMOS = new HashMap<>();

    public static boolean active(Player player) { return DEMOS.containsKey(player.m_20148_()); }
    public static UUID target(Player player) { var demo = DEMOS.get(player.m_20148_()); return demo == null ? null : demo.target().m_20148_(); }
    public static boolean testEntity(LivingEntity entity) { return entity.getPersistentData().m_128403_(OWNER); }
    public static boolean owns(Player player, LivingEntity entity) { return entity.m_20148_().equals(target(player)); }

    public static int start(ServerPlayer player) {
        stop(player);
        var stats = SensePowerResolver.stats(player);
        if (!SenseAccess.characterReady(player, stats) || !player.m_6084_() || player.m_5833_()) { player.m_213846_(Component.m_237113_("Create your character before starting the Ki Sense test.")); return 0; }
        var direction = player.m_20154_().m_82542_(1, 0, 1).m_82541_();
        // A near-zero direction falls back to (0,0,1), so the candidates below still move away
        // from the player.
        if (direction.m_82556_() < .01) direction = new Vec3(0, 0, 1);
        var test = EntityType.f_20529_.m_20615_(player.m_284548_());
        if (test == null) return 0;
        boolean placed = false;
        // Tries 24, then 16, then 8 ahead and one block up, and takes the first spot that passes
        // the position test and both checks on the entity's box.
        for (int distance : new int[]{24,16,8}) {
            var candidate = player.m_20182_().m_82549_(direction.m_82490_(distance)).m_82520_(0,1,0);
            if (!player.m_9236_().m_46805_(BlockPos.m_274446_(candidate))) continue;
            test.m_6027_(candidate.f_82479_, candidate.f_82480_, candidate.f_82481_);
            if (player.m_9236_().m_6857_().m_61935_(test.m_20191_()) && player.m_9236_().m_45786_(test)) { placed = true; break; }
        }
        // The unspawned entity is discarded, so nothing is left behind on failure.
        if (!placed) { test.m_146870_(); player.m_213846_(Component.m_237113_("Face some open space, then run /noea test ki again.")); return 0; }
        test.m_20242_(true); test.m_20331_(true); test.m_20225_(true); test.f_19797_ = 101;
        test.m_6593_(Component.m_237113_("Ki test signature")); test.getPersistentData().m_128362_(OWNER, player.m_20148_());
        double mine = SensePowerResolver.released(player);
        // For example, mine 1e7 gives low 1e6 (5% is only 5e5) and high 1.2e8 (4x is only 4e7).
        // Mine 1e9 gives low 5e7 and high 4e9.
        double low = Math.max(1_000_000, mine * 0.05);
        double high = Math.max(120_000_000, Math.min(1_000_000_000_000_000_000D, mine * 4));
        test.getPersistentData().m_128347_("NoeaMatchedBattlePower", low);
        if (!player.m_284548_().m_7967_(test)) return 0;
        // Only a marker that was added to the level is recorded.
        DEMOS.put(player.m_20148_(), new Demo(player, test, player.m_9236_().m_46467_(), low, high));
        player.m_213846_(Component.m_237113_("Ki test started: follow the marker, turn away for its edge arrow, or cycle to Aura Sense. "
                + "The signature powers up after 6 seconds and repeats. It clears after 60 seconds; /noea test ki stop ends it."));
        return 1;
    }

    public static int stop(ServerPlayer player) {
        var demo = DEMOS.remove(player.m_20148_());
        if (demo != null) demo.target().m_146870_();
        return 1;
    }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        var iterator = DEMOS.values().iterator();
        while (iterator.hasNext()) { var demo = iterator.next(); long age = demo.owner().m_9236_().m_46467_() - demo.start();
            // Ends the demo when the owner checks fail, the target is removed, the two are in
            // different levels, or the age is negative or at least 1200. The iterator's remove
            // keeps the loop valid.
            if (!demo.owner().m_6084_() || demo.owner().m_213877_() || demo.target().m_213877_()
                    || demo.owner().m_9236_() != demo.target().m_9236_() || age >= 1200 || age < 0) { demo.target().m_146870_(); iterator.remove(); continue; }
            demo.target().m_20256_(Vec3.f_82478_);
            // Within each 240-long cycle, ages 0 to 119 and 180 to 239 give low and 120 to 179
            // give high. For example, age 250 is 10 into the cycle and reads low.
            demo.target().getPersistentData().m_128347_("NoeaMatchedBattlePower", age % 240 < 120 || age % 240 >= 180 ? demo.low() : demo.high());
        }
    }

    @SubscribeEvent public static void stale(LivingEvent.LivingTickEvent event) {
        var entity = event.getEntity();
        if (entity.m_9236_().f_46443_ || !testEntity(entity)) return;
        var demo = DEMOS.get(entity.getPersistentData().m_128342_(OWNER));
        // Removes markers from demos that ended or were replaced, since only the exact entity
        // stored in the demo passes.
        if (demo == null || demo.target() != entity) entity.m_146870_();
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) stop(player); }
    @SubscribeEvent public static void changed(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) stop(player); }
    /**
     * Discards every marker before clearing the map, because stop is not called per player here.
     */
    @SubscribeEvent public static void shutdown(ServerStoppingEvent event) { DEMOS.values().forEach(demo -> demo.target().m_146870_()); DEMOS.clear(); }
    private SenseDemoService() {}
}
