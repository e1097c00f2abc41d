/*
 * Draws the raid arena's world-space effects each frame from the client's latest raid snapshot.
 * render checks the render stage, visibility and distance, then moves the pose to the arena centre
 * so all later coordinates are arena-local. It fills two buffers in order: WARNING telegraphs for
 * attacks still winding up, then ENERGY effects for the arena frame, boss aura, charging and
 * firing attacks, phase transitions, wipes, victory and downed members. telegraph, charge, fire,
 * aura and debris pick shapes per attack kind and pass them to Mesh. Mesh turns rings, walls,
 * lanes, lines, tubes and spheres into four-vertex quads in the boss's colours.
 */
package com.dramenix.noeabosses.client.raid;

import com.dramenix.noeabosses.raid.RaidAttack;
import com.dramenix.noeabosses.raid.RaidBoss;
import com.dramenix.noeabosses.raid.RaidClientConfig;
import com.dramenix.noeabosses.raid.RaidEncounter;
import com.dramenix.noeabosses.raid.RaidGeometry;
import com.dramenix.noeabosses.raid.RaidSnapshot;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class RaidEffects {
    /**
     * Hazard colour used by every telegraph, whatever the boss's palette.
     */
    private static final int RED = 0xFF4058;

    private static final int LIME = 0x85FF38;
    private static final int WHITE = 0xE8FFC9;
    private static final int GOLD = 0xFFDA74;

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // Runs once per frame, only at the after-particles stage, and only while RaidClient
        // reports the raid as visible.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !RaidClient.visible()) return;

        RaidSnapshot s = RaidClient.snapshot;
        // These locals take the boss's palette, so LIME, WHITE and GOLD in this method mean the
        // boss's colours, not the class constants of the same name.
        int LIME = s.boss().primary;
        int WHITE = s.boss().bright;
        int GOLD = s.boss().accent;

        double t = RaidClient.clock();
        Minecraft mc = Minecraft.m_91087_();
        Vec3 camera = e.getCamera().m_90583_();

        // The camera-to-centre value is compared against 180 * 180 = 32400; past that, nothing is
        // drawn and the pose is never touched.
        if (camera.m_82557_(new Vec3(s.x(), s.y(), s.z())) > 180 * 180) return;

        PoseStack pose = e.getPoseStack();
        pose.m_85836_();

        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        try {
            // Offsets by arena centre minus camera, so every shape below uses coordinates relative
            // to the arena centre at (0, 0).
            pose.m_85837_(s.x() - camera.f_82479_, s.y() - camera.f_82480_, s.z() - camera.f_82481_);

            Matrix4f mat = pose.m_85850_().m_252922_();

            // Warnings always use 64 segments per circle; energy effects use 24 or 56 depending on
            // the reduced-effects setting.
            Mesh warning = new Mesh(buffers.m_6299_(RaidRenderTypes.WARNING), mat, 64, s.boss());
            int detail = RaidClientConfig.REDUCED_EFFECTS.get() ? 24 : 56;

            // Thin boundary ring just inside radius 41, matching the 41-unit pillars drawn below.
            warning.ring(0, 0, 40.7, 41.0, 0.1, 0x83B7B4, 0.55);

            for (RaidAttack attack : s.attacks())
                if (t >= attack.born() && t < attack.fire()) telegraph(warning, warning, attack, t);
            // The warning batch ends before the energy consumer is requested, so all telegraphs go
            // through the WARNING type first.
            buffers.m_109912_(RaidRenderTypes.WARNING);

            Mesh energy = new Mesh(buffers.m_6299_(RaidRenderTypes.ENERGY), mat, detail, s.boss());

            for (int i = 0; i < 16; i++) {
                // Sixteen pillars every 22.5 degrees on the radius-41 circle, capped by the ring
                // at height 25.
                double a = i * Math.PI / 8, x = Math.cos(a) * 41, z = Math.sin(a) * 41;
                energy.line(x, 0.1, z, x, 25, z, 0.035, 0x75D4C3, 0.22);
            }
            energy.ring(0, 0, 40.8, 41.0, 25.0, 0x75D4C3, 0.22);

            // The boss aura shows only in countdown, transition and fight; wipe and victory states
            // omit it.
            if (s.state() == RaidEncounter.State.COUNTDOWN || s.state() == RaidEncounter.State.TRANSITION || s.state() == RaidEncounter.State.FIGHT)
                aura(energy, t, s.phase());

            for (RaidAttack attack : s.attacks()) {
                // Attacks are kept 16 time units past their end, the same window fire() uses to
                // fade them to zero.
                if (t < attack.born() || t > attack.end() + 16) continue;
                if (t < attack.fire()) charge(energy, attack, t); else fire(energy, attack, t);
            }

            if (s.state() == RaidEncounter.State.TRANSITION) {
                // progress reaches 1 at the deadline and is negative more than 100 units before
                // it; e.g. 50 units left gives 0.5, a sphere of radius 2 + 0.5 * 11 = 7.5 and
                // rings at radii 20, 16 and 12.
                double progress = 1.0 - (s.deadline() - t) / 100.0;
                energy.sphere(0, 2.5, 0, 2.0 + Math.max(0, progress) * 11.0, LIME, 0.08);
                for (int i = 0; i < 3; i++)
                    energy.ring(0, 0, Math.max(0, progress * 40 - i * 4), Math.max(0.1, progress * 40 - i * 4 + 0.3), 0.16, WHITE, 0.6);
            }

            // The burst is timed from deadline - 1200 and lasts 30 units; it needs a positive
            // checkRemaining.
            if (s.state() == RaidEncounter.State.WIPE && s.checkRemaining() > 0 && t < s.deadline() - 1200 + 30) {
                double age = t - (s.deadline() - 1200);
                // Example: at age 15, fade is 0.5, so the sphere has radius 45 and alpha 0.12.
                double fade = Math.max(0, 1.0 - age / 30.0);
                energy.sphere(0, 10, 0, Math.max(1, age * 3.0), LIME, 0.24 * fade);
                energy.ring(0, 0, 0, 43.0, 0.2, WHITE, 0.45 * fade);
                debris(energy, 0, 0, age, fade);
            }

            if (s.state() == RaidEncounter.State.VICTORY) {
                for (int i = 0; i < 6; i++) {
                    // Six gold rays turn slowly (0.01 radians per unit) and lean out from radius 4
                    // at the ground to radius 8 at height 20.
                    double a = i * Math.PI / 3 + t * 0.01;
                    energy.line(Math.cos(a) * 4, 0, Math.sin(a) * 4, Math.cos(a) * 8, 20, Math.sin(a) * 8, 0.08, GOLD, 0.6);
                }
            }

            for (RaidSnapshot.Member m : s.members()) {
                // Only members with status 1 get the gold marker and revive gauge.
                if (m.status() != 1) continue;
                energy.ring(m.x(), m.z(), 1.7, 2.0, 0.15, GOLD, 0.9);
                energy.line(m.x(), 0.2, m.z(), m.x(), 5.0, m.z(), 0.11, GOLD, 0.65);
                // The gauge ring widens with reviveTicks: 60 ticks gives outer radius 2.1 + 0.5 =
                // 2.6.
                energy.ring(m.x(), m.z(), 2.1, 2.1 + m.reviveTicks() / 120.0, 0.16, WHITE, 0.8);
            }

            buffers.m_109912_(RaidRenderTypes.ENERGY);
        } finally {
            // Runs in finally, so this call is made even if drawing throws partway through.
            pose.m_85849_();
        }
    }

    /**
     * Called only for attacks in their warning window. RIFT and REQUIEM return early; ORBS and
     * SWORD add extra marks and then fall through to the generic shape drawing below.
     */
    private static void telegraph(Mesh m, Mesh glow, RaidAttack a, double t) {
        int LIME = m.primary;
        int WHITE = m.bright;
        RaidGeometry.Zone v = a.zone();

        // progress goes from 0 at born to 1 at fire.
        double progress = (t - a.born()) / (a.fire() - a.born());

        double pulse = 0.5 + 0.5 * Math.sin(t * 0.45);

        // The pulse keeps fill alpha between 0.12 and 0.20.
        double alpha = 0.12 + 0.08 * pulse;

        if (a.kind() == RaidAttack.Kind.RIFT) {
            // RIFT shades everything outside the safe circle of radius 8 around the zone centre,
            // out to the arena edge at 41.
            m.exile(v.x(), v.z(), 8.0, 41.0, 0.1, RED, alpha);
            m.ring(v.x(), v.z(), 7.7, 8.0, 0.16, 0xFFD574, 0.95);
            m.wall(v.x(), v.z(), 8.0, 0.0, 6.0, 0xFFD574, 0.14);
            return;
        }
        if (a.kind() == RaidAttack.Kind.REQUIEM) {
            m.ring(0, 0, 0, 7.5, 0.13, 0x40DEFF, 0.2);
            m.ring(0, 0, 7.3, 7.5, 0.16, 0x95EFFF, 0.95);
            m.wall(0, 0, 7.5, 0, 6.0, 0x40DEFF, 0.12);
            for (int i = 0; i < 8; i++) {
                // Eight arrows close in from radius 17 at the start to 9 at fire time, each
                // pointing toward the centre.
                double angle = i * Math.PI / 4, r = 9.0 + (1.0 - progress) * 8.0;
                double x = Math.cos(angle) * r, z = Math.sin(angle) * r;
                m.line(x, 1.0, z, x * 0.75, 1.0, z * 0.75, 0.13, 0x95EFFF, 0.85);
            }
            return;
        }
        if (a.kind() == RaidAttack.Kind.ORBS) {
            // The orb's orbit radius is its distance from the arena centre; the band spans the
            // zone's outer radius on each side of it.
            double radius = Math.hypot(v.x(), v.z());
            m.ring(0, 0, radius - v.outer(), radius + v.outer(), 0.12, RED, 0.1);
            m.ring(0, 0, radius - 0.1, radius + 0.1, 6, RED, 0.65);
        }

        if (a.kind() == RaidAttack.Kind.SWORD) {
            for (int i = 1; i <= 6; i++) {
                // Six extra lanes fan out at 15-degree steps past the zone's own angle, each with
                // a small sideways tick at radius 36.
                double angle = v.angle() + i * Math.PI / 12;
                m.lane(0, 0, v.inner(), v.outer(), angle, 0.11, RED, 0.035);
                double x = Math.cos(angle) * 36, z = Math.sin(angle) * 36;
                m.line(x, 1.0, z, x - Math.sin(angle) * 2.0, 1.0, z + Math.cos(angle) * 2.0, 0.12, RED, 0.7);
            }
        }
        // For lanes, inner is used as the half-width and outer as the length from the zone's start
        // point.
        if (v.shape() == RaidGeometry.Shape.LANE) {
            m.lane(v.x(), v.z(), v.inner(), v.outer(), v.angle(), 0.09, RED, alpha);
            m.laneOutline(v, 0.11, RED, 0.9);
            for (int i = 1; i <= 4; i++)
                for (int side : new int[]{-1, 1}) {
                    // Posts sit at quarter, half, three-quarter and full length on both sides of
                    // the lane; sideways offsets use the lane's perpendicular direction.
                    double x = v.x() + Math.cos(v.angle()) * v.outer() * i / 4.0 - Math.sin(v.angle()) * v.inner() * side;
                    double z = v.z() + Math.sin(v.angle()) * v.outer() * i / 4.0 + Math.cos(v.angle()) * v.inner() * side;
                    m.line(x, 0.1, z, x, v.maxY(), z, 0.045, RED, 0.5);
                }
        } else {
            // Only RING shapes leave a hole in the middle; other non-lane shapes fill from the
            // centre.
            double inner = v.shape() == RaidGeometry.Shape.RING ? v.inner() : 0.0;
            // SKY telegraphs are drawn at the zone's minY instead of near the ground.
            double y = a.kind() == RaidAttack.Kind.SKY ? v.minY() : 0.09;
            m.ring(v.x(), v.z(), inner, v.outer(), y, RED, alpha);
            m.ring(v.x(), v.z(), v.outer() - 0.2, v.outer(), y + 0.02, RED, 0.95);
            if (inner > 0) m.ring(v.x(), v.z(), inner, inner + 0.2, y + 0.025, RED, 0.95);
            for (int i = 0; i < 8; i++) {
                double a2 = i * Math.PI / 4, x = v.x() + Math.cos(a2) * v.outer(), z = v.z() + Math.sin(a2) * v.outer();
                m.line(x, y, z, x, Math.min(v.maxY(), y + 5.0), z, 0.055, RED, 0.75);
            }
            if (a.kind() == RaidAttack.Kind.ERUPTION)
                m.ring(v.x(), v.z(), v.outer() - 0.1, v.outer(), v.maxY(), RED, 0.5);
            if (a.kind() == RaidAttack.Kind.WAVE)
                for (int i = 1; i <= 6; i++) m.ring(0, 0, i * 6 - 0.08, i * 6, 0.13, RED, 0.35);
            // A ring shrinks from the outer edge to radius 0.2 as fire nears; outer 10 at progress
            // 0.75 gives radius 2.5.
            double rr = Math.max(0.2, v.outer() * (1.0 - progress));
            m.ring(v.x(), v.z(), Math.max(0, rr - 0.13), rr, y + 0.04, 0xFFA5A9, 0.85);
        }
    }

    /**
     * Draws wind-up effects only for OMEGA, METEOR, RIFT, ORBS and REQUIEM; other kinds show only
     * their telegraph before firing.
     */
    private static void charge(Mesh m, RaidAttack a, double t) {
        double progress = (t - a.born()) / (a.fire() - a.born());
        int color = m.primary, bright = m.bright;
        if (a.kind() == RaidAttack.Kind.OMEGA) {
            m.sphere(0, 15.0, 0, 1 + progress * 5, color, 0.22);
            m.sphere(0, 15.0, 0, 0.6 + progress * 3, bright, 0.28);
            m.line(0, 4, 0, 0, 15.0, 0, 0.1, color, 0.5);
        } else if (a.kind() == RaidAttack.Kind.METEOR) {
            double radius = 2 + progress * 10;
            // The meteor stays at height 29 until progress 0.85 and then falls 80 units per unit
            // of progress, reaching 17 at fire time while its radius grows from 2 to 12.
            double y = 29.0 - Math.max(0, progress - 0.85) * 80;
            m.sphere(0, y, 0, radius, color, 0.18);
            m.sphere(0, y, 0, radius * 0.7, bright, 0.24);
            for (int i = 0; i < 10; i++) {
                double angle = t * 0.035 + i * Math.PI / 5;
                // Feeder lines start from radius 32 and close in to 8 as progress reaches 1.
                double r = 8 + (1 - progress) * 24;
                m.line(Math.cos(angle) * r, 1, Math.sin(angle) * r, Math.cos(angle + 0.4) * radius, y, Math.sin(angle + 0.4) * radius, 0.1, color, 0.8);
                m.ring(0, 0, radius + 1 + i * 0.08, radius + 1.14 + i * 0.08, y - 2 + i * 0.4, m.accent, 0.32);
            }
        } else if (a.kind() == RaidAttack.Kind.RIFT) {
            RaidGeometry.Zone v = a.zone();
            m.wall(v.x(), v.z(), 7.8, 0, 4 + progress * 4, m.accent, 0.16);
            m.ring(v.x(), v.z(), 7.4, 7.8, 1 + progress * 6, 0xFFD574, 0.8);
            m.sphere(v.x(), 4, v.z(), 2 + progress * 2, m.primary, 0.13);
        } else if (a.kind() == RaidAttack.Kind.ORBS) {
            RaidGeometry.Zone v = a.zone();
            m.sphere(v.x(), 6, v.z(), 0.5 + progress * 3, m.primary, 0.2);
            m.sphere(v.x(), 6, v.z(), 0.5 + progress * 1.7, m.bright, 0.25);
        } else if (a.kind() == RaidAttack.Kind.REQUIEM) {
            m.ring(0, 0, 7.3, 7.5, 0.25, 0x95EFFF, 0.9);
            for (int i = 0; i < 6; i++) {
                double a2 = i * Math.PI / 3 + t * 0.03;
                m.line(Math.cos(a2) * 10, 25, Math.sin(a2) * 10, Math.cos(a2) * 6, 4, Math.sin(a2) * 6, 0.09, m.accent, 0.6);
            }
        }
    }

    private static void fire(Mesh m, RaidAttack a, double t) {
        int LIME = m.primary;
        int WHITE = m.bright;
        // fade stays 1 until end, then drops linearly to 0 over 16 units; e.g. 8 units past end
        // gives 0.5.
        double fade = t > a.end() ? Math.max(0, 1.0 - (t - a.end()) / 16.0) : 1.0;
        // Zone at the current time, so moving attacks such as RUSH and ORBS draw at their present
        // position.
        RaidGeometry.Zone v = a.at(t);

        double age = t - a.fire();

        if (a.kind() == RaidAttack.Kind.RUSH) {
            m.lane(v.x(), v.z(), v.inner(), v.outer(), v.angle(), 0.15, LIME, 0.24 * fade);
            double progress = Math.min(1.0, age / (a.end() - a.fire()));
            for (int i = 0; i < 5; i++) {
                // Five orbs trail 4 units apart behind a front that moves the lane's full length
                // between fire and end; orbs not yet started are clamped to the start point.
                double d = Math.max(0, progress * v.outer() - i * 4);
                double x = v.x() + Math.cos(v.angle()) * d, z = v.z() + Math.sin(v.angle()) * d;
                m.sphere(x, 3, z, 2.5, LIME, (0.22 - i * 0.035) * fade);
                m.line(x, 0, z, x, 10, z, 0.5, WHITE, (0.7 - i * 0.12) * fade);
            }
        } else if (a.kind() == RaidAttack.Kind.RIFT) {
            m.exile(v.x(), v.z(), 8.0, 41.0, 0.16, LIME, 0.35 * fade);
            m.wall(v.x(), v.z(), 8.0, 0.0, 28.0, 0xFFD574, 0.22 * fade);
            for (int i = 0; i < 18; i++) {
                double a2 = i * Math.PI / 9 + t * 0.005, x = Math.cos(a2) * 38, z = Math.sin(a2) * 38;
                m.line(x, 0, z, x + Math.sin(age + i) * 2.0, 26, z, 0.3, LIME, 0.6 * fade);
            }
        } else if (a.kind() == RaidAttack.Kind.SWORD) {
            // Sword effects always start at the arena centre, whatever the zone's x and z.
            double x = Math.cos(v.angle()) * v.outer(), z = Math.sin(v.angle()) * v.outer();
            m.lane(0, 0, v.inner(), v.outer(), v.angle(), 0.18, LIME, 0.45 * fade);
            m.tube(0, 3, 0, x, 3, z, 1.6, LIME, 0.3 * fade);
            m.tube(0, 3, 0, x, 3, z, 0.3, WHITE, 0.95 * fade);
            m.line(0, 6, 0, x, 6, z, 0.16, m.accent, 0.8 * fade);
            m.line(0, 0.15, 0, x, 0.15, z, 0.16, m.accent, 0.8 * fade);
        } else if (a.kind() == RaidAttack.Kind.ORBS) {
            m.sphere(v.x(), 6, v.z(), 3.5, LIME, 0.3 * fade);
            m.sphere(v.x(), 6, v.z(), 1.7, WHITE, 0.6 * fade);
            m.ring(v.x(), v.z(), 3.3, 3.5, 0.2, RED, 0.85 * fade);
            m.wall(v.x(), v.z(), 3.5, 2.0, 10.0, LIME, 0.09 * fade);
            // Afterimages at 2, 4 and 6 units in the past form a trail; reduced effects set the
            // upper bound to 0, which skips the loop.
            for (int i = 1; i <= (RaidClientConfig.REDUCED_EFFECTS.get() ? 0 : 3); i++) {
                RaidGeometry.Zone old = a.at(t - i * 2);
                m.sphere(old.x(), 6, old.z(), Math.max(0.3, 2.0 - i * 0.35), m.accent, 0.09 * fade);
            }
        } else if (a.kind() == RaidAttack.Kind.METEOR) {
            // The blast sphere grows 3 per unit from radius 5 and stops at 44, just past the arena
            // edge.
            m.sphere(0, 10.0, 0, Math.min(44, 5 + age * 3), LIME, 0.25 * fade);
            m.ring(0, 0, 0, 43.0, 0.15, WHITE, 0.5 * fade);
            debris(m, 0, 0, age, fade);
        } else if (a.kind() == RaidAttack.Kind.REQUIEM) {
            m.wall(0, 0, 7.5, 0, 28.0, 0x40DEFF, 0.14 * fade);
            for (int i = 0; i < 12; i++) {
                double a2 = i * Math.PI / 6 + t * 0.01;
                m.tube(Math.cos(a2) * 38, 24, Math.sin(a2) * 38, 0, 3, 0, 0.9, LIME, 0.17 * fade);
                m.line(Math.cos(a2) * 38, 24, Math.sin(a2) * 38, 0, 3, 0, 0.11, WHITE, 0.65 * fade);
            }
            m.sphere(0, 3, 0, 7.5, 0x95EFFF, 0.12 * fade);
        } else if (a.kind() == RaidAttack.Kind.BEAM) {
            double ex = Math.cos(v.angle()) * v.outer(), ez = Math.sin(v.angle()) * v.outer();
            m.lane(v.x(), v.z(), v.inner(), v.outer(), v.angle(), 0.16, LIME, 0.5 * fade);
            // Beam tubes sit at heights 3, 13 and 23.
            for (int h = 3; h < 26; h += 10) {
                m.tube(0, h, 0, ex, h, ez, 2.5, LIME, 0.22 * fade);
                m.tube(0, h, 0, ex, h, ez, 0.7, WHITE, 0.85 * fade);
            }
            for (int side : new int[] {-1, 1}) {
                // Two vertical side panels run along the lane edges, offset by the half-width
                // inner in the perpendicular direction, from the ground to height 26.
                double dx = -Math.sin(v.angle()) * v.inner() * side, dz = Math.cos(v.angle()) * v.inner() * side;
                m.quad(dx, 0, dz, ex + dx, 0, ez + dz, ex + dx, 26, ez + dz, dx, 26, dz, LIME, 0.12 * fade);
            }
        } else if (a.kind() == RaidAttack.Kind.WAVE) {
            m.ring(0, 0, v.inner(), v.outer(), 0.15, LIME, 0.55 * fade);
            m.wall(0, 0, v.outer(), 0, v.maxY(), LIME, 0.3 * fade);
            m.ring(0, 0, v.outer() - 0.2, v.outer(), v.maxY(), WHITE, 0.9 * fade);
        } else if (a.kind() == RaidAttack.Kind.ERUPTION) {
            m.wall(v.x(), v.z(), v.outer(), 0, 26, LIME, 0.22 * fade);
            m.wall(v.x(), v.z(), 1.2, 0, 26, WHITE, 0.65 * fade);
            for (int j = 0; j < 4; j++) {
                // Rings climb 1.5 per unit and wrap at 26; at age 10, j = 3 gives (15 + 18) % 26 =
                // 7.
                double y = (age * 1.5 + j * 6) % 26;
                m.ring(v.x(), v.z(), v.outer() - 0.35, v.outer(), y, LIME, 0.9 * fade);
            }
            debris(m, v.x(), v.z(), age, fade);
        } else if (a.kind() == RaidAttack.Kind.SKY) {
            m.ring(0, 0, 0, 43.0, 7, LIME, 0.25 * fade);
            for (int i = 0; i < 16; i++) {
                // Falling streaks sit at radii 12, 22 and 32 in turn around the circle, running
                // down from 26 to 7.
                double angle = i * Math.PI / 8, r = 12 + (i % 3) * 10;
                m.line(Math.cos(angle) * r, 26, Math.sin(angle) * r, Math.cos(angle) * r, 7, Math.sin(angle) * r, 0.25, WHITE, 0.85 * fade);
            }
            m.wall(0, 0, 42.0, 7, 26, LIME, 0.12 * fade);
        } else if (a.kind() == RaidAttack.Kind.OMEGA) {
            // The blast fills out over its first 5 units and then holds full size.
            double burst = Math.min(1.0, age / 5.0);
            m.sphere(0, 12, 0, Math.max(1, 29.0 * burst), LIME, 0.2 * fade);
            m.sphere(0, 12, 0, Math.max(0.5, 24.0 * burst), WHITE, 0.16 * fade);
            m.ring(0, 0, 0, 29.0, 0.13, LIME, 0.35 * fade);
            m.wall(0, 0, 29.0, 0, 26, LIME, 0.15 * fade);
            for (int i = 0; i < 3; i++)
                m.ring(0, 0, Math.max(0, age * 1.8 - i * 4), Math.max(0.1, age * 1.8 - i * 4 + 0.5), 0.2, WHITE, 0.6 * fade);
            debris(m, 0, 0, age, fade);
        } else {
            m.ring(0, 0, v.inner(), v.outer(), 0.2, LIME, 0.45 * fade);
            m.wall(0, 0, v.inner(), 0, 26, WHITE, 0.25 * fade);
            m.wall(0, 0, v.outer(), 0, 26, LIME, 0.3 * fade);
            for (int i = 0; i < 12; i++) {
                double angle = i * Math.PI / 6;
                m.line(Math.cos(angle) * 38, 18, Math.sin(angle) * 38, Math.cos(angle) * 10, 1, Math.sin(angle) * 10, 0.18, LIME, 0.85 * fade);
            }
        }
    }

    /**
     * Draws the boss aura around the centre; phase raises fill alpha by 0.03 per step and adds
     * four spiralling arcs from phase 2.
     */
    private static void aura(Mesh m, double t, int phase) {
        int LIME = m.primary;
        int WHITE = m.bright;
        // Reduced effects cut the aura from 12 blades to 5.
        int count = RaidClientConfig.REDUCED_EFFECTS.get() ? 5 : 12;
        for (int i = 0; i < count; i++) {
            double angle = i * Math.PI * 2 / count + t * 0.025;
            double x = Math.cos(angle) * 1.8, z = Math.sin(angle) * 1.8;
            // Blade height wobbles between 3.6 and 6.0, each blade offset in time by its index.
            double h = 4.8 + Math.sin(t * 0.2 + i) * 1.2;
            m.quad(x, 0, z, x * 0.5, h, z * 0.5, x * 0.25, h + 1.0, z * 0.25, x * 0.75, 0.2, z * 0.75, LIME, 0.18 + 0.03 * phase);
            m.line(x, 0.3, z, x * 0.25, h, z * 0.25, 0.04, WHITE, 0.5);
        }
        m.ring(0, 0, 2.0, 2.15, 0.17, LIME, 0.8);
        if (phase >= 2)
            for (int i = 0; i < 4; i++) {
                double a = t * 0.12 + i * Math.PI * 0.5;
                m.line(Math.cos(a) * 2.0, 1.0, Math.sin(a) * 2.0, Math.cos(a + 0.6) * 3.0, 4.0, Math.sin(a + 0.6) * 3.0, 0.05, WHITE, 0.8);
            }
    }

    /**
     * Scatters 14 debris chips around (x, z); skipped entirely under reduced effects.
     */
    private static void debris(Mesh m, double x, double z, double age, double fade) {
        if (RaidClientConfig.REDUCED_EFFECTS.get()) return;
        for (int i = 0; i < 14; i++) {
            // Chips are spaced 2.3999 radians apart and drift outward at one of three speeds; at
            // age 20 their radii are 5, 6.2 and 7.4.
            double a = i * 2.3999, r = 2 + age * (0.15 + (i % 3) * 0.06);
            // Height follows an arc, age * 0.5 - 0.009 * age squared, plus a 0 to 2 lift by index,
            // never below 0.1; at age 20 the arc gives 6.4.
            double y = Math.max(0.1, age * 0.5 - age * age * 0.009 + (i % 3));
            double px = x + Math.cos(a) * r, pz = z + Math.sin(a) * r;
            m.quad(px - 0.25, y, pz, px, y + 0.6, pz + 0.1, px + 0.25, y, pz, px, y - 0.3, pz - 0.1, 0x9BB388, 0.8 * fade);
        }
    }

    /**
     * Writes shapes as quads to one vertex consumer through a fixed matrix. Circular shapes use
     * segments slices, and the boss palette is copied in at construction.
     */
    static final class Mesh {
        final VertexConsumer out;
        final Matrix4f matrix;
        final int segments;
        final int primary;
        final int bright;
        final int accent;

        Mesh(VertexConsumer out, Matrix4f matrix, int segments, RaidBoss boss) {
            this.out = out;
            this.matrix = matrix;
            this.segments = segments;
            this.primary = boss.primary;
            this.bright = boss.bright;
            this.accent = boss.accent;
        }

        void vertex(double x, double y, double z, int color, double alpha) {
            // Color is split into red, green and blue bytes from 0xRRGGBB; alpha is clamped to
            // 0..1 and scaled, so 0.5 becomes 127.
            out.m_252986_(matrix, (float) x, (float) y, (float) z)
                    .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, (int) (Math.max(0, Math.min(1, alpha)) * 255)).m_5752_();
        }

        void quad(double x1, double y1, double z1, double x2, double y2, double z2, double x3, double y3, double z3, double x4, double y4, double z4, int c, double a) {
            vertex(x1, y1, z1, c, a);
            vertex(x2, y2, z2, c, a);
            vertex(x3, y3, z3, c, a);
            vertex(x4, y4, z4, c, a);
        }

        void ring(double x, double z, double inner, double outer, double y, int c, double alpha) {
            // Flat annulus at height y, one quad per segment; inner 0 gives a filled disc.
            for (int i = 0; i < segments; i++) {
                double a = i * Math.PI * 2 / segments, b = (i + 1) * Math.PI * 2 / segments;
                quad(x + Math.cos(a) * inner, y, z + Math.sin(a) * inner, x + Math.cos(a) * outer, y, z + Math.sin(a) * outer,
                        x + Math.cos(b) * outer, y, z + Math.sin(b) * outer, x + Math.cos(b) * inner, y, z + Math.sin(b) * inner, c, alpha);
            }
        }

        // Fills the arena disc outside a safe circle centred at (x, z).
        void exile(double x, double z, double safe, double arena, double y, int c, double alpha) {
            for (int i = 0; i < segments; i++) {
                double a = i * Math.PI * 2 / segments, b = (i + 1) * Math.PI * 2 / segments;
                // da is the dot product of the centre offset with the ray direction; ra then
                // solves |centre + r * dir| = arena, giving the ray's distance to the arena edge.
                // A centre at the origin gives ra = arena; a centre outside the arena circle can
                // make the root undefined.
                double da = x * Math.cos(a) + z * Math.sin(a), db = x * Math.cos(b) + z * Math.sin(b);
                double ra = -da + Math.sqrt(da * da + arena * arena - x * x - z * z);
                double rb = -db + Math.sqrt(db * db + arena * arena - x * x - z * z);
                quad(x + Math.cos(a) * safe, y, z + Math.sin(a) * safe, x + Math.cos(a) * ra, y, z + Math.sin(a) * ra,
                        x + Math.cos(b) * rb, y, z + Math.sin(b) * rb, x + Math.cos(b) * safe, y, z + Math.sin(b) * safe, c, alpha);
            }
        }

        void wall(double x, double z, double r, double y1, double y2, int c, double alpha) {
            // Vertical cylinder band of radius r from y1 to y2, one quad per segment.
            for (int i = 0; i < segments; i++) {
                double a = i * Math.PI * 2 / segments, b = (i + 1) * Math.PI * 2 / segments;
                quad(x + Math.cos(a) * r, y1, z + Math.sin(a) * r, x + Math.cos(b) * r, y1, z + Math.sin(b) * r,
                        x + Math.cos(b) * r, y2, z + Math.sin(b) * r, x + Math.cos(a) * r, y2, z + Math.sin(a) * r, c, alpha);
            }
        }

        void lane(double x, double z, double half, double length, double angle, double y, int c, double alpha) {
            // The rectangle starts at (x, z) and runs length along angle; n is the sideways
            // half-width vector.
            double dx = Math.cos(angle) * length, dz = Math.sin(angle) * length;
            double nx = -Math.sin(angle) * half, nz = Math.cos(angle) * half;
            quad(x + nx, y, z + nz, x + dx + nx, y, z + dz + nz, x + dx - nx, y, z + dz - nz, x - nx, y, z - nz, c, alpha);
        }

        void laneOutline(RaidGeometry.Zone v, double y, int c, double alpha) {
            double dx = Math.cos(v.angle()) * v.outer(), dz = Math.sin(v.angle()) * v.outer();
            double nx = -Math.sin(v.angle()) * v.inner(), nz = Math.cos(v.angle()) * v.inner();
            // Draws both long sides and the far end; the near end at the lane start is left open.
            line(v.x() + nx, y, v.z() + nz, v.x() + dx + nx, y, v.z() + dz + nz, 0.1, c, alpha);
            line(v.x() - nx, y, v.z() - nz, v.x() + dx - nx, y, v.z() + dz - nz, 0.1, c, alpha);
            line(v.x() + dx + nx, y, v.z() + dz + nz, v.x() + dx - nx, y, v.z() + dz - nz, 0.1, c, alpha);
        }

        void line(double x, double y, double z, double xx, double yy, double zz, double width, int c, double alpha) {
            // Two crossed quads, one widened along x and one along the y/z diagonal, so the line
            // stays visible from most angles; width is the half-thickness.
            quad(x - width, y, z, x + width, y, z, xx + width, yy, zz, xx - width, yy, zz, c, alpha);
            quad(x, y - width, z - width, x, y + width, z + width, xx, yy + width, zz + width, xx, yy - width, zz - width, c, alpha);
        }

        void tube(double x, double y, double z, double xx, double yy, double zz, double radius, int c, double alpha) {
            Vec3 direction = new Vec3(xx - x, yy - y, zz - z).m_82541_();
            // When the direction is nearly vertical (|y| > 0.99), the reference axis switches from
            // up to (1, 0, 0), since one nearly parallel to the direction would give a near-zero
            // perpendicular. u and v are the two perpendicular radius vectors of the tube's
            // cross-section.
            Vec3 u = direction.m_82537_(Math.abs(direction.f_82480_) > 0.99 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_().m_82490_(radius);
            Vec3 v = direction.m_82537_(u).m_82541_().m_82490_(radius);
            // A fixed 16 sides, independent of segments.
            for (int i = 0; i < 16; i++) {
                double a = i * Math.PI / 8, b = (i + 1) * Math.PI / 8;
                Vec3 p = u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a))), q = u.m_82490_(Math.cos(b)).m_82549_(v.m_82490_(Math.sin(b)));
                quad(x + p.f_82479_, y + p.f_82480_, z + p.f_82481_, x + q.f_82479_, y + q.f_82480_, z + q.f_82481_,
                        xx + q.f_82479_, yy + q.f_82480_, zz + q.f_82481_, xx + p.f_82479_, yy + p.f_82480_, zz + p.f_82481_, c, alpha);
            }
        }

        void sphere(double x, double y, double z, double r, int c, double alpha) {
            // Twelve latitude bands from the bottom pole to the top, each cut into segments quads,
            // so large spheres cost 12 * segments quads.
            int rings = 12;
            for (int j = 0; j < rings; j++) {
                double p = -Math.PI / 2 + j * Math.PI / rings, q = -Math.PI / 2 + (j + 1) * Math.PI / rings;
                for (int i = 0; i < segments; i++) {
                    double a = i * Math.PI * 2 / segments, b = (i + 1) * Math.PI * 2 / segments;
                    quad(x + r * Math.cos(p) * Math.cos(a), y + r * Math.sin(p), z + r * Math.cos(p) * Math.sin(a),
                            x + r * Math.cos(p) * Math.cos(b), y + r * Math.sin(p), z + r * Math.cos(p) * Math.sin(b),
                            x + r * Math.cos(q) * Math.cos(b), y + r * Math.sin(q), z + r * Math.cos(q) * Math.sin(b),
                            x + r * Math.cos(q) * Math.cos(a), y + r * Math.sin(q), z + r * Math.cos(q) * Math.sin(a), c, alpha);
                }
            }
        }
    }
}
