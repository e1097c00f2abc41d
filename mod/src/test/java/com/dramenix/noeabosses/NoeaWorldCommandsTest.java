/*
 * Drives the world-level /noea subcommands through GameSession.play: tournament bracket and
 * locate, Capsule Corp locate, the off-world inventory switch, and the rare trait switches and
 * per-player flags. Each test reads the saved data it will change, such as site position, built
 * flag, announcer, Bulma and designer UUIDs, the protection switch, a trait's world switch, and
 * the player's race and character-created flag. It puts that data back in a finally block, because
 * the server and its saved data are shared by every test. Site tests call skipUpkeep before
 * marking a pretend site built. The inventory tests use dieOnNamekAndRespawn to kill and respawn a
 * second, throwaway player on Namek.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.util.MutantManager;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /noea tournament, capsule_corp, travel_safety and traits: what the world holds and its switches. */
class NoeaWorldCommandsTest {
    @BeforeEach
    void settle() {
        Screens.settle();
    }

    private static ServerPlayer player() {
        return GameSession.get().player();
    }

    private static MinecraftServer server() {
        return GameSession.get().server();
    }

    @Test
    void bracketNeedsTheAnnouncerOfABuiltArenaAndThenOpens() {
        ServerPlayer player = player();
        ServerLevel level = server().m_129783_();
        TournamentSavedData data = TournamentSavedData.get(level);
        BlockPos before = data.getPosition();
        boolean built = data.isBuilt();
        double x = player.m_20185_();
        double y = player.m_20186_();
        double z = player.m_20189_();
        // Only an unbuilt arena is cleared here; a built one keeps its position, and markBuilt
        // below is skipped.
        if (!built) data.clearPlacement();
        // With no placement and no announcer beside the player, the bracket is refused.
        assertEquals(List.of("Speak to the World Tournament announcer to create a bracket."), GameSession.play("/noea tournament bracket"));
        // Only one announcer may stand in a level: an arena built earlier brings its own.
        Entity announcer = CanonicalNpcLifecycleEvents.loadedOwner(level, "announcer");
        // An announcer spawned here is discarded in the finally; one that already stood in the
        // level is left alone.
        boolean ours = announcer == null;
        if (ours) {
            announcer = EntityType.f_20529_.m_20615_(level);
            // This tag marks the entity as the tournament announcer, placed two blocks along x
            // from the player.
            announcer.m_20049_("noeabosses.tournament_announcer");
            announcer.m_6034_(x + 2.0, y, z);
            level.m_7967_(announcer);
        }
        try {
            // Waits out the upkeep before the pretend site is marked built at the player's feet.
            skipUpkeep();
            if (!built) data.markBuilt(player.m_20183_());
            // With the player two blocks past the announcer along x, the bracket command opens its
            // screen.
            player.m_6027_(announcer.m_20185_() + 2.0, announcer.m_20186_(), announcer.m_20189_());
            List<String> shown = GameSession.play("/noea tournament bracket");
            assertTrue(shown.stream().anyMatch(line -> line.startsWith("[screen] TournamentBracketScreen")), shown.toString());
        } finally {
            player.m_6027_(x, y, z);
            if (ours) announcer.m_146870_();
            // restore clears the placement again; with before null it stays cleared, and the
            // announcer UUID is set to null.
            if (!built) restore(data, before, false, null);
            Screens.settle();
        }
    }

    @Test
    void tournamentLocateTellsTheSiteSearch() {
        TournamentSavedData data = TournamentSavedData.get(server().m_129783_());
        BlockPos before = data.getPosition();
        boolean built = data.isBuilt();
        // restore puts back the position, built flag and announcer UUID read here.
        UUID announcer = data.getAnnouncerUuid();
        try {
            data.clearPlacement();
            assertEquals(List.of("The World Tournament has not spawned yet."), GameSession.play("/noea tournament locate"));
            // A site that is scheduled but not built is reported as a search near its position.
            data.schedule(new BlockPos(4000, 0, 4000));
            assertEquals(List.of("World Tournament site search near 4000, 0, 4000"), GameSession.play("/noea tournament locate"));
        } finally {
            restore(data, before, built, announcer);
        }
    }

    @Test
    void capsuleCorpLocateTellsWhereItStands() {
        CapsuleCorpSavedData data = CapsuleCorpSavedData.get(server().m_129783_());
        BlockPos before = data.getPosition();
        boolean built = data.isBuilt();
        UUID bulma = data.getBulmaUuid();
        UUID designer = data.getFormDesignerUuid();
        try {
            data.clearPlacement();
            assertEquals(List.of("Capsule Corp has not spawned yet."), GameSession.play("/noea capsule_corp locate"));
            // skipUpkeep plays commands while the level clock mod 200 is 170 or more. At tick 385,
            // 385 % 200 = 185, so it plays until the clock passes 400 and the remainder drops
            // below 170.
            skipUpkeep();
            // A built site is reported with its exact position.
            data.markBuilt(new BlockPos(-4000, 65, 4000));
            assertEquals(List.of("Capsule Corp at -4000, 65, 4000"), GameSession.play("/noea capsule_corp locate"));
        } finally {
            // Follows the same rule as restore, then puts back the Bulma and designer UUIDs.
            data.clearPlacement();
            if (before != null && built) data.markBuilt(before);
            else if (before != null) data.schedule(before);
            data.setBulmaUuid(bulma);
            data.setFormDesignerUuid(designer);
        }
    }

    /** Lets the clock pass the 200-tick upkeep, which would furnish a pretend site with its people and blocks. */
    private static void skipUpkeep() {
        while (server().m_129783_().m_46467_() % 200L >= 170L) GameSession.play("/noea credits");
    }

    /**
     * Clears the placement, then marks the site built at before if it was built, or schedules it
     * if it was only scheduled; a null before leaves it cleared. The announcer UUID is set last.
     */
    private static void restore(TournamentSavedData data, BlockPos before, boolean built, UUID announcer) {
        data.clearPlacement();
        if (before != null && built) data.markBuilt(before);
        else if (before != null) data.schedule(before);
        data.setAnnouncerUuid(announcer);
    }

    @Test
    void travelSafetyIsReportedToAllAndSwitchedByOperators() {
        boolean before = TravelSafetyService.isOffWorldInventoryEnabled(server());
        try {
            // Turning protection off answers that the keepInventory gamerule was left unchanged.
            assertEquals(List.of("Off-world inventory protection is now OFF. Minecraft's keepInventory gamerule was not changed."),
                    GameSession.play("/noea travel_safety offworld_inventory off"));
            assertFalse(TravelSafetySavedData.get(server().m_129783_()).offWorldInventory());
            List<String> report = GameSession.play("/noea travel_safety");
            assertEquals("Noea off-world inventory protection is OFF. This is independent of Minecraft's keepInventory gamerule.", report.get(0));
            // The report is two lines, and the first states the switch and its independence from
            // keepInventory.
            assertEquals(2, report.size());
            GameSession.play("/noea travel_safety offworld_inventory on");
            assertTrue(TravelSafetyService.isOffWorldInventoryEnabled(server()));
        } finally {
            TravelSafetyService.setOffWorldInventoryEnabled(server(), before);
        }
    }

    @Test
    void protectionKeepsTheInventoryOfAPlayerWhoDiesOnNamekAndOffLetsItDrop() {
        boolean before = TravelSafetyService.isOffWorldInventoryEnabled(server());
        try {
            GameSession.play("/noea travel_safety offworld_inventory on");
            // With protection on, the ingot survives death on Namek and the player is told the
            // inventory was restored.
            ServerPlayer revived = dieOnNamekAndRespawn(false);
            assertTrue(revived.m_150109_().m_36063_(new ItemStack(Items.f_42416_)));
            assertTrue(revived.takeMessages().stream().anyMatch(message -> message.message().getString()
                    .startsWith("message.noeabosses.travel_safety.inventory_restored")));
            GameSession.play("/noea travel_safety offworld_inventory off");
            // With protection off, the ingot is gone after respawn.
            assertFalse(dieOnNamekAndRespawn(false).m_150109_().m_36063_(new ItemStack(Items.f_42416_)));
        } finally {
            TravelSafetyService.setOffWorldInventoryEnabled(server(), before);
        }
    }

    @Test
    void aPlayerWhoLeavesOnTheDeathScreenOnNamekGetsTheInventoryBackOnRespawn() {
        boolean before = TravelSafetyService.isOffWorldInventoryEnabled(server());
        try {
            GameSession.play("/noea travel_safety offworld_inventory on");
            // Leaving on the death screen and joining again still restores the inventory at
            // respawn.
            assertTrue(dieOnNamekAndRespawn(true).m_150109_().m_36063_(new ItemStack(Items.f_42416_)));
        } finally {
            TravelSafetyService.setOffWorldInventoryEnabled(server(), before);
        }
    }

    /** A second player carrying an iron ingot dies on Namek (and, if reconnecting, leaves on the death screen and joins again) and respawns; gives the new body, already gone from the server. */
    private static ServerPlayer dieOnNamekAndRespawn(boolean reconnecting) {
        ServerLevel namek = server().m_129880_(DeepSpaceTravel.NAMEK);
        // The UUID is derived from "OfflinePlayer:Traveller" the way offline-mode servers derive
        // one from a name, so this player is distinct from the tester.
        ServerPlayer traveller = new ServerPlayer(server(), namek,
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Traveller".getBytes(StandardCharsets.UTF_8)), "Traveller"));
        traveller.m_6034_(0.5, 100.0, 0.5);
        // Adds the traveller to the player list with no connection, gives it the ingot and kills
        // it at zero health.
        server().m_6846_().m_11261_(null, traveller);
        traveller.m_150109_().m_36054_(new ItemStack(Items.f_42416_));
        traveller.m_21153_(0.0F);
        traveller.m_6667_(traveller.m_269291_().m_269341_());
        if (reconnecting) {
            // Removes the dead traveller and joins a fresh body with the same profile. The dead
            // player's saved tag is loaded into it and the login event is posted.
            server().m_6846_().m_11286_(traveller);
            ServerPlayer back = new ServerPlayer(server(), namek, traveller.m_36316_());
            server().m_6846_().m_11261_(null, back);
            back.m_20258_(traveller.m_20240_(new CompoundTag()));
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(back));
            traveller = back;
        }
        // Respawns through the player list; the new body is then dropped from the list and
        // discarded, so the caller only reads its inventory and messages.
        ServerPlayer revived = server().m_6846_().m_11236_(traveller, false);
        server().m_6846_().m_11314_().remove(revived);
        revived.m_146870_();
        // Discards every item entity on Namek, so an ingot dropped with protection off does not
        // linger for later calls.
        for (Entity entity : namek.m_8583_()) {
            if (entity instanceof ItemEntity item) item.m_146870_();
        }
        return revived;
    }

    @Test
    void aTraitIsSwitchedForTheWorldAndReported() {
        RareTraitsSavedData world = RareTraitsSavedData.get(server());
        boolean before = world.enabled("heart");
        try {
            // Disabling a trait for the world keeps saved unlocks and birth rolls.
            assertEquals(List.of("heart is disabled for this world. Saved unlocks and birth rolls are preserved."), GameSession.play("/noea traits heart off"));
            assertFalse(world.enabled("heart"));
            // The bare trait command reports the trait's world switch.
            assertEquals(List.of("heart: off"), GameSession.play("/noea traits heart"));
            GameSession.play("/noea traits heart on");
            assertTrue(world.enabled("heart"));
        } finally {
            world.enabled("heart", before);
        }
    }

    @Test
    void aTraitIsSetOnlyOnACreatedCharacterAndMythicOnlyOnASaiyan() {
        ServerPlayer player = player();
        StatsData stats = BodySwapService.stats(player);
        RareTraitsSavedData world = RareTraitsSavedData.get(server());
        String race = stats.getCharacter().getRace();
        boolean created = stats.getStatus().isHasCreatedCharacter();
        String name = player.m_36316_().getName();
        try {
            stats.getStatus().setHasCreatedCharacter(false);
            // With no created character the set is refused, and the profile's Heart flag stays
            // false.
            assertEquals(List.of("Trait assignment requires a created character: " + name), GameSession.play("/noea traits heart set " + name + " true"));
            assertFalse(world.profile(player.m_20148_()).m_128471_("Heart"));

            stats.getStatus().setHasCreatedCharacter(true);
            // Once the character is created, the set reaches one player and writes Heart true into
            // the profile.
            assertEquals(List.of("heart set to true for 1 player(s)."), GameSession.play("/noea traits heart set " + name + " true"));
            assertTrue(world.profile(player.m_20148_()).m_128471_("Heart"));

            stats.getCharacter().setRace("human");
            // A human is refused the mythic trait. As a Saiyan the set makes the player the mythic
            // owner, and release leaves no owner.
            assertEquals(List.of("The mythical Saiyan trait requires a Saiyan character: " + name), GameSession.play("/noea traits mythic set " + name + " true"));
            stats.getCharacter().setRace("saiyan");
            GameSession.play("/noea traits mythic set " + name + " true");
            assertTrue(world.ownsMythic(player.m_20148_()));
            GameSession.play("/noea traits mythic release");
            assertEquals(null, world.mythicOwner());
        } finally {
            // Removes the Heart key and restores race and created flag; the heart world switch was
            // left on here.
            world.profile(player.m_20148_()).m_128473_("Heart");
            stats.getCharacter().setRace(race);
            stats.getStatus().setHasCreatedCharacter(created);
        }
    }

    @Test
    void aMutantFlagSetWhileTheWorldSwitchIsOffIsGrantedWhenItTurnsOn() {
        ServerPlayer player = player();
        StatsData stats = BodySwapService.stats(player);
        RareTraitsSavedData world = RareTraitsSavedData.get(server());
        String race = stats.getCharacter().getRace();
        boolean created = stats.getStatus().isHasCreatedCharacter();
        boolean before = world.enabled("mutant");
        String name = player.m_36316_().getName();
        try {
            stats.getCharacter().setRace("saiyan");
            stats.getStatus().setHasCreatedCharacter(true);
            GameSession.play("/noea traits mutant off");
            GameSession.play("/noea traits mutant set " + name + " true");
            // With the world switch off, the flag is saved in the profile, but MutantManager does
            // not report a mutant.
            assertTrue(world.profile(player.m_20148_()).m_128471_("Mutant"));
            assertFalse(MutantManager.isMutant(stats));
            GameSession.play("/noea traits mutant on");
            // Turning the switch on grants mutant status from the saved flag, and setting the flag
            // false removes it again.
            assertTrue(MutantManager.isMutant(stats));
            GameSession.play("/noea traits mutant set " + name + " false");
            assertFalse(MutantManager.isMutant(stats));
        } finally {
            // Removes the Mutant key and puts back the world switch, race and created flag.
            world.profile(player.m_20148_()).m_128473_("Mutant");
            world.enabled("mutant", before);
            stats.getCharacter().setRace(race);
            stats.getStatus().setHasCreatedCharacter(created);
        }
    }
}
