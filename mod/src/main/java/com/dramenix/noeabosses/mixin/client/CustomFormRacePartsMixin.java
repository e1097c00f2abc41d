/*
 * Customises the race parts DMZRacePartsLayer draws for designed forms. The HEAD hook stores the
 * rendering character in noea$partsCharacter and the RETURN hook clears it; the other hooks read
 * it in between. They swap the active form for the visual form, swap the "antennas1" bone name for
 * a Namekian design's antenna, and may give each renderTargetedBone call new tint colours for
 * frost demon horns or alien anatomy bones. The constant and bone hooks receive no Character
 * argument, which is why the field exists and why capture must run before them.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.AlienAppearance;
import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.CustomFormOptions;
import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dragonminez.client.render.layer.DMZRacePartsLayer;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

@Mixin(value = DMZRacePartsLayer.class, remap = false)
public abstract class CustomFormRacePartsMixin {
    // Character of the render call in progress, read by the constant and bone hooks below.
    @Unique
    private Character noea$partsCharacter;

    /**
     * Captures before any part is drawn, so every hook in this call sees the same character.
     */
    @Inject(
            method = "renderRacePartsForAnchor",
            at = @At("HEAD"),
            remap = false
    )
    private void noea$capture(PoseStack pose,
                              AbstractClientPlayer player,
                              BakedGeoModel model,
                              MultiBufferSource buffers,
                              StatsData stats,
                              String anchor,
                              float partialTick,
                              int light,
                              int overlay,
                              float alpha,
                              float tintProgress,
                              CallbackInfo callback) {
        noea$partsCharacter = stats.getCharacter();
    }

    /**
     * Clearing after the call leaves the field null between render calls, so no Character is held
     * past its call.
     */
    @Inject(
            method = "renderRacePartsForAnchor",
            at = @At("RETURN"),
            remap = false
    )
    private void noea$release(PoseStack pose,
                              AbstractClientPlayer player,
                              BakedGeoModel model,
                              MultiBufferSource buffers,
                              StatsData stats,
                              String anchor,
                              float partialTick,
                              int light,
                              int overlay,
                              float alpha,
                              float tintProgress,
                              CallbackInfo callback) {
        noea$partsCharacter = null;
    }

    /**
     * Makes part selection inside renderRacePartsForAnchor follow the visual form.
     */
    @Redirect(
            method = "renderRacePartsForAnchor",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Character;getActiveForm()Ljava/lang/String;"
            ),
            remap = false
    )
    private String noea$partTemplate(Character character) {
        return CustomFormVisualIdentity.form(character);
    }

    /**
     * Swaps the literal bone name "antennas1" in renderRacePartsForAnchor for the design's antenna
     * choice.
     */
    @ModifyConstant(
            method = "renderRacePartsForAnchor",
            constant = @Constant(stringValue = "antennas1"),
            remap = false
    )
    private String noea$antenna(String original) {
        Character character = noea$partsCharacter;
        CustomFormDesign design = CustomFormVisualIdentity.design(character);
        // Only a Namekian with an active design is changed; every other case keeps the literal.
        if (design == null || !"namekian".equals(character.getRaceName())) {
            return original;
        }
        String selected = design.appearance().antenna();
        // An empty selection means the design picks no antenna, so the default stays.
        if (selected.isEmpty()) {
            return original;
        }
        // The antenna is already part of the head bone, so point at a bone name that does not exist.
        if (Arrays.asList(character.getRenderableHeadBone().split("\\+")).contains(selected)) {
            return "noea_already_rendered_antenna";
        }
        // Example: with head bone "head+antennas2", selection "antennas2" gives the unmatched
        // name. Selection "antennas3", absent from the head bone and known to CustomFormOptions,
        // gives "antennas3". An unknown name falls back to "antennas1".
        return CustomFormOptions.antennaExists(selected) ? selected : original;
    }

    /**
     * Gives the redirect access to the layer's own renderTargetedBone. This body is replaced by
     * the real method and never runs.
     */
    @Shadow
    private void renderTargetedBone(GeoBone bone,
                                    PoseStack pose,
                                    MultiBufferSource buffers,
                                    AbstractClientPlayer player,
                                    RenderType type,
                                    float r,
                                    float g,
                                    float b,
                                    float alpha,
                                    float partialTick,
                                    int light) {
        throw new AssertionError();
    }

    /**
     * Intercepts every renderTargetedBone call in renderRacePartsForAnchor, receiving the layer
     * first and then the original arguments. The handler must call the shadowed method itself, and
     * does so once at the end with r, g and b possibly replaced.
     */
    @Redirect(
            method = "renderRacePartsForAnchor",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/client/render/layer/DMZRacePartsLayer;renderTargetedBone(Lsoftware/bernie/geckolib/cache/object/GeoBone;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/player/AbstractClientPlayer;Lnet/minecraft/client/renderer/RenderType;FFFFFI)V"
            ),
            remap = false
    )
    private void noea$authoredHornColour(DMZRacePartsLayer<?> layer,
                                         GeoBone bone,
                                         PoseStack pose,
                                         MultiBufferSource buffers,
                                         AbstractClientPlayer player,
                                         RenderType type,
                                         float r,
                                         float g,
                                         float b,
                                         float alpha,
                                         float partialTick,
                                         int light) {
        CustomFormDesign design = CustomFormVisualIdentity.design(noea$partsCharacter);
        // A frost demon with a design tints any bone whose name contains "horn" with the design's
        // third body colour.
        if (design != null && bone.getName().contains("horn")
                && "frostdemon".equals(noea$partsCharacter.getRaceName())) {
            float[] rgb = CustomFormService.rgb(design.bodyColor3());
            r = rgb[0];
            g = rgb[1];
            b = rgb[2];
        }
        // Alien bones accepted by AlienAppearance.tintsAnatomy take the character's own colours,
        // with or without a design. The two race checks differ, so at most one of the two branches
        // applies.
        if (noea$partsCharacter != null && "alien".equals(noea$partsCharacter.getRaceName())
                && AlienAppearance.tintsAnatomy(bone.getName())) {
            // The name prefix picks the colour slot: "horn..." uses body colour 3, "antennas..."
            // uses body colour 1, and any other tinted bone uses body colour 2.
            float[] color = bone.getName().startsWith("horn")
                    ? noea$partsCharacter.getRgbBodyColor3()
                    : bone.getName().startsWith("antennas")
                    ? noea$partsCharacter.getRgbBodyColor()
                    : noea$partsCharacter.getRgbBodyColor2();
            r = color[0];
            g = color[1];
            b = color[2];
        }
        // Alpha, light and the remaining arguments are forwarded unchanged; without this call the
        // bone would not be drawn.
        renderTargetedBone(bone, pose, buffers, player, type, r, g, b, alpha, partialTick, light);
    }
}
