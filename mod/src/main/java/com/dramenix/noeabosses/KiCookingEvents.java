/*
 * Lets ki projectiles smelt dropped items, both on a direct hit and each server tick for any item
 * near a projectile's path. Both paths hand an item entity to cook. cook finds a furnace smelting
 * recipe for one item of the stack and turns the whole stack into the result. Results above the
 * maximum stack size are spawned as extra item entities, and cook adds particles and a sound. Both
 * paths act only on a ServerLevel.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class KiCookingEvents {
    private KiCookingEvents() {
    }

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // The hit must come from a ki projectile, and its target must be an item entity in a
        // server level.
        if (event.getProjectile() instanceof AbstractKiProjectile && event.getRayTraceResult() instanceof EntityHitResult hit
                && hit.m_82443_() instanceof ItemEntity item && item.m_9236_() instanceof ServerLevel level) {
            cook(level, item);
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs once per server tick, after the tick's own work.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        // Projectiles are gathered first, so the walk over all entities ends before cook spawns
        // any new item entities.
        List<AbstractKiProjectile> projectiles = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof AbstractKiProjectile projectile && !projectile.m_213877_())
                projectiles.add(projectile);
        }
        // Cook any item lying along the path a projectile covers this tick.
        for (AbstractKiProjectile projectile : projectiles) {
            Vec3 motion = projectile.m_20184_();
            // The search box is the projectile's bounding box stretched by its motion, so it
            // covers where the projectile is now and where it moves this tick, then grown by 0.9
            // on every side. Removed or empty items are filtered out.
            List<ItemEntity> items = level.m_6443_(ItemEntity.class,
                    projectile.m_20191_().m_82369_(motion).m_82400_(0.9),
                    candidate -> !candidate.m_213877_() && !candidate.m_32055_().m_41619_());
            for (ItemEntity item : items) {
                cook(level, item);
            }
        }
    }

    /**
     * Returns true only when the stack was turned into the result. A missing recipe, an empty
     * result or a result that cannot stack returns false and leaves the item untouched.
     */
    private static boolean cook(ServerLevel level, ItemEntity itemEntity) {
        ItemStack rawStack = itemEntity.m_32055_();
        if (rawStack.m_41619_()) return false;
        // The recipe is matched against a one-slot container holding a one-item copy, so the
        // lookup ignores the stack size and does not touch the dropped stack.
        SimpleContainer input = new SimpleContainer(1);
        ItemStack single = rawStack.m_41777_();
        single.m_41764_(1);
        input.m_6836_(0, single);
        SmeltingRecipe recipe = level.m_7465_()
                .m_44015_(RecipeType.f_44108_, input, level)
                .orElse(null);
        if (recipe == null) return false;

        ItemStack result = recipe.m_8043_(level.m_9598_()).m_41777_();
        if (result.m_41619_() || !result.m_41614_()) return false;

        // Total output is raw count times the recipe's result count. With 40 raw items, 3 per
        // result and a max stack of 64, that is 120: 64 stay on this entity and 56 go to one extra
        // entity.
        int remaining = rawStack.m_41613_() * Math.max(1, result.m_41613_());
        int firstCount = Math.min(remaining, result.m_41741_());
        result.m_41764_(firstCount);
        itemEntity.m_32045_(result);
        remaining -= firstCount;
        while (remaining > 0) {
            ItemStack overflow = result.m_41777_();
            int count = Math.min(remaining, overflow.m_41741_());
            overflow.m_41764_(count);
            // Overflow entities appear at the original item's position and take on its velocity.
            ItemEntity extra = new ItemEntity(level, itemEntity.m_20185_(), itemEntity.m_20186_(), itemEntity.m_20189_(), overflow);
            extra.m_20256_(itemEntity.m_20184_());
            level.m_7967_(extra);
            remaining -= count;
        }
        level.m_8767_(ParticleTypes.f_123744_, itemEntity.m_20185_(), itemEntity.m_20186_() + 0.15, itemEntity.m_20189_(),
                10, 0.18, 0.12, 0.18, 0.02);
        level.m_8767_(ParticleTypes.f_123762_, itemEntity.m_20185_(), itemEntity.m_20186_() + 0.15, itemEntity.m_20189_(),
                6, 0.16, 0.12, 0.16, 0.01);
        // A null player excludes no one, so every nearby player hears the sound.
        level.m_5594_(null, itemEntity.m_20183_(), SoundEvents.f_11874_,
                SoundSource.PLAYERS, 0.7f, 1.25f);
        return true;
    }
}
