/*
 * Runs a server-side per-player tick that drives random loss-of-control episodes for players who
 * own the Majin Android form and have it active. Each end-phase tick reads the player's stats and
 * saved V090Data and reconciles ownership once a second. It then does one of three things: it
 * clears the episode, keeps a running one going by steering the player toward the nearest valid
 * target, or rolls for a new one once the scheduled check time arrives. All episode state lives in
 * three V090Data fields (berserk flag, end time, next check time), all in wall-clock milliseconds,
 * where zero means unset. Changes are always saved, and those the client must see are also synced.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class MajinAndroidEvents {
    /**
     * Mastery at or above this value stops new episodes and ends a running one; below it, the
     * chance of losing control grows with the gap.
     */
    private static final double STABLE_MASTERY = 70.0;
    /**
     * Horizontal search reach in blocks for berserk targets; the vertical reach is fixed at 8 in
     * control.
     */
    private static final double TARGET_RADIUS = 18.0;

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on the server passes, so the logic runs once per tick per player.
        if (event.phase != TickEvent.Phase.END || event.player.level().isClientSide || !(event.player instanceof ServerPlayer player)) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || stats.getCharacter() == null) return;
        V090Data data = V090Data.getOrMigrate(player);
        // Runs every 20 ticks while ownership is saved, before the active-form check, so repairs
        // still happen when the form is off.
        if (data.majinAndroidUnlocked && player.tickCount % 20 == 0) MajinAndroidRecovery.reconcile(player);
        long now = System.currentTimeMillis();
        if (!data.majinAndroidUnlocked || !isActive(stats.getCharacter())) {
            // Leftover episode state is reset when ownership is gone or the form is inactive,
            // without a chat message.
            if (data.majinAndroidBerserk || data.majinAndroidBerserkEnd != 0L || data.majinAndroidNextInstability != 0L) clear(player, data, false);
            return;
        }
        double mastery = stats.getCharacter().getFormMasteries().getMastery(MajinAndroidRecovery.GROUP, MajinAndroidRecovery.FORM);
        if (data.majinAndroidBerserk) {
            if (now >= data.majinAndroidBerserkEnd || mastery >= STABLE_MASTERY) clear(player, data, true);
            else {
                // Converts the remaining milliseconds to ticks at 50 ms per tick, clamped to at
                // least 20 and at most int max; for example 7,500 ms left gives 150 ticks, so the
                // re-applied darkness lasts to the episode's end.
                int ticks = (int) Math.max(20L, Math.min(Integer.MAX_VALUE, (data.majinAndroidBerserkEnd - now) / 50L));
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, ticks, 0, false, false, true));
                control(player);
            }
            return;
        }
        if (mastery >= STABLE_MASTERY) {
            // Reaching stable mastery cancels a pending check, syncing only when a value actually
            // changes.
            if (data.majinAndroidNextInstability != 0L) { data.majinAndroidNextInstability = 0L; saveAndSync(player, data); }
            return;
        }
        // The first eligible tick only schedules a check 8 to 18 seconds ahead and does not roll
        // yet.
        if (data.majinAndroidNextInstability == 0L) {
            data.majinAndroidNextInstability = now + randomBetween(8000L, 18000L);
            V090Data.save(player, data);
            return;
        }
        if (now < data.majinAndroidNextInstability) return;
        // Lower mastery raises the chance of losing control
        double pressure = (STABLE_MASTERY - Math.max(0.0, mastery)) / STABLE_MASTERY;
        // The chance is 0.12 plus up to 0.28: mastery 0 gives pressure 1 and a 40% chance, mastery
        // 35 gives pressure 0.5 and 26%, and negative mastery counts as 0.
        if (ThreadLocalRandom.current().nextDouble() < 0.12 + pressure * 0.28) {
            data.majinAndroidBerserk = true;
            data.majinAndroidBerserkEnd = now + randomBetween(10000L, 30000L);
            // The next check stays zero during an episode; clear schedules a new one when it ends.
            data.majinAndroidNextInstability = 0L;
            player.displayClientMessage(Component.translatable("message.noeabosses.majin_android.instability"), false);
            saveAndSync(player, data);
        } else {
            // A failed roll schedules another check 8 to 18 seconds later; it is only saved, not
            // synced.
            data.majinAndroidNextInstability = now + randomBetween(8000L, 18000L);
            V090Data.save(player, data);
        }
    }

    public static boolean isActive(com.dragonminez.common.stats.character.Character character) {
        if (character == null || !character.hasActiveForm()) return false;
        boolean selected = MajinAndroidRecovery.GROUP.equals(normalize(character.getActiveFormGroup()))
                && MajinAndroidRecovery.FORM.equals(normalize(character.getActiveForm()));
        // An absorbed copy flagged as Majin Android counts as active even when another form is
        // selected.
        return selected || character instanceof AbsorbedCharacterAccess access && access.noea$isMajinAndroidCopy();
    }

    /**
     * Accepts only the human or android race, compared case-insensitively; a null race is
     * rejected.
     */
    public static boolean eligibleRace(com.dragonminez.common.stats.character.Character character) {
        if (character == null) return false;
        String race = normalize(character.getRace());
        return "human".equals(race) || "android".equals(race);
    }

    private static void control(ServerPlayer player) {
        AABB area = player.getBoundingBox().inflate(TARGET_RADIUS, 8.0D, TARGET_RADIUS);
        // Takes the closest entity in the box by squared distance among those passing validTarget.
        LivingEntity target = player.level().getEntitiesOfClass(LivingEntity.class, area, entity -> validTarget(player, entity)).stream()
                .min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
        if (target != null) {
            player.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
            Vec3 delta = target.position().subtract(player.position());
            double flat = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
            // Skips steering when the target is almost straight above or below, which avoids
            // dividing by a near-zero horizontal distance.
            if (flat > 0.05D) {
                // Normalizes the horizontal direction to 0.34 blocks per tick while keeping
                // vertical speed; hurtMarked makes the server send the new velocity to the client.
                player.setDeltaMovement(delta.x / flat * 0.34D, player.getDeltaMovement().y, delta.z / flat * 0.34D);
                player.hurtMarked = true;
            }
            // Attacks at most once every 12 ticks, and only within about 3.16 blocks (squared
            // distance 10).
            if (player.distanceToSqr(target) <= 10.0D && player.tickCount % 12 == 0) {
                player.attack(target);
                player.swing(InteractionHand.MAIN_HAND);
            }
        } else {
            // No target: wander in a randomly shifting direction
            if (player.tickCount % 30 == 0) { player.setYRot(player.getYRot() + ThreadLocalRandom.current().nextFloat() * 100.0F - 50.0F); player.setYHeadRot(player.getYRot()); }
            double angle = Math.toRadians(player.getYRot());
            // Turns yaw into a forward vector (x = -sin, z = cos) at 0.22 blocks per tick.
            player.setDeltaMovement(-Math.sin(angle) * 0.22D, player.getDeltaMovement().y, Math.cos(angle) * 0.22D);
            player.hurtMarked = true;
        }
    }

    private static boolean validTarget(ServerPlayer player, LivingEntity entity) {
        // Rejects the player itself, dead entities, armor stands, allies and anything out of
        // sight; other players qualify only when they are in neither creative nor spectator mode.
        if (entity == player || !entity.isAlive() || entity instanceof ArmorStand || entity.isAlliedTo(player) || !player.hasLineOfSight(entity)) return false;
        return !(entity instanceof Player other) || !other.isCreative() && !other.isSpectator();
    }

    private static void clear(ServerPlayer player, V090Data data, boolean message) {
        // Read before the reset so the restore message appears only when an episode was actually
        // running.
        boolean wasInstability = data.majinAndroidBerserk;
        data.majinAndroidBerserk = false;
        data.majinAndroidBerserkEnd = 0L;
        // Checks the form again now; if it is still active, the next check waits 12 to 24 seconds,
        // longer than the usual 8 to 18, otherwise it is zeroed.
        data.majinAndroidNextInstability = isActiveCharacter(player) ? System.currentTimeMillis() + randomBetween(12000L, 24000L) : 0L;
        player.removeEffect(MobEffects.DARKNESS);
        saveAndSync(player, data);
        if (message && wasInstability) player.displayClientMessage(Component.translatable("message.noeabosses.majin_android.control_restored"), false);
    }

    private static boolean isActiveCharacter(ServerPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return stats != null && isActive(stats.getCharacter());
    }

    private static void saveAndSync(ServerPlayer player, V090Data data) {
        V090Data.save(player, data);
        V090Network.sync(player, data);
    }

    /**
     * The upper bound is exclusive in nextLong, so adding 1 makes max reachable.
     */
    private static long randomBetween(long min, long max) { return ThreadLocalRandom.current().nextLong(min, max + 1L); }
    /**
     * Null becomes an empty string so the equals comparisons fail instead of throwing.
     */
    private static String normalize(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT); }
    private MajinAndroidEvents() { }
}
