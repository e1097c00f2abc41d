// Stand-in for the host mod's aura renderer: each frame draws the queued auras (their layers, scaled to the model and faded in while they keep showing, turned to the camera or laid along a fast flight) and lightning sparks, and the first-person aura; drawing draws nothing
package com.dragonminez.client.render.effects;

import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public class AuraRenderer {
    private static final float AURA_GROWTH = 1.15F;
    private static final double FAST_FLIGHT_SPEED = 0.5D;
    private static final Map<Integer, Fade> FADES = new HashMap<>();

    /** A player's aura fade: its opacity and the game time it last showed. */
    private static final class Fade {
        private float alpha;
        private long shown;
    }

    public record AuraLayer(String type, int layer, float[] color, float opacity) {
    }

    /** Draws the auras and sparks the layers queued this frame. */
    public static void renderQueued(Matrix4f projection, PoseStack poseStack, float partialTick) {
        for (PlayerEffectQueue.AuraRenderEntry entry : PlayerEffectQueue.drain()) {
            if (entry.spark()) {
                poseStack.m_85836_();
                poseStack.m_85850_().m_252922_().mul(entry.pose().m_252922_());
                renderSparksImpl(entry.player(), projection, poseStack, new Matrix4f(entry.pose().m_252922_()), entry.partialTick(), false);
                poseStack.m_85849_();
            } else {
                float alpha = prepareShaderAura(entry);
                StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, entry.player()).orElse(null);
                if (stats != null && alpha > 0.0F) drawShaderAura(entry.player(), stats, poseStack, entry.partialTick(), alpha);
            }
        }
    }

    /** The aura's opacity this frame: it fades in while shown each tick and starts over after a gap. */
    public static float prepareShaderAura(PlayerEffectQueue.AuraRenderEntry entry) {
        long now = entry.player().m_9236_().m_46467_();
        Fade fade = FADES.computeIfAbsent(entry.player().m_19879_(), id -> new Fade());
        if (now - fade.shown > 2L) fade.alpha = 0.0F;
        fade.shown = now;
        fade.alpha = Math.min(1.0F, fade.alpha + 0.005F);
        return fade.alpha;
    }

    public static void renderShaderFirstPersonAura(Player player, float partialTick, PoseStack poseStack, Minecraft minecraft,
                                                   Matrix4f projectionMatrix) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || !(stats.getStatus().isAuraActive() || stats.getStatus().isPermanentAura())) return;
        long now = player.m_9236_().m_46467_();
        Fade fade = FADES.computeIfAbsent(player.m_19879_(), id -> new Fade());
        if (now - fade.shown > 2L) fade.alpha = 0.0F;
        fade.shown = now;
        fade.alpha = Math.min(1.0F, fade.alpha + 0.005F);
        drawShaderAura(player, stats, poseStack, partialTick, fade.alpha);
    }

    /** Each aura layer drawn in its colour with its texture, around the model scaled up a little. */
    public static void drawShaderAura(Player player, StatsData stats, PoseStack poseStack, float partialTick, float alpha) {
        Float[] scaling = stats.getCharacter().getResolvedModelScaling();
        float[] scale = getAuraScale(stats, new float[] {scaling[0], scaling[1], scaling[2]});
        MultiBufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        for (AuraLayer layer : getAuraLayers(player, stats, partialTick)) {
            poseStack.m_85836_();
            poseStack.m_85841_(scale[0], scale[1], scale[2]);
            executeAuraShaderDraw(player, poseStack, buffers, layer, partialTick, alpha);
            poseStack.m_85849_();
        }
    }

    private static void executeAuraShaderDraw(Player player, PoseStack poseStack, MultiBufferSource buffers, AuraLayer layer,
                                              float partialTick, float alpha) {
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        Vec3 anchor = player.m_20318_(partialTick);
        Vec3 aim = isFastFlying(player) ? anchor.m_82549_(flightAxis(player, partialTick)) : camera.m_90583_();
        applyAxisBillboard(poseStack, camera, aim, anchor, player.m_146908_(), player.m_20206_() / 2.0D);
        buffers.m_6299_(RenderType.m_110473_(ResourceLocation.fromNamespaceAndPath("dragonminez",
                "textures/aura/" + layer.type() + ".png")));
    }

    public static boolean applyAxisBillboard(PoseStack poseStack, Camera camera, Vec3 aimReference, Vec3 renderAnchor, float fallbackYaw,
                                             double bodyLift) {
        Vec3 axis = aimReference.m_82546_(renderAnchor);
        if (axis.m_82556_() < 1.0e-6D) return false;
        poseStack.m_252880_(0.0F, (float) bodyLift, 0.0F);
        poseStack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_((float) Math.toDegrees(Math.atan2(axis.f_82479_, axis.f_82481_))));
        return true;
    }

    /** The aura's size: the model's scaling, grown a little. */
    public static float[] getAuraScale(StatsData stats, float[] modelScale) {
        return new float[] {modelScale[0] * AURA_GROWTH, modelScale[1] * AURA_GROWTH, modelScale[2] * AURA_GROWTH};
    }

    /** One layer in the form's aura colour, else the character's. */
    public static List<AuraLayer> getAuraLayers(Player player, StatsData stats, float partialTick) {
        Character character = stats.getCharacter();
        FormConfig.FormData form = character.getActiveFormData();
        float[] color = form != null && form.getRgbAuraColor() != null ? form.getRgbAuraColor() : character.getRgbAuraColor();
        List<AuraLayer> layers = new ArrayList<>();
        layers.add(new AuraLayer("kakarot", 0, color, 0.9F));
        return layers;
    }

    /** The lightning of the active form and of the stacked form, in their colours. */
    public static void renderSparksImpl(Player player, Matrix4f projectionMatrix, PoseStack poseStack, Matrix4f modelMatrix,
                                        float partialTick, boolean firstPerson) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return;
        MultiBufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        FormConfig.FormData form = stats.getCharacter().getActiveFormData();
        if (form != null && Boolean.TRUE.equals(form.getHasLightnings()) && form.getLightningColor() != null) {
            buffers.m_6299_(RenderType.m_110473_(ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/aura/lightning.png")));
        }
        FormConfig.FormData stack = stats.getCharacter().getActiveStackFormData();
        if (stack != null && Boolean.TRUE.equals(stack.getHasLightnings()) && stack.getLightningColor() != null) {
            buffers.m_6299_(RenderType.m_110473_(ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/aura/lightning.png")));
        }
    }

    /** A player flies fast while flying faster than half a block a tick. */
    public static boolean isFastFlying(Player player) {
        return player.m_150110_().f_35935_ && player.m_20184_().m_82556_() > FAST_FLIGHT_SPEED * FAST_FLIGHT_SPEED;
    }

    /** The way a fast flyer's body lies: against its motion. */
    public static Vec3 flightAxis(Player player, float partialTick) {
        return player.m_20184_().m_82541_().m_82490_(-1.0D);
    }
}
