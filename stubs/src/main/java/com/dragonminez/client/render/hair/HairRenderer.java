// Stand-in for the host mod's hair renderer: rendering draws nothing
package com.dragonminez.client.render.hair;

import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairStyleSlot;
import com.dragonminez.common.stats.StatsData;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

public class HairRenderer {
    public static void render(PoseStack poses, MultiBufferSource buffers, CustomHair from, CustomHair to, float factor, HairStyleSlot slot,
                              StatsData stats, AbstractClientPlayer player, float[] colorFrom, float[] colorTo, boolean forceFrom,
                              boolean forceTo, float partialTick, int light, int overlay, float scaleX, float scaleY, float offset) {
    }
}
