/*
 * Changes Earth while its moon is destroyed, checking the saved deep-space data through
 * isMoonDestroyed on every event. In the overworld it renews a storm every 100 ticks, denies some
 * crop growth and cancels natural and chunk-generation spawns of land and water animals. Once the
 * moon is restored, each handler simply stops acting.
 */
package com.dramenix.noeabosses;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = NoeaBossesMod.MOD_ID)
public final class MoonlessEarthEvents {
    private static final int WEATHER_REFRESH_TICKS = 100;
    /**
     * At 240 ticks the storm outlasts the 100-tick refresh, so each renewal lands before the last
     * one runs out.
     */
    private static final int FORCED_STORM_TICKS = 240;

    private MoonlessEarthEvents() {
    }

    @SubscribeEvent
    public static void keepMoonlessStorm(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        // The level's time modulo 100 picks one tick in each 100.
        if (level.m_46472_() == Level.f_46428_
                && level.m_46467_() % WEATHER_REFRESH_TICKS == 0L
                && isMoonDestroyed(level)) {
            level.m_8606_(0, FORCED_STORM_TICKS, true, true);
        }
    }

    @SubscribeEvent
    public static void slowMoonlessCrops(BlockEvent.CropGrowEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_ || !isMoonDestroyed(level)) {
            return;
        }
        // Growth is denied only when the level random's m_188499_ returns true, so crops are
        // slowed, not stopped.
        if (level.m_213780_().m_188499_()) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void stopMoonlessAnimalSpawns(MobSpawnEvent.FinalizeSpawn event) {
        MobSpawnType type = event.getSpawnType();
        // Only NATURAL and CHUNK_GENERATION spawns of Animal or WaterAnimal are blocked; any other
        // spawn type or mob goes through.
        if ((type != MobSpawnType.NATURAL && type != MobSpawnType.CHUNK_GENERATION)
                || (!(event.getEntity() instanceof Animal) && !(event.getEntity() instanceof WaterAnimal))) {
            return;
        }
        ServerLevel level = event.getLevel().m_6018_();
        if (level.m_46472_() == Level.f_46428_ && isMoonDestroyed(level)) {
            event.setSpawnCancelled(true);
        }
    }

    private static boolean isMoonDestroyed(ServerLevel level) {
        return DeepSpaceSavedData.get(level)
                .isPlanetDestroyed(DeepSpaceTravel.HOME_MOON_ID);
    }
}
