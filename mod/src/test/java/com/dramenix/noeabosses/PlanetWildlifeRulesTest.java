/*
 * Checks the rules for planet wildlife. Decorating an animal writes a colour index and an anatomy
 * shape into its persistent data, and both come from the planet id and seed. Animals tagged with
 * one herd UUID move back toward their leader. Each habitat's roster holds only certain species,
 * choose picks from a roster by a 0–99 roll, and the life roll is a percentage that lunar worlds
 * never pass. Every test works on the player's current level.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;

class PlanetWildlifeRulesTest {
    @Test
    void aDecoratedAnimalWearsItsPlanetsColourShapeAndName() {
        // Both rabbits are created in the player's level but not added to it, since decorating
        // only needs the entity and its data.
        Animal first = EntityType.f_20517_.m_20615_(GameSession.get().player().m_284548_());
        Animal second = EntityType.f_20517_.m_20615_(GameSession.get().player().m_284548_());
        // Both rabbits use planet 7 and seed 424242 and differ only in the final flag; the later
        // checks show that colour and shape do not depend on that flag.
        PlanetWildlife.decorate(first, 7L, 424242L, WildlifeEcology.Species.RABBIT, true);
        PlanetWildlife.decorate(second, 7L, 424242L, WildlifeEcology.Species.RABBIT, false);

        int color = first.getPersistentData().m_128451_("NoeaWildlifeColor");
        // The colour must be one of these six palette values, and its position in the list picks
        // the name prefix, so NAMES must follow the same order.
        int index = List.of(0x71CAFF, 0xFF9871, 0x8CE3AB, 0xC6A1FF, 0xFFE38C, 0xFFA6CF).indexOf(color);
        assertTrue(index >= 0);
        // With the colour at index 2, for example, the custom name reads NAMES[2] followed by "
        // Xeno Rabbit".
        assertEquals(PlanetWildlife.NAMES[index] + " Xeno Rabbit", first.m_7770_().getString());
        int shape = first.getPersistentData().m_128451_("NoeaWildlifeAnatomy");
        // The anatomy shape is an index in the range [0, WildlifeAnatomy.SHAPES).
        assertTrue(shape >= 0 && shape < WildlifeAnatomy.SHAPES);
        assertEquals(color, second.getPersistentData().m_128451_("NoeaWildlifeColor"));
        assertEquals(shape, second.getPersistentData().m_128451_("NoeaWildlifeAnatomy"));
    }

    @Test
    void aStrayHerdAnimalWalksBackToItsLeader() {
        ServerLevel level = GameSession.get().player().m_284548_();
        // Offsets the player's block by -60 on x and +60 on z, so the herd forms away from the
        // player.
        BlockPos spot = GameSession.get().player().m_20183_().m_7918_(-60, 0, 60);
        Animal leader = EntityType.f_20517_.m_20615_(level);
        Animal stray = EntityType.f_20517_.m_20615_(level);
        for (Animal animal : new Animal[]{leader, stray}) {
            PlanetWildlife.decorate(animal, 7L, 424242L, WildlifeEcology.Species.RABBIT, true);
            // Every herd member, the leader included, carries the leader's UUID under
            // NoeaWildlifeHerd.
            animal.getPersistentData().m_128362_("NoeaWildlifeHerd", leader.m_20148_());
        }
        leader.m_6034_(spot.m_123341_(), spot.m_123342_(), spot.m_123343_());
        // Starts the stray 20 blocks from the leader along x.
        stray.m_6034_(spot.m_123341_() + 20.0, spot.m_123342_(), spot.m_123343_());
        level.m_7967_(leader);
        level.m_7967_(stray);
        try {
            // The command's output does not matter; the line only lets the game run so the stray
            // can move.
            GameSession.play("/noea help");
            // A distance under 19 means the stray closed at least a block on its leader, and the
            // failure message prints the actual distance.
            assertTrue(stray.m_20270_(leader) < 19.0F, String.valueOf(stray.m_20270_(leader)));
        } finally {
            // Discarded in finally so a failing check does not leave the two rabbits in the shared
            // level.
            leader.m_146870_();
            stray.m_146870_();
        }
    }

    @Test
    void habitatsHoldOnlyTheirSpecies() {
        // A volcanic planet's lava roster is exactly the strider, while a verdant planet's lava
        // roster is empty.
        assertEquals(List.of(WildlifeEcology.Species.STRIDER),
                WildlifeEcology.roster(1L, PlanetTerrainShape.Theme.VOLCANIC, WildlifeEcology.Habitat.LAVA));
        assertEquals(List.of(), WildlifeEcology.roster(1L, PlanetTerrainShape.Theme.VERDANT, WildlifeEcology.Habitat.LAVA));
        List<WildlifeEcology.Species> astral = List.of(WildlifeEcology.Species.GLOW_SQUID,
                WildlifeEcology.Species.AXOLOTL, WildlifeEcology.Species.TROPICAL_FISH);
        // Over seeds 0 to 63, an astral water roster is never empty and holds only glow squid,
        // axolotl or tropical fish.
        for (long seed = 0; seed < 64; seed++) {
            List<WildlifeEcology.Species> water = WildlifeEcology.roster(seed, PlanetTerrainShape.Theme.ASTRAL,
                    WildlifeEcology.Habitat.WATER);
            assertFalse(water.isEmpty());
            assertTrue(astral.containsAll(water), water.toString());
        }
        List<WildlifeEcology.Species> roster = List.of(WildlifeEcology.Species.COW, WildlifeEcology.Species.PIG);
        // With two species, a roll of 0 picks the first (COW) and a roll of 99 picks the last
        // (PIG); an empty roster gives null for any roll.
        assertEquals(WildlifeEcology.Species.COW, WildlifeEcology.choose(roster, 0));
        assertEquals(WildlifeEcology.Species.PIG, WildlifeEcology.choose(roster, 99));
        assertNull(WildlifeEcology.choose(List.of(), 50));
        // The two argument pairs are fixed expectations for land: (0, 141) gives COLD and (1, 64)
        // gives FOREST.
        assertEquals(WildlifeEcology.Habitat.COLD, WildlifeEcology.land(0, 141));
        assertEquals(WildlifeEcology.Habitat.FOREST, WildlifeEcology.land(1, 64));
    }

    @Test
    void lunarWorldsAreBarrenAndTheChanceIsAPercentage() {
        // A lunar theme fails even at a 100 chance, while a verdant one passes at 100 and fails at
        // 0.
        assertFalse(WildlifeAnatomy.life(5L, PlanetTerrainShape.Theme.LUNAR, 100.0));
        assertTrue(WildlifeAnatomy.life(5L, PlanetTerrainShape.Theme.VERDANT, 100.0));
        assertFalse(WildlifeAnatomy.life(5L, PlanetTerrainShape.Theme.VERDANT, 0.0));
    }
}
