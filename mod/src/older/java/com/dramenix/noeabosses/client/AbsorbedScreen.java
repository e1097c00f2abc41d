/*
 * Shows a scaled panel of the local player's Majin absorption data: permanent power, up to four
 * stored forms, goo stats and a consent toggle. m_7856_ computes scale and layout from the screen
 * size and adds buttons from a V090ClientState snapshot. m_88315_ redraws the panel each frame
 * from fresh state. Buttons send V090Network requests tagged with targetId and a new sequence
 * number, and only while available holds. m_86600_ closes the screen once the player is no longer
 * Majin and lays the buttons out again whenever the state's revision string changes.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.AbsorptionRules;
import com.dramenix.noeabosses.MajinAbsorptionService;
import com.dramenix.noeabosses.MajinAndroidEvents;
import com.dramenix.noeabosses.V090Action;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.V090Network;
import com.dramenix.noeabosses.V1Config;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.ForgeConfigSpec;

/** Majin absorption screen: permanent power and four stored form slots. */
public final class AbsorbedScreen extends Screen {
    /**
     * Entity id sent with every request; it is set once and never changed.
     */
    private final int targetId;
    /**
     * left and top are in unscaled panel space; confirm is the slot awaiting a second delete
     * click, or -1 for none.
     */
    private int left, top, confirm = -1;
    private float scale = 1f;
    /**
     * Revision string of the state the current buttons were built from.
     */
    private String revision = "";

    public AbsorbedScreen(int targetId) {
        super(Component.m_237113_("Absorbed"));
        this.targetId = targetId;
    }

    @Override public boolean m_7043_() { return false; }

    @Override protected void m_7856_() {
        this.m_169413_();
        // Fits the 540x326 panel with an 8px margin on each side, clamped to 0.2..1. For a 400x300
        // screen, min(384/540, 284/326) gives about 0.711.
        scale = Math.max(.20f, Math.min(1f, Math.min((f_96543_ - 16) / 540f, (f_96544_ - 16) / 326f)));
        // Centers in scaled space. With the example above, (int)(400/0.711) is 562, so left =
        // (562-540)/2 = 11.
        left = ((int) (f_96543_ / scale) - 540) / 2;
        top = ((int) (f_96544_ / scale) - 326) / 2;
        V090Data data = V090ClientState.local();
        revision = menuRevision(data);
        for (int i = 0; i < 4; i++) {
            int index = i;
            // Two-by-two grid: the column comes from i%2 (260 apart) and the row from i/2 (86
            // apart); render uses the same formula.
            int x = left + 14 + (i % 2) * 260, y = top + 90 + (i / 2) * 86;
            // Buttons are only added for filled slots; empty slots are drawn but take no input.
            if (i < data.absorptions().size()) {
                // The label uses the snapshot taken at layout time. The click checks
                // activeAbsorption again, sending REVERT for the active slot and SELECT otherwise.
                this.m_142416_(NoeaUi.button(x + 8, y + 51, 146, 20,
                    data.activeAbsorption == i ? "Release form" : "Use copied form", -1207857, () ->
                        request(data.activeAbsorption == index ? V090Action.ABSORB_REVERT : V090Action.ABSORB_SELECT, index)));
                this.m_142416_(NoeaUi.button(x + 160, y + 51, 84, 20,
                    confirm == i ? "Confirm delete" : "Delete", -29283, () -> {
                        // Two-step delete: the first click only arms confirm and rebuilds so the
                        // label reads Confirm delete, and the second click sends ABSORB_DELETE and
                        // disarms.
                        if (confirm == index) { request(V090Action.ABSORB_DELETE, index); confirm = -1; }
                        else { confirm = index; this.m_7856_(); }
                    }));
            }
        }

        // Shows the goo key binding and HP limit; clicking it invokes m_7379_, the same action as
        // Close.
        this.m_142416_(NoeaUi.button(left + 14, top + 268, 252, 22,
            "Throw goo: " + DeepSpaceKeyMappings.MAJIN_GOO.m_90863_().getString() + "  /  " + AbsorptionRules.percent(AbsorptionRules.healthLimit()) + " HP", -1207857, this::m_7379_));

        // Sends ABSORB_CONSENT with slot 0; the label changes only after state comes back and the
        // revision check rebuilds the buttons.
        this.m_142416_(NoeaUi.button(left + 274, top + 268, 252, 22,
            "Player consent: " + (data.absorptionConsent ? "ON" : "OFF"), -11893,
            () -> request(V090Action.ABSORB_CONSENT, 0)));
        this.m_142416_(NoeaUi.button(left + 440, top + 298, 86, 18, "Close", -6574913, this::m_7379_));
    }

    /** Rebuild as soon as backend state changes. */
    private static String menuRevision(V090Data data) {
        // Joins the slot list, active index and consent flag, so a change in any of them alters
        // the string.
        return data.absorptions().toString() + ':' + data.activeAbsorption + ':' + data.absorptionConsent;
    }

    /**
     * True only when a client and player exist and isMajin accepts the player's stats; missing
     * stats pass null to isMajin.
     */
    private boolean available() {
        return f_96541_ != null && f_96541_.f_91074_ != null &&
            MajinAbsorptionService.isMajin(StatsProvider.get(StatsCapability.INSTANCE, f_96541_.f_91074_).orElse(null));
    }

    private void request(V090Action action, int slot) {
        if (this.available()) V090Network.request(action, targetId, slot, V090ClientState.nextSequence());
    }

    /**
     * Runs the availability check before the revision check, so a screen that is no longer allowed
     * closes instead of rebuilding.
     */
    @Override public void m_86600_() {
        if (!available()) { this.m_7379_(); return; }
        String next = menuRevision(V090ClientState.local());
        // The armed delete is dropped on any state change, since the slot it pointed at may have
        // moved.
        if (!next.equals(revision)) { confirm = -1; this.m_7856_(); }
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        this.m_280273_(g);
        // Scales everything drawn after this; the matching pop is the last call of the method.
        g.m_280168_().m_85836_(); g.m_280168_().m_85841_(scale, scale, 1f);
        NoeaUi.panel(g, left, top, 540, 326, -1207857);
        g.m_280056_(this.f_96547_, "MAJIN  /  ABSORBED", left + 16, top + 15, -1207857, false);
        // Players of an eligible race get a note that forms and power apply only in Majin form.
        boolean android = f_96541_.f_91074_ != null && StatsProvider.get(StatsCapability.INSTANCE, f_96541_.f_91074_)
            .map(s -> MajinAndroidEvents.eligibleRace(s.getCharacter())).orElse(false);
        g.m_280056_(this.f_96547_, android
            ? "Stored forms and power apply only in Majin form." : "Four forms. Permanent power.", left + 16, top + 31, -1182726, false);

        V090Data data = V090ClientState.local();
        g.m_280509_(left + 14, top + 48, left + 526, top + 80, 0xFF242B40);
        g.m_280056_(this.f_96547_, "PERMANENT POWER", left + 24, top + 54, -6574913, false);
        g.m_280056_(this.f_96547_, "+" + NoeaUi.power(data.absorptionPower) + " BP", left + 24, top + 67, -11893, false);
        g.m_280056_(this.f_96547_, AbsorptionRules.percent(V1Config.value(V1Config.ABSORB_POWER)) + " power  /  " +
            AbsorptionRules.percent(V1Config.value(V1Config.ABSORB_FORM)) + " form copy", left + 220, top + 60, -1182726, false);

        // Same grid math as the layout, so frames sit under their buttons.
        for (int i = 0; i < 4; i++) {
            int x = left + 14 + (i % 2) * 260, y = top + 90 + (i / 2) * 86;
            g.m_280509_(x, y, x + 252, y + 78, 0xFF141C2A);
            g.m_280637_(x, y, 252, 78, data.activeAbsorption == i ? -1207857 : 0xFF38465B);
            if (i < data.absorptions().size()) {
                V090Data.AbsorptionRecord r = data.absorptions().get(i);
                g.m_280056_(this.f_96547_, String.format("%02d", i + 1), x + 9, y + 8, -1207857, false);
                g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(r.displayName(), 206), x + 31, y + 8, -1182726, false);
                g.m_280056_(this.f_96547_, NoeaUi.power(r.capturedPower()) + " BP at capture", x + 9, y + 23, -6574913, false);
                // Slot 0 is always labelled the strongest and the outfit source; other filled
                // slots show active or ready.
                g.m_280056_(this.f_96547_, i == 0 ? "STRONGEST  /  outfit source" : (data.activeAbsorption == i ? "FORM ACTIVE" : "Copied form ready"),
                    x + 9, y + 37, i == 0 ? -11893 : -6574913, false);
            } else {
                g.m_280056_(this.f_96547_, "0" + (i + 1) + "  EMPTY SLOT", x + 10, y + 16, -6574913, false);
                g.m_280056_(this.f_96547_, "A successful form copy fills this slot.", x + 10, y + 36, -9337961, false);
            }
        }
        // While a delete is armed, the footer swaps the goo stats for a note about permanent
        // power.
        g.m_280056_(this.f_96547_, confirm >= 0 ? "Deleting a form keeps all permanent power." :
            AbsorptionRules.percent(AbsorptionRules.gooDamage()) + " hit damage / " + AbsorptionRules.cooldownSeconds() + "s cooldown",
            left + 16, top + 303, -6574913, false);
        // Mouse position is divided by scale so widget hover matches the scaled drawing.
        super.m_88315_(g, (int) (mx / scale), (int) (my / scale), partial); g.m_280168_().m_85849_();
    }

    /**
     * Clicks and releases are mapped back into unscaled panel space the same way.
     */
    @Override public boolean m_6375_(double x, double y, int b) { return super.m_6375_(x / scale, y / scale, b); }
    @Override public boolean m_6348_(double x, double y, int b) { return super.m_6348_(x / scale, y / scale, b); }
}
