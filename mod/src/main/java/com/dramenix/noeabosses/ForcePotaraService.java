/*
 * Drives a forced Potara fusion. throwLeft launches a projectile carrying the held Left Potara. On
 * impact, hit re-checks range and loadout, then forces fusion with a struck player or with a
 * virtual partner for any other mob. Each reported failure goes through deny, which stores the
 * message in V090Data, saves and syncs it, and shows it in red chat.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.SparringMasterEntity;
import com.dramenix.noeabosses.entity.ThrownPotaraEntity;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class ForcePotaraService {
    /**
     * This persistent-data key holds the game time before which another throw is refused.
     */
    private static final String THROW_COOLDOWN = "DragonBlockNoeaForcePotaraUntil";

    public static void throwLeft(ServerPlayer player) {
        // These first checks return silently; later failures are reported through deny.
        if (player == null || player.m_9232_() || !player.m_6084_() || player.m_5833_()) {
            return;
        }
        V090Data data = V090Data.getOrMigrate(player);
        if (!MasterFusionService.isEligibleState(player, data)) {
            deny(player, "Force Potara denied: you are already committed to another state.");
            return;
        }
        ItemStack held = MasterFusionService.heldMatchingLeftPotara(player);
        if (held.m_41619_()) {
            deny(player, "Force Potara requires a Right Potara in head_tech and its matching Left Potara in either hand.");
            return;
        }
        long now = player.m_284548_().m_46467_();
        long until = player.getPersistentData().m_128454_(THROW_COOLDOWN);
        if (now < until) {
            // Remaining ticks are rounded up to whole seconds, with a minimum of 1; 21 ticks left
            // gives (21 + 19) / 20 = 2.
            deny(player, "Force Potara is ready in " + Math.max(1L, (until - now + 19L) / 20L) + " second(s).");
            return;
        }

        ThrownPotaraEntity projectile = new ThrownPotaraEntity(player.m_9236_(), player, held);
        projectile.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, 1.45F, 0.15F);
        // The 20-tick cooldown is stored only when the level accepts the projectile, so a failed
        // spawn costs no cooldown.
        if (player.m_9236_().m_7967_(projectile)) {
            player.getPersistentData().m_128356_(THROW_COOLDOWN, now + 20L);
        }
    }

    public static void hit(ThrownPotaraEntity projectile, LivingEntity target) {
        // The owner must be a server player, the target must be another live entity in the same
        // level, and the squared distance must be at most 576, which is 24 blocks.
        if (!(projectile.m_19749_() instanceof ServerPlayer owner) || target == owner
                || !target.m_6084_() || target.m_9236_() != owner.m_9236_()
                || owner.m_20280_(target) > 24.0D * 24.0D) {
            // A denial is reported only when there is a server-player owner to receive it.
            if (projectile.m_19749_() instanceof ServerPlayer owner) {
                deny(owner, "Force Potara failed: the struck participant is invalid or outside the 24-block commit range.");
            }
            return;
        }
        // This is re-checked at impact because the earrings can change while the projectile is in
        // flight.
        if (!MasterFusionService.hasForcePotaraLoadout(owner)) {
            deny(owner, "Force Potara failed safely: the matching worn Right and held Left earrings changed before impact.");
            return;
        }
        if (target instanceof ServerPlayer playerTarget) {
            forcePlayer(owner, playerTarget);
        } else {
            forceVirtual(owner, target);
        }
    }

    private static void forcePlayer(ServerPlayer owner, ServerPlayer target) {
        if (target.m_5833_() || target.m_9232_()) {
            deny(owner, "Force Potara failed: " + target.m_7755_().getString() + " is unavailable.");
            return;
        }
        // Validation, both stats records and a fresh read of the held Left Potara must all pass
        // before executeForcePotara is called. Its false result is reported, and a true result
        // only sends a confirmation here.
        FusionLifecycleService.Validation validation =
                FusionLifecycleService.diagnosticValidate(owner, target, FusionMethod.POTARA);
        if (!validation.ok()) {
            deny(owner, "Force Potara failed for " + target.m_7755_().getString() + ": " + validation.message());
            return;
        }
        StatsData ownerStats = StatsProvider.get(StatsCapability.INSTANCE, owner).orElse(null);
        StatsData targetStats = StatsProvider.get(StatsCapability.INSTANCE, target).orElse(null);
        if (ownerStats == null || targetStats == null) {
            deny(owner, "Force Potara failed: both participants require valid Dragon Mine Z character data.");
            return;
        }

        // The earring is read from the hand again rather than reused from the throw, so the
        // earring passed on is the one held now.
        ItemStack payment = MasterFusionService.heldMatchingLeftPotara(owner);
        if (payment.m_41619_()) {
            deny(owner, "Force Potara failed safely: the held Left Potara changed before commit.");
            return;
        }
        if (!FusionLifecycleService.executeForcePotara(owner, target, ownerStats, targetStats, payment)) {
            deny(owner, "Force Potara failed safely: the native Fusion event rejected the commit.");
            return;
        }
        owner.m_213846_(Component.m_237113_(
                        "Force Potara formation accepted with " + target.m_7755_().getString()
                                + ". Payment and native fusion commit at the server cue.")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Masters are identified through V090DialogueTracker and use their master recipe. Other mobs
     * use their registry key: it is normalized for the partner id, and the full key string is kept
     * as mobType, which stays empty for masters. Either way, requireSparringWins must pass first,
     * and a failure there returns without a deny from this method.
     */
    private static void forceVirtual(ServerPlayer owner, LivingEntity target) {
        String partnerName = target.m_7755_().getString();
        String partnerId;
        String mobType = "";
        MasterFusionRecipes.Recipe recipe;
        if (target instanceof MastersEntity master) {
            partnerId = V090DialogueTracker.masterId(master);
            if (!MasterFusionService.requireSparringWins(owner, partnerId)) {
                return;
            }
            recipe = MasterFusionRecipes.forMaster(partnerId);
        } else {
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
            if (key == null) {
                deny(owner, "Force Potara failed: the struck mob has no registered entity type.");
                return;
            }
            mobType = key.toString();
            partnerId = V090Data.normalizeId(mobType);
            // A SparringMasterEntity is checked against the first tournament roster fighter whose
            // non-empty style equals its own, falling back to the mob-derived id when none
            // matches.
            String eligibilityId = target instanceof SparringMasterEntity styled
                    ? SparringRoster.forMaster("tournament").stream()
                    .filter(fighter -> !fighter.style().isEmpty() && fighter.style().equals(styled.getStyle()))
                    .map(SparringRoster.Fighter::id)
                    .findFirst()
                    .orElse(partnerId)
                    : partnerId;
            if (!MasterFusionService.requireSparringWins(owner, eligibilityId)) {
                return;
            }
            recipe = MasterFusionRecipes.forMob(key);
        }
        boolean committed = MasterFusionService.commitVirtualFusion(owner, target.m_20148_(), partnerId,
                partnerName, recipe, FusionMethod.POTARA, mobType);
        if (!committed) {
            deny(owner, "Force Potara failed safely for " + partnerName
                    + ": participant state, cooldown, or earring payment changed before commit.");
        }
    }

    /**
     * Records the message as fusionValidationError, saves and syncs that record, then shows the
     * same text in red chat.
     */
    private static void deny(ServerPlayer player, String message) {
        V090Data data = V090Data.getOrMigrate(player);
        data.fusionValidationError = message;
        V090Data.save(player, data);
        V090Network.sync(player, data);
        player.m_213846_(Component.m_237113_(message)
                .m_130940_(ChatFormatting.RED));
    }

    private ForcePotaraService() {
    }
}
