/*
 * Mirrors the server's raid snapshot on the client and turns it into sound, screen and camera
 * effects. accept replaces the snapshot, resets per-raid bookkeeping and opens or closes
 * RaidScreen. clock estimates the current server tick between packets. Each client tick plays a
 * warning or impact sound once per attack id, and the impact value that drives camera shake decays
 * over time. Unloading the arena level or logging out clears the state.
 */
package com.dramenix.noeabosses.client.raid;

import com.dramenix.noeabosses.raid.RaidArena;
import com.dramenix.noeabosses.raid.RaidAttack;
import com.dramenix.noeabosses.raid.RaidClientConfig;
import com.dramenix.noeabosses.raid.RaidEncounter;
import com.dramenix.noeabosses.raid.RaidNetwork;
import com.dramenix.noeabosses.raid.RaidSnapshot;
import com.dramenix.noeabosses.raid.RaidSounds;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class RaidClient
{
  /**
   * null means no raid is known; clock and visible both check for it.
   */
  public static RaidSnapshot snapshot;
  public static RaidNetwork.MenuPacket menu = new RaidNetwork.MenuPacket(List.of(), 0, 0);
  private static long receivedAt;
  /**
   * Attack ids that have already played their warning or firing sound; a false return from add is
   * what prevents repeats.
   */
  private static final Set<Integer> fired = new HashSet<>(), warned = new HashSet<>();
  /**
   * Tick of the last accepted snapshot, used to detect the tick going backwards.
   */
  private static int lastTick;
  /**
   * Shake strength, set to 0.9 on a phase change, raised to 0.5 or 1 when attacks fire, and
   * multiplied by 0.84 each tick.
   */
  private static float impact;

  public static void accept(RaidSnapshot data)
  {
    var mc = Minecraft.m_91087_();
    // A snapshot with the NONE id means the raid ended, so all state is dropped and an open
    // RaidScreen is closed.
    if (data.id().equals(RaidSnapshot.NONE))
    {
      snapshot = null;
      fired.clear();
      warned.clear();
      impact = 0;
      lastTick = 0;
      if (mc.f_91080_ instanceof RaidScreen)
      {
        mc.m_91152_(null);
      }
      return;
    }
    // A new raid id or a tick lower than before clears the sound sets, so reused attack ids play
    // their sounds again.
    if (snapshot == null || !data.id().equals(snapshot.id()) || data.tick() < lastTick)
    {
      fired.clear();
      warned.clear();
    }
    var previous = snapshot;
    snapshot = data;
    lastTick = data.tick();
    // Paired with tick() so clock can extrapolate from the moment of receipt.
    receivedAt = System.nanoTime();
    if (previous != null && previous.phase() != data.phase())
    {
      impact = 0.9F;
      sound(RaidSounds.PHASE.get(), 0.9F, 0.8F);
    }
    if (data.open())
    {
      if (mc.f_91080_ instanceof RaidScreen)
      {
        ((RaidScreen) mc.f_91080_).rebuild();
      }
      else
      {
        mc.m_91152_(new RaidScreen());
      }
    }
    // Closes RaidScreen only on the step from COUNTDOWN to FIGHT or ESCORT; other screens are left
    // open.
    if ((data.state() == RaidEncounter.State.FIGHT || data.state() == RaidEncounter.State.ESCORT)
        && mc.f_91080_ instanceof RaidScreen && previous != null
        && previous.state() == RaidEncounter.State.COUNTDOWN)
    {
      mc.m_91152_(null);
    }
  }

  public static void menu(RaidNetwork.MenuPacket data)
  {
    menu = data;
    // Dropping the snapshot makes the opened RaidScreen work from the menu packet alone.
    snapshot = null;
    Minecraft.m_91087_().m_91152_(new RaidScreen());
  }

  public static double clock()
  {
    if (snapshot == null)
    {
      return 0;
    }
    // Adds the time since receipt in ticks of 50,000,000 ns, clamped to 0..5. Snapshot tick 200
    // received 120 ms ago gives 202.4; after 1 s it stays at 205 until the next packet.
    return snapshot.tick() + Math.min(5D, Math.max(0D, (System.nanoTime() - receivedAt) / 50_000_000D));
  }

  public static boolean visible()
  {
    var mc = Minecraft.m_91087_();
    // True only while a snapshot exists and the client level's dimension is the raid arena.
    return snapshot != null && mc.f_91073_ != null && mc.f_91074_ != null
        && mc.f_91073_.m_46472_().equals(RaidArena.KEY);
  }

  @SubscribeEvent
  public static void tick(TickEvent.ClientTickEvent e)
  {
    if (e.phase != TickEvent.Phase.END)
    {
      return;
    }
    if (!visible())
    {
      return;
    }
    // Truncates the estimated tick, so 202.4 is compared as 202.
    var t = (int) clock();
    var warningSound = false;
    RaidAttack soundAttack = null;
    for (var a : snapshot.attacks())
    {
      // Warning window is born <= t < fire and firing window is fire <= t < end; each id sounds at
      // most once in each.
      if (t >= a.born() && t < a.fire() && warned.add(a.id()))
      {
        warningSound = true;
      }
      if (t >= a.fire() && t < a.end() && fired.add(a.id()))
      {
        // OMEGA and METEOR attacks raise impact to 1, others to 0.5; Math.max keeps a weaker hit
        // from lowering a stronger shake.
        impact = Math.max(impact, a.kind() == RaidAttack.Kind.OMEGA || a.kind() == RaidAttack.Kind.METEOR ? 1F : 0.5F);
        soundAttack = a;
      }
    }
    // Many warnings or firings in one tick still give one sound each; the firing sound uses the
    // last attack that fired.
    if (warningSound)
    {
      sound(RaidSounds.WARNING.get(), 0.55F, 1F);
    }
    if (soundAttack != null)
    {
      sound(soundAttack.kind() == RaidAttack.Kind.BEAM ? RaidSounds.BEAM.get() : RaidSounds.IMPACT.get(),
          soundAttack.kind() == RaidAttack.Kind.OMEGA ? 1F : 0.7F,
          soundAttack.kind() == RaidAttack.Kind.WAVE ? 0.7F : 1F);
    }
    // Decay example: 1.0 becomes 0.84, then 0.7056, and falls below 0.1 after 14 ticks.
    impact *= 0.84F;
    // Pruning runs only above 64 ids and keeps ids still present in the current snapshot.
    if (fired.size() > 64)
    {
      fired.removeIf(id -> snapshot.attacks().stream().noneMatch(a -> a.id() == id));
    }
    if (warned.size() > 64)
    {
      warned.removeIf(id -> snapshot.attacks().stream().noneMatch(a -> a.id() == id));
    }
  }

  private static void sound(SoundEvent s, float volume, float pitch)
  {
    var p = Minecraft.m_91087_().f_91074_;
    if (p != null)
    {
      // Scales volume by the configured VOLUME value; nothing plays without a local player.
      p.m_5496_(s, volume * RaidClientConfig.VOLUME.get().floatValue(), pitch);
    }
  }

  @SubscribeEvent
  public static void camera(ViewportEvent.ComputeCameraAngles e)
  {
    // No shake while any screen is open.
    if (!visible() || Minecraft.m_91087_().f_91080_ != null)
    {
      return;
    }
    var strength = (double) RaidClientConfig.SHAKE.get() * impact;
    // Pitch and roll follow sine waves of the estimated tick at different frequencies, with pitch
    // swinging 1.5 times as far as roll.
    e.setPitch(e.getPitch() + (float) (Math.sin(clock() * 2.7D) * strength * 1.5D));
    e.setRoll(e.getRoll() + (float) (Math.sin(clock() * 1.9D) * strength));
  }

  @SubscribeEvent
  public static void unload(LevelEvent.Unload e)
  {
    // Resets only for the raid arena level.
    if (e.getLevel().m_5776_() && e.getLevel() instanceof Level level
        && level.m_46472_().equals(RaidArena.KEY))
    {
      snapshot = null;
      warned.clear();
      fired.clear();
      impact = 0;
      lastTick = 0;
      var mc = Minecraft.m_91087_();
      if (mc.f_91080_ instanceof RaidScreen)
      {
        mc.m_91152_(null);
      }
    }
  }

  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut e)
  {
    snapshot = null;
    // Unlike a level unload, logout also resets the menu packet to an empty one.
    menu = new RaidNetwork.MenuPacket(List.of(), 0, 0);
    warned.clear();
    fired.clear();
    impact = 0;
  }
}
