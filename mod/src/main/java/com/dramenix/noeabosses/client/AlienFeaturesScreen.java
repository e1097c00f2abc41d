/*
 * Lets the player cycle an alien's horns, antennae, crest and body pattern, and shows a live
 * preview of the player beside the buttons. The three head choices are stored as one of 108
 * combinations, and the parent screen is reached through AlienCreatorAccessor. Each button changes
 * a field and then calls apply(), which writes the choice into the parent's character, syncs it
 * and rebuilds the widgets so the labels show the new values. The Back button and m_7379_ return
 * to the stored parent screen.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.AlienAppearance;
import com.dramenix.noeabosses.mixin.client.AlienCreatorAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class AlienFeaturesScreen extends Screen {

   private final Screen parent; private final AlienCreatorAccessor creator;
   private int horn, antenna, crest;

   public AlienFeaturesScreen(Screen parent) {
      super(Component.m_237113_("Alien Anatomy"));
      this.parent = parent;
      // The cast requires the parent to implement AlienCreatorAccessor, otherwise construction
      // throws ClassCastException.
      this.creator = (AlienCreatorAccessor) parent;
      // The index of the active head bone in the selections list is taken as the combination
      // number. If the bone is not in the list, the hair id wrapped into 0..107 is used instead.
      int id = AlienAppearance.selections().indexOf(creator.noea$character().getActiveHeadBone());
      if (id < 0) id = Math.floorMod(creator.noea$character().getHairId(), 108);
      // The id is split as horn*18 + antenna*6 + crest, so 6 horns × 3 antennae × 6 crests gives
      // 108. For example, id 47 gives horn 2, antenna (47/6)%3 = 1 and crest 47%6 = 5.
      this.horn = id / 18;
      this.antenna = (id / 6) % 3;
      this.crest = id % 6;
   }

   @Override protected void m_7856_() {
      // The width is capped at width/2 - 28 so the buttons, which start at x 18, end at least 10
      // pixels before the preview panel drawn from width/2.
      int x = 18, y = 62, w = Math.min(205, this.f_96543_ / 2 - 28);
      // Labels are fixed strings built here. Each press calls apply(), which rebuilds the widgets,
      // so the new label text is read from the updated fields.
      button(x, y, w, "Horns: " + AlienAppearance.HORN_NAMES[horn], () -> { horn = (horn + 1) % 6; apply(); });
      button(x, y + 28, w, "Antennae: " + AlienAppearance.ANTENNA_NAMES[antenna],
            () -> { antenna = (antenna + 1) % 3; apply(); });
      button(x, y + 56, w, "Crest / ears: " + AlienAppearance.CREST_NAMES[crest],
            () -> { crest = (crest + 1) % 6; apply(); });
      // Body type is stored 0..7 and shown 1..8. Pressing the button wraps 7 back to 0.
      button(x, y + 84, w, "Body pattern: " + (creator.noea$character().getBodyType() + 1) + " / 8",
            () -> { creator.noea$character().setBodyType((creator.noea$character().getBodyType() + 1) % 8); apply(); });
      button(x, y + 112, w, "Random anatomy", () -> {
         java.util.Random r = new java.util.Random(); horn = r.nextInt(6); antenna = r.nextInt(3);
         crest = r.nextInt(6); creator.noea$character().setBodyType(r.nextInt(8)); apply();
      });
      // Unlike the other buttons, this one sits 30 pixels above the bottom edge and may span the
      // full width less the margins.
      button(18, this.f_96544_ - 30, Math.min(205, this.f_96543_ - 36), "Back to colours and face", this::m_7379_);
   }

   private void button(int x, int y, int w, String text, Runnable action) {
      this.m_142416_(new Option(x, y, w, text, action));
   }

   /**
    * Flat button, 22 pixels high. It draws a hover-dependent border and fill, a 2-pixel accent
    * stripe on the left and the label clipped to the width less 18. The tooltip repeats the full
    * label, so clipped text can still be read.
    */
   private static final class Option extends AbstractButton {
      private final Runnable press;
      Option(int x, int y, int w, String label, Runnable action) {
         super(x, y, w, 22, Component.m_237113_(label));
         this.press = action; this.m_257544_(Tooltip.m_257550_(Component.m_237113_(label)));
      }
      @Override public void m_5691_() { press.run(); }
      @Override protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
         boolean hover = this.m_198029_();
         g.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, hover ? 0xFF39796F : 0xFF31505B);
         g.m_280509_(this.m_252754_() + 1, this.m_252907_() + 1, this.m_252754_() + this.f_93618_ - 1, this.m_252907_() + this.f_93619_ - 1, hover ? 0xFF193F44 : 0xFF132B37);
         g.m_280509_(this.m_252754_() + 1, this.m_252907_() + 1, this.m_252754_() + 3, this.m_252907_() + this.f_93619_ - 1, 0xFF78DAC1);
         g.m_280056_(Minecraft.m_91087_().f_91062_, Minecraft.m_91087_().f_91062_.m_92834_(this.m_6035_().getString(), this.f_93618_ - 18), this.m_252754_() + 10, this.m_252907_() + 7, 0xFFD6EEE8, false);
      }
      @Override protected void m_168797_(NarrationElementOutput output) { this.m_168802_(output); }
   }

   /**
    * The head bone and hair id are written together from the same three fields, so the constructor
    * can recover the choice from either one. The sync goes through the parent before the widgets
    * are rebuilt.
    */
   private void apply() { com.dragonminez.common.stats.character.Character c = creator.noea$character();
      c.setActiveHeadBone(AlienAppearance.selection(horn, antenna, crest));
      c.setHairId(AlienAppearance.index(horn, antenna, crest)); creator.noea$syncCharacter(); this.m_232761_(); }
   @Override public void m_7379_() { this.f_96541_.m_91152_(parent); }
   @Override public boolean m_7043_() { return false; }

   @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
      g.m_280024_(0, 0, f_96543_, f_96544_, 0xFF19313C, 0xFF08131E); g.m_280509_(0, 0, f_96543_, 3, 0xFF7DDCC3);
      g.m_280056_(f_96547_, "ALIEN ANATOMY", 18, 18, 0xFFACF4DB, false); g.m_280056_(f_96547_, "108 head combinations. Eight body patterns.", 18, 35, 0xFFABC0CA, false);
      // The player model is centred at three quarters of the width, inside the right-hand panel.
      int cx = f_96543_ * 3 / 4, base = f_96544_ - 65; g.m_280509_(f_96543_ / 2, 51, f_96543_ - 12, f_96544_ - 36, 0xFF10222D);
      // The preview scale is (height - 150)/2.8, clamped to 18..95. For a height of 340, that
      // gives 190/2.8 = 67.
      if (f_96541_.f_91074_ != null) { int scale = Math.min(95, Math.max(18, (int) ((f_96544_ - 150) / 2.8)));
         // Mouse offsets become look angles scaled by 0.1 and 0.06 and clamped to ±18 and ±8, so
         // the model only turns slightly towards the cursor.
         InventoryScreen.m_274545_(g, cx, base, scale, Math.max(-18F, Math.min(18F, (cx - mx) * 0.1F)), Math.max(-8F, Math.min(8F, (base - 90 - my) * 0.06F)), f_96541_.f_91074_); }
      g.m_280137_(f_96547_, f_96547_.m_92834_("APPEARANCE PREVIEW", f_96543_ / 2 - 28), cx, 62, 0xFFACF4DB);
      g.m_280137_(f_96547_, f_96547_.m_92834_("Colours stay through evolution", f_96543_ / 2 - 28), cx, f_96544_ - 49, 0xFF85ADA9); super.m_88315_(g, mx, my, partial);
   }
}
