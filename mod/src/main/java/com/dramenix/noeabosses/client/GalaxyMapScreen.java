/*
 * Draws a pannable, zoomable star chart of the bodies in GalaxyClientState. The player can search,
 * filter and pick a destination, and the screen sends survey, engage and cancel requests through
 * DeepSpaceNetwork. Everything is laid out on a fixed 840x470 virtual panel: init works out a
 * scale and offsets, render pushes that scale, and the mouse handlers divide raw coordinates by it
 * so hit tests use panel units. The selection is stored as a body id and looked up again each
 * frame. A survey goes out on open and every 100 ticks, and the first snapshot recentres the chart
 * on the player.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CanonicalSolarSystem;
import com.dramenix.noeabosses.DeepSpaceNetwork;
import com.dramenix.noeabosses.ExoticWorlds;
import com.dramenix.noeabosses.GalaxyRequestPacket;
import com.dramenix.noeabosses.GalaxyRoutePlanner;
import com.dramenix.noeabosses.GalaxySnapshotPacket;
import com.dramenix.noeabosses.V095CustomPlanetPolicy;
import com.dramenix.noeabosses.V1Config;
import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

public final class GalaxyMapScreen extends Screen {
    /**
     * W and H are the unscaled panel size; every layout coordinate is an offset from left/top
     * inside it.
     */
    private static final int W = 840, H = 470, CYAN = 0xFF70E9DD, GOLD = 0xFFFFC786, MUTED = 0xFF8A9CAD;
    private float scale; private int left; private int top; private int ticks; private double centreX; private double centreZ;
    /**
     * zoom is panel pixels per world block, so at 0.032 a 1000-block span covers 32 pixels.
     * centered=false makes the next tick snap the chart to the player.
     */
    private double zoom = 0.032; private boolean centered; private boolean dragging;
    /**
     * selected holds a body id, and 0 means nothing is chosen.
     */
    private boolean landableOnly; private long selected; private EditBox search;
    private Button engage; private Button filter; private Button rename;

    public GalaxyMapScreen() { super(Component.m_237113_("Noea Galaxy Atlas")); }
    @Override public boolean m_7043_() { return false; }

    @Override protected void m_7856_() {
        // Fits the panel into the window minus an 8-pixel margin on each side, clamped to 0.30..1.
        // For example, a 600x400 window gives min(584/840, 384/470) = 0.695.
        scale = Math.max(.30F, Math.min(1F, Math.min((f_96543_ - 16) / (float) W, (f_96544_ - 16) / (float) H)));
        // Dividing the window size by scale gives the virtual width and height, and half the
        // leftover space centres the panel.
        left = ((int) (f_96543_ / scale) - W) / 2; top = ((int) (f_96544_ / scale) - H) / 2;
        // Init runs again on resize, so the old query is carried into the new search box and any
        // drag in progress is dropped.
        String query = search == null ? "" : search.m_94155_(); dragging = false;
        search = new EditBox(f_96547_, left + 20, top + 45, 250, 21, Component.m_237113_("Search names or body types"));
        search.m_257771_(Component.m_237113_("Search names or types (gas, star...)")); search.m_94199_(64); search.m_94144_(query); m_142416_(search);
        // The lambda reads the filter field assigned on this line, so the label it sets always
        // matches the toggled flag.
        filter = m_142416_(NoeaUi.button(left + 282, top + 45, 104, 21, landableOnly ? "Landable only" : "All contacts", CYAN, () -> { landableOnly = !landableOnly; filter.m_93666_(Component.m_237113_(landableOnly ? "Landable only" : "All contacts")); }));
        // Clearing centered lets the next tick move the chart back to the player's position.
        m_142416_(NoeaUi.button(left + 396, top + 45, 76, 21, "Recenter", CYAN, () -> centered = false));
        m_142416_(NoeaUi.button(left + 482, top + 45, 76, 21, "Survey", CYAN, () -> DeepSpaceNetwork.galaxyRequest(GalaxyRequestPacket.SURVEY, 0)));
        // With no selection (id 0) the click sends nothing.
        engage = m_142416_(NoeaUi.button(left + 590, top + 350, 228, 28, "Engage pod autopilot", CYAN, () -> { if (selected != 0) DeepSpaceNetwork.galaxyRequest(GalaxyRequestPacket.ENGAGE, selected); }));
        m_142416_(NoeaUi.button(left + 590, top + 386, 228, 23, "Disengage autopilot", 0xFFFF9D8D, () -> DeepSpaceNetwork.galaxyRequest(GalaxyRequestPacket.CANCEL, 0)));
        m_142416_(NoeaUi.button(left + 744, top + 13, 74, 20, "Close", MUTED, this::m_7379_));
        m_142416_(NoeaUi.button(left + 590, top + 414, 228, 22, "Current planet / co-op mission", CYAN,
                () -> f_96541_.m_91152_(new PlanetMissionScreen(this))));
        DeepSpaceNetwork.galaxyRequest(GalaxyRequestPacket.SURVEY, 0);
        rename = m_142416_(NoeaUi.button(left + 590, top + 312, 228, 18, "Rename your planet", GOLD,
                () -> { GalaxySnapshotPacket.Node n = selected(); if (n != null && n.canRename()) f_96541_.m_91152_(new PlanetRenameScreen(this, n)); }));
        // Starts hidden; render sets its visibility every frame from the current selection.
        rename.f_93624_ = false;
    }

    /**
     * Every 100th tick requests a fresh survey. Centring happens only once a snapshot exists and
     * then stays off until Recenter is pressed.
     */
    @Override public void m_86600_() { if (++ticks % 100 == 0) DeepSpaceNetwork.galaxyRequest(GalaxyRequestPacket.SURVEY, 0); search.m_94120_();
        GalaxySnapshotPacket s = GalaxyClientState.state; if (!centered && s != null) { centreX = s.x(); centreZ = s.z(); centered = true; } }

    /**
     * The lowercase query is matched against the name plus the bodyType label, so "gas" finds gas
     * giants. The landable filter must also pass, and a blank query matches every node.
     */
    private List<GalaxySnapshotPacket.Node> visible() {
        String q = search.m_94155_().strip().toLowerCase(Locale.ROOT);
        return GalaxyClientState.nodes.stream().filter(n -> (!landableOnly || n.landable())
                && (q.isBlank() || (n.name() + " " + bodyType(n)).toLowerCase(Locale.ROOT).contains(q))).toList();
    }

    /**
     * Checks run in a fixed order: black hole (type 1), then a non-empty exotic palette name, then
     * palettes 6 and 7 on terrestrial or ringed bodies, then a body-kind switch whose default is
     * terrestrial.
     */
    private static String bodyType(GalaxySnapshotPacket.Node n) {
        var b = n.body(); return b.type() == 1 ? "Black hole gravitational hazard" :
            !ExoticWorlds.name(b.palette()).isEmpty() ? ExoticWorlds.name(b.palette()) :
            (b.bodyKind() == DeepSpacePlanetEntity.TERRESTRIAL || b.bodyKind() == DeepSpacePlanetEntity.RINGED_PLANET) && b.palette() == 6 ? "Stained-glass planet" :
            (b.bodyKind() == DeepSpacePlanetEntity.TERRESTRIAL || b.bodyKind() == DeepSpacePlanetEntity.RINGED_PLANET) && b.palette() == 7 ? "Toxic planet" :
            switch (b.bodyKind()) { case 1 -> "Moon"; case 2 -> "Gas giant"; case 3 -> "Ringed planet"; case 4 -> "Star sun"; default -> "Terrestrial planet"; };
    }

    /**
     * px/py map world x/z to panel pixels around the chart's centre. For example, a body 1000
     * blocks east at zoom 0.032 lands 32 pixels right of it.
     */
    private double px(double x) { return left + 290 + (x - centreX) * zoom; }
    private double py(double z) { return top + 250 + (z - centreZ) * zoom; }
    /**
     * Same rectangle as the chart background; it is used both for culling markers and for deciding
     * which clicks and scrolls the chart takes.
     */
    private boolean map(double x, double y) { return x >= left + 20 && x < left + 558 && y >= top + 78 && y < top + 423; }
    /**
     * Returns null once the chosen id is no longer in the node list, which hides rename and
     * disables engage.
     */
    private GalaxySnapshotPacket.Node selected() { return GalaxyClientState.nodes.stream().filter(n -> n.body().id() == selected).findFirst().orElse(null); }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xF0070C15); g.m_280168_().m_85836_(); g.m_280168_().m_85841_(scale, scale, 1F);
        int x = left, y = top;
        g.m_280024_(x, y, x + W, y + H, 0xFF0E1929, 0xFF080E19); g.m_280637_(x, y, W, H, 0xFF33455A);
        g.m_280056_(f_96547_, "NOEA", x + 20, y + 14, CYAN, false); g.m_280056_(f_96547_, "/  GALAXY ATLAS", x + 56, y + 14, 0xFFEDF3F8, false);
        g.m_280056_(f_96547_, "STELLAR CARTOGRAPHY  //  POD NAVIGATION", x + 20, y + 29, MUTED, false);
        // The scissor takes real screen pixels, so the chart corners are multiplied by scale.
        g.m_280509_(x + 20, y + 78, x + 558, y + 423, 0xFF080F1B); int sx = (int) ((x + 20) * scale), sy = (int) ((y + 78) * scale),
                ex = (int) ((x + 558) * scale), ey = (int) ((y + 423) * scale); g.m_280588_(sx, sy, ex, ey);
        // Doubles or halves the grid spacing from 1000 blocks until it spans 32..128 pixels. At
        // zoom 0.009 this gives 9, then 18, then 36, so the step is 4000.
        double step = 1000; while (step * zoom < 32) step *= 2; while (step * zoom > 128) step /= 2;
        // The grid starts at a multiple of step below the left and top edges, so lines stay tied
        // to world coordinates while panning.
        double startX = centreX - 270 / zoom, startZ = centreZ - 180 / zoom;
        for (double v = Math.floor(startX / step) * step; v < centreX + 280 / zoom; v += step) g.m_280509_((int) px(v), y + 78, (int) px(v) + 1, y + 423, 0xFF142337);
        for (double v = Math.floor(startZ / step) * step; v < centreZ + 180 / zoom; v += step) g.m_280509_(x + 20, (int) py(v), x + 558, (int) py(v) + 1, 0xFF142337);
        // 100 background specks come from a hash of their index, so they sit in the same place
        // every frame. Low bits give x and the bits from 20 up give y.
        for (int i = 0; i < 100; i++) { long h = V095CustomPlanetPolicy.mix64(i * 731L); int ax = x + 20 + Math.floorMod(h, 538);
            int ay = y + 78 + Math.floorMod(h >>> 20, 345); g.m_280509_(ax, ay, ax + 1, ay + 1, 0xFF26384B); }
        GalaxySnapshotPacket state = GalaxyClientState.state; GalaxySnapshotPacket.Node chosen = selected();
        rename.f_93624_ = chosen != null && chosen.canRename();
        // Dashed course line from the player's position to the chosen body.
        if (state != null && chosen != null) line(g, px(state.x()), py(state.z()), px(chosen.body().x()), py(chosen.body().z()), 0xFF407D80, true);
        int mouseX = (int) (mx / scale), mouseY = (int) (my / scale);
        List<ChartLabel> labels = new ArrayList<>();
        for (var n : visible()) { var e = n.body(); int cx = (int) px(e.x()), cy = (int) py(e.z());
            // Markers outside the chart are skipped. Black holes are purple; other bodies use
            // their tint with the alpha forced to opaque.
            if (!map(cx, cy)) continue; int c = e.type() == 1 ? 0xFFBC83ED :
                    0xFF000000 | DeepSpaceSphereRenderer.Planet.tintFor(e.id(), e.bodyKind(), e.palette());
            // Hover uses a 9-pixel radius; clicks use 10.
            boolean active = e.id() == selected, hover = Math.hypot(mouseX - cx, mouseY - cy) < 9;
            int r = e.bodyKind() == DeepSpacePlanetEntity.STAR ? 5 : e.bodyKind() == DeepSpacePlanetEntity.MOON ? 2 : 3; disc(g, cx, cy, r, c);
            if (e.bodyKind() == DeepSpacePlanetEntity.RINGED_PLANET) g.m_280637_(cx - 6, cy - 2, 13, 5, 0xFF9AADAF);
            // Active or hovered bodies get a box and a focused label. Others are labelled only
            // above zoom 0.08, while a search is typed, or for canonical bodies above 0.024.
            if (active || hover) { g.m_280637_(cx - 8, cy - 8, 17, 17, active ? CYAN : 0xFF536D84);
                labels.add(new ChartLabel(f_96547_.m_92834_(n.name(), 170), cx + 12, cy - 4,
                        active ? CYAN : 0xFFD3DFEC, true)); }
            else if (zoom > .08 || !search.m_94155_().isBlank() || CanonicalSolarSystem.isCanonical(e.id()) && zoom > .024)
                labels.add(new ChartLabel(f_96547_.m_92834_(n.name(), 95), cx + 7, cy - 3, MUTED, false));
        }
        // The player marker is a triangle built from three lines at the player's position.
        if (state != null) { int ax = (int) px(state.x()), ay = (int) py(state.z());
            line(g, ax - 5, ay + 5, ax, ay - 6, CYAN, false); line(g, ax, ay - 6, ax + 5, ay + 5, CYAN, false);
            line(g, ax + 5, ay + 5, ax - 5, ay + 5, CYAN, false); }
        // Labels are drawn after all markers so their text sits on top.
        drawMapLabels(g, labels);
        g.m_280618_(); g.m_280637_(x + 20, y + 78, 538, 345, 0xFF304357);
        g.m_280056_(f_96547_, "DRAG TO PAN   /   SCROLL TO ZOOM   /   SELECT A WORLD", x + 20, y + 433, MUTED, false);
        g.m_280056_(f_96547_, "SURVEY 12 km   |   " + visible().size() + " contacts" + (landableOnly ? "  |  LANDABLE" : ""), x + 20, y + 448, 0xFF627C92, false);
        g.m_280509_(x + 576, y + 45, x + 818, y + 334, 0xFF101C2B);
        g.m_280056_(f_96547_, "DESTINATION", x + 590, y + 57, MUTED, false);
        if (chosen == null) { g.m_280056_(f_96547_, "Select a planet", x + 590, y + 91, 0xFFE6EDF6, false);
            g.m_280554_(f_96547_, Component.m_237113_("Choose a chart contact to inspect it and plot your pod's flight."), x + 590, y + 117, 205, MUTED);
            // Engage stays disabled until a body is selected.
            engage.f_93623_ = false; }
        else { var b = chosen.body(); g.m_280056_(f_96547_, f_96547_.m_92834_(chosen.name(), 212), x + 590, y + 77, CYAN, false);
            preview(g, chosen, x + 704, y + 159, 49);
            g.m_280056_(f_96547_, (b.type() == 1 ? "GRAVITATIONAL HAZARD" :
                    b.bodyKind() == DeepSpacePlanetEntity.STAR ? "STAR" : b.bodyKind() == DeepSpacePlanetEntity.MOON ? "MOON" : b.bodyKind() == DeepSpacePlanetEntity.GAS_GIANT ? "GAS GIANT" :
                    b.bodyKind() == DeepSpacePlanetEntity.RINGED_PLANET ? "RINGED WORLD" : "TERRESTRIAL") + " / T" + chosen.tier(), x + 590, y + 223, GOLD, false);
            double d = state == null ? 0 : Math.sqrt(Math.pow(b.x() - state.x(), 2) + Math.pow(b.y() - state.y(), 2) + Math.pow(b.z() - state.z(), 2));
            g.m_280056_(f_96547_, String.format(Locale.ROOT, "DISTANCE    %.2f km", d / 1000), x + 590, y + 246, 0xFFD0DDEB, false);
            g.m_280056_(f_96547_, "FLIGHT ETA  ~" + GalaxyClientState.eta(GalaxyRoutePlanner.eta(d)), x + 590, y + 264, 0xFFD0DDEB, false);
            // The first matching case wins: locked, then not landable, then current world, then no
            // pod, then the default arrival hint.
            String status = chosen.locked() ? "Story progression required" : !chosen.landable() ? "Observation only" :
                    state != null && state.current() == b.id() ? "You are on this world" : state != null && !state.hasPod()
                    ? "Board a space pod to fly" : "Arrival in orbit / J to land";
            g.m_280554_(f_96547_, Component.m_237113_(status), x + 590, y + 291, 205, chosen.locked() ? 0xFFFFAA8F : MUTED);
            // Needs a pod, no active target, a landable unlocked body other than the current one,
            // and a distance of at most 12000 blocks, which matches the 12 km survey line.
            engage.f_93623_ = state != null && state.hasPod() && state.target() == 0 && chosen.landable() && !chosen.locked()
                    && state.current() != b.id() && d <= 12000.0;
            engage.m_93666_(Component.m_237113_(state != null && state.inSpace() ? "Engage pod autopilot" : "Launch pod + autopilot")); }
        // When a flight target is set, this line shows the flight phase and ETA instead of the
        // hint.
        if (state != null) g.m_280056_(f_96547_, state.target() != 0
                ? state.phase() + " / " + GalaxyClientState.eta(state.eta())
                : "M: atlas  /  Flight uses your pod", x + 590, y + 443, state.target() != 0 ? CYAN : MUTED, false);
        // Widgets get mouse coordinates in panel units. The pop matches the push at the start of
        // render.
        super.m_88315_(g, mouseX, mouseY, partial); g.m_280168_().m_85849_();
    }

    /**
     * focus marks labels of the active or hovered body; those are placed first and may overlap.
     */
    private record ChartLabel(String text, int x, int y, int color, boolean focus) {}

    /**
     * Labels are placed in two passes, focused first, keeping padded rectangles and testing each
     * new one against the placed ones for axis-aligned overlap.
     */
    private void drawMapLabels(GuiGraphics g, List<ChartLabel> labels) {
        List<int[]> placed = new ArrayList<>();
        // Active/hovered names get priority and are always drawn; the rest skip on overlap.
        for (int pass = 0; pass < 2; pass++) for (ChartLabel label : labels) {
            // Labels too close to the chart's top or bottom edge are dropped in both passes,
            // focused ones included.
            if (label.focus() != (pass == 0) || label.y() < top + 79 || label.y() + 10 > top + 422) continue;
            // Text is cut to the room left before the chart's right edge; a label starting past it
            // becomes empty and is skipped.
            String text = f_96547_.m_92834_(label.text(), Math.max(0, left + 554 - label.x()));
            if (text.isBlank()) continue;
            int[] area = {label.x() - 2, label.y() - 2, label.x() + f_96547_.m_92895_(text) + 3, label.y() + 11};
            boolean collides = placed.stream().anyMatch(p -> area[0] < p[2] && area[2] > p[0] && area[1] < p[3] && area[3] > p[1]);
            // A focused label is drawn even when it overlaps, and its area is still recorded so
            // later plain labels avoid it.
            if (collides && !label.focus()) continue;
            placed.add(area); g.m_280056_(f_96547_, text, label.x(), label.y(), label.color(), false);
        }
    }

    /**
     * Generated terrestrial, moon and ringed bodies show a placeholder while surface-matched maps
     * are on and their texture is not ready yet. Everything else is rendered as a spinning 3D
     * preview.
     */
    private void preview(GuiGraphics g, GalaxySnapshotPacket.Node n, int x, int y, int s) {
        var b = n.body();
        if (b.type() == 0 && !CelestialVisual.original(b.id()) && (b.bodyKind() == DeepSpacePlanetEntity.TERRESTRIAL || b.bodyKind() == DeepSpacePlanetEntity.MOON || b.bodyKind() == DeepSpacePlanetEntity.RINGED_PLANET)
                && V1Config.value(V1Config.SURFACE_MATCHED_MAPS) && PlanetSurfaceTextures.texture(b.id(), b.seed(), b.palette(), b.bodyKind() == DeepSpacePlanetEntity.MOON, null) == null) { g.m_280137_(f_96547_, "Resolving surface...", x, y, 0x92A7B7); return; }
        g.m_280262_(); g.m_280168_().m_85836_(); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest(); RenderSystem.disableCull(); g.m_280168_().m_252880_(x, y, 100); g.m_280168_().m_85841_(1, -1, 1);
        // Animation time is world game time plus partial tick, or the screen's own tick count when
        // no level is loaded.
        float age = f_96541_.f_91073_ == null ? ticks : f_96541_.f_91073_.m_46467_() + f_96541_.m_91296_();
        // The black hole draws into the shared buffer source, and the batch is ended at once so it
        // is drawn inside this pose.
        if (b.type() == 1) { MultiBufferSource.BufferSource bufs = f_96541_.m_91269_().m_110104_();
            BlackHoleVisual.preview(g.m_280168_(), bufs, s * 1.8F, age, BlackHoleVisual.seed(b.x(), b.z())); bufs.m_109911_(); }
        else CelestialVisual.sky(g.m_280168_(), b.id(), b.seed(), b.bodyKind(), b.palette(),
                s * (b.bodyKind() == DeepSpacePlanetEntity.STAR ? .65F : b.bodyKind() == DeepSpacePlanetEntity.RINGED_PLANET ? .80F : 1), age);
        g.m_280168_().m_85849_(); RenderSystem.enableCull(); RenderSystem.enableDepthTest(); RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend();
    }

    /**
     * Fills one horizontal span per row. For r=3 the half-widths from the top are 0,2,2,3,2,2,0.
     */
    private static void disc(GuiGraphics g, int x, int y, int r, int c) {
        for (int a = -r; a <= r; a++) { int w = (int) Math.sqrt(r * r - a * a); g.m_280509_(x - w, y + a, x + w + 1, y + a + 1, c); }
    }
    /**
     * Plots one pixel per step along the longer axis, with at most 1600 steps. Dashed lines skip
     * every second run of five steps.
     */
    private static void line(GuiGraphics g, double ax, double ay, double bx, double by, int c, boolean dash) {
        int steps = (int) Math.min(1600, Math.max(Math.abs(bx - ax), Math.abs(by - ay)));
        for (int i = 0; i <= steps; i++) { if (dash && (i / 5) % 2 == 1) continue;
            double t = steps == 0 ? 0 : i / (double) steps; int x = (int) (ax + (bx - ax) * t), yy = (int) (ay + (by - ay) * t); g.m_280509_(x, yy, x + 1, yy + 1, c); }
    }

    /**
     * A left click in the chart selects the nearest visible body within 10 pixels, or else starts
     * a drag. The click is consumed either way.
     */
    @Override public boolean m_6375_(double rawX, double rawY, int button) {
        double x = rawX / scale, y = rawY / scale;
        if (button == 0 && map(x, y)) { var hit = visible().stream().filter(n -> Math.hypot(px(n.body().x()) - x, py(n.body().z()) - y) < 10)
                .min(Comparator.comparingDouble(n -> Math.hypot(px(n.body().x()) - x, py(n.body().z()) - y)));
            if (hit.isPresent()) selected = hit.get().body().id(); else dragging = true; return true; }
        return super.m_6375_(x, y, button);
    }
    @Override public boolean m_7979_(double rawX, double rawY, int button, double dragX, double dragY) {
        // Converts the drag to world blocks: at scale 1 and zoom 0.032, a 32-pixel drag moves 1000
        // blocks. The minus sign makes the map follow the cursor.
        if (dragging && button == 0) { centreX -= dragX / scale / zoom; centreZ -= dragY / scale / zoom; return true; }
        return super.m_7979_(rawX / scale, rawY / scale, button, dragX / scale, dragY / scale);
    }
    @Override public boolean m_6348_(double x, double y, int button) { dragging = false; return super.m_6348_(x / scale, y / scale, button); }
    @Override public boolean m_6050_(double rawX, double rawY, double amount) { double x = rawX / scale, y = rawY / scale;
        // Each scroll unit multiplies zoom by 1.2, clamped to 0.009..0.65. Zoom is about the chart
        // centre, not the cursor.
        if (map(x, y)) { zoom = Math.max(.009, Math.min(.65, zoom * Math.pow(1.2, amount))); return true; }
        return super.m_6050_(x, y, amount);
    }
    /**
     * The atlas key closes the screen only while the search box is unfocused, so that letter can
     * still be typed into the search.
     */
    @Override public boolean m_7933_(int key, int scan, int mods) { if (!search.m_93696_() && DeepSpaceKeyMappings.GALAXY_MAP.m_90832_(key, scan)) { m_7379_(); return true; } return super.m_7933_(key, scan, mods); }
}
