/*
 * At the end of each tick, shows a one-time chat hint with the flight key on entering the other
 * world below y=0, when HellFlight allows flight and the player lacks the fly or kicontrol skill.
 * Separately, it tracks the sneak key while the player is between y=0 and 9 with no screen open
 * and m_91302_ true. It sends 1 on press and 2 on release, and 0 when leaving that state after
 * arming.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceNetwork;
import com.dramenix.noeabosses.HellFlight;
import com.dramenix.noeabosses.HellService;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client reports sneak key press/release edges to the server. */
@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class HellSneakInput {
    /**
     * Last sneak state sent to the server.
     */
    private static boolean down;
    /**
     * Set once the key is seen released after becoming eligible; edges are sent only while armed.
     */
    private static boolean armed;
    /**
     * The below-zero flag from the previous tick, so the hint fires only on the tick of entering.
     */
    private static boolean inHell;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        boolean below = mc.f_91074_ != null
                && mc.f_91073_ != null
                && mc.f_91073_.m_46472_().equals(HellService.OTHER_WORLD)
                && mc.f_91074_.m_20186_() < 0.0D;
        if (below && !inHell && HellFlight.allowed(mc.f_91074_)) {
            StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).ifPresent(given -> {
                StatsData s = (StatsData) given;
                if (s.getSkills().getSkillLevel("fly") < 1 || s.getSkills().getSkillLevel("kicontrol") < 1) {
                    mc.f_91074_.m_5661_(Component.m_237113_("Temporary flight is available in Hell. Flight key: "
                            + KeyBinds.FLY_KEY.m_90863_().getString()), false);
                }
            });
        }
        // Updated every tick, so leaving and re-entering shows the hint again.
        inHell = below;
        boolean eligible = mc.f_91074_ != null
                && mc.f_91073_ != null
                && mc.f_91073_.m_46472_().equals(HellService.OTHER_WORLD)
                && mc.f_91074_.m_20186_() >= 0.0D
                && mc.f_91074_.m_20186_() <= 9.0D
                && mc.f_91080_ == null
                && mc.m_91302_();
        if (!eligible) {
            // Sends 0 only if edges were being reported and m_91403_ is non-null.
            if (armed && mc.m_91403_() != null) {
                DeepSpaceNetwork.sendHellSneak(0);
            }
            armed = false;
            down = true;
            return;
        }
        boolean pressed = mc.f_91066_.f_92090_.m_90857_();
        if (!armed) {
            // Shift may already be held; require a release before the first edge is sent.
            if (!pressed) {
                armed = true;
                down = false;
            }
            return;
        }
        // Only changes are sent: holding the key for 20 ticks gives a single 1, then a single 2 on
        // release.
        if (pressed != down) {
            down = pressed;
            DeepSpaceNetwork.sendHellSneak(pressed ? 1 : 2);
        }
    }

    private HellSneakInput() {}
}
