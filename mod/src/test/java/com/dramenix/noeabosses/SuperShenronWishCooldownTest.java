/*
 * Tests the Super Shenron wish cooldown by spawning owned dragons and choosing wish 3 through
 * DeepSpaceNetwork, then reading the cooldown text from /noea test dragonballs and chat lines.
 * Each spawned dragon is added to a shared list. Teardown calls m_146870_ on each one, closes the
 * client screen, calls m_41764_(0) on every inventory stack matching WAIFU_WISH, turns dragon ball
 * cooldowns on and respawns all balls, so the next test starts with ready dragons. Further tests
 * check that the respawn timer survives a save and reload, that cooldowns off start none, and how
 * native dragon ids map to dragons.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.entity.SuperShenronEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

class SuperShenronWishCooldownTest {
    private final List<SuperShenronEntity> dragons = new ArrayList<>();

    @AfterEach
    void readyAgain() {
        dragons.forEach(SuperShenronEntity::m_146870_);
        GameSession.get().minecraft().m_91152_(null);
        ServerPlayer player = GameSession.get().player();
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(WaifuItems.WAIFU_WISH.get())) stack.m_41764_(0);
        }
        GameSession.play("/noea test dragonballs cooldowns on");
        GameSession.play("/noea test dragonballs respawn all");
    }

    private SuperShenronEntity summon(ServerPlayer owner) {
        SuperShenronEntity dragon = DeepSpaceEntities.SUPER_SHENRON.get().m_20615_(owner.m_284548_());
        dragon.configureOwner(owner.m_20148_());
        // Positioned from the owner's coordinates, offset by +12 on x and -30 on z.
        dragon.m_7678_(owner.m_20185_() + 12.0, owner.m_20186_(), owner.m_20189_() - 30.0, 0.0F, 0.0F);
        // Recorded before the test continues, so teardown removes it even when a later assertion
        // fails.
        assertTrue(owner.m_284548_().m_7967_(dragon));
        dragons.add(dragon);
        return dragon;
    }

    @Test
    void aGrantedWishStartsTheCooldownThatRefusesTheNextDragon() {
        ServerPlayer player = GameSession.get().player();
        SuperShenronEntity first = summon(player);
        // Wish 3 on the first dragon must grant it and start the Super Shenron timer at 5m 0s
        // while Shenron and Porunga stay ready.
        DeepSpaceNetwork.chooseSuperShenronWish(first.m_19879_(), 3);
        assertTrue(GameSession.play("/noea test dragonballs").contains(
                "Shenron: ready; Porunga: ready; Super Shenron: 5m 0s remaining."));
        assertTrue(first.hasGrantedWish());

        SuperShenronEntity second = summon(player);
        // The second dragon is refused and left without a granted wish; the message reads 4m 59s,
        // one second under the first reading.
        DeepSpaceNetwork.chooseSuperShenronWish(second.m_19879_(), 3);
        List<String> shown = GameSession.play("/noea help");
        assertTrue(shown.contains("Super Shenron will grant you another wish in 4m 59s."), shown.toString());
        assertFalse(second.hasGrantedWish());
    }

    @Test
    void theSuperDragonBallRespawnSurvivesASaveAndReload() {
        ServerPlayer player = GameSession.get().player();
        DeepSpaceNetwork.chooseSuperShenronWish(summon(player).m_19879_(), 3);
        GameSession.play("/noea help");
        MinecraftServer server = player.f_8924_;
        // After m_129885_(true, true, true), a fresh DimensionDataStorage over the world's data
        // folder loads noeabosses_deep_space apart from the live instance.
        server.m_129885_(true, true, true);

        DimensionDataStorage reopened = new DimensionDataStorage(
                server.m_129843_(LevelResource.f_78182_).resolve("data").toFile());
        DeepSpaceSavedData reloaded = reopened.m_164858_(DeepSpaceSavedData::load, "noeabosses_deep_space");
        // Both are asked at the same now, so equal results mean the same respawn deadline was
        // stored, and it must be positive.
        long now = server.m_129783_().m_46467_();
        assertEquals(DeepSpaceSavedData.get(server.m_129783_()).superDragonBallRespawnRemaining(now),
                reloaded.superDragonBallRespawnRemaining(now));
        assertTrue(reloaded.superDragonBallRespawnRemaining(now) > 0L);
    }

    @Test
    void withDragonBallCooldownsOffAWishStartsNone() {
        ServerPlayer player = GameSession.get().player();
        // With cooldowns off, a granted wish leaves Super Shenron ready; teardown turns them back
        // on.
        GameSession.play("/noea test dragonballs cooldowns off");
        SuperShenronEntity first = summon(player);
        DeepSpaceNetwork.chooseSuperShenronWish(first.m_19879_(), 3);
        assertTrue(GameSession.play("/noea test dragonballs").contains(
                "Shenron: ready; Porunga: ready; Super Shenron: ready."));
        assertTrue(first.hasGrantedWish());
    }

    @Test
    void nativeDragonIdsNameTheirDragon() {
        // Ids with or without the dragonminez: prefix, including a capitalised Porunga, map to
        // dragons, while an unknown id and null both give null.
        assertEquals(WishCooldowns.Dragon.PORUNGA, WishCooldowns.fromDmzId("dragonminez:Porunga"));
        assertEquals(WishCooldowns.Dragon.SUPER_SHENRON, WishCooldowns.fromDmzId("super_shenron"));
        assertEquals(WishCooldowns.Dragon.SHENRON, WishCooldowns.fromDmzId("shenron"));
        assertNull(WishCooldowns.fromDmzId("kaiosama"));
        assertNull(WishCooldowns.fromDmzId(null));
    }
}
