/*
 * Summons two cows, marks them as planet wildlife, feeds each one wheat and waits for a calf. The
 * calf's persistent tags and name must match its parents: bred flag set, planet 42 and the same
 * colour and anatomy. The finally block removes every cow and calf found and restores the player's
 * inventory, even when an assertion fails.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Two planet cows fed wheat fall in love and breed; their calf keeps their planet, colour, anatomy and name. */
class AnimalBreedingTest {
    @Test
    void wildlifeFedWheatBreedsACalfOfItsPlanet() {
        ServerPlayer player = GameSession.get().player();
        List<ItemStack> inventory = HeldItem.remember();
        Screens.settle();
        GameSession.play("/summon cow ~2 ~ ~");
        GameSession.play("/summon cow ~2 ~ ~");
        // Only animals of the planet cow type within 4 blocks of the player count, so unrelated
        // animals nearby are left out.
        List<Animal> cows = player.m_284548_().m_6443_(Animal.class, player.m_20191_().m_82400_(4.0D),
                animal -> animal.m_6095_() == PlanetWildlife.type(WildlifeEcology.Species.COW));
        try {
            // Both cows get identical decoration arguments; 42L is the planet value the calf must
            // later report.
            for (Animal cow : cows) PlanetWildlife.decorate(cow, 42L, 7L, WildlifeEcology.Species.COW, true);
            // Two wheat are held, one for each cow interacted with below.
            HeldItem.giveAndHold("wheat 2", Items.f_42405_);
            for (Animal cow : cows) ScreenInput.interact(cow);
            List<Animal> calves = List.of();
            // Polls for at most 10 game turns and stops at the first turn on which a baby animal
            // shows up within 4 blocks.
            for (int line = 0; line < 10 && calves.isEmpty(); line++) {
                GameSession.play("");
                calves = player.m_284548_().m_6443_(Animal.class, player.m_20191_().m_82400_(4.0D), Animal::m_6162_);
            }
            // Calves are added to the cow list so that the finally block removes them as well.
            cows.addAll(calves);
            assertEquals(1, calves.size());
            // The first cow serves as the reference parent for colour, anatomy and name.
            CompoundTag parent = cows.get(0).getPersistentData();
            CompoundTag calf = calves.get(0).getPersistentData();
            assertTrue(calf.m_128471_("NoeaWildlifeBred"));
            assertEquals(42L, calf.m_128454_("NoeaWildlifePlanet"));
            assertEquals(parent.m_128451_("NoeaWildlifeColor"), calf.m_128451_("NoeaWildlifeColor"));
            assertEquals(parent.m_128451_("NoeaWildlifeAnatomy"), calf.m_128451_("NoeaWildlifeAnatomy"));
            assertEquals(cows.get(0).m_7770_().getString(), calves.get(0).m_7770_().getString());
        } finally {
            cows.forEach(Entity::m_146870_);
            HeldItem.restore(inventory);
        }
    }
}
