/*
 * Runs a server-side instability cycle for each player in the Majin Android form. While the form
 * is active and mastery is below the stable threshold, a random check every 8 to 18 seconds may
 * start a berserk spell of 10 to 30 seconds. During it the player gets Darkness and is steered
 * toward and made to attack the nearest valid target, or made to wander. Berserk ends on timeout,
 * on reaching stable mastery, or when the form stops being active. Timestamps are wall-clock
 * milliseconds kept in V090Data; every change is saved, and berserk changes are also sent with
 * V090Network.sync.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Comparator;
import java.util.List;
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
     * Mastery at or above this ends berserk and stops further instability checks.
     */
    private static final double STABLE_MASTERY = 70.0D;
    /**
     * Horizontal search radius in blocks; the vertical reach is fixed at 8.
     */
    private static final double TARGET_RADIUS = 18.0D;

    private MajinAndroidEvents() { }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.level().isClientSide || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || stats.getCharacter() == null) {
            return;
        }
        V090Data data = V090Data.getOrMigrate(player);
        long now = System.currentTimeMillis();
        if (!data.majinAndroidUnlocked || !isActive(stats.getCharacter())) {
            // Clearing only when some state is set avoids a save and sync on every tick while
            // inactive.
            if (data.majinAndroidBerserk || data.majinAndroidBerserkEnd != 0L || data.majinAndroidNextInstability != 0L) {
                clear(player, data, false);
            }
            return;
        }
        double mastery = stats.getCharacter().getFormMasteries().getMastery("majinandroidforms", "majinandroid");
        if (data.majinAndroidBerserk) {
            if (now >= data.majinAndroidBerserkEnd || mastery >= STABLE_MASTERY) {
                clear(player, data, true);
                return;
            }
            // Darkness lasts for the remaining time in ticks, at least 20 and capped at int range,
            // e.g. 3000 ms left gives 60 ticks; it is reapplied each tick.
            int ticks = (int) Math.min(Integer.MAX_VALUE, Math.max(20L, (data.majinAndroidBerserkEnd - now) / 50L));
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, ticks, 0, false, false, true));
            control(player);
            return;
        }
        if (mastery >= STABLE_MASTERY) {
            if (data.majinAndroidNextInstability != 0L) {
                data.majinAndroidNextInstability = 0L;
                saveAndSync(player, data);
            }
            return;
        }
        // Zero means no check is pending, so the first eligible tick only schedules one.
        if (data.majinAndroidNextInstability == 0L) {
            data.majinAndroidNextInstability = now + randomBetween(8_000L, 18_000L);
            V090Data.save(player, data);
            return;
        }
        if (now < data.majinAndroidNextInstability) {
            return;
        }
        // Lower mastery raises the chance: mastery 35 gives deficit 0.5 and chance 0.26, while
        // mastery 0 or below gives 0.40.
        double deficit = (STABLE_MASTERY - Math.max(0.0D, mastery)) / STABLE_MASTERY;
        double chance = 0.12D + deficit * 0.28D;
        if (ThreadLocalRandom.current().nextDouble() < chance) {
            data.majinAndroidBerserk = true;
            data.majinAndroidBerserkEnd = now + randomBetween(10_000L, 30_000L);
            data.majinAndroidNextInstability = 0L;
            player.displayClientMessage(Component.translatable("message.noeabosses.majin_android.instability"), false);
            saveAndSync(player, data);
        } else {
            data.majinAndroidNextInstability = now + randomBetween(8_000L, 18_000L);
            V090Data.save(player, data);
        }
    }

    public static boolean isActive(com.dragonminez.common.stats.character.Character character) {
        if (character == null || !character.hasActiveForm()) {
            return false;
        }
        // Names match case-insensitively; a character whose AbsorbedCharacterAccess reports a
        // Majin Android copy counts as active without the form.
        return ("majinandroidforms".equals(normalize(character.getActiveFormGroup()))
                && "majinandroid".equals(normalize(character.getActiveForm())))
                || (character instanceof AbsorbedCharacterAccess access && access.noea$isMajinAndroidCopy());
    }

    public static boolean eligibleRace(com.dragonminez.common.stats.character.Character character) {
        if (character == null) return false;
        String race = normalize(character.getRace());
        // Race matching is case-insensitive and accepts only human or android.
        return "human".equals(race) || "android".equals(race);
    }

    private static void control(ServerPlayer player) {
        AABB area = player.getBoundingBox().inflate(TARGET_RADIUS, 8.0D, TARGET_RADIUS);
        List<LivingEntity> candidates = player.level().getEntitiesOfClass(LivingEntity.class, area, target -> validTarget(player, target));
        LivingEntity target = candidates.stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
        if (target != null) {
            player.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
            Vec3 delta = target.position().subtract(player.position());
            double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
            // The threshold avoids dividing by a near-zero distance; otherwise horizontal speed
            // becomes 0.34 toward the target and vertical speed is kept.
            if (horizontal > 0.05D) {
                player.setDeltaMovement(delta.x / horizontal * 0.34D, player.getDeltaMovement().y, delta.z / horizontal * 0.34D);
                player.hasImpulse = true;
            }
            // Attacks happen only within sqrt(10), about 3.16 blocks, and only on every 12th tick.
            if (player.distanceToSqr(target) <= 10.0D && player.tickCount % 12 == 0) {
                player.attack(target);
                player.swing(InteractionHand.MAIN_HAND);
            }
            return;
        }
        // With no target, every 30 ticks the heading turns by a random amount from -50 up to 50
        // degrees, and on each tick the player walks forward at 0.22 along that heading.
        if (player.tickCount % 30 == 0) {
            player.setYRot(player.getYRot() + ThreadLocalRandom.current().nextFloat() * 100.0F - 50.0F);
            player.setYHeadRot(player.getYRot());
        }
        double radians = Math.toRadians(player.getYRot());
        player.setDeltaMovement(-Math.sin(radians) * 0.22D, player.getDeltaMovement().y, Math.cos(radians) * 0.22D);
        player.hasImpulse = true;
    }

    private static boolean validTarget(ServerPlayer player, LivingEntity target) {
        // Excludes self, dead entities, armor stands, allies, anything out of sight, and players
        // in creative or spectator mode.
        return target != player && target.isAlive() && !(target instanceof ArmorStand)
                && !target.isAlliedTo(player) && player.hasLineOfSight(target)
                && (!(target instanceof Player other) || (!other.isCreative() && !other.isSpectator()));
    }

    private static void clear(ServerPlayer player, V090Data data, boolean message) {
        boolean was = data.majinAndroidBerserk;
        data.majinAndroidBerserk = false;
        data.majinAndroidBerserkEnd = 0L;
        // While the form is still active, the next check is set 12 to 24 seconds ahead; otherwise
        // scheduling resets to zero.
        data.majinAndroidNextInstability = isActiveCharacter(player) ? System.currentTimeMillis() + randomBetween(12_000L, 24_000L) : 0L;
        player.removeEffect(MobEffects.DARKNESS);
        saveAndSync(player, data);
        // The restored message shows only when requested and berserk was actually on.
        if (message && was) player.displayClientMessage(Component.translatable("message.noeabosses.majin_android.control_restored"), false);
    }

    private static boolean isActiveCharacter(ServerPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return stats != null && isActive(stats.getCharacter());
    }

    private static void saveAndSync(ServerPlayer player, V090Data data) {
        V090Data.save(player, data);
        V090Network.sync(player, data);
    }

    private static long randomBetween(long minimum, long maximum) {
        // Adding one makes the upper bound inclusive.
        return ThreadLocalRandom.current().nextLong(minimum, maximum + 1L);
    }

    private static String normalize(String value) {
        // Null becomes an empty string, so the equals checks never see null.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
