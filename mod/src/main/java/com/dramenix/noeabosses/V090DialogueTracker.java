/*
 * Remembers, for each server player, the last master NPC they right-clicked and when that record
 * expires. Other server code can then confirm that a given entity and master id were interacted
 * with in the last 30 seconds, in the player's current dimension. A new interaction replaces a
 * player's entry, logout removes it, and clear wipes every entry. An expired entry stays in the
 * map until it is overwritten or removed, but isRecent rejects it.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class V090DialogueTracker {
    /**
     * 20 ticks times 30 gives 600 ticks, which is 30 seconds.
     */
    private static final long VALID_TICKS = 20L * 30L;
    /**
     * Keyed by player UUID, so each player holds at most one dialogue.
     */
    private static final Map<UUID, Dialogue> ACTIVE = new HashMap<>();

    private V090DialogueTracker() {
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getTarget() instanceof MastersEntity master)) {
            return;
        }
        String masterId = masterId(master);
        // A master whose normalized id is empty is not recorded, so isRecent stays false for it.
        if (masterId.isEmpty()) {
            return;
        }
        // The expiry is the current tick on the same server clock that isRecent reads, plus 600
        // ticks. An interaction at tick 1000 is therefore valid through tick 1600.
        ACTIVE.put(player.m_20148_(), new Dialogue(
                master.m_20148_(),
                master.m_19879_(),
                masterId,
                player.m_9236_().m_46472_(),
                player.f_8924_.m_129783_().m_46467_() + VALID_TICKS
        ));
    }

    public static boolean isRecent(ServerPlayer player, Entity entity, String masterId) {
        if (player == null || entity == null) {
            return false;
        }
        Dialogue dialogue = ACTIVE.get(player.m_20148_());
        long now = player.f_8924_.m_129783_().m_46467_();
        // Every check must hold. The expiry comparison is inclusive. Both the numeric entity id
        // and the UUID must match, which rejects a different entity that was given the same
        // number. The master id is normalized the same way it was stored. The player must still be
        // in the recorded dimension.
        return dialogue != null
                && now <= dialogue.expiresAt
                && dialogue.entityId == entity.m_19879_()
                && dialogue.entityUuid.equals(entity.m_20148_())
                && dialogue.masterId.equals(V090Data.normalizeId(masterId))
                && dialogue.dimension.equals(player.m_9236_().m_46472_());
    }

    public static String masterId(MastersEntity master) {
        // A quest NPC with a non-blank NPC id is keyed by that id. Every other master is keyed by
        // its master name.
        String value = (Object) master instanceof QuestNPCEntity quest && !quest.getNpcId().isBlank()
                ? quest.getNpcId()
                : master.getMasterName();
        return V090Data.normalizeId(value);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the player's dialogue so that no entry outlives the session.
        ACTIVE.remove(event.getEntity().m_20148_());
    }

    public static void clear() {
        ACTIVE.clear();
    }

    private record Dialogue(UUID entityUuid, int entityId, String masterId,
                            ResourceKey<Level> dimension, long expiresAt) {
    }
}
