/*
 * Tracks, on the client, which entities hold which others in a grab and in a separate hakai
 * pairing, both keyed by holder id with the victim id as value. Packet handlers and hakai update
 * the maps, and the query methods let other client code check whether an id, or the local player,
 * takes part in either. updateAttachments repositions every grabbed victim onto its holder's
 * anchor and copies the holder's motion and facing, and empties both maps when there is no level.
 * ClientSessionCleanup calls clear when a session or world ends.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.GrabAttachmentPolicy;
import com.dramenix.noeabosses.GrabStateS2CPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class ClientGrabState {
    /**
     * Holder id to victim id; each holder holds at most one victim, so a new grab by the same
     * holder replaces the old one.
     */
    private static final Map<Integer, Integer> ACTIVE = new HashMap<>();
    private static final Map<Integer, Integer> HAKAI = new HashMap<>();

    public static void hakai(int holder, int victim, boolean active) {
        if (active) {
            HAKAI.put(holder, victim);
        } else {
            // Removes only the exact holder and victim pair; a stale release for a different
            // victim leaves the current pairing in place.
            HAKAI.remove(holder, victim);
        }
    }

    public static boolean isHakaiParticipant(int entityId) {
        // containsValue scans every pair, which is cheap while only a few grabs are active.
        return HAKAI.containsKey(entityId) || HAKAI.containsValue(entityId);
    }

    public static boolean isHakaiVictim(int entityId) {
        return HAKAI.containsValue(entityId);
    }

    public static boolean isHakaiHolder(int entityId) {
        return HAKAI.containsKey(entityId);
    }

    public static boolean isLocalHakaiParticipant() {
        var player = Minecraft.m_91087_().f_91074_;
        return player != null && isHakaiParticipant(player.m_19879_());
    }

    private ClientGrabState() {
    }

    public static void accept(GrabStateS2CPacket packet) {
        if (packet.active()) {
            ACTIVE.put(packet.holderEntityId(), packet.victimEntityId());
        } else {
            ACTIVE.remove(packet.holderEntityId(), packet.victimEntityId());
            // Removing by value as well drops every other holder still mapped to the released
            // victim, so a release cannot leave a victim attached elsewhere.
            ACTIVE.entrySet().removeIf(entry -> entry.getValue() == packet.victimEntityId());
        }
    }

    public static boolean isHolder(int entityId) {
        return ACTIVE.containsKey(entityId);
    }

    public static boolean isVictim(int entityId) {
        return ACTIVE.containsValue(entityId);
    }

    public static boolean isLocalHolder() {
        var minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ != null && isHolder(minecraft.f_91074_.m_19879_());
    }

    public static boolean isLocalVictim() {
        var minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ != null && isVictim(minecraft.f_91074_.m_19879_());
    }

    public static boolean isLocalParticipant() {
        return isLocalHolder() || isLocalVictim() || isLocalHakaiParticipant();
    }

    public static void clear() {
        ACTIVE.clear();
        HAKAI.clear();
    }

    public static void updateAttachments() {
        var minecraft = Minecraft.m_91087_();
        var level = minecraft.f_91073_;
        if (level == null) {
            clear();
            return;
        }
        // Loops over a snapshot; pairs whose ids do not both resolve to living entities are
        // skipped but kept, so they resume once both are present.
        for (var entry : Map.copyOf(ACTIVE).entrySet()) {
            var holderEntity = level.m_6815_(entry.getKey());
            var victimEntity = level.m_6815_(entry.getValue());
            if (!(holderEntity instanceof LivingEntity holder) || !(victimEntity instanceof LivingEntity victim)) {
                continue;
            }
            Vec3 victimPos = GrabAttachmentPolicy.anchor(holder.m_20182_(), holder.m_20154_(),
                    holder.m_20205_(), holder.m_20206_(), victim.m_20205_(), victim.m_20206_());
            // Snap current and previous positions so the victim doesn't interpolate away from the anchor.
            victim.m_6034_(victimPos.f_82479_, victimPos.f_82480_, victimPos.f_82481_);
            victim.f_19790_ = victimPos.f_82479_;
            victim.f_19791_ = victimPos.f_82480_;
            victim.f_19792_ = victimPos.f_82481_;
            victim.f_19854_ = victimPos.f_82479_;
            victim.f_19855_ = victimPos.f_82480_;
            victim.f_19856_ = victimPos.f_82481_;
            // Copying the holder's motion and facing keeps the victim moving and turning with it
            // between position snaps.
            victim.m_20256_(holder.m_20184_());
            victim.m_146922_(holder.m_146908_());
            victim.m_5616_(holder.m_6080_());
            victim.f_20883_ = holder.f_20883_;
        }
    }
}
