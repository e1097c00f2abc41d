// Stand-in for the host mod's lock-on: the lock key locks the nearest targetable entity in front of the player or unlocks, and each frame the player turns to the locked target
package com.dragonminez.client.events;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.Comparator;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class LockOnEvent {
    private static final double RANGE = 32.0D;
    private static LivingEntity lockedTarget;

    public static LivingEntity getLockedTarget() {
        return lockedTarget;
    }

    public static void unlock() {
        lockedTarget = null;
    }

    public static boolean canTarget(LivingEntity candidate, StatsData stats) {
        return candidate != null && candidate.m_6084_() && !candidate.m_20145_();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        while (KeyBinds.LOCK_ON.m_90859_()) toggleLock();
    }

    /** Unlocks a locked target; otherwise locks the targetable entity in front of the player nearest to its line of sight. */
    private static void toggleLock() {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (lockedTarget != null || player == null || minecraft.f_91073_ == null) {
            unlock();
            return;
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20252_(1.0F).m_82541_();
        lockedTarget = minecraft.f_91073_.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(RANGE),
                        candidate -> candidate != player && canTarget(candidate, stats)
                                && look.m_82526_(candidate.m_20191_().m_82399_().m_82546_(eye).m_82541_()) > 0.5D)
                .stream()
                .min(Comparator.comparingDouble(candidate -> -look.m_82526_(candidate.m_20191_().m_82399_().m_82546_(eye).m_82541_())))
                .orElse(null);
    }

    /** Keeps the player facing the locked target; a target that died or went out of range is let go. */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (event.phase != TickEvent.Phase.START || player == null || lockedTarget == null) return;
        if (!lockedTarget.m_6084_() || lockedTarget.m_20270_(player) > RANGE) {
            unlock();
            return;
        }
        Vec3 delta = lockedTarget.m_20299_(event.renderTickTime).m_82546_(player.m_20299_(event.renderTickTime));
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        player.m_146922_((float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * 57.2957763671875D) - 90.0F);
        player.m_146926_((float) (-Mth.m_14136_(delta.f_82480_, horizontal) * 57.2957763671875D));
    }
}
