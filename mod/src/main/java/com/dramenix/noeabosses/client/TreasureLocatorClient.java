/*
 * Keeps a per-player countdown of treasure signals sent by the server, and uses it to decide which
 * locator items look active, whether the treasure planet stays in the galaxy view, and where to
 * draw pulse rings. accept stores or clears a player's count from each packet, and a pulse flag
 * starts a ring and plays a sound. tick counts every signal down by one each unpaused client tick,
 * drops expired ones, hides the planet when needed, and ages each ring. Both static maps are
 * shared by all calls and are emptied on logout.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.TreasureLocatorSignalPacket;
import com.dramenix.noeabosses.TreasurePlanetData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class TreasureLocatorClient {
    private static final Map<UUID, Integer> SIGNALS = new HashMap<>();
    private static final Map<UUID, Integer> PULSES = new HashMap<>();
    private static final DustParticleOptions GREEN = new DustParticleOptions(new Vector3f(0.15F, 1.0F, 0.42F), 1.25F);

    public static void accept(TreasureLocatorSignalPacket packet) {
        // Clamps the packet value to 0..6000 ticks; for example -5 becomes 0 and removes the
        // entry, and 9000 is stored as 6000.
        int remaining = Math.max(0, Math.min(6000, packet.remaining()));
        if (remaining == 0) SIGNALS.remove(packet.player());
        else SIGNALS.put(packet.player(), remaining);

        var minecraft = Minecraft.m_91087_();
        // A pulse starts only while the signal is still alive and a world is loaded; storing age 0
        // restarts a ring that is already running.
        if (packet.pulse() && remaining > 0 && minecraft.f_91073_ != null) {
            PULSES.put(packet.player(), 0);
            var player = minecraft.f_91073_.m_46003_(packet.player());
            if (player != null) minecraft.f_91073_.m_7785_(player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 0.6F, 1.8F, false);
        }
        // Runs after the map update, so a signal that a packet just set to zero hides the planet
        // at once rather than on the next tick.
        pruneContact();
    }

    /**
     * An item counts as active only when its tag names an activating player's UUID and that player
     * still has a positive count; untagged items are inactive.
     */
    public static boolean active(ItemStack item) {
        var tag = item.m_41783_();
        return tag != null && tag.m_128403_("TreasureActivatedBy")
            && SIGNALS.getOrDefault(tag.m_128342_("TreasureActivatedBy"), 0) > 0;
    }

    /**
     * Only the local player's own signal counts, and with no player this is false.
     */
    public static boolean revealed() {
        var player = Minecraft.m_91087_().f_91074_;
        return player != null && SIGNALS.getOrDefault(player.m_20148_(), 0) > 0;
    }

    // Hides the treasure planet from the galaxy view while the local player has no active signal.
    public static void pruneContact() {
        // When revealed the node list is left as is; this method only removes the planet and never
        // adds it back.
        if (revealed()) return;
        GalaxyClientState.nodes = GalaxyClientState.nodes.stream()
            .filter(node -> node.body().id() != TreasurePlanetData.ID).toList();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Counting happens once per tick, in the END phase; it is skipped with no world or player,
        // or when m_91104_ reports true, so signals freeze then.
        if (event.phase != TickEvent.Phase.END) return;
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.m_91104_()) return;
        // Decrement first, then remove: a count of 1 reaches 0 and is dropped in the same tick, so
        // a stored 6000 lasts 6000 counted ticks.
        SIGNALS.replaceAll((id, ticks) -> ticks - 1);
        SIGNALS.values().removeIf(ticks -> ticks <= 0);
        pruneContact();
        // Iterates over a copy because the body removes and re-puts entries in PULSES.
        for (var entry : new ArrayList<>(PULSES.entrySet())) {
            var player = minecraft.f_91073_.m_46003_(entry.getKey());
            int age = entry.getValue();
            // A ring ends after 24 ticks, or as soon as its player can no longer be found.
            if (player == null || age >= 24) {
                PULSES.remove(entry.getKey());
                continue;
            }
            // Expanding ring of particles around the player, drawn every other tick.
            if (age % 2 == 0) {
                // Radius grows by 0.16 per tick, from 0.5 at age 0 to 4.02 at age 22, the last
                // even age drawn; the 32 points are spaced π/16 apart, which closes the circle.
                double radius = 0.5 + age * 0.16;
                for (int i = 0; i < 32; i++) {
                    double direction = i * Math.PI / 16.0;
                    minecraft.f_91073_.m_7106_(GREEN,
                        player.m_20185_() + Math.cos(direction) * radius,
                        player.m_20186_() + 0.75,
                        player.m_20189_() + Math.sin(direction) * radius,
                        0.0, 0.015, 0.0);
                }
            }
            PULSES.put(entry.getKey(), age + 1);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing here stops one session's signals and rings from carrying into the next.
        SIGNALS.clear();
        PULSES.clear();
    }

    private TreasureLocatorClient() {}
}
