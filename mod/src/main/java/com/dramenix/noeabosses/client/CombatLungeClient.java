/*
 * Moves the local player toward the locked target during a short client-side lunge once the server
 * confirms it. accept validates a lunge tag against the local player, world time and the aerial
 * lock, then stores direction, budget and a seven-step counter. travel runs on each movement step
 * and advances the player by CombatLungeMotion steps until the gap closes, the budget runs out or
 * a check fails. stop ends the lunge and sets a resting motion unless another system is driving
 * the player. State is static and bound to the avatar object, so a new player instance makes
 * active() false.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CombatLungeMotion;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Client-predicted travel for the confirmed combat lunge. */
public final class CombatLungeClient {
    /**
     * Highest serial seen, starting at -1 so serial 0 is accepted. Older serials are ignored, and
     * an equal serial is acted on only as a stop.
     */
    private static long serial = -1L;
    /**
     * travel pre-decrements this, so a lunge makes at most seven moves, from 7 down to 0.
     */
    private static int remaining;
    private static boolean ground;
    private static Vec3 direction = Vec3.f_82478_;
    private static Vec3 last = Vec3.f_82478_;
    private static double travelled;
    /**
     * Clamped to 0..12. travelled, counted from the server's start point, is spent against it.
     */
    private static double grantBudget;
    private static UUID target;
    private static LocalPlayer avatar;

    public static boolean active() {
        return remaining > 0 && avatar == Minecraft.m_91087_().f_91074_;
    }

    public static void reset() {
        remaining = 0;
        serial = -1L;
        avatar = null;
        target = null;
    }

    public static void stop() {
        if (active() && !StepVanishClient.actionLocked()
                && !ClientGrabState.isLocalParticipant()
                && !ClientCloseRangeCombatState.isActive(avatar.m_19879_())
                && !FastFlightAuraEvents.isLocalSuperDashActive()) {
            avatar.m_20256_(restingMotion());
        }
        remaining = 0;
    }

    /**
     * A grounded lunge ends with a small downward motion only while the avatar is still grounded;
     * otherwise it uses Vec3.f_82478_.
     */
    private static Vec3 restingMotion() {
        return ground && CombatLungeMotion.grounded(avatar)
                ? new Vec3(0.0D, -0.08D, 0.0D) : Vec3.f_82478_;
    }

    public static void accept(CompoundTag tag) {
        Minecraft mc = Minecraft.m_91087_();
        // Rejects tags for another UUID or entity id, and tags whose Now differs from the level's
        // m_46467_ by more than 40.
        if (mc.f_91074_ == null || mc.f_91073_ == null || !tag.m_128403_("Source")
                || !mc.f_91074_.m_20148_().equals(tag.m_128342_("Source"))
                || mc.f_91074_.m_19879_() != tag.m_128451_("Entity")
                || Math.abs(mc.f_91073_.m_46467_() - tag.m_128454_("Now")) > 40L) return;
        long incoming = tag.m_128454_("LungeSerial");
        if (incoming < serial) return;
        if (!tag.m_128471_("Lunging")) {
            serial = incoming;
            stop();
            return;
        }
        if (incoming == serial) return;
        serial = incoming;
        LivingEntity lock = AerialCombatClient.target(mc);
        if (!AerialCombatClient.claimsAttack(mc) || StepVanishClient.actionLocked()
                || lock == null || !tag.m_128403_("Target")
                || !lock.m_20148_().equals(tag.m_128342_("Target"))) {
            stop();
            return;
        }
        Vec3 v = new Vec3(tag.m_128459_("LungeX"), tag.m_128459_("LungeY"), tag.m_128459_("LungeZ"));
        Vec3 start = new Vec3(tag.m_128459_("LungeStartX"), tag.m_128459_("LungeStartY"),
                tag.m_128459_("LungeStartZ"));
        boolean grounded = tag.m_128471_("LungeGround");
        // Stops the lunge when any of these holds: the direction's m_82556_ is non-finite or more
        // than 0.01 from 1; a grounded direction has a vertical part over 0.001; or the start's
        // m_82557_ from the player exceeds 4.
        if (!Double.isFinite(v.m_82556_()) || Math.abs(v.m_82556_() - 1.0D) > 0.01D
                || (grounded && Math.abs(v.f_82480_) > 0.001D)
                || start.m_82557_(mc.f_91074_.m_20182_()) > 4.0D) {
            stop();
            return;
        }
        avatar = mc.f_91074_;
        ground = grounded;
        direction = v;
        target = lock.m_20148_();
        grantBudget = Math.max(0.0D, Math.min(12.0D, tag.m_128459_("LungeBudget")));
        // Counting distance already covered since the server start keeps the client from spending
        // the whole budget again.
        travelled = start.m_82554_(avatar.m_20182_());
        last = avatar.m_20182_();
        remaining = 7;
        SonicFlightClient.stop();
    }

    /**
     * Returns true when the lunge handled this step, including a final stop on arrival. It returns
     * false when inactive or aborted before moving.
     */
    public static boolean travel(Player player) {
        if (!active() || player != avatar) return false;
        Minecraft mc = Minecraft.m_91087_();
        LivingEntity lock = AerialCombatClient.target(mc);
        if (!AerialCombatClient.claimsAttack(mc)
                || StepVanishClient.actionLocked() || lock == null
                || !lock.m_20148_().equals(target)
                || (ground && !CombatLungeMotion.grounded(avatar))) {
            stop();
            return false;
        }
        double moved = avatar.m_20182_().m_82554_(last);
        // A jump of more than 3 since the last step ends the lunge without moving.
        if (moved > 3.0D) {
            stop();
            return false;
        }
        travelled += moved;
        last = avatar.m_20182_();
        // Subtracting 1.5 makes the lunge stop 1.5 short of the target's surface, with 0.06 of
        // slack.
        double gap = CombatLungeMotion.surfaceGap(avatar, lock) - 1.5D;
        if (gap <= 0.06D) {
            stop();
            return true;
        }
        // Example: grantBudget 12, travelled 9 and gap 1.0 give min(3, 1.1) = 1.1.
        double budget = Math.min(grantBudget - travelled, gap + 0.10D);
        Vec3 step = CombatLungeMotion.step(avatar, direction, budget, ground);
        if (step.m_82556_() < 0.0025D || --remaining < 0) {
            stop();
            return true;
        }
        CombatLungeMotion.moveStep(avatar, step, ground);
        avatar.m_20256_(restingMotion());
        avatar.f_19789_ = 0.0F;
        // The seventh move stops at once instead of waiting for another call.
        if (remaining == 0) stop();
        return true;
    }

    private CombatLungeClient() {
    }
}
