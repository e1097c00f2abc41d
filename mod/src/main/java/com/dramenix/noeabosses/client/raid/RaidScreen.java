/*
 * Shows the raid menu in one of two modes, chosen by whether RaidClient.snapshot exists. Without a
 * snapshot it offers boss and difficulty pickers, a create button and a paged list of open
 * lobbies; with one it shows the party roster plus start and leave controls. rebuild recreates the
 * widgets, and every callback that changes the selection, the page or a config value calls it
 * again so labels and markers stay current. Layout uses a virtual space equal to the window
 * divided by uiScale, and every request goes through send.
 */
package com.dramenix.noeabosses.client.raid;

import com.dramenix.noeabosses.client.NoeaUi;
import com.dramenix.noeabosses.raid.RaidBoss;
import com.dramenix.noeabosses.raid.RaidClientConfig;
import com.dramenix.noeabosses.raid.RaidDifficulty;
import com.dramenix.noeabosses.raid.RaidEncounter;
import com.dramenix.noeabosses.raid.RaidNetwork;
import com.dramenix.noeabosses.raid.RaidSnapshot;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class RaidScreen extends Screen {
   private RaidBoss selectedBoss;
   private RaidDifficulty selected;
   private int page;
   private float uiScale;
   private int left;
   private int top;
   private int panelWidth;

   public RaidScreen() {
      super(Component.m_237113_("Legendary Raids"));
      this.selectedBoss = RaidBoss.BROLY;
      this.selected = RaidDifficulty.STANDARD;
      this.uiScale = 1.0F;
   }

   public boolean m_7043_() {
      return false;
   }

   protected void m_7856_() {
      this.rebuild();
   }

   public void rebuild() {
      this.m_169413_();
      // Shrink the 286px tall panel so it fits short windows
      this.uiScale = Math.min(1.0F, (float)(this.f_96544_ - 16) / 286.0F);
      // With a window height of 200 the scale is 184/286 ≈ 0.643, so a 400px width becomes 621
      // virtual pixels, the panel is capped at 540 and left becomes 40.
      int virtualWidth = (int)((float)this.f_96543_ / this.uiScale);
      int virtualHeight = (int)((float)this.f_96544_ / this.uiScale);
      this.panelWidth = Math.min(540, virtualWidth - 24);
      this.left = (virtualWidth - this.panelWidth) / 2;
      this.top = Math.max(8, (virtualHeight - 286) / 2);
      RaidSnapshot snapshot = RaidClient.snapshot;
      if (snapshot == null) {
         // The row is split into four cells with 4px gaps: 24px of side margin plus three 4px gaps
         // make the 36 subtracted.
         int cell = (this.panelWidth - 36) / 4;

         for(RaidBoss boss : RaidBoss.values()) {
            // Each boss button sits in the cell for its ordinal; choosing one rebuilds, so the "
            // *" marker and the boss-tinted button colour follow the choice.
            this.button(boss.shortName + (boss == this.selectedBoss ? " *" : ""), this.left + 12 + boss.ordinal() * (cell + 4), this.top + 30, cell, 20, () -> {
               this.selectedBoss = boss;
               this.rebuild();
            });
         }

         int difficultyWidth = (this.panelWidth - 32) / 3;

         for(RaidDifficulty difficulty : RaidDifficulty.values()) {
            this.button(difficulty.title + (difficulty == this.selected ? " •" : ""), this.left + 12 + difficulty.ordinal() * (difficultyWidth + 4), this.top + 86, difficultyWidth, 20, () -> {
               this.selected = difficulty;
               this.rebuild();
            });
         }

         this.button("Create " + this.selected.title + " raid", this.left + 12, this.top + 132, this.panelWidth - 24, 22, () -> {
            this.send(RaidNetwork.Action.CREATE, this.selected, RaidSnapshot.NONE);
         });
         List<RaidNetwork.Lobby> lobbies = RaidClient.menu.lobbies();
         // Clamps the page when the lobby list has shrunk: 7 lobbies allow pages 0–2, and an empty
         // list forces page 0.
         this.page = Math.min(this.page, Math.max(0, (lobbies.size() - 1) / 3));

         for(int row = 0; row < 3; ++row) {
            int lobbyIndex = this.page * 3 + row;
            if (lobbyIndex >= lobbies.size()) {
               break;
            }

            final RaidNetwork.Lobby lobby = lobbies.get(lobbyIndex);
            this.button("Join " + lobby.leader() + " • " + lobby.boss().shortName + " • " + lobby.difficulty().title + " • " + lobby.members() + "/8", this.left + 12, this.top + 179 + row * 23, this.panelWidth - 24, 20, () -> {
               this.send(RaidNetwork.Action.JOIN, lobby.difficulty(), lobby.id());
            });
         }

         if (lobbies.size() > 3) {
            this.button("Next lobbies", this.left + this.panelWidth - 108, this.top + 156, 96, 18, () -> {
               // (size + 2) / 3 is the page count rounded up, so 7 lobbies cycle through pages 0,
               // 1, 2 and back to 0; the size used is the one captured at this rebuild.
               this.page = (this.page + 1) % ((lobbies.size() + 2) / 3);
               this.rebuild();
            });
         }
      } else {
         // The player leads when the snapshot's leader UUID equals the id from f_96541_.f_91074_;
         // a null f_91074_ counts as not leading.
         boolean leader = this.f_96541_.f_91074_ != null && snapshot.leader().equals(this.f_96541_.f_91074_.m_20148_());
         // True in exactly the three states where a START request is offered: LOBBY labels it as a
         // start, while VICTORY and WIPE label it as a rematch.
         boolean started = snapshot.state() == RaidEncounter.State.LOBBY || snapshot.state() == RaidEncounter.State.VICTORY || snapshot.state() == RaidEncounter.State.WIPE;
         if (started && leader) {
            this.button(snapshot.state() == RaidEncounter.State.LOBBY ? "Start raid • lock party" : "Fight again", this.left + 12, this.top + 222, (this.panelWidth - 28) / 2, 22, () -> {
               this.send(RaidNetwork.Action.START, snapshot.difficulty(), snapshot.id());
            });
         }

         // Every member gets Leave, placed in the right half 4px after the start button's half.
         this.button("Leave arena", this.left + 16 + (this.panelWidth - 28) / 2, this.top + 222, (this.panelWidth - 28) / 2, 22, () -> {
            this.send(RaidNetwork.Action.LEAVE, snapshot.difficulty(), snapshot.id());
         });
      }

      this.button(RaidClientConfig.REDUCED_EFFECTS.get() ? "Effects: reduced" : "Effects: full", this.left + 12, this.top + 255, 112, 20, () -> {
         // Each toggle flips the config value, saves the spec and rebuilds so the label matches
         // the new value.
         RaidClientConfig.REDUCED_EFFECTS.set(!RaidClientConfig.REDUCED_EFFECTS.get());
         RaidClientConfig.SPEC.save();
         this.rebuild();
      });
      this.button(RaidClientConfig.SHAKE.get() > 0.0D ? "Shake: mild" : "Shake: off", this.left + 128, this.top + 255, 94, 20, () -> {
         // Any positive shake value reads as mild, and a press then sets it to 0; from 0, a press
         // sets 0.2.
         RaidClientConfig.SHAKE.set(RaidClientConfig.SHAKE.get() > 0.0D ? 0.0D : 0.2D);
         RaidClientConfig.SPEC.save();
         this.rebuild();
      });
      this.button("Close", this.left + this.panelWidth - 80, this.top + 255, 68, 20, this::m_7379_);
   }

   private void button(String label, int x, int y, int w, int h, Runnable action) {
      // Buttons take the selected boss's colour even when a snapshot for a different boss is
      // shown, while the panel in render uses the snapshot's boss.
      this.m_142416_(NoeaUi.button(x, y, w, h, label, -16777216 | this.selectedBoss.bright, action));
   }

   private void send(RaidNetwork.Action action, RaidDifficulty difficulty, UUID lobby) {
      // The selected boss is attached to every request, including JOIN, START and LEAVE.
      RaidNetwork.request(action, difficulty, lobby, this.selectedBoss);
   }

   public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
      this.m_280273_(g);
      // The scale wraps everything, including super's widget drawing, and the mouse position is
      // divided to match, so widgets laid out in virtual coordinates line up with hover checks;
      // the pop at the end must pair with this push.
      g.m_280168_().m_85836_();
      g.m_280168_().m_85841_(this.uiScale, this.uiScale, 1.0F);
      mx = (int)((float)mx / this.uiScale);
      my = (int)((float)my / this.uiScale);
      NoeaUi.panel(g, this.left, this.top, this.panelWidth, 286, -16777216 | (RaidClient.snapshot == null ? this.selectedBoss : RaidClient.snapshot.boss()).bright);
      g.m_280509_(this.left + 8, this.top + 154, this.left + this.panelWidth - 8, this.top + 249, 1427118633);
      g.m_280056_(this.f_96547_, "DRAGON BLOCK NOEA  /  RAIDS", this.left + 12, this.top + 14, -4655773, false);
      RaidSnapshot snapshot = RaidClient.snapshot;
      if (snapshot == null) {
         this.line(g, this.selectedBoss.hint, 55, -6574411);
         this.line(g, "Select your difficulty", 72, -1183257);
         // A switch expression with no default must cover every RaidDifficulty, so these three
         // cases are all of its constants.
         this.line(g, switch(this.selected) {
         case STORY -> "Longer warnings • lighter damage • two teammate revives";
         case STANDARD -> "Full encounter • one teammate revive";
         case LEGENDARY -> "Faster warnings • six beam lanes • greater rewards";
         }, 114, -4655773);
         this.line(g, "OPEN LOBBIES  •  " + RaidClient.menu.clears() + " personal clears", 160, -6574411);
         if (RaidClient.menu.lobbies().isEmpty()) {
            this.line(g, "No open lobbies. Create one, then invite friends to /noearaid.", 187, -6574411);
         }
      } else {
         g.m_280056_(this.f_96547_, snapshot.boss().title.toUpperCase(Locale.ROOT), this.left + 12, this.top + 34, -16777216 | snapshot.boss().bright, false);
         // This switch is likewise exhaustive over RaidEncounter.State; the countdown rounds up to
         // whole seconds as the HUD does, so 21 ticks left shows 2s.
         String status = switch(snapshot.state()) {
         case LOBBY -> "LOBBY • " + snapshot.difficulty().title;
         case COUNTDOWN -> snapshot.boss().shortName.toUpperCase(Locale.ROOT) + " AWAKENS IN " + Math.max(0, (snapshot.deadline() - snapshot.tick() + 19) / 20) + "s";
         case FIGHT -> "PHASE " + snapshot.phase() + " • " + snapshot.difficulty().title;
         case TRANSITION -> "POWER SURGING • PHASE " + snapshot.phase();
         case VICTORY -> "RAID CLEARED • " + time(snapshot.fightTicks());
         case WIPE -> "PARTY DEFEATED • regroup and try again";
         case ESCORT -> "ESCORT • " + snapshot.boss().shortName.toUpperCase(Locale.ROOT) + " APPROACHES";
         };
         this.line(g, status, 55, snapshot.state() == RaidEncounter.State.WIPE ? -34953 : -4655773);
         int row = 0;

         for(RaidSnapshot.Member member : snapshot.members()) {
            // Rows are 14 virtual pixels apart starting at top + 73, and the stripe colour
            // alternates with row parity; the post-increment on the next line advances row.
            g.m_280509_(this.left + 10, this.top + 73 + row * 14, this.left + this.panelWidth - 10, this.top + 86 + row * 14, row % 2 == 0 ? 1429159504 : 856692776);
            this.line(g, (member.id().equals(snapshot.leader()) ? "Leader • " : "") + member.name() + (member.status() == 1 ? " • DOWNED" : (member.status() == 2 ? " • OUT" : "")), 76 + row++ * 14, -1183257);
         }

         this.line(g, "Red = danger. Flight height matters. Block to reduce attack damage.", 192, -6574411);
         this.line(g, "Sneak near a downed teammate for 3 seconds to revive.", 205, -6574411);
      }

      super.m_88315_(g, mx, my, partial);
      g.m_280168_().m_85849_();
   }

   public boolean m_6375_(double x, double y, int button) {
      // Incoming coordinates are divided by uiScale so clicks land on widgets laid out in virtual
      // space; the release and drag handlers below do the same, drag deltas included.
      return super.m_6375_(x / (double)this.uiScale, y / (double)this.uiScale, button);
   }

   public boolean m_6348_(double x, double y, int button) {
      return super.m_6348_(x / (double)this.uiScale, y / (double)this.uiScale, button);
   }

   public boolean m_7979_(double x, double y, int button, double dx, double dy) {
      return super.m_7979_(x / (double)this.uiScale, y / (double)this.uiScale, button, dx / (double)this.uiScale, dy / (double)this.uiScale);
   }

   private void line(GuiGraphics g, String text, int y, int color) {
      g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(text, this.panelWidth - 24), this.left + 12, this.top + y, color, false);
   }

   /**
    * Formats ticks as minutes and zero-padded seconds at 20 ticks per second: 1250 ticks is 62 s,
    * giving 1:02, and 9600 gives 8:00.
    */
   public static String time(int ticks) {
      int sec = ticks / 20;
      return String.format("%d:%02d", sec / 60, sec % 60);
   }
}
