/*
 * Draws a brief full-screen white flash when, in DeepSpaceTravel.SPACE, a newly spawned
 * DeepSpaceExplosionEntity or SuperShenronEntity lies within the player's view cone. Both scans
 * run after the hotbar overlay and share one start time, so either kind can restart the fade. The
 * id of the last entity of each kind that triggered a flash is kept so that the same entity cannot
 * trigger it twice.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceTravel;
import com.dramenix.noeabosses.entity.DeepSpaceExplosionEntity;
import com.dramenix.noeabosses.entity.SuperShenronEntity;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class DeepSpaceExplosionFlash {
    /**
     * Only the most recent trigger of each kind is remembered, starting from Integer.MIN_VALUE.
     */
    private static int lastExplosionId = Integer.MIN_VALUE;
    private static int lastShenronId = Integer.MIN_VALUE;
    private static long flashStartedAt;
    /**
     * The fade length in milliseconds, measured with Util.m_137550_ rather than in ticks.
     */
    private static final long FLASH_MILLIS = 360L;

    private DeepSpaceExplosionFlash() {
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || minecraft.f_91066_.f_92062_
                || !minecraft.f_91073_.m_46472_().equals(DeepSpaceTravel.SPACE)) {
            return;
        }
        Vec3 eye = minecraft.f_91074_.m_20299_(event.getPartialTick());
        Vec3 look = minecraft.f_91074_.m_20252_(event.getPartialTick()).m_82541_();
        // Searches a box grown by 1400 around the player, keeping only entities whose f_19797_ is
        // at most 6, so only their first few ticks can start a flash.
        for (DeepSpaceExplosionEntity explosion : minecraft.f_91073_.m_6443_(DeepSpaceExplosionEntity.class,
                minecraft.f_91074_.m_20191_().m_82400_(1400.0D),
                entity -> !entity.m_213877_() && entity.f_19797_ <= 6)) {
            if (explosion.m_19879_() == lastExplosionId) continue;
            Vec3 toBlast = explosion.m_20182_().m_82546_(eye);
            double distance = Math.max(0.001D, toBlast.m_82553_());
            // Flashes when the angle between the look direction and the blast is within the
            // blast's apparent size (1.35 × radius) plus 3°. For example, a radius of 100 at
            // distance 1000 gives atan2(135, 1000) ≈ 7.7°, plus 3° is 10.7°, and cos ≈ 0.983.
            if (look.m_82526_(toBlast.m_82490_(1.0D / distance))
                    >= Math.cos(Math.atan2(explosion.getRadius() * 1.35D, distance) + Math.toRadians(3.0D))) {
                lastExplosionId = explosion.m_19879_();
                flashStartedAt = Util.m_137550_();
                break;
            }
        }
        for (SuperShenronEntity shenron : minecraft.f_91073_.m_6443_(SuperShenronEntity.class,
                minecraft.f_91074_.m_20191_().m_82400_(420.0D),
                entity -> !entity.m_213877_() && entity.f_19797_ <= 6)) {
            if (shenron.m_19879_() == lastShenronId) continue;
            Vec3 toDragon = shenron.m_20182_().m_82546_(eye);
            double distance = Math.max(0.001D, toDragon.m_82553_());
            // The dragon uses a fixed apparent radius of 72 and a smaller 420-block search box.
            if (look.m_82526_(toDragon.m_82490_(1.0D / distance))
                    >= Math.cos(Math.atan2(72.0D, distance) + Math.toRadians(3.0D))) {
                lastShenronId = shenron.m_19879_();
                flashStartedAt = Util.m_137550_();
                break;
            }
        }
        long age = Util.m_137550_() - flashStartedAt;
        // A negative age (the clock went back) or one of 360 ms or more draws nothing.
        if (age < 0L || age >= FLASH_MILLIS) return;
        float progress = age / (float) FLASH_MILLIS;
        // The alpha falls quadratically from 235. At 180 ms the progress is 0.5, giving 235 * 0.25
        // ≈ 59.
        int alpha = Math.max(0, Math.min(235, Math.round(235.0F * (1.0F - progress) * (1.0F - progress))));
        GuiGraphics graphics = event.getGuiGraphics();
        // The alpha goes in the top byte over white, covering the whole GUI area.
        graphics.m_280509_(0, 0, graphics.m_280182_(), graphics.m_280206_(), (alpha << 24) | 0xFFFFFF);
    }
}
