/*
 * Plans a short teleport path beside or behind a target and applies it. find tries one side of the
 * target, then the other. Each try builds either a single end point on the player's side, or, for
 * a rear move, a path past the target's flank to a point behind it. Every leg must be clear from
 * the box at its start and, when grounded, pass the support probe at its end. arrive then
 * teleports to the destination facing the target's centre and clears motion.
 */
package com.dramenix.noeabosses;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class CombatReposition {
    public record Route(List<Vec3> points, double length) {
        public Vec3 destination() {
            return points.get(points.size() - 1);
        }
    }

    public static Route find(ServerPlayer player, LivingEntity target, boolean rear, double maximum) {
        // Null means no route: the target is beyond maximum, the combined widths give a radius
        // over 5, or both sides are blocked.
        if (player.m_20270_(target) > maximum) return null;
        Vec3 forward = target.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_();
        // A zero horizontal facing normalizes to a zero vector, so +z is used instead.
        if (forward.m_82556_() < 0.1) forward = new Vec3(0.0, 0.0, 1.0);
        // The mean of the two widths plus 1.15; two entities 0.6 wide give 1.75.
        double radius = (player.m_20205_() + target.m_20205_()) * 0.5 + 1.15;
        if (radius > 5.0) return null;
        boolean ground = CombatLungeMotion.grounded(player);
        Vec3 center = new Vec3(target.m_20185_(), target.m_20186_(), target.m_20189_());
        // A rear move ends behind the target's facing; otherwise the end lies on the line toward
        // the player at radius, keeping the player's current side.
        Vec3 desired = rear ? forward.m_82490_(-radius)
                : player.m_20182_().m_82546_(center).m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(radius);
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        for (int sign : new int[]{1, -1}) {
            // Rear ends are shifted 0.15 toward the side being tried.
            Vec3 end = center.m_82549_(desired).m_82549_(rear ? side.m_82490_(0.15 * sign) : Vec3.f_82478_);
            // The shoulder sits radius + 0.8 to the side, with entry radius ahead of it and exit
            // radius behind it, so a rear path runs down the target's flank.
            Vec3 shoulder = center.m_82549_(side.m_82490_((radius + 0.8) * sign));
            Vec3 entry = shoulder.m_82549_(forward.m_82490_(radius)), exit = shoulder.m_82549_(forward.m_82490_(-radius));
            List<Vec3> points = rear ? List.of(entry, exit, end) : List.of(end);
            Vec3 from = player.m_20182_();
            double length = 0.0;
            boolean safe = true;
            for (Vec3 to : points) {
                Vec3 delta = to.m_82546_(from);
                length += delta.m_82553_();
                // Each leg is tested from the player's box moved to the leg's start, and the
                // running length may exceed maximum by at most 8 blocks; a grounded player also
                // fails the side when the box lowered by 0.15 at the leg's end passes m_45756_.
                if (length > maximum + 8.0 || !UniverseMovement.clearFrom(player.m_9236_(), player,
                        player.m_20191_().m_82383_(from.m_82546_(player.m_20182_())), delta)
                        || ground && player.m_9236_().m_45756_(player, player.m_20191_()
                        .m_82383_(to.m_82546_(player.m_20182_())).m_82386_(0.0, -0.15, 0.0))) {
                    safe = false;
                    break;
                }
                from = to;
            }
            if (safe) return new Route(points, length);
        }
        return null;
    }

    public static void arrive(ServerPlayer player, LivingEntity target, Vec3 destination) {
        // Aims from the destination raised by m_20192_ to the centre of the target's box.
        Vec3 aim = target.m_20191_().m_82399_().m_82546_(destination.m_82520_(0.0, player.m_20192_(), 0.0));
        // atan2(z, x) minus 90 gives yaw; aiming along +z gives 0 and along -x gives 90.
        float yaw = (float) (Math.toDegrees(Math.atan2(aim.f_82481_, aim.f_82479_)) - 90.0);
        // Pitch is negative when the target is above and positive when it is below.
        float pitch = (float) -Math.toDegrees(Math.atan2(aim.f_82480_, Math.sqrt(aim.f_82479_ * aim.f_82479_ + aim.f_82481_ * aim.f_82481_)));
        player.m_8999_(player.m_284548_(), destination.f_82479_, destination.f_82480_, destination.f_82481_, yaw, pitch);
        player.f_8906_.m_9953_();
        // Motion is zeroed after the teleport, so the move does not carry the prior velocity.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.f_19864_ = true;
    }

    private CombatReposition() {
    }
}
