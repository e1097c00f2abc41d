// Stand-in for the host mod's queue of player effects drawn after the world: auras and sparks queued this frame, taken by the aura renderer
package com.dragonminez.client.render.util;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import software.bernie.geckolib.cache.object.BakedGeoModel;

public class PlayerEffectQueue {
    public record AuraRenderEntry(AbstractClientPlayer player, BakedGeoModel model, PoseStack.Pose pose, float partialTick, int light,
                                  boolean spark) {
    }

    private static final List<AuraRenderEntry> QUEUE = new ArrayList<>();

    public static void addAura(AbstractClientPlayer player, BakedGeoModel model, PoseStack poseStack, float partialTick, int light) {
        QUEUE.add(new AuraRenderEntry(player, model, poseStack.m_85850_(), partialTick, light, false));
    }

    public static void addSpark(AbstractClientPlayer player, BakedGeoModel model, PoseStack poseStack, float partialTick, int light) {
        QUEUE.add(new AuraRenderEntry(player, model, poseStack.m_85850_(), partialTick, light, true));
    }

    /** The entries queued since the last call, in order. */
    public static List<AuraRenderEntry> drain() {
        List<AuraRenderEntry> entries = new ArrayList<>(QUEUE);
        QUEUE.clear();
        return entries;
    }
}
