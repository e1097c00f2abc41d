/*
 * Exercises roaming story encounters through /noea test encounters commands and a roamer built by
 * hand, checking the text lines each play step returns. One test lists eligible moments and spawns
 * Raditz nearby, one reads a movie villain's catalog entry, one tries an unknown moment and a
 * clear, and one punches a roamer that cannot offer a spar. Any roamer a test stores is removed
 * after it, followed by a /noea help step.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.registries.ForgeRegistries;

/** Roaming story encounters as a player meets them, drawn from the saga quests the host installs in the world and loads. */
class StoryEncounterTest {
    /**
     * Set only by tests that spawn or find a roamer; otherwise null, and teardown skips it.
     */
    private DBSagasEntity roamer;

    @AfterEach
    void removeRoamer() {
        if (roamer != null) roamer.m_146870_();
        GameSession.play("/noea help");
    }

    @Test
    void theSagaQuestsListRaditzWhoSpawnsNearby() {
        ServerPlayer player = GameSession.get().player();
        List<String> listed = GameSession.play("/noea test encounters");
        // The first listed line must name the EARTH eligibility and include saiyan_saga_1_0.
        assertTrue(listed.get(0).startsWith("Eligible story encounters (EARTH): ") && listed.get(0).contains("saiyan_saga_1_0"), listed.toString());
        assertEquals(List.of("Neutral story encounter spawned nearby. In Survival, punch to challenge."),
                GameSession.play("/noea test encounters spawn saiyan_saga_1_0"));
        // Takes the first loaded story mob whose m_20280_ to the player is under 64 * 64 = 4096;
        // orElseThrow fails the test when none qualifies.
        roamer = StoryRoamingService.loaded(player.m_284548_()).stream().filter(mob -> mob.m_20280_(player) < 64 * 64).findFirst().orElseThrow();
        assertEquals(ResourceLocation.parse("dragonminez:saga_raditz"), ForgeRegistries.ENTITY_TYPES.getKey(roamer.m_6095_()));
    }

    @Test
    void theVillainGokuaIsAFamilyOfHisOwnAndNoHero() {
        // movies_saga_27_0 must map to the gokua family, not count as a hero, and carry
        // movies_saga:27 as its death value.
        StoryRoamingCatalog.Moment gokua = StoryRoamingCatalog.all().stream()
                .filter(moment -> moment.id().equals("movies_saga_27_0")).findFirst().orElseThrow();
        assertEquals("gokua", gokua.family());
        assertFalse(gokua.hero());
        assertEquals("movies_saga:27", gokua.death());
    }

    @Test
    void anUnknownMomentSpawnsNothingAndClearFindsNoIdleCopies() {
        // A roamer the player's earlier exploration met by chance is cleared first.
        GameSession.play("/noea test encounters clear");
        // An unknown id gets the combined refusal, and the second clear must then report 0 removed
        // within 128 blocks, so the failed spawn left nothing.
        assertEquals(List.of("No spawn: story/location locked, missing native profile, or no safe loaded ground nearby."),
                GameSession.play("/noea test encounters spawn nobody_0"));
        assertEquals(List.of("Removed 0 idle story encounters within 128 blocks."), GameSession.play("/noea test encounters clear"));
    }

    @Test
    void aPunchedRoamerRefusesASparItCannotOfferAndTellsWhyOnce() {
        ServerPlayer player = GameSession.get().player();
        roamer = (DBSagasEntity) ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.parse("dragonminez:saga_nappa"))
                .m_20615_(player.m_284548_());
        roamer.m_7678_(player.m_20185_() + 2.0, player.m_20186_(), player.m_20189_(), 0.0F, 0.0F);
        // MARK and a NoeaStoryBorn value from m_46467_ make this hand-spawned Nappa look like a
        // roamer to StoryRoamingService.
        roamer.getPersistentData().m_128379_(StoryRoamingService.MARK, true);
        roamer.getPersistentData().m_128356_("NoeaStoryBorn", player.m_9236_().m_46467_());
        assertTrue(player.m_284548_().m_7967_(roamer));
        // NoeaStoryCueAt is removed before each punch round whose message is checked; two punches
        // in a row must still yield a single action-bar line.
        player.getPersistentData().m_128473_("NoeaStoryCueAt");
        float health = roamer.m_21223_();

        player.m_5706_(roamer);
        player.m_5706_(roamer);
        List<String> shown = GameSession.play("...");
        assertEquals(List.of("[action bar] Spar unavailable: check story progress, Survival mode and clear reach."),
                shown.stream().filter(line -> line.startsWith("[action bar]")).toList());
        // The m_21223_ value read before the punches must be unchanged, so a refused spar deals no
        // damage.
        assertEquals(health, roamer.m_21223_());

        // NoeaStoryRest set 200 ahead of m_46467_ turns the refusal into a rest notice, shown as
        // 10s, so 200 / 20 = 10 seconds.
        roamer.getPersistentData().m_128356_("NoeaStoryRest", player.m_9236_().m_46467_() + 200L);
        player.getPersistentData().m_128473_("NoeaStoryCueAt");
        player.m_5706_(roamer);
        shown = GameSession.play("...");
        assertTrue(shown.contains("[action bar] Resting: 10s before another spar."), shown.toString());
    }
}
