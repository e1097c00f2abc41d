/*
 * Replaces the shader config and mask colours that DMZ's TransformationPostShaderManager returns
 * for a client player whenever a Hakai, Ultra Fusion, Spirit Infusion or Evil Eye state is active.
 * Both hooks run after the original method has returned and leave its result alone when no such
 * state applies. The config hook builds the manager's private ShaderUniformState and
 * ResolvedShaderConfig records through reflective constructors, which are cached in two static
 * fields. The mask hook builds MaskData directly from the first six entries of the same
 * seven-entry colour arrays.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.client.DestroyerAppearanceClientState;
import com.dramenix.noeabosses.client.EvilEyeClientRender;
import com.dramenix.noeabosses.client.SpiritInfusionClient;
import com.dramenix.noeabosses.client.UltraFusionVisuals;
import com.dragonminez.client.render.shader.TransformationPostShaderManager;

import java.lang.reflect.Constructor;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TransformationPostShaderManager.class, remap = false)
public abstract class EvilEyeRegisteredOutlineMixin {

    /**
     * Filled by initializeConstructors on the first override. Both fields are set back to null
     * after any failure, so the next call looks them up again.
     */
    private static Constructor<?> uniformConstructor;
    private static Constructor<?> resolvedConstructor;

    /**
     * Replaces the resolved shader config with a Hakai, Ultra Fusion, Spirit Infusion or
     * Evil Eye outline when one of them is active on the player.
     */
    @Inject(method = "resolveActiveShaderConfig", at = @At("RETURN"), cancellable = true, remap = false, require = 1)
    private static void noeabosses$registerEyeOutline(Player player,
                                                      CallbackInfoReturnable<Object> callback) {
        // Only client player instances carry the client states read below. Any other player keeps
        // DMZ's resolved config.
        if (!(player instanceof AbstractClientPlayer live)) return;

        // Priority: Hakai, then Ultra Fusion, then Spirit Infusion, then Evil Eye.
        V090Data fusionState = UltraFusionVisuals.state(live);
        boolean popping = DestroyerAppearanceClientState.get(live.m_20148_()).hakaiActive();
        boolean ultra = UltraFusionVisuals.active(fusionState);
        int spiritForm = SpiritInfusionClient.form(live);
        int variant = EvilEyeClientRender.form(live);
        // A form value of zero or below counts as inactive for both Spirit Infusion and Evil Eye.
        // With no state active, the original return value stands.
        if (!popping && !ultra && variant <= 0 && spiritForm <= 0) return;
        try {
            initializeConstructors();
            // Every array chosen here must have at least seven entries, because all seven feed the
            // uniform record. For example, with no Hakai, no Ultra Fusion, spiritForm 0 and
            // variant 2, colors(2) is used and the id becomes "noeabosses:evil_eye_2".
            float[] c = popping ? hakaiColors()
                    : ultra ? UltraFusionVisuals.outline(fusionState)
                    : spiritForm > 0 ? spiritColors(spiritForm) : colors(variant);
            Object uniforms = uniformConstructor.newInstance(c[0], c[1], c[2], c[3], c[4], c[5], c[6]);
            callback.setReturnValue(resolvedConstructor.newInstance(popping ? "noeabosses:hakai_active"
                    : ultra ? "noeabosses:ultra_fusion"
                    : spiritForm > 0 ? "noeabosses:spirit_infusion_" + spiritForm
                    : "noeabosses:evil_eye_" + variant, uniforms));
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // If DMZ changes its private internals, fail closed to DMZ's own resolver.
            uniformConstructor = null;
            // The return value is not set on this path, so this frame uses DMZ's own config. The
            // cleared caches force a fresh lookup on the next call.
            resolvedConstructor = null;
        }
    }

    /**
     * Uses the same priority as the config hook, except that Evil Eye never changes the mask. A
     * replacement is made only when DMZ returned a non-null mask, so an entity without a mask
     * keeps none. Only the first six colour values are used, and the seventh is dropped.
     */
    @Inject(method = "getEntityMaskData", at = @At("RETURN"), cancellable = true, remap = false, require = 1)
    private static void noeabosses$spiritMaskColors(
            Entity entity,
            CallbackInfoReturnable<TransformationPostShaderManager.MaskData> callback
    ) {
        if (entity instanceof AbstractClientPlayer live) {
            if (DestroyerAppearanceClientState.get(live.m_20148_()).hakaiActive()
                    && callback.getReturnValue() != null) {
                float[] c = hakaiColors();
                callback.setReturnValue(new TransformationPostShaderManager.MaskData(
                        c[0], c[1], c[2], c[3], c[4], c[5]));
                return;
            }
            V090Data fusionState = UltraFusionVisuals.state(live);
            if (UltraFusionVisuals.active(fusionState) && callback.getReturnValue() != null) {
                float[] c = UltraFusionVisuals.outline(fusionState);
                callback.setReturnValue(new TransformationPostShaderManager.MaskData(c[0], c[1], c[2], c[3], c[4], c[5]));
                return;
            }
            int spiritForm = SpiritInfusionClient.form(live);
            if (spiritForm <= 0 || callback.getReturnValue() == null) {
                return;
            }
            float[] c = spiritColors(spiritForm);
            callback.setReturnValue(new TransformationPostShaderManager.MaskData(
                    c[0], c[1], c[2], c[3], c[4], c[5]));
        }
    }

    /** Looks up DMZ's private shader record constructors once and caches them. */
    private static void initializeConstructors() throws ReflectiveOperationException {
        // The lookup is skipped only when both constructors are cached. A failure between the two
        // assignments leaves one field set, and in that case both are resolved again.
        if (uniformConstructor != null && resolvedConstructor != null) return;
        Class<?> uniform = Class.forName(
                "com.dragonminez.client.render.shader.TransformationPostShaderManager$ShaderUniformState");
        Class<?> resolved = Class.forName(
                "com.dragonminez.client.render.shader.TransformationPostShaderManager$ResolvedShaderConfig");
        uniformConstructor = uniform.getDeclaredConstructor(
                float.class, float.class, float.class, float.class,
                float.class, float.class, float.class);
        resolvedConstructor = resolved.getDeclaredConstructor(String.class, uniform);
        // The doc comment marks these record constructors as private, so access has to be opened
        // before newInstance can call them from the mixin.
        uniformConstructor.setAccessible(true);
        resolvedConstructor.setAccessible(true);
    }

    /**
     * This is reached only with variant above zero, because of the early return. Variants 1 and 2
     * have their own arrays, and 3 or higher falls to the default.
     */
    private static float[] colors(int variant) {
        return switch (variant) {
            case 1 -> new float[]{0.34F, 0.015F, 0.58F, 0.70F, 0.10F, 1.0F, 1.05F};
            case 2 -> new float[]{0.54F, 0.010F, 0.84F, 0.94F, 0.24F, 1.0F, 1.75F};
            default -> new float[]{0.73F, 0.025F, 1.0F, 1.0F, 0.68F, 1.0F, 2.70F};
        };
    }

    /**
     * Forms 2 and 3 have their own arrays. Form 1 and any other positive form use the default.
     */
    private static float[] spiritColors(int form) {
        return switch (form) {
            case 2 -> new float[]{0.10F, 0.42F, 1.0F, 0.35F, 0.88F, 1.0F, 1.55F};
            case 3 -> new float[]{0.015F, 0.08F, 0.68F, 0.20F, 0.82F, 1.0F, 2.05F};
            default -> new float[]{0.16F, 0.55F, 1.0F, 0.76F, 0.95F, 1.0F, 1.20F};
        };
    }

    /** Purple Hakai outline colours. */
    private static float[] hakaiColors() {
        return new float[]{0.32F, 0.015F, 0.62F, 0.84F, 0.18F, 1.0F, 1.85F};
    }
}
