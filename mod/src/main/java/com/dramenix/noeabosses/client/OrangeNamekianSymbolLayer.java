/*
 * Draws a textured quad on the back of the player model when the player is a Namekian in an
 * orange-marked form, or a bio-android in an orange form of the piccolobiodata group. The render
 * method checks shouldRender and then attaches the quad to the body part's pose, so it follows the
 * torso. Every race and form test reads the player's stats capability, compares lowercased strings
 * and returns false on any throwable. isGiantNamekian and isPlainGiantNamekian apply the same
 * pattern to giant forms.
 */
package com.dramenix.noeabosses.client;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class OrangeNamekianSymbolLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "noeabosses",
            "textures/entity/orange_namekian_back_symbol.png"
    );
    /**
     * In the body part's local space the quad is 7/16 wide and centred on the pivot, from -7/32 to
     * 7/32, and it runs 14/32 from TOP to BOTTOM.
     */
    private static final float LEFT = -7.0F / 32.0F;
    private static final float RIGHT = 7.0F / 32.0F;
    private static final float TOP = 0.0F;
    private static final float BOTTOM = 14.0F / 32.0F;
    /**
     * All four corners share this depth, so the quad lies flat in one plane on the +z side, the
     * direction its normal points.
     */
    private static final float BACK = 0.259375F;

    public OrangeNamekianSymbolLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        // Invisible players get no symbol.
        if (!shouldRender(player) || player.m_20145_()) {
            return;
        }

        // The push is paired with the pop at the end, so the body transform applied next does not
        // leak into later layers.
        poseStack.m_85836_();
        // Applies the body part's position and rotation, so the quad turns with the torso.
        m_117386_().f_102810_.m_104299_(poseStack);

        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(TEXTURE));

        // Corners go bottom-left, bottom-right, top-right, top-left, and V is 1 at BOTTOM, so the
        // whole texture maps once across the quad.
        vertex(consumer, matrix, normal, LEFT, BOTTOM, BACK, 0.0F, 1.0F, packedLight);
        vertex(consumer, matrix, normal, RIGHT, BOTTOM, BACK, 1.0F, 1.0F, packedLight);
        vertex(consumer, matrix, normal, RIGHT, TOP, BACK, 1.0F, 0.0F, packedLight);
        vertex(consumer, matrix, normal, LEFT, TOP, BACK, 0.0F, 0.0F, packedLight);

        poseStack.m_85849_();
    }

    private static void vertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            float x,
            float y,
            float z,
            float u,
            float v,
            int packedLight
    ) {
        // Every vertex gets opaque white so the texture is not tinted, along with no overlay, the
        // caller's packed light and a +z normal passed through the pose's normal matrix.
        consumer.m_252986_(matrix, x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(normal, 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    static boolean shouldRender(AbstractClientPlayer player) {
        // The two tests are independent, and each one reads the stats again.
        return isOrangeNamekian(player) || isOrangeBioAndroid(player);
    }

    private static boolean isOrangeNamekian(AbstractClientPlayer player) {
        try {
            // A missing capability becomes null through orElse, and the test returns false.
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats == null) {
                return false;
            }

            com.dragonminez.common.stats.character.Character character = stats.getCharacter();
            // Race name and race id are joined with a space, so either one may contain the marker;
            // a player with no active form never matches.
            if (!(normalize(character.getRaceName()) + " " + normalize(character.getRace())).contains("namek") || !character.hasActiveForm()) {
                return false;
            }
            // Checks the form group and form id first, and falls back to the configured form data
            // fields only when neither of them is marked.
            if (hasOrangeMarker(character.getActiveFormGroup()) || hasOrangeMarker(character.getActiveForm())) {
                return true;
            }
            FormConfig.FormData activeForm = character.getActiveFormData();
            return activeForm != null
                    && (hasOrangeMarker(activeForm.getName())
                    || hasOrangeMarker(activeForm.getFormCombo())
                    || hasOrangeMarker(activeForm.getCustomModel()));
        } catch (Throwable ignored) {
            // Any throwable, not only exceptions, counts as no match, so a failure stays inside
            // this test.
            return false;
        }
    }

    private static boolean isOrangeBioAndroid(AbstractClientPlayer player) {
        try {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats == null) {
                return false;
            }

            com.dragonminez.common.stats.character.Character character = stats.getCharacter();
            if (!(normalize(character.getRaceName()) + " " + normalize(character.getRace())).contains("bioandroid") || !character.hasActiveForm()) {
                return false;
            }
            // Needs the exact group, ignoring case, plus a form id containing orange; unlike the
            // Namekian test, this one strips no underscores or dashes and has no form-data
            // fallback.
            return "piccolobiodata".equalsIgnoreCase(character.getActiveFormGroup())
                    && normalize(character.getActiveForm()).contains("orange");
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean isPlainGiantNamekian(AbstractClientPlayer player) {
        try {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats == null) {
                return false;
            }

            com.dragonminez.common.stats.character.Character character = stats.getCharacter();
            if (!(normalize(character.getRaceName()) + " " + normalize(character.getRace())).contains("namek") || !character.hasActiveForm()) {
                return false;
            }
            // Plain means the id, after any namespace prefix, is exactly giant: ns:giant matches,
            // but giant_orange does not.
            if (isPlainGiantId(character.getActiveForm())) {
                return true;
            }
            FormConfig.FormData activeForm = character.getActiveFormData();
            return activeForm != null
                    && (isPlainGiantId(activeForm.getName()) || isPlainGiantId(activeForm.getFormCombo()));
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean isGiantNamekian(AbstractClientPlayer player) {
        try {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats == null) {
                return false;
            }

            com.dragonminez.common.stats.character.Character character = stats.getCharacter();
            if (!(normalize(character.getRaceName()) + " " + normalize(character.getRace())).contains("namek") || !character.hasActiveForm()) {
                return false;
            }
            // Unlike the plain test, any string containing giant matches here, and the form group
            // counts as well.
            if (hasGiantMarker(character.getActiveFormGroup()) || hasGiantMarker(character.getActiveForm())) {
                return true;
            }
            FormConfig.FormData activeForm = character.getActiveFormData();
            return activeForm != null
                    && (hasGiantMarker(activeForm.getName())
                    || hasGiantMarker(activeForm.getFormCombo())
                    || hasGiantMarker(activeForm.getCustomModel()));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean hasGiantMarker(String value) {
        return normalize(value).contains("giant");
    }

    private static boolean hasOrangeMarker(String value) {
        // Underscores and dashes are removed first, so pure_progress and pure-progress both match.
        String normalized = normalize(value).replace("_", "").replace("-", "");
        return normalized.contains("orange") || normalized.contains("pureprogress");
    }

    private static boolean isPlainGiantId(String value) {
        String normalized = normalize(value).trim();
        // lastIndexOf keeps only the text after the final colon, so a value with several colons is
        // cut at the last one.
        int namespaceSeparator = normalized.lastIndexOf(':');
        if (namespaceSeparator >= 0) {
            normalized = normalized.substring(namespaceSeparator + 1);
        }
        return normalized.equals("giant");
    }

    private static String normalize(String value) {
        // null becomes an empty string so callers need no null checks, and the root locale keeps
        // lowercasing the same whatever the system language.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
