/*
 * Edits the name of one planet id and sends it with DeepSpaceNetwork.renamePlanet, then returns to
 * the parent screen. Text is passed through PlanetNaming.clean both on every tick, to enable Save,
 * and again on click, so a name that cleans to empty is never sent. The 280x128 panel is scaled
 * and centred the same way as the mission screen, and mouse input is divided by the same scale.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceNetwork;
import com.dramenix.noeabosses.GalaxySnapshotPacket;
import com.dramenix.noeabosses.PlanetNaming;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PlanetRenameScreen extends Screen {
    private final Screen parent;
    private final long planetId;
    private final String initialName;
    private EditBox name;
    private Button save;
    private float scale;
    private int x, y;

    /**
     * Takes the id and the current name from a galaxy snapshot node.
     */
    public PlanetRenameScreen(Screen parent, GalaxySnapshotPacket.Node planet) {
        this(parent, planet.body().id(), planet.name());
    }

    public PlanetRenameScreen(Screen parent, long planetId, String initialName) {
        super(Component.m_237113_("Name your planet"));
        this.parent = parent;
        this.planetId = planetId;
        this.initialName = initialName;
    }

    @Override
    protected void m_7856_() {
        // For example, a 200x100 window gives min(188/280, 88/128) = 0.6875, which makes x 5 and y
        // 8.
        scale = Math.max(.25f, Math.min(1f, Math.min((f_96543_ - 12) / 280f, (f_96544_ - 12) / 128f)));
        x = ((int) (f_96543_ / scale) - 280) / 2;
        y = ((int) (f_96544_ / scale) - 128) / 2;
        // Keep typed text when the screen is re-initialised (e.g. on resize)
        String draft = name == null ? initialName : name.m_94155_();
        name = new EditBox(f_96547_, x + 16, y + 46, 248, 22, Component.m_237113_("Planet name"));
        // The 48-character limit matches the "1-48 characters" hint drawn under the box.
        name.m_94199_(48);
        name.m_94144_(draft);
        m_142416_(name);
        m_264313_(name);
        save = m_142416_(NoeaUi.button(x + 145, y + 91, 119, 22, "Save name", 0xFF70E9DD, () -> {
            String clean = PlanetNaming.clean(name.m_94155_());
            // A name that cleans to empty leaves the screen open and sends nothing.
            if (!clean.isEmpty()) {
                DeepSpaceNetwork.renamePlanet(planetId, clean);
                m_7379_();
            }
        }));
        m_142416_(NoeaUi.button(x + 16, y + 91, 119, 22, "Cancel", 0xFF8A9CAD, this::m_7379_));
    }

    @Override
    public void m_86600_() {
        name.m_94120_();
        // Recomputed each tick from the cleaned text, so Save turns off whenever the current input
        // would be rejected.
        save.f_93623_ = !PlanetNaming.clean(name.m_94155_()).isEmpty();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xC0070C15);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280509_(x, y, x + 280, y + 128, 0xFF101C2B);
        g.m_280637_(x, y, 280, 128, 0xFF557B87);
        g.m_280614_(f_96547_, f_96539_, x + 16, y + 14, 0xFF70E9DD, false);
        g.m_280056_(f_96547_, "This name is shared with all players.", x + 16, y + 30, 0xFF8A9CAD, false);
        g.m_280056_(f_96547_, "1-48 characters", x + 16, y + 73, 0xFF8A9CAD, false);
        // Child widgets get mouse positions in panel space so hover checks line up.
        super.m_88315_(g, (int) (mx / scale), (int) (my / scale), pt);
        g.m_280168_().m_85849_();
    }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {return super.m_6375_(mouseX / scale, mouseY / scale, button);}
    @Override public boolean m_6348_(double mouseX, double mouseY, int button) {return super.m_6348_(mouseX / scale, mouseY / scale, button);}
    /**
     * Drag deltas are scaled along with the positions.
     */
    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {return super.m_7979_(mouseX / scale, mouseY / scale, button, dragX / scale, dragY / scale);}
    @Override public boolean m_6050_(double mouseX, double mouseY, double delta) {return super.m_6050_(mouseX / scale, mouseY / scale, delta);}
    /**
     * Both Save and Cancel end here and go back to the screen that opened this one.
     */
    @Override public void m_7379_() {f_96541_.m_91152_(parent);}
    @Override public boolean m_7043_() {return false;}
}
