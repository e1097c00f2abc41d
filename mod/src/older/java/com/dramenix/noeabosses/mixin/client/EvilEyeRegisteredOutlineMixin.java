/*
 * Overrides two results of DMZ's transformation post-shader for client players: the active outline
 * shader config and the entity mask colors. The config hook picks one case by priority: hakai,
 * then ultra fusion, then spirit infusion, then Evil Third Eye form. It builds DMZ's nested
 * ShaderUniformState and ResolvedShaderConfig types through reflected constructors cached in
 * static fields. The mask hook follows the same priority but has no eye case, so an eye form alone
 * leaves the mask untouched, and it replaces only a non-null mask. Each color row holds seven
 * floats: the config takes all seven, MaskData the first six.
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
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces DragonMineZ's transformation outline shader config and mask colors
 * for hakai, ultra fusion, spirit infusion and Evil Third Eye forms.
 */
@Mixin(value = TransformationPostShaderManager.class, remap = false)
public abstract class EvilEyeRegisteredOutlineMixin {

    /**
     * Reflected constructors, filled together by initializeConstructors and both cleared after any
     * failure, so the next call looks them up again.
     */
    private static Constructor<?> uniformConstructor;
    private static Constructor<?> resolvedConstructor;

    @Inject(method = "resolveActiveShaderConfig", at = @At("RETURN"), cancellable = true,
            remap = false, require = 1)
    private static void noeabosses$registerEyeOutline(Player player,
                                                       CallbackInfoReturnable<Object> callback) {
        if (!(player instanceof AbstractClientPlayer client)) return;

        V090Data fusionData = UltraFusionVisuals.state(client);
        boolean hakai = DestroyerAppearanceClientState.get(client.m_20148_()).hakaiActive();
        boolean ultraFusion = UltraFusionVisuals.active(fusionData);
        int spiritForm = SpiritInfusionClient.form(client);
        int form = EvilEyeClientRender.form(client);
        // When no case is active, DMZ's config is returned as computed.
        if (!hakai && !ultraFusion && form <= 0 && spiritForm <= 0) return;
        try {
            initializeConstructors();
            // The color choice uses the same conditions as the key below, so the uniforms and the
            // config key always name the same case.
            float[] c = hakai ? hakaiColors()
                    : ultraFusion
                    ? UltraFusionVisuals.outline(fusionData)
                    : spiritForm > 0 ? spiritColors(spiritForm) : colors(form);
            Object uniforms = uniformConstructor.newInstance(
                    c[0], c[1], c[2], c[3], c[4], c[5], c[6]);
            // Spirit and eye keys carry the form number; for example, spirit form 2 gives
            // "noeabosses:spirit_infusion_2".
            String key = hakai ? "noeabosses:hakai_active"
                    : ultraFusion
                    ? "noeabosses:ultra_fusion"
                    : spiritForm > 0 ? "noeabosses:spirit_infusion_" + spiritForm : "noeabosses:evil_eye_" + form;
            callback.setReturnValue(resolvedConstructor.newInstance(key, uniforms));
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // Keep DMZ's own outline and look the constructors up again next time.
            uniformConstructor = null;
            resolvedConstructor = null;
        }
    }

    @Inject(method = "getEntityMaskData", at = @At("RETURN"), cancellable = true,
            remap = false, require = 1)
    private static void noeabosses$spiritMaskColors(Player player,
                                                    CallbackInfoReturnable<TransformationPostShaderManager.MaskData> callback) {
        if (!(player instanceof AbstractClientPlayer client)) return;
        // Each case replaces the mask only when DMZ returned one, so a null mask stays null.
        if (DestroyerAppearanceClientState.get(client.m_20148_()).hakaiActive() && callback.getReturnValue() != null) {
            float[] c = hakaiColors();
            callback.setReturnValue(new TransformationPostShaderManager.MaskData(
                    c[0], c[1], c[2], c[3], c[4], c[5]));
            return;
        }
        V090Data data = UltraFusionVisuals.state(client);
        if (UltraFusionVisuals.active(data) && callback.getReturnValue() != null) {
            float[] c = UltraFusionVisuals.outline(data);
            callback.setReturnValue(new TransformationPostShaderManager.MaskData(
                    c[0], c[1], c[2], c[3], c[4], c[5]));
            return;
        }
        int spiritForm = SpiritInfusionClient.form(client);
        if (spiritForm <= 0 || callback.getReturnValue() == null) return;
        float[] c = spiritColors(spiritForm);
        callback.setReturnValue(new TransformationPostShaderManager.MaskData(
                c[0], c[1], c[2], c[3], c[4], c[5]));
    }

    private static void initializeConstructors() throws ReflectiveOperationException {
        // Lookup is skipped only when both are set; if either is null, both are looked up again.
        if (uniformConstructor != null && resolvedConstructor != null) return;
        Class<?> uniforms = Class.forName(
                "com.dragonminez.client.render.shader.TransformationPostShaderManager$ShaderUniformState");
        Class<?> resolved = Class.forName(
                "com.dragonminez.client.render.shader.TransformationPostShaderManager$ResolvedShaderConfig");
        uniformConstructor = uniforms.getDeclaredConstructor(
                float.class, float.class, float.class, float.class, float.class, float.class, float.class);
        resolvedConstructor = resolved.getDeclaredConstructor(String.class, uniforms);
        // setAccessible lets newInstance reach these constructors even when they are not public.
        uniformConstructor.setAccessible(true);
        resolvedConstructor.setAccessible(true);
    }

    /** Outline uniforms for each Evil Third Eye form. */
    private static float[] colors(int form) {
        // Forms 1 and 2 have their own rows; form 3 and any other value use the default row.
        return switch (form) {
            case 1 -> new float[] {0.34f, 0.015f, 0.58f, 0.70f, 0.10f, 1.00f, 1.05f};
            case 2 -> new float[] {0.54f, 0.010f, 0.84f, 0.94f, 0.24f, 1.00f, 1.75f};
            default -> new float[] {0.73f, 0.025f, 1.00f, 1.00f, 0.68f, 1.00f, 2.70f};
        };
    }

    private static float[] spiritColors(int form) {
        // Form 1, and any form other than 2 and 3, uses the default row.
        return switch (form) {
            case 2 -> new float[] {0.10f, 0.42f, 1.00f, 0.35f, 0.88f, 1.00f, 1.55f};
            case 3 -> new float[] {0.015f, 0.08f, 0.68f, 0.20f, 0.82f, 1.00f, 2.05f};
            default -> new float[] {0.16f, 0.55f, 1.00f, 0.76f, 0.95f, 1.00f, 1.20f};
        };
    }

    private static float[] hakaiColors() {
        // Hakai uses this one fixed row whatever the other form states are.
        return new float[] {0.32f, 0.015f, 0.62f, 0.84f, 0.18f, 1.00f, 1.85f};
    }
}
