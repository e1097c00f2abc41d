/*
 * Keeps the latest galaxy snapshot and node list on the client, draws a pod autopilot HUD line,
 * and lets movement keys cancel a route. accept stores each incoming packet, and rename patches
 * one node in place. The tick handler clears all state when the world or player is missing and
 * counts down cancelDelay. The HUD draws only while state has a nonzero target and no screen is
 * open. Throughout, a target of 0 means there is no active route.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceNetwork;
import com.dramenix.noeabosses.GalaxyRequestPacket;
import com.dramenix.noeabosses.GalaxySnapshotPacket;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class GalaxyClientState {
    /**
     * state starts null and nodes starts empty; cancelDelay is set to 30 after a cancel request
     * and drops by one each client tick end.
     */
    public static GalaxySnapshotPacket state; public static List<GalaxySnapshotPacket.Node> nodes = List.of(); private static int cancelDelay;
    // Renames the matching node locally.
    public static void rename(long id, String name) {
        // Nodes with other ids are kept. The matching node is rebuilt with only the name replaced,
        // and toList leaves nodes as an unmodifiable list.
        nodes = nodes.stream().map(n -> n.body().id() == id
            ? new GalaxySnapshotPacket.Node(n.body(), name, n.tier(), n.landable(), n.locked(), n.canRename()) : n).toList();
    }
    // Stores the snapshot; the previous node list is kept when the snapshot carries none.
    public static void accept(GalaxySnapshotPacket packet) { state = packet; if (!packet.nodes().isEmpty()) nodes = packet.nodes(); TreasureLocatorClient.pruneContact(); }
    // Whether the pod with this id is on an active route in space.
    public static boolean controlled(int id) { return state != null && state.target() != 0L && state.podId() == id && state.inSpace() && !state.phase().equals("Launching pod"); }
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return; var mc = Minecraft.m_91087_();
        // Leaving the world drops the snapshot and nodes, so a stale route is not shown after
        // rejoining.
        if (mc.f_91073_ == null || mc.f_91074_ == null) { state = null; nodes = List.of(); PodMotionClient.reset(); return; }
        // PodMotionClient is reset whenever m_20202_ returns null.
        if (mc.f_91074_.m_20202_() == null) PodMotionClient.reset();
        if (cancelDelay > 0) cancelDelay--;
        // Movement input cancels the active route, at most once every 30 ticks.
        if (state != null && state.target() != 0L && mc.f_91080_ == null && cancelDelay == 0 && (mc.f_91066_.f_92085_.m_90857_()
            || mc.f_91066_.f_92087_.m_90857_() || mc.f_91066_.f_92086_.m_90857_() || mc.f_91066_.f_92088_.m_90857_())) {
            // A cancel request sends 0L as its id argument.
            DeepSpaceNetwork.galaxyRequest(GalaxyRequestPacket.CANCEL, 0L); cancelDelay = 30;
        }
    }
    @SubscribeEvent public static void hud(RenderGuiEvent.Post e) {
        var mc = Minecraft.m_91087_(); if (state == null || state.target() == 0L || mc.f_91080_ != null || mc.f_91066_.f_92062_) return;
        GuiGraphics g = e.getGuiGraphics(); int x = g.m_280182_() / 2 - 130, y = g.m_280206_() - 80;
        g.m_280509_(x, y, x + 260, y + 34, 0xE6091421); g.m_280509_(x, y, x + 3, y + 34, 0xFF5DE4D2);
        g.m_280056_(mc.f_91062_, "POD AUTOPILOT  /  " + state.phase(), x + 10, y + 6, 0xFF8AF3DF, false);
        // remaining is divided by 1000 for display, so 12345 shows as "12.3 km".
        g.m_280056_(mc.f_91062_, String.format(Locale.ROOT, "%.1f km  /  ETA %s  /  M: route", state.remaining() / 1000.0, eta(state.eta())), x + 10, y + 20, 0xFFD4DFEA, false);
    }
    /**
     * Negative seconds clamp to zero: 125 gives "2:05", and -5 gives "0:00".
     */
    public static String eta(int s) { return String.format(Locale.ROOT, "%d:%02d", Math.max(0,s)/60, Math.max(0,s)%60); }
    private GalaxyClientState() {}
}
