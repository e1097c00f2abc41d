/*
 * Enlarges the box that shouldRender tests for culling, but only for players with active sonic
 * flight visuals.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.SonicFlightVisuals;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(EntityRenderer.class)
public abstract class SonicRenderBoundsMixin {
    /**
     * Only this one culling-box call inside shouldRender is redirected; other uses of the entity's
     * box are untouched.
     */
    @Redirect(method = "shouldRender", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getBoundingBoxForCulling()Lnet/minecraft/world/phys/AABB;"))
    private AABB noea$includeInterpolatedFighter(Entity entity) {
        AABB box = entity.m_6921_();
        if (entity instanceof Player && SonicFlightVisuals.active(entity.m_19879_())) {
            Vec3 trail = entity.m_20318_(0).m_82546_(entity.m_20182_());
            // The box grows by the offset only when m_82556_ of it is finite and at most 81. A NaN
            // or larger value keeps the usual box, so it cannot be inflated without bound.
            if (Double.isFinite(trail.m_82556_()) && trail.m_82556_() <= 81.0) box = box.m_82369_(trail);
        }
        return box;
    }
}
