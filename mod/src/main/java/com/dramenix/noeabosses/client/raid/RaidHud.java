/*
 * Draws the raid overlay after the GUI each frame while RaidClient reports it visible. It shows a
 * boss panel at the top right with a health bar and a state line, and a centred callout for the
 * most urgent attack with its wind-up and meteor break bars. It also shows an enrage notice, a
 * party list down the left side and a warning when the local player is downed or out. Every value
 * comes from RaidClient.snapshot, and attack timing compares against RaidClient.clock().
 */
package com.dramenix.noeabosses.client.raid;

import com.dramenix.noeabosses.client.NoeaUi;
import com.dramenix.noeabosses.raid.RaidAttack;
import com.dramenix.noeabosses.raid.RaidEncounter;
import com.dramenix.noeabosses.raid.RaidSnapshot;

import java.util.Comparator;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class RaidHud {
   @SubscribeEvent
   public static void render(RenderGuiEvent.Post event) {
      if (RaidClient.visible() && !Minecraft.m_91087_().f_91066_.f_92062_) {
         Minecraft mc = Minecraft.m_91087_();
         RaidSnapshot snapshot = RaidClient.snapshot;
         GuiGraphics g = event.getGuiGraphics();
         Font font = mc.f_91062_;
         int screenWidth = mc.m_91268_().m_85445_();
         // Panel width is the screen width less 218, clamped to 110–270: 400px gives 182, 300px
         // gives 110 and 600px gives 270; x then right-aligns the panel with an 8px margin.
         int width = Math.min(270, Math.max(110, screenWidth - 106 - 112));
         int x = screenWidth - width - 8;
         // ORing with -16777216 sets the top eight bits, so the boss colour is drawn with its
         // alpha byte full.
         NoeaUi.panel(g, x, 8, width, 39, -16777216 | snapshot.boss().bright);
         g.m_280137_(font, font.m_92834_(snapshot.boss().title.toUpperCase(Locale.ROOT), width - 12), x + width / 2, 12, -1575209);
         g.m_280509_(x + 8, 26, x + width - 8, 33, -14141133);
         // The fill's right edge is health/maxHealth clamped to [0,1] times the track width, so
         // overheal or negative health cannot run past the track.
         g.m_280509_(x + 8, 26, x + 8 + (int)((double)(width - 16) * Math.max(0.0D, Math.min(1.0D, snapshot.health() / snapshot.maxHealth()))), 33, -16777216 | snapshot.boss().primary);
         String line;
         switch(snapshot.state()) {
         case LOBBY:
            line = "LOBBY • /noearaid";
            break;
         case COUNTDOWN:
            // Remaining ticks are rounded up to whole seconds: 21 ticks gives 40/20 = 2, exactly
            // 20 gives 1, and a passed deadline is held at 0.
            line = "AWAKENING IN " + Math.max(0, (snapshot.deadline() - snapshot.tick() + 19) / 20) + "s";
            break;
         case TRANSITION:
            line = "POWER SURGING • ATTACKS PAUSED";
            break;
         case VICTORY:
            line = "RAID CLEARED";
            break;
         case WIPE:
            line = "PARTY DEFEATED";
            break;
         // FIGHT and ESCORT both reach this branch, since they are the only states not listed
         // above.
         default:
            line = "PHASE " + snapshot.phase() + " • " + snapshot.difficulty().title + " • " + RaidScreen.time(snapshot.fightTicks());
         }

         // Below 180px, FIGHT alone switches to a compact phase/difficulty form; other states keep
         // their text and rely on the truncation below.
         if (width < 180 && snapshot.state() == RaidEncounter.State.FIGHT) {
            line = "P" + snapshot.phase() + " / " + snapshot.difficulty().title;
         }

         line = font.m_92834_(line, width - 12);
         g.m_280137_(font, line, x + width / 2, 36, -5652809);
         double clock = RaidClient.clock();
         // Prefer attacks still charging, then active ones, with orbs last; earliest fire time breaks ties
         RaidAttack attack = snapshot.attacks().stream().filter((a) -> {
            // Attacks whose end time has passed are dropped; if none remain, attack is null and
            // the FIGHT opening text below is used instead.
            return a.end() > clock;
         }).min(Comparator.comparingInt((RaidAttack a) -> {
            return a.fire() > clock ? 0 : (a.kind() == RaidAttack.Kind.ORBS ? 2 : 1);
         }).thenComparingInt(RaidAttack::fire)).orElse((RaidAttack)null);
         // Because orbs rank last, an active orb attack can be outranked by another attack; this
         // banner reports the orbs in that case.
         if (attack != null && attack.kind() != RaidAttack.Kind.ORBS && snapshot.attacks().stream().anyMatch((a) -> {
            return a.kind() == RaidAttack.Kind.ORBS && a.active((int)clock);
         })) {
            g.m_280137_(font, "HAKAI ORBITS ACTIVE", screenWidth / 2, 94, -2509825);
         }

         if (attack != null) {
            double time = RaidClient.clock();
            g.m_280137_(font, attack.kind().title, screenWidth / 2, 53, -29287);
            g.m_280137_(font, attack.kind().instruction, screenWidth / 2, 64, -532769);
            // The wind-up bar shows only before fire time and fills by (time-born)/(fire-born):
            // with born 100, fire 160 and clock 130, half the bar is filled.
            if (time < (double)attack.fire()) {
               int bar = Math.min(160, width - 20);
               int left = (screenWidth - bar) / 2;
               g.m_280509_(left, 77, left + bar, 80, -13033177);
               g.m_280509_(left, 77, left + (int)((double)bar * (time - (double)attack.born()) / (double)(attack.fire() - attack.born())), 80, -49064);
            }

            if (attack.kind() == RaidAttack.Kind.METEOR && snapshot.checkRemaining() > 0.0D && time < (double)attack.fire()) {
               int bar = Math.min(220, screenWidth - 30);
               int left = (screenWidth - bar) / 2;
               g.m_280509_(left, 84, left + bar, 90, -14207709);
               // Break progress is 1 - remaining/max(1, required): with required 400 and remaining
               // 100, the bar and label show 75%, and the max keeps a zero requirement from
               // dividing by zero.
               g.m_280509_(left, 84, left + (int)((double)bar * (1.0D - snapshot.checkRemaining() / Math.max(1.0D, snapshot.checkRequired()))), 90, -4655773);
               g.m_280137_(font, "CHARGE BROKEN " + (int)(100.0D * (1.0D - snapshot.checkRemaining() / Math.max(1.0D, snapshot.checkRequired()))) + "%  /  " + Math.max(0, (attack.fire() - (int)time + 19) / 20) + "s", screenWidth / 2, 94, -1507383);
            }
         } else if (snapshot.state() == RaidEncounter.State.FIGHT) {
            // During FIGHT, having no live attack counts as an opening; the stagger wording
            // applies while the snapshot tick is below staggerUntil.
            g.m_280137_(font, snapshot.tick() < snapshot.staggerUntil() ? "METEOR SHATTERED • BOSS STAGGERED • ATTACK NOW" : "OPENING • ATTACK NOW", screenWidth / 2, 56, -4655773);
         }

         if (snapshot.fightTicks() >= 9600) {
            g.m_280137_(font, "ENRAGED", screenWidth / 2, 88, -39579);
         }

         int y = 96;
         // Rows share the screen height minus 131px, clamped to 12–21px: with 240px and 8 members
         // each row gets 109/8 = 13; max(1, size) avoids dividing by zero for an empty party.
         int rowHeight = Math.max(12, Math.min(21, (mc.m_91268_().m_85446_() - 131) / Math.max(1, snapshot.members().size())));

         // Member status: 0 = alive, 1 = downed, 2 = eliminated
         for(RaidSnapshot.Member member : snapshot.members()) {
            int color = member.status() == 1 ? -13461 : (member.status() == 2 ? -7892848 : -4655773);
            String name = font.m_92834_(member.name(), 90);
            g.m_280509_(8, y - 2, 118, y + rowHeight - 3, -720102101);
            g.m_280509_(8, y - 2, 10, y + rowHeight - 3, color);
            g.m_280056_(font, name + (member.status() == 1 ? " ↓" : (member.status() == 2 ? " ×" : "")), 12, y, color, false);
            g.m_280509_(12, y + rowHeight - 4, 112, y + rowHeight - 2, -14074827);
            // Downed members show revive progress, reviveTicks over 60, while others use health()
            // directly as a 0–1 fraction of the 100px bar.
            g.m_280509_(12, y + rowHeight - 4, 12 + (int)(100.0F * (member.status() == 1 ? (float)member.reviveTicks() / 60.0F : member.health())), y + rowHeight - 2, color);
            y += rowHeight;
         }

         // The local player's row is found by matching member ids against the id read from
         // mc.f_91074_; with no match, self is null and no warning is drawn.
         RaidSnapshot.Member self = snapshot.members().stream().filter((m) -> {
            return m.id().equals(mc.f_91074_.m_20148_());
         }).findFirst().orElse((RaidSnapshot.Member)null);
         if (self != null && self.status() != 0) {
            int warningY = mc.m_91268_().m_85446_() - 70;
            g.m_280137_(font, self.status() == 1 ? "DOWNED • teammate: sneak nearby to revive" : "ELIMINATED • /noearaid to leave", screenWidth / 2, warningY, -13461);
         }

      }
   }
}
