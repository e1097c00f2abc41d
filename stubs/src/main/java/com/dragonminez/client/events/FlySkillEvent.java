// Stand-in for the host mod's flight client handler: each client tick moves a flying player, native flight along the player's input and on with what else moved it, combat flight through CombatFlightHandler; whether a player flies fast (faster than half a block a tick)
package com.dragonminez.client.events;

import com.dragonminez.client.flight.CombatFlightHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class FlySkillEvent {
    private static final int MAX_FLY_SPEED = 10;
    private static final double FAST_FLIGHT_SPEED = 0.5D;
    private static Vec3 flightVector = Vec3.f_82478_;
    private static boolean pendingFlightDisable;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (event.phase != TickEvent.Phase.END || player == null) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).<StatsData>cast().orElse(null);
        if (data == null) return;
        Skill fly = data.getSkills().getSkill("fly");
        // The server switched flight on where the player may fly; its speed follows the fly level.
        boolean flying = fly != null && fly.isActive();
        // Flight switched off while moving, or while hovering outside creative and spectator: the next movement step drops the native flight.
        if (!flying && (!flightVector.equals(Vec3.f_82478_) || player.m_150110_().f_35935_ && !player.m_7500_() && !player.m_5833_())) pendingFlightDisable = true;
        if (!flying && !pendingFlightDisable) return;
        boolean movementRestricted = data.getStatus().isStunned() || data.getStatus().isKnockedDown() || data.getStatus().isStrikeLocked();
        if (flying && data.getStatus().getFlightMode() == 1) CombatFlightHandler.handle(player, data, movementRestricted);
        else handleFlightMovement(player, flying ? fly.getLevel() : 0, MAX_FLY_SPEED, movementRestricted);
    }

    /** Native flight: the player moves along the look direction by the input, faster with the fly level, up with jump and down with sneak, and carries on with what else moves it. */
    private static void handleFlightMovement(LocalPlayer player, int flySkillLevel, int maxFlySpeed, boolean movementRestricted) {
        if (pendingFlightDisable) {
            pendingFlightDisable = false;
            flightVector = Vec3.f_82478_;
            player.m_150110_().f_35935_ = false;
            return;
        }
        player.m_150110_().f_35935_ = true;
        // What the player's motion holds beyond the flight's own (the server's push: a dash, a throw, a knockback) carries on, slowed by the air as the game slows a flying player.
        Vec3 push = player.m_20184_().m_82546_(flightVector).m_82542_(0.91D, 0.6D, 0.91D);
        if (movementRestricted) {
            flightVector = Vec3.f_82478_;
        } else {
            Input input = player.f_108618_;
            double speed = 0.1D * Math.min(flySkillLevel, maxFlySpeed);
            Vec3 forward = Vec3.m_82498_(0.0F, player.m_146908_());
            Vec3 left = Vec3.m_82498_(0.0F, player.m_146908_() - 90.0F);
            double vertical = (input.f_108572_ ? 1.0D : 0.0D) - (input.f_108573_ ? 1.0D : 0.0D);
            flightVector = forward.m_82490_(input.f_108567_).m_82549_(left.m_82490_(input.f_108566_))
                    .m_82520_(0.0D, vertical, 0.0D).m_82490_(speed);
        }
        player.m_20256_(flightVector.m_82549_(push));
    }

    public boolean isFlyingFast(AbstractClientPlayer player) {
        return player.m_150110_().f_35935_ && player.m_20184_().m_82556_() > FAST_FLIGHT_SPEED * FAST_FLIGHT_SPEED;
    }
}
