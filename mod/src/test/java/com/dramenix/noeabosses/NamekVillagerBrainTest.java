/*
 * Saves a freshly created Namekian trader to a tag and creates a second trader. It loads the tag
 * into that second trader and checks the behaviour list the loaded entity reports.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.namek.NamekVillagerEntity;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** A Namekian villager loaded from its saved data gets its behaviours on the brain it then uses. */
class NamekVillagerBrainTest {
    @Test
    void aLoadedNamekianVillagerThinksWithItsBehaviours() {
        ServerLevel level = GameSession.get().player().m_284548_();
        // Only the tag is kept; the entity that produced it is never added to the level.
        CompoundTag saved = MainEntities.NAMEK_TRADER.get().m_20615_(level).m_20240_(new CompoundTag());
        NamekVillagerEntity loaded = MainEntities.NAMEK_TRADER.get().m_20615_(level);
        loaded.m_20258_(saved);
        // List equality also checks order, so the behaviours must come back as core, idle, rest
        // exactly.
        assertEquals(List.of("core", "idle", "rest"), loaded.m_6274_().getBehaviours());
    }
}
