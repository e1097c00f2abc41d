/*
 * Brings a player's companions to them. Every companion loaded in any server level and owned by
 * the player's UUID is moved with its recallTo method. Then each bonded ID stored as a player tag
 * under WaifuWishEvents.PLAYER_WAIFU_PREFIX that was not recalled is spawned fresh next to the
 * player. One offset counter runs through both passes so that companions are spread out instead of
 * stacked, and the return value counts the distinct IDs that were brought back.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.WaifuCompanionEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.RegistryObject;

public final class WaifuRecallService {
    private WaifuRecallService() {
    }

    public static int recallAll(ServerPlayer player) {
        List<WaifuCompanionEntity> loaded = new ArrayList<>();
        // Every server level is searched, not only the player's own, so a companion left in
        // another dimension is still found and recalled.
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof WaifuCompanionEntity companion && companion.isOwnedBy(player.m_20148_())) {
                    loaded.add(companion);
                }
            }
        }

        Set<String> recalledIds = new HashSet<>();
        // The offset goes up for every loaded companion, even when recallTo returns null, so the
        // slots for respawned companions start after all loaded ones.
        int offset = 0;
        for (WaifuCompanionEntity companion : loaded) {
            // recallTo may hand back a different entity or null, so the ID is taken from its
            // result; null means that companion is not counted.
            WaifuCompanionEntity recalled = companion.recallTo(player, offset++);
            if (recalled != null) {
                recalledIds.add(recalled.getWaifuId());
            }
        }

        // Bonded companions that are not loaded anywhere are respawned from their player tag
        for (String tag : player.m_19880_()) {
            if (!tag.startsWith(WaifuWishEvents.PLAYER_WAIFU_PREFIX)) {
                continue;
            }
            String id = tag.substring(WaifuWishEvents.PLAYER_WAIFU_PREFIX.length());
            if (recalledIds.contains(id)) {
                continue;
            }
            // Tags whose ID has no registered companion type are skipped without error.
            RegistryObject<EntityType<WaifuCompanionEntity>> registry = WaifuEntities.byId(id);
            if (registry == null) {
                continue;
            }
            WaifuCompanionEntity companion = registry.get().m_20615_(player.m_284548_());
            if (companion == null) {
                continue;
            }
            // Each respawn is placed 1.5 blocks out plus 0.6 per offset along X; with offset 2
            // that is 1.5 + 1.2 = 2.7 blocks from the player.
            companion.m_7678_(player.m_20185_() + 1.5D + offset * 0.6D, player.m_20186_() + 0.25D, player.m_20189_() + 1.5D,
                    player.m_146908_(), 0.0F);
            companion.bindOwner(player);
            companion.m_6593_(Component.m_237113_(companion.getWaifuDisplayName()));
            // The ID is counted and the offset advanced only when the level accepts the entity, so
            // a rejected spawn leaves no gap.
            if (player.m_284548_().m_7967_(companion)) {
                recalledIds.add(id);
                offset++;
            }
        }
        // A set is used, so two loaded companions with the same ID add up to one.
        return recalledIds.size();
    }
}
