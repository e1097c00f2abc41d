/*
 * Links living bosses to signal entries in PlanetMissionData so mission helpers get waypoints.
 * register and discover create or refresh a signal from an entity's position and store its id in
 * the entity's persistent data; transformed hands that id to a replacement and marks the old
 * entity retired; the death and leave-level handlers remove a signal only while it still points at
 * the entity holding it. waypoints builds one player's list, flagging each entry Live when its
 * entity is found in the player's current level and is detectable.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.sense.SenseAccess;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Mission objectives live in world data, while loaded bosses carry their signal id as waypoint anchors. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class PlanetMissionSignals {
    /**
     * Persistent-data key holding the signal UUID, reused on later registers so one entity keeps a
     * single signal.
     */
    public static final String ID = "NoeaMissionSignalId";
    /**
     * Set on an entity whose signal moved to a replacement; a retired entity is never registered
     * again and its death or discard leaves the signal alone.
     */
    public static final String RETIRED = "NoeaMissionSignalRetired";
    /**
     * Cuts to at most limit characters; shorter strings are returned whole.
     */
    private static String limited(String value, int limit) { return value.substring(0, Math.min(limit, value.length())); }

    /**
     * Returns null when the entity is not in a server level, fails m_6084_, is retired, its planet
     * has no open mission, or putSignal refuses the entry; only on success is the id written back
     * to the entity.
     */
    public static UUID register(long planet, LivingEntity entity, String objective) {
        if (!(entity.m_9236_() instanceof ServerLevel level) || !entity.m_6084_()
                || entity.getPersistentData().m_128471_(RETIRED)) return null;
        PlanetMissionData data = PlanetMissionData.get(level);
        PlanetMissionData.Mission mission = data.mission(planet); if (mission == null || mission.complete) return null;
        CompoundTag tag = entity.getPersistentData();
        UUID id = tag.m_128403_(ID) ? tag.m_128342_(ID) : UUID.randomUUID();
        CompoundTag signal = new CompoundTag(); signal.m_128362_("Entity", entity.m_20148_());
        signal.m_128359_("Name", limited(entity.m_5446_().getString(), 64));
        signal.m_128359_("Objective", limited(objective, 96));
        signal.m_128359_("Dimension", level.m_46472_().m_135782_().toString()); signal.m_128347_("X", entity.m_20185_());
        signal.m_128347_("Y", entity.m_20186_()); signal.m_128347_("Z", entity.m_20189_());
        // Seen is rounded down to a multiple of 20, so a stationary entity registered again within
        // the same 20-tick window yields an equal tag and putSignal skips m_77762_; ticks 1234 and
        // 1239 both store 1220.
        signal.m_128356_("Seen", level.m_7654_().m_129783_().m_46467_() / 20 * 20);
        if (!data.putSignal(planet, id, signal)) return null;
        tag.m_128362_(ID, id); return id;
    }
    /** A Sense detection of a mission boss is itself the discovery event. */
    public static void discover(ServerPlayer player, LivingEntity target) {
        CompoundTag source = target.getPersistentData();
        // Only entities carrying both NoeaPlanetId and NoeaDeepSpacePower count as mission bosses;
        // the player must also be authorized for that planet and able to detect the target.
        if (!source.m_128441_("NoeaPlanetId") || !source.m_128441_("NoeaDeepSpacePower")) return;
        long planet = source.m_128454_("NoeaPlanetId"); PlanetMissionData data = PlanetMissionData.get(player.m_284548_());
        if (data.authorized(planet, player.m_20148_()) && SenseAccess.detectable(player, target))
            register(planet, target, "Continue the existing planet objective");
    }
    /** Moves the objective's signal from the previous entity to its replacement and retires the previous one. */
    public static void transformed(LivingEntity source, LivingEntity replacement) {
        CompoundTag tag = source.getPersistentData();
        if (!tag.m_128403_(ID) || !(source.m_9236_() instanceof ServerLevel level)) return;
        // The replacement gets the id and loses any retired flag, while the source is flagged
        // retired so its later death or discard cannot delete the moved signal.
        UUID id = tag.m_128342_(ID); replacement.getPersistentData().m_128362_(ID, id);
        replacement.getPersistentData().m_128473_(RETIRED); tag.m_128379_(RETIRED, true);
        PlanetMissionData data = PlanetMissionData.get(level); CompoundTag signal = data.signal(id);
        // Rebinds only when the stored signal still names the source entity, so a stale source
        // cannot take over a signal already bound elsewhere; the edited tag is written back
        // through putSignal.
        if (signal != null && signal.m_128342_("Entity").equals(source.m_20148_())) {
            signal.m_128362_("Entity", replacement.m_20148_()); data.putSignal(signal.m_128454_("Planet"), id, signal);
        }
    }
    public static void remove(ServerLevel level, UUID id) { PlanetMissionData.get(level).removeSignal(id); }

    /**
     * Entries come from data.signals, so at most 16 and only for open missions the player belongs
     * to; when Live is false the waypoint still carries the last stored position.
     */
    public static ListTag waypoints(ServerPlayer player) {
        ListTag out = new ListTag(); PlanetMissionData data = PlanetMissionData.get(player.m_284548_());
        for (CompoundTag signal : data.signals(player.m_20148_())) {
            Entity entity = player.m_284548_().m_8791_(signal.m_128342_("Entity"));
            boolean live = signal.m_128461_("Dimension").equals(player.m_9236_().m_46472_().m_135782_().toString())
                    && entity instanceof LivingEntity living && SenseAccess.detectable(player, living);
            signal.m_128379_("Live", live); out.add(signal);
        }
        return out;
    }

    @SubscribeEvent
    public static void died(LivingDeathEvent event) {
        // Ignores retired entities and signals now bound to another entity, so only the current
        // anchor's death clears the objective marker.
        LivingEntity entity = event.getEntity(); CompoundTag tag = entity.getPersistentData();
        if (!(entity.m_9236_() instanceof ServerLevel level) || !tag.m_128403_(ID)
                || tag.m_128471_(RETIRED)) return;
        PlanetMissionData data = PlanetMissionData.get(level); CompoundTag signal = data.signal(tag.m_128342_(ID));
        if (signal != null && signal.m_128342_("Entity").equals(entity.m_20148_()))
            data.removeSignal(tag.m_128342_(ID));
    }
    @SubscribeEvent
    public static void removed(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity(); CompoundTag tag = entity.getPersistentData();
        // Only the DISCARDED removal reason clears the signal; other reasons, such as chunk
        // unloading, keep it so the waypoint survives while the boss is not loaded.
        if (entity.m_146911_() != Entity.RemovalReason.DISCARDED || !(event.getLevel() instanceof ServerLevel level)
                || !tag.m_128403_(ID) || tag.m_128471_(RETIRED)) return;
        PlanetMissionData data = PlanetMissionData.get(level); CompoundTag signal = data.signal(tag.m_128342_(ID));
        if (signal != null && signal.m_128342_("Entity").equals(entity.m_20148_()))
            data.removeSignal(tag.m_128342_(ID));
    }
    private PlanetMissionSignals() {}
}
