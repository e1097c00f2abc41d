/*
 * Swaps the animation handed to a GeckoLib controller named "controller" so that poses from client
 * combat and flight state win over the one requested. For players the checks run in order: Hakai
 * ready pose, standing on a nimbus instead of sitting, grab holder blocking, then approaching or
 * forced fast flight. The first match decides the animation. For saga fighters, approach flight
 * comes before the numbered attack poses. Any other controller, entity type, or unmatched state
 * gets the requested animation unchanged.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.NoeaClientConfig;
import com.dramenix.noeabosses.client.ClientCloseRangeCombatState;
import com.dramenix.noeabosses.client.ClientGrabState;
import com.dramenix.noeabosses.client.FastFlightAuraEvents;
import com.dramenix.noeabosses.client.HakaiReadyClient;
import com.dragonminez.client.animation.BaseAnimations;
import com.dragonminez.common.init.entities.BlackNimbusEntity;
import com.dragonminez.common.init.entities.FlyingNimbusEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.helper.DBSagasAnimations;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

@Mixin(value = AnimationController.class, remap = false)
public abstract class FlyClashAnimationControllerMixin {

    /**
     * One shared animation that holds on its last frame, so the ready pose stays frozen for as
     * long as posing lasts.
     */
    @Unique
    private static final RawAnimation NOEA_HAKAI_READY = RawAnimation.begin()
            .then("ki.bigbang_cast", Animation.LoopType.HOLD_ON_LAST_FRAME);

    @Shadow @Final protected GeoAnimatable animatable;
    @Shadow @Final protected String name;

    @ModifyVariable(method = "setAnimation", at = @At("HEAD"), argsOnly = true)
    private RawAnimation noeabosses$restoreSuperDashFlightPose(RawAnimation original) {
        // Only the controller named "controller" is changed. Other controllers on the same entity
        // keep what they asked for.
        if (!"controller".equals(this.name)) return original;

        if (this.animatable instanceof AbstractClientPlayer player) {
            if (HakaiReadyClient.posing(player))
                return NOEA_HAKAI_READY;
            // This is a reference check against BaseAnimations.SIT. It turns into IDLE only when
            // the config option is on and the player is riding either nimbus type.
            if (NoeaClientConfig.STAND_ON_NIMBUS.get() && original == BaseAnimations.SIT
                    && (player.m_20202_() instanceof FlyingNimbusEntity
                    || player.m_20202_() instanceof BlackNimbusEntity)) {
                return BaseAnimations.IDLE;
            }
            if (ClientGrabState.isHolder(player.m_19879_())) return BaseAnimations.BLOCK;
            // Approaching and forced fast flight both give FLY_FAST. Because they are checked
            // last, Hakai, nimbus and grab poses take priority over them.
            if (ClientCloseRangeCombatState.isApproaching(player.m_19879_())
                    || FastFlightAuraEvents.isForcedFastFlight(player.m_19879_())) {
                return BaseAnimations.FLY_FAST;
            }
        } else if (this.animatable instanceof DBSagasEntity fighter) {
            // Approach flight is checked before the combat pose, so a fighter in both states shows
            // the fast-flight animation.
            if (ClientCloseRangeCombatState.isApproaching(fighter.m_19879_()))
                return DBSagasAnimations.ANIM_FLY_FAST;
            if (ClientCloseRangeCombatState.isNpcCombatPose(fighter.m_19879_())) {
                // Pose index 1 maps to ATTACK2 and 2 maps to ATTACK3. Every other value, including
                // 0 or negative numbers, maps to ATTACK1.
                return switch (ClientCloseRangeCombatState.poseIndex(fighter.m_19879_())) {
                    case 1 -> DBSagasAnimations.ANIM_ATTACK2;
                    case 2 -> DBSagasAnimations.ANIM_ATTACK3;
                    default -> DBSagasAnimations.ANIM_ATTACK1;
                };
            }
        }
        return original;
    }
}
