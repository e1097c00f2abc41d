// Stand-in for the host mod's technique dispatcher: held, the ki attack key charges the technique of the selected slot (the plain ki blast where the slot is empty); let go, it fires the player's ki projectile of the technique's kind, size, speed and damage, spends its ki, starts its cooldown and announces the ki attack with its charge multiplier
package com.dragonminez.common.stats.techniques;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiExplosionEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class TechniqueDispatcher {
    public static final String KI_BLAST = "ki_blast";
    /** The shortest cast: a key let go within it fires at a charge of 1.0. */
    private static final int MIN_CAST_TICKS = 10;

    public static boolean isFiringKiAttack(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> stats.getTechniques().isTechniqueChargeActive()).orElse(false);
    }

    /** The key goes down: the selected slot's ki technique starts charging, unless it is cooling down. */
    public static void startCharge(ServerPlayer player, StatsData stats) {
        Techniques techniques = stats.getTechniques();
        String equipped = techniques.getEquippedSlots()[techniques.getSelectedSlot()];
        KiAttackData technique = technique(techniques, equipped == null || equipped.isEmpty() ? KI_BLAST : equipped);
        if (techniques.isTechniqueChargeActive() || technique == null || stats.getCooldowns().hasCooldown(cooldown(technique))) return;
        techniques.startTechniqueCharge(technique.getId());
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            KiAttackData technique = technique(stats.getTechniques(), stats.getTechniques().getChargingTechniqueId());
            if (technique != null) stats.getTechniques().tickTechniqueCharge(Math.max(MIN_CAST_TICKS, technique.getCastTime()));
        });
    }

    /** The key is let go: the charging technique fires, its charge multiplier the charge above 100 percent (1.0 below). */
    public static void release(ServerPlayer player, StatsData stats) {
        Techniques techniques = stats.getTechniques();
        if (!techniques.isTechniqueChargeActive()) return;
        KiAttackData technique = technique(techniques, techniques.getChargingTechniqueId());
        float charge = Math.max(1.0F, techniques.getTechniqueChargePercent() / 100.0F);
        techniques.clearTechniqueCharge();
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        if (technique == null || !player.m_6084_() || player.m_5833_()) return;
        float cost = player.m_7500_() ? 0.0F : Math.round(technique.getCalculatedCost(stats) * stats.getKiAttackCostModifier());
        if (stats.getResources().getCurrentEnergy() < cost) {
            player.m_5661_(Component.m_237115_("message.dragonminez.technique.not_enough_ki"), true);
            return;
        }
        stats.getResources().removeEnergy(cost);
        if (technique.getCooldown() > 0) stats.getCooldowns().addCooldown(cooldown(technique), technique.getCooldown());
        ServerLevel level = player.m_284548_();
        AbstractKiProjectile projectile = switch (technique.getKiType()) {
            case EXPLOSION -> new KiExplosionEntity(level, player);
            case LASER -> new KiLaserEntity(MainEntities.KI_LASER.get(), level);
            case WAVE -> new KiWaveEntity(MainEntities.KI_WAVE.get(), level);
            case GIANT_BALL -> new AbstractKiProjectile(MainEntities.KI_BLAST.get(), level, AbstractKiProjectile.KiType.GIANT_BALL);
            case DISK -> new AbstractKiProjectile(MainEntities.KI_BLAST.get(), level, AbstractKiProjectile.KiType.DISK);
            case BARRIER -> new AbstractKiProjectile(MainEntities.KI_BLAST.get(), level, AbstractKiProjectile.KiType.BARRIER);
            case BLAST -> new AbstractKiProjectile(MainEntities.KI_BLAST.get(), level, AbstractKiProjectile.KiType.MEDIUM_BALL);
        };
        projectile.m_5602_(player);
        projectile.setTechniqueId(technique.getId());
        projectile.setSize(technique.getSize());
        projectile.setDamage((float) (stats.getKiDamage() * technique.getDamageMultiplier() * charge));
        projectile.m_6034_(player.m_20185_(), player.m_20188_() - 0.1D, player.m_20189_());
        projectile.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, technique.getSpeed(), 0.0F);
        level.m_7967_(projectile);
        MinecraftForge.EVENT_BUS.post(new DMZEvent.KiAttackFireEvent(player, technique, charge));
    }

    /** An unlocked ki technique by its id; the plain ki blast, an explosion, is everyone's. */
    private static KiAttackData technique(Techniques techniques, String id) {
        if (techniques.getUnlockedTechniques().get(id) instanceof KiAttackData technique) return technique;
        if (!KI_BLAST.equals(id)) return null;
        KiAttackData blast = new KiAttackData();
        blast.setId(KI_BLAST);
        blast.setKiType(KiAttackData.KiType.EXPLOSION);
        blast.setSpeed(2.0F);
        return blast;
    }

    private static String cooldown(KiAttackData technique) {
        return "TechniqueCooldown_" + technique.getId();
    }
}
