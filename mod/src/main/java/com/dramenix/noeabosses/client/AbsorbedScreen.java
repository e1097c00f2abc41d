/*
 * Shows the local player's stored absorption forms in four slots and sends requests about them
 * through V090Network. The layout is drawn in a fixed 540 by 356 space that is scaled to fit the
 * window, so setup, drawing and mouse input all convert between window units and that space.
 * Buttons are rebuilt from a V090ClientState snapshot whenever its menuRevision string changes,
 * while drawing reads fresh data each frame. The screen closes itself once the player no longer
 * qualifies as Majin.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.AbsorptionCoexistence;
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

/** Majin absorption manager for stored forms, consent and the active power source. */
public final class AbsorbedScreen extends Screen {
   private final int targetId;
   private int left;
   private int top;
   /**
    * Slot awaiting a second Delete click, or -1 when no delete is pending.
    */
   private int confirm = -1;
   private float scale = 1.0F;
   /**
    * menuRevision of the data the current buttons were built from.
    */
   private String revision = "";

   public AbsorbedScreen(int targetId) {
      super(Component.m_237113_("Absorbed"));
      this.targetId = targetId;
   }

   public boolean m_7043_() {
      return false;
   }

   protected void m_7856_() {
      this.m_169413_();
      // Scale fits the panel plus an 8-pixel margin on each side, clamped to 0.2..1; e.g. a 436 by
      // 300 window gives min(420/540, 284/356) ≈ 0.778. left and top centre the panel in scaled
      // units: 436/0.778 ≈ 560, so left = 10.
      this.scale = Math.max(0.2F, Math.min(1.0F, Math.min((this.f_96543_ - 16) / 540.0F, (this.f_96544_ - 16) / 356.0F)));
      this.left = ((int) (this.f_96543_ / this.scale) - 540) / 2;
      this.top = ((int) (this.f_96544_ / this.scale) - 356) / 2;
      V090Data data = V090ClientState.local();
      this.revision = menuRevision(data);
      // Slots sit in a 2 by 2 grid, 260 apart across and 86 down; empty slots get no buttons.
      for (int i = 0; i < 4; i++) {
         int index = i;
         int x = this.left + 14 + (i % 2) * 260;
         int y = this.top + 90 + (i / 2) * 86;
         if (i < data.absorptions().size()) {
            this.m_142416_(NoeaUi.button(x + 8, y + 51, 146, 20,
               data.activeAbsorption == i ? "Release form" : "Use copied form", -1207857,
               () -> this.request(data.activeAbsorption == index ? V090Action.ABSORB_REVERT : V090Action.ABSORB_SELECT, index)));
            // Delete takes two clicks: the first marks the slot and rebuilds so the label reads
            // Confirm delete, and the second sends the request and clears the mark.
            this.m_142416_(NoeaUi.button(x + 160, y + 51, 84, 20, this.confirm == i ? "Confirm delete" : "Delete", -29283,
               () -> {
                  if (this.confirm == index) {
                     this.request(V090Action.ABSORB_DELETE, index);
                     this.confirm = -1;
                  } else {
                     this.confirm = index;
                     this.m_7856_();
                  }
               }));
         }
      }
      // Shows the goo key binding and the health limit; clicking it only closes the screen.
      this.m_142416_(NoeaUi.button(this.left + 14, this.top + 268, 252, 22,
         "Throw goo: " + DeepSpaceKeyMappings.MAJIN_GOO.m_90863_().getString() + "  /  "
            + AbsorptionRules.percent(AbsorptionRules.healthLimit()) + " HP", -1207857, this::m_7379_));
      this.m_142416_(NoeaUi.button(this.left + 274, this.top + 268, 252, 22,
         "Player consent: " + (data.absorptionConsent ? "ON" : "OFF"), -11893,
         () -> this.request(V090Action.ABSORB_CONSENT, 0)));
      // The two authority buttons send slot 0 for stored Noea power and slot 1 for native slots,
      // and their labels follow whichever owner AbsorptionCoexistence reports.
      StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, f_96541_.f_91074_).orElse(null);
      boolean nativeActive = "dmz".equals(AbsorptionCoexistence.owner(stats, data));
      this.m_142416_(NoeaUi.button(this.left + 14, this.top + 298, 252, 22,
         nativeActive ? "Use stored Noea power" : "Noea power ACTIVE", -1207857,
         () -> this.request(V090Action.ABSORB_AUTHORITY, 0)));
      this.m_142416_(NoeaUi.button(this.left + 274, this.top + 298, 252, 22,
         nativeActive ? "Native slots ACTIVE" : "Use stored native slots", -11893,
         () -> this.request(V090Action.ABSORB_AUTHORITY, 1)));
      this.m_142416_(NoeaUi.button(this.left + 440, this.top + 328, 86, 18, "Close", -6574913, this::m_7379_));
   }

   /**
    * A change to the form list's string, the active slot, consent or the effect owner changes this
    * string, and that change is what triggers a rebuild in the tick.
    */
   private static String menuRevision(V090Data data) {
      return data.absorptions().toString() + ":" + data.activeAbsorption + ":" + data.absorptionConsent + ":"
         + data.absorptionEffectOwner;
   }

   /**
    * False when the client or player is gone or when the player's stats do not pass isMajin.
    */
   private boolean available() {
      return this.f_96541_ != null && this.f_96541_.f_91074_ != null
         && MajinAbsorptionService.isMajin(StatsProvider.get(StatsCapability.INSTANCE, this.f_96541_.f_91074_).orElse(null));
   }

   private void request(V090Action action, int slot) {
      // Requests carry targetId and a fresh sequence number; nothing is sent while the screen is
      // unavailable.
      if (this.available()) V090Network.request(action, this.targetId, slot, V090ClientState.nextSequence());
   }

   public void m_86600_() {
      // Closes rather than leaving stale controls once the player stops qualifying.
      if (!this.available()) {
         this.m_7379_();
         return;
      }
      String next = menuRevision(V090ClientState.local());
      // A rebuild also drops any pending delete, so a confirm click cannot land on a slot whose
      // contents changed.
      if (!next.equals(this.revision)) {
         this.confirm = -1;
         this.m_7856_();
      }
   }

   public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
      this.m_280273_(g);
      g.m_280168_().m_85836_();
      // Everything after this point is drawn in panel units, matching the coordinates used in
      // m_7856_.
      g.m_280168_().m_85841_(this.scale, this.scale, 1.0F);
      NoeaUi.panel(g, this.left, this.top, 540, 356, -1207857);
      g.m_280056_(this.f_96547_, "MAJIN  /  ABSORBED", this.left + 16, this.top + 15, -1207857, false);
      boolean android = this.f_96541_.f_91074_ != null && StatsProvider.get(StatsCapability.INSTANCE, this.f_96541_.f_91074_)
            .map(value -> MajinAndroidEvents.eligibleRace(value.getCharacter()))
            .orElse(false);
      g.m_280056_(this.f_96547_, android ? "Stored forms and power apply only in Majin form." : "Choose active power below. Both collections remain stored.",
         this.left + 16, this.top + 31, -1182726, false);
      V090Data data = V090ClientState.local();
      g.m_280509_(this.left + 14, this.top + 48, this.left + 526, this.top + 80, -14406848);
      g.m_280056_(this.f_96547_, "STORED NOEA POWER", this.left + 24, this.top + 54, -6574913, false);
      g.m_280056_(this.f_96547_, "+" + NoeaUi.power(data.absorptionPower) + " BP", this.left + 24, this.top + 67, -11893, false);
      g.m_280056_(this.f_96547_, AbsorptionRules.percent(V1Config.value(V1Config.ABSORB_POWER)) + " power  /  "
            + AbsorptionRules.percent(V1Config.value(V1Config.ABSORB_FORM)) + " form copy", this.left + 220,
         this.top + 60, -1182726, false);
      for (int i = 0; i < 4; i++) {
         int x = this.left + 14 + (i % 2) * 260;
         int y = this.top + 90 + (i / 2) * 86;
         g.m_280509_(x, y, x + 252, y + 78, -15459286);
         g.m_280637_(x, y, 252, 78, data.activeAbsorption == i ? -1207857 : -13089189);
         if (i < data.absorptions().size()) {
            V090Data.AbsorptionRecord r = data.absorptions().get(i);
            g.m_280056_(this.f_96547_, String.format("%02d", i + 1), x + 9, y + 8, -1207857, false);
            g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(r.displayName(), 206), x + 31, y + 8, -1182726, false);
            g.m_280056_(this.f_96547_, NoeaUi.power(r.capturedPower()) + " BP at capture", x + 9, y + 23, -6574913, false);
            // Slot 0 is always labelled as the strongest form and outfit source, in its own
            // colour.
            g.m_280056_(this.f_96547_, i == 0 ? "STRONGEST  /  outfit source" : data.activeAbsorption == i ? "FORM ACTIVE" : "Copied form ready",
               x + 9, y + 37, i == 0 ? -11893 : -6574913, false);
         } else {
            g.m_280056_(this.f_96547_, "0" + (i + 1) + "  EMPTY SLOT", x + 10, y + 16, -6574913, false);
            g.m_280056_(this.f_96547_, "A successful form copy fills this slot.", x + 10, y + 36, -9337961, false);
         }
      }
      g.m_280056_(this.f_96547_, this.confirm >= 0 ? "Deleting a form keeps all permanent power."
            : AbsorptionRules.percent(AbsorptionRules.gooDamage()) + " hit damage / " + AbsorptionRules.cooldownSeconds()
               + "s cooldown", this.left + 16, this.top + 333, -6574913, false);
      // Mouse coordinates are divided by the scale so widget hover checks match the scaled layout;
      // the click and release handlers below do the same.
      super.m_88315_(g, (int) (mx / this.scale), (int) (my / this.scale), partial);
      g.m_280168_().m_85849_();
   }

   public boolean m_6375_(double x, double y, int button) {
      return super.m_6375_(x / this.scale, y / this.scale, button);
   }

   public boolean m_6348_(double x, double y, int button) {
      return super.m_6348_(x / this.scale, y / this.scale, button);
   }
}
