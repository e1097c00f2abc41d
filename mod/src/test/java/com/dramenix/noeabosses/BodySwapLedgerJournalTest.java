/*
 * Exercises BodySwapLedger: a commit that changes the body and spends both the dragon and the wish
 * token, recovery that reapplies a journaled body after a simulated crash, and a failed journal
 * write that spends nothing. Each test spawns Super Shenron entities through summon, which
 * registers them for removal. restore puts back the character and V090 data, keeping the current
 * bodySwapId, the held item and ready dragon balls. A dragon created with TOKEN and a summoning
 * item carrying TOKEN are tied together, so a commit can spend both.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.entity.SuperShenronEntity;
import com.dragonminez.common.stats.character.Character;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The body wish journal. In this host no Saiyan Rose form is installed, so the wish packet
 * itself refuses the body wish; the journal is entered where BodySwapService.grant commits it.
 */
class BodySwapLedgerJournalTest {
    /**
     * Shared by summoningItem and summon(TOKEN), which ties the held item to the dragon whose wish
     * is committed.
     */
    private static final String TOKEN = "body-ledger-test-token";
    private final List<SuperShenronEntity> dragons = new ArrayList<>();
    private ServerPlayer player;
    private Character character;
    private CompoundTag characterBefore;
    private V090Data dataBefore;
    private ItemStack held;

    @BeforeEach
    void remember() {
        player = GameSession.get().player();
        character = BodySwapService.stats(player).getCharacter();
        characterBefore = character.save();
        // The data is round-tripped through its tag so later edits to the live data leave this
        // snapshot unchanged.
        dataBefore = V090Data.fromTag(V090Data.get(player).toTag(true));
        held = player.m_21120_(InteractionHand.MAIN_HAND);
    }

    @AfterEach
    void restore() {
        dragons.forEach(SuperShenronEntity::m_146870_);
        GameSession.get().minecraft().m_91152_(null);
        character.load(characterBefore);
        // The journal keeps this player's entry; keeping its transaction leaves login recovery idle.
        String transaction = V090Data.get(player).bodySwapId;
        dataBefore.bodySwapId = transaction;
        V090Data.save(player, dataBefore);
        player.m_8061_(EquipmentSlot.MAINHAND, held);
        // Dragon balls are respawned so the next test starts with every dragon ready rather than
        // on cooldown.
        GameSession.play("/noea test dragonballs respawn all");
    }

    /**
     * Spawns an owned dragon reserved for the given token, 12 blocks off on x and 30 on z, and
     * asserts the world accepted it.
     */
    private SuperShenronEntity summon(String token) {
        SuperShenronEntity dragon = DeepSpaceEntities.SUPER_SHENRON.get().m_20615_(player.m_284548_());
        dragon.configureOwner(player.m_20148_());
        dragon.reserveToken(token);
        dragon.m_7678_(player.m_20185_() - 12.0, player.m_20186_(), player.m_20189_() - 30.0, 0.0F, 0.0F);
        assertTrue(player.m_284548_().m_7967_(dragon));
        dragons.add(dragon);
        return dragon;
    }

    /**
     * Puts a summoning item carrying TOKEN in the main hand and returns that same stack, so tests
     * can watch its count drop.
     */
    private ItemStack summoningItem() {
        ItemStack stack = new ItemStack(DeepSpaceItems.SUPER_SHENRON_SUMMON.get());
        stack.m_41784_().m_128359_("NoeaWishToken", TOKEN);
        player.m_8061_(EquipmentSlot.MAINHAND, stack);
        return stack;
    }

    /**
     * Builds a body tag from a blank Character set to saiyan; a commit applies this tag to the
     * player.
     */
    private static CompoundTag saiyanBody() {
        Character saiyan = new Character();
        saiyan.setRace("saiyan");
        return BodySwapService.body(saiyan);
    }

    @Test
    void aCommittedWishChangesTheBodyAndSpendsDragonAndToken() throws Exception {
        character.setRace("demon");
        ItemStack paid = summoningItem();
        SuperShenronEntity dragon = summon(TOKEN);

        BodySwapLedger.commit(player, null, dragon, saiyanBody());
        // The status line shows Super Shenron on a 5-minute cooldown once its wish is spent.
        List<String> shown = GameSession.play("/noea test dragonballs");
        assertEquals("saiyan", character.getRaceName());
        assertTrue(dragon.hasGrantedWish());
        assertEquals(0, paid.m_41613_());
        assertTrue(shown.contains("Shenron: ready; Porunga: ready; Super Shenron: 5m 0s remaining."), shown.toString());

        // A second item with the same token, used after the commit, ends with a count of 0.
        ItemStack copy = summoningItem();
        copy.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        assertEquals(0, copy.m_41613_());
    }

    @Test
    void aJournaledBodyIsAppliedAgainAfterACrashAndItsDragonStaysSpent() throws Exception {
        character.setRace("demon");
        // An empty token is used because this test checks the dragon and the journal, not a held
        // item.
        SuperShenronEntity dragon = summon("");
        BodySwapLedger.commit(player, null, dragon, saiyanBody());
        GameSession.play("/noea test dragonballs respawn all");

        // As if the server stopped before the player's data was saved: old body, old dragon.
        character.setRace("demon");
        V090Data data = V090Data.get(player);
        data.bodySwapId = "";
        V090Data.save(player, data);
        // The new dragon takes the first dragon's UUID and the first dragon is removed, so the
        // ledger sees the same dragon id.
        SuperShenronEntity reloaded = summon("");
        reloaded.m_20084_(dragon.m_20148_());
        dragon.m_146870_();

        // Recovery must find the journal entry and set the race back to saiyan even though the
        // player data has no transaction.
        BodySwapLedger.recoverWorld(player.f_8924_);
        assertEquals("saiyan", character.getRaceName());
        // A wish chosen on the reloaded dragon ends up granted, but the waifu message must never
        // appear, since the dragon is already spent.
        DeepSpaceNetwork.chooseSuperShenronWish(reloaded.m_19879_(), 3);
        List<String> shown = GameSession.play("/noea help");
        assertTrue(reloaded.hasGrantedWish());
        assertFalse(shown.contains("message.noeabosses.super_shenron.wish.waifu_granted"), shown.toString());
    }

    @Test
    void nothingIsSpentWhenTheJournalCannotBeWritten() throws Exception {
        character.setRace("demon");
        ItemStack paid = summoningItem();
        SuperShenronEntity dragon = summon(TOKEN);
        // A directory placed at the journal's temp file path blocks the write, so the commit must
        // throw IOException.
        Path blocked = player.f_8924_.m_129843_(LevelResource.f_78182_).resolve("data")
                .resolve("noeabosses_body_swaps.dat.tmp");
        Files.createDirectories(blocked.resolve("in-the-way"));
        try {
            assertThrows(IOException.class, () -> BodySwapLedger.commit(player, null, dragon, saiyanBody()));
        } finally {
            // The inner directory goes first because Files.delete fails on a non-empty directory.
            Files.delete(blocked.resolve("in-the-way"));
            Files.delete(blocked);
        }
        // After the failed write the race, the dragon, the ledger and the item count are all
        // unchanged.
        assertEquals("demon", character.getRaceName());
        assertFalse(dragon.hasGrantedWish());
        assertFalse(BodySwapLedger.spent(player.f_8924_, dragon.m_20148_()));
        assertEquals(1, paid.m_41613_());
    }
}
