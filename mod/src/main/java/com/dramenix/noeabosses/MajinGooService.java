/*
 * Drives the absorption goo ability. throwGoo checks the player, charges a cooldown and Ki, and
 * spawns a colored goo projectile. hit takes the goo's owner and victim: it tells the owner that
 * the target is too healthy, or hands a weakened target to the absorption capture, and then deals
 * goo damage. Cooldown state lives in V090Data and is saved after each change, while fixedDamage
 * pins the registered goo damage type to a fraction of the victim's maximum health.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.MajinGooEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class MajinGooService {
    /**
     * hit looks this key up in the level's registry, and registryOrThrow/getHolderOrThrow throw if
     * the damage type is not registered there.
     */
    private static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("noeabosses", "majin_goo"));

    private MajinGooService() {
    }

    public static void throwGoo(ServerPlayer player) {
        if (!V1Config.<Boolean>value((ForgeConfigSpec.ConfigValue<Boolean>) V1Config.ABSORPTION)) {
            return;
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (!MajinAbsorptionService.isMajin(stats) || !player.isAlive() || player.isSpectator() || MasterFusionService.isActive(player)
                || CloseRangeCombatService.isCommitted(player) || FlyClashService.isCommitted(player) || AtmosphereTravelService.active(player)) {
            return;
        }
        V090Data data = V090Data.getOrMigrate(player);
        long now = player.server.overworld().getGameTime();
        // One-time step per player, guarded by a persistent flag: a stored cooldown end later than
        // now plus the current cooldown is pulled down to that limit.
        if (!player.getPersistentData().getBoolean("NoeaGooCooldownV1")) {
            data.absorptionCooldownEnd = Math.min(data.absorptionCooldownEnd, now + AbsorptionRules.cooldown());
            player.getPersistentData().putBoolean("NoeaGooCooldownV1", true);
            V090Data.save(player, data);
        }
        if (now < data.absorptionCooldownEnd) {
            // Remaining ticks are rounded up to whole seconds: 21 ticks left gives (21 + 19) / 20
            // = 2s.
            player.displayClientMessage(Component.literal("Absorption ready in " + ((data.absorptionCooldownEnd - now + 19L) / 20L) + "s"), true);
            return;
        }
        // Cost scales with maximum Ki, e.g. 1000 max energy and a ratio of 0.2 cost 200.
        float cost = stats.getMaxEnergy() * V090Config.ABSORB_ENERGY_COST_RATIO.get().floatValue();
        if (stats.getResources().getCurrentEnergy() < cost) {
            player.displayClientMessage(Component.literal("Not enough Ki to throw absorption goo."), true);
            return;
        }
        MajinGooEntity goo = new MajinGooEntity(player.level(), player);
        int color = 0xED91BF;
        try {
            // The body color loses its # and is read as hex, masked to 24 bits; a null or
            // unparsable value throws and keeps the default.
            color = Integer.parseInt(stats.getCharacter().getBodyColor().replace("#", ""), 16) & 0xFFFFFF;
        } catch (RuntimeException ignored) {
        }
        goo.setColor(color);
        goo.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 1.65F, 0.4F);
        // Cooldown and Ki are charged only after the level accepts the entity, so a rejected spawn
        // costs nothing.
        if (!player.serverLevel().addFreshEntity(goo)) {
            return;
        }
        data.absorptionCooldownEnd = now + AbsorptionRules.cooldown();
        stats.getResources().removeEnergy(cost);
        V090Data.save(player, data);
        MajinAbsorptionService.sync(player);
        player.swing(InteractionHand.MAIN_HAND, true);
        player.level().playSound(null, player.blockPosition(), SoundEvents.SNOWBALL_THROW, SoundSource.PLAYERS, 0.85F, 0.75F);
    }

    public static void hit(ServerPlayer owner, LivingEntity target, MajinGooEntity goo) {
        if (!V1Config.<Boolean>value((ForgeConfigSpec.ConfigValue<Boolean>) V1Config.ABSORPTION) || owner.isSpectator() || !MajinAbsorptionService.isMajin(StatsProvider.get(StatsCapability.INSTANCE, owner).orElse(null))) {
            return;
        }
        // Passing any tournament, sparring or Tournament of Power check skips the protected-target
        // and legal-hostile tests below, but not the alive, level, invulnerability or spectator
        // tests.
        boolean tournament = TournamentBracketService.canAbsorb(owner, target)
                        || SparringMatchService.canAbsorbOpponent(owner, target)
                        || TournamentOfPowerMatchService.canAbsorbOpponent(owner, target);
        // Because && binds tighter than ||, the final clause applies only when tournament is
        // false.
        if (!owner.isAlive() || owner.level() != target.level() || target == owner || !target.isAlive()
                || target.isInvulnerable() || target.isSpectator()
                || !tournament && (V090CombatRules.protectedAbsorptionTarget(target) || !V090CombatRules.legalHostile(owner, target))) {
            return;
        }
        if (!AbsorptionRules.weakened(target.getHealth(), target.getMaxHealth())) {
            // The health limit is shown as a rounded percentage, e.g. 0.3 becomes 30%.
            owner.displayClientMessage(Component.literal("Goo hit! Weaken the target to " + Math.round(AbsorptionRules.healthLimit() * 100.0D) + "% HP to absorb."), true);
        } else {
            MajinAbsorptionService.captureGooHit(owner, target);
            // If the capture removed, killed or claimed the target, no goo damage follows.
            if (target.isRemoved() || !target.isAlive() || target.getPersistentData().getBoolean("NoeaAbsorptionClaimed")) {
                return;
            }
        }
        Holder.Reference<DamageType> registered = owner.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DAMAGE);
        // The goo is the direct source and the owner the causing entity.
        target.hurt(new DamageSource(registered, goo, owner), (float) (target.getMaxHealth() * AbsorptionRules.gooDamage()));
    }

    /**
     * At lowest priority this overwrites amounts set by earlier listeners, so goo damage ends as
     * maxHealth times gooDamage, e.g. 40 and 0.1 give 4.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fixedDamage(LivingDamageEvent event) {
        if (event.getSource().is(DAMAGE)) {
            event.setAmount((float) (event.getEntity().getMaxHealth() * AbsorptionRules.gooDamage()));
        }
    }
}
