/*
 * Renders a form preview of the local player with a design applied. It also exposes the preview's
 * stats and state through a thread-local, so code running during that render can look them up by
 * player id. render copies live stats into a fresh StatsData with action charging off and applies
 * the design to the player's V090Data for the tier. It then installs the frame, and it always
 * restores the previous frame and exits PreviewRenderContext, even if drawing throws.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CustomFormDesign;
import com.dramenix.noeabosses.V090Data;
import com.dragonminez.client.gui.radial.FormPreview;
import com.dragonminez.client.gui.radial.ModelFormPreview;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

public final class FormForgePreview {

    private record Frame(UUID player, StatsData stats, V090Data state) {
    }

    // Preview data for the player currently being drawn, set only while render() runs
    private static final ThreadLocal<Frame> FRAME = new ThreadLocal<>();

    private FormForgePreview() {
    }

    /**
     * Returns null unless called inside render for this exact player id.
     */
    public static V090Data state(UUID id) {
        Frame frame = FRAME.get();
        return frame != null && frame.player().equals(id) ? frame.state() : null;
    }

    public static StatsData stats(Entity entity) {
        Frame frame = FRAME.get();
        return frame != null && entity != null && frame.player().equals(entity.m_20148_())
                ? frame.stats() : null;
    }

    public static void render(GuiGraphics graphics, int x, int y, int scale,
                              float mouseX, float mouseY, int tier,
                              CustomFormDesign design) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        StatsData live = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (live == null) {
            return;
        }
        StatsData preview = new StatsData(player);
        preview.copyFrom(live);
        // Cleared on the copy only, so the preview shows no charge blend and the live status is
        // left as it was.
        preview.getStatus().setActionCharging(false);

        V090Data state = V090ClientState.get(player.m_20148_());
        design.apply(state, tier);
        // Putting back the earlier frame lets a nested render restore the outer preview instead of
        // clearing it.
        Frame previous = FRAME.get();
        FRAME.set(new Frame(player.m_20148_(), preview, state));
        PreviewRenderContext.enter();
        try {
            ModelFormPreview.render(graphics, x, y, scale, mouseX, mouseY,
                    new FormPreview("createdforms",
                            tier >= 2 ? "createdform2" : "createdform",
                            false));
        } finally {
            PreviewRenderContext.exit();
            if (previous == null) {
                FRAME.remove();
            } else {
                FRAME.set(previous);
            }
        }
    }
}
