// Stand-in for the host mod's combat flight: each client tick a player in combat flight hovers, drifting down slowly unless the input moves it, as fast as the fly level gives, and carrying on with what else moved it; reset clears its momentum
package com.dragonminez.client.flight;

import com.dragonminez.common.stats.StatsData;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

public class CombatFlightHandler {
    private static Vec3 momentum = Vec3.f_82478_;

    public static void reset() {
        momentum = Vec3.f_82478_;
    }

    public static void handle(LocalPlayer player, StatsData data, boolean movementRestricted) {
        player.m_150110_().f_35935_ = true;
        Input input = player.f_108618_;
        double speed = 0.05D * data.getSkills().getSkillLevel("fly");
        // What the player's motion holds beyond the momentum (the server's push: a dash, a throw, a knockback) carries on, slowed by the air as the game slows a flying player.
        Vec3 push = player.m_20184_().m_82546_(momentum).m_82542_(0.91D, 0.6D, 0.91D);
        Vec3 wanted = Vec3.f_82478_;
        if (!movementRestricted) {
            Vec3 forward = Vec3.m_82498_(0.0F, player.m_146908_());
            Vec3 left = Vec3.m_82498_(0.0F, player.m_146908_() - 90.0F);
            wanted = forward.m_82490_(input.f_108567_).m_82549_(left.m_82490_(input.f_108566_)).m_82490_(speed);
            if (input.f_108572_) wanted = wanted.m_82520_(0.0D, speed, 0.0D);
            else if (input.f_108573_) wanted = wanted.m_82520_(0.0D, -speed, 0.0D);
        }
        // Without vertical input the player sinks slowly.
        double vertical = wanted.f_82480_ != 0.0D ? wanted.f_82480_ : -0.05;
        momentum = new Vec3(momentum.f_82479_ * 0.5D + wanted.f_82479_ * 0.5D, vertical, momentum.f_82481_ * 0.5D + wanted.f_82481_ * 0.5D);
        player.m_20256_(momentum.m_82549_(push));
    }
}
