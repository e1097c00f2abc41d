/*
 * Mirrors server close-range combat encounters on the client for the camera, crosshair and
 * flow-beat effects. accept() stores one Entry per encounter under both the attacker and the
 * defender id, guarded by revision and tagged with the client tick of its latest beat. The client
 * tick handler advances clientTick and prunes encounters that have dead participants or stale
 * packets. The camera and HUD handlers read only the local player's entry.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CloseRangeCombatState;
import com.dramenix.noeabosses.CloseRangeCombatStateS2CPacket;
import com.dramenix.noeabosses.NoeaClientConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class ClientCloseRangeCombatState {
    /**
     * Both participants' ids map to the same Entry object, so one encounter occupies two keys.
     */
    private static final Map<Integer, Entry> ENTRIES = new HashMap<>();
    /**
     * Counts END-phase client ticks while a player and a level exist, and is reset to 0 otherwise;
     * beat ages and staleness are measured against it.
     */
    private static int clientTick;

    private ClientCloseRangeCombatState() {}

    public static void accept(CloseRangeCombatStateS2CPacket packet) {
        // A stop message removes each key only if it still belongs to this encounter, so a late
        // stop cannot wipe a newer encounter on the same entity.
        if (!packet.active() || packet.state() == CloseRangeCombatState.IDLE) {
            removeIfEncounter(packet.attackerEntityId(), packet.encounterId());
            removeIfEncounter(packet.defenderEntityId(), packet.encounterId());
            return;
        }
        Entry old = ENTRIES.get(packet.attackerEntityId());
        // Older revisions of the same encounter are ignored, while an equal revision replaces the
        // entry. The check looks only at the attacker's key.
        if (old != null && old.encounterId == packet.encounterId() && old.revision > packet.revision()) return;
        // The beat's start tick is kept while the encounter and beat number are unchanged;
        // otherwise it restarts at the current clientTick, which drives the shake and crosshair
        // timing.
        int beatTick = old != null && old.encounterId == packet.encounterId()
                && old.beat == packet.beat() ? old.beatTick : clientTick;
        // A state change with the same beat number still counts as new for the effect spawn,
        // although beatTick is not restarted.
        boolean newBeat = old == null || old.encounterId != packet.encounterId()
                || old.beat != packet.beat() || old.state != packet.state();
        Entry entry = new Entry(packet.encounterId(), packet.revision(), packet.attackerEntityId(),
                packet.defenderEntityId(), packet.state(), packet.stateStartedAt(), packet.stateEndsAt(),
                packet.beat(), packet.formTier(), clientTick, beatTick);
        ENTRIES.put(packet.attackerEntityId(), entry);
        ENTRIES.put(packet.defenderEntityId(), entry);
        // The flow-beat effect is spawned only once per new beat or state, and only in exchange or
        // finisher states.
        if (newBeat && (packet.state().isExchange() || packet.state().isFinisher())) {
            FastFlightAuraEvents.spawnFlowBeat(packet.attackerEntityId(), packet.defenderEntityId(), packet.state(), packet.beat(), packet.formTier());
        }
    }

    public static void clear() {
        ENTRIES.clear();
        clientTick = 0;
    }

    private static void removeIfEncounter(int entityId, long encounterId) {
        Entry entry = ENTRIES.get(entityId);
        if (entry != null && entry.encounterId == encounterId) ENTRIES.remove(entityId);
    }

    public static boolean localAcceptsPulses() {
        Entry entry = localEntry();
        return entry != null && entry.state.acceptsPulses();
    }

    public static boolean isFlowAuraActive(int entityId) {
        Entry entry = ENTRIES.get(entityId);
        // RECOVERY counts as inactive.
        return entry != null && entry.state != CloseRangeCombatState.RECOVERY;
    }

    public static boolean isActive(int entityId) {
        Entry entry = ENTRIES.get(entityId);
        return entry != null && entry.state != CloseRangeCombatState.RECOVERY;
    }

    public static boolean isLocalAuraActive() {
        Entry entry = localEntry();
        return entry != null && entry.state != CloseRangeCombatState.RECOVERY;
    }

    public static boolean isApproaching(int entityId) {
        Entry entry = ENTRIES.get(entityId);
        return entry != null && entry.state == CloseRangeCombatState.APPROACH;
    }

    public static boolean isNpcCombatPose(int entityId) {
        Entry entry = ENTRIES.get(entityId);
        return entry != null && (entry.state.isExchange() || entry.state.isFinisher());
    }

    public static int poseIndex(int entityId) {
        Entry entry = ENTRIES.get(entityId);
        if (entry == null) return 0;
        // The defender is offset by one so the two sides show different poses; for example, beat 4
        // gives the attacker 1 and the defender 2, and floorMod maps beat -1 to 2.
        int roleOffset = entityId == entry.defenderEntityId ? 1 : 0;
        return Math.floorMod(entry.beat + roleOffset, 3);
    }

    private static Entry localEntry() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ == null ? null : ENTRIES.get(minecraft.f_91074_.m_19879_());
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so clientTick advances once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            ENTRIES.clear();
            clientTick = 0;
            return;
        }
        clientTick++;
        removeDeadEncounters(minecraft);
        // An entry without a fresh packet for more than 400 client ticks is dropped.
        ENTRIES.entrySet().removeIf(entry -> clientTick - entry.getValue().receivedTick > 400);
    }

    private static void removeDeadEncounters(Minecraft minecraft) {
        // The values are copied first because removeIfEncounter changes the map during the loop,
        // and the set collapses the entry that is shared by both keys.
        Set<Entry> entries = new HashSet<>(ENTRIES.values());
        for (Entry entry : entries) {
            Entity attacker = minecraft.f_91073_.m_6815_(entry.attackerEntityId);
            Entity defender = minecraft.f_91073_.m_6815_(entry.defenderEntityId);
            if (isKnownDead(attacker) || isKnownDead(defender)) {
                removeIfEncounter(entry.attackerEntityId, entry.encounterId);
                removeIfEncounter(entry.defenderEntityId, entry.encounterId);
            }
        }
    }

    private static boolean isKnownDead(Entity entity) {
        // An entity that is missing or not living is not treated as dead, so only a loaded living
        // entity that reports not alive ends the encounter.
        return entity instanceof LivingEntity living && !living.m_6084_();
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Entry entry = localEntry();
        if (entry == null || entry.state == CloseRangeCombatState.RECOVERY) return;
        double orbit = (double) NoeaClientConfig.CLOSE_COMBAT_CAMERA_ORBIT.get();
        // The orbit swings the yaw sinusoidally with an amplitude of orbit * 2.4 at 0.12 radians
        // per tick, which gives a period of about 52 ticks.
        if (orbit > 0 && (entry.state.isExchange() || entry.state.isFinisher())) {
            double phase = (clientTick + event.getPartialTick()) * 0.12;
            event.setYaw(event.getYaw() + (float) (Math.sin(phase) * orbit * 2.4));
        }
        double shake = (double) NoeaClientConfig.CLOSE_COMBAT_CAMERA_SHAKE.get();
        int beatAge = clientTick - entry.beatTick;
        if (shake > 0 && beatAge >= 0 && beatAge <= 3) {
            // The roll shake lasts for beat ages 0 to 3, with falloff 1, 0.75, 0.5 and 0.25.
            double falloff = (double) (4 - beatAge) / 4D;
            event.setRoll(event.getRoll() + (float) (Math.sin((clientTick + event.getPartialTick()) * 3.7)
                    * shake * falloff * 1.2));
        }
    }

    @SubscribeEvent
    public static void minimalFeedback(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        // The crosshair flash is only a fallback: it draws when effects are hidden or their
        // density is 0, and minimal feedback is enabled.
        if (NoeaClientConfig.CLOSE_COMBAT_EFFECTS_VISIBLE.get()
                && (double) NoeaClientConfig.CLOSE_COMBAT_EFFECT_DENSITY.get() > 0) return;
        if (!NoeaClientConfig.CLOSE_COMBAT_MINIMAL_FEEDBACK.get()) return;
        Entry entry = localEntry();
        if (entry == null || clientTick - entry.beatTick > 3) return;
        GuiGraphics graphics = event.getGuiGraphics();
        int x = graphics.m_280182_() / 2;
        int y = graphics.m_280206_() / 2;
        // The colour is packed as ARGB: white with alpha 0xD8.
        int color = 0xD8FFFFFF;
        graphics.m_280509_(x - 4, y - 1, x - 1, y, color);
        graphics.m_280509_(x + 2, y - 1, x + 5, y, color);
        graphics.m_280509_(x, y - 4, x + 1, y - 1, color);
        graphics.m_280509_(x, y + 2, x + 1, y + 5, color);
    }

    /**
     * An immutable snapshot of one packet; receivedTick is the clientTick at arrival and is used
     * for the 400-tick staleness check.
     */
    private static final class Entry {
        private final long encounterId;
        private final int revision;
        private final int attackerEntityId;
        private final int defenderEntityId;
        private final CloseRangeCombatState state;
        private final long stateStartedAt;
        private final long stateEndsAt;
        private final int beat;
        private final int formTier;
        private final int receivedTick;
        private final int beatTick;

        private Entry(long encounterId, int revision, int attackerEntityId, int defenderEntityId,
                      CloseRangeCombatState state, long stateStartedAt, long stateEndsAt, int beat,
                      int formTier, int receivedTick, int beatTick) {
            this.encounterId = encounterId;
            this.revision = revision;
            this.attackerEntityId = attackerEntityId;
            this.defenderEntityId = defenderEntityId;
            this.state = state;
            this.stateStartedAt = stateStartedAt;
            this.stateEndsAt = stateEndsAt;
            this.beat = beat;
            this.formTier = formTier;
            this.receivedTick = receivedTick;
            this.beatTick = beatTick;
        }
    }
}
