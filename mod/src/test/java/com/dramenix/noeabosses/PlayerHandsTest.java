/*
 * Drives the client's input through GameSession.play lines starting with "!" (keys, clicks,
 * typing, looking, sneaking, interacting, attacking, breaking, placing, using) and checks both the
 * shown lines and server state. Every test starts near 3000, 64, 3000 with screens settled and the
 * player's spot and inventory saved. Teardown closes any screen, dismounts the player, kills
 * non-player entities within 30 blocks and puts the inventory and spot back. The coordinates
 * inside tests are chosen near that start point.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dramenix.noeabosses.client.NoeaBossConfigScreen;
import com.dramenix.noeabosses.entity.NoeaEncounterEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The player's hands in the console: keys, screen buttons and fields, looking at, right-clicking and attacking entities, using items. */
class PlayerHandsTest {
    /**
     * Spot and inventory snapshot taken in setUp and restored in tearDown, so tests may move the
     * player and change held items freely.
     */
    private GameSession.Spot home;
    private List<ItemStack> inventory;

    private static ServerPlayer player() {
        return GameSession.get().player();
    }

    @BeforeEach
    void setUp() {
        Screens.settle();
        home = GameSession.Spot.ofPlayer();
        inventory = HeldItem.remember();
        GameSession.play("/tp @s 3000 64 3000");
    }

    @AfterEach
    void tearDown() {
        ScreenInput.close();
        // Dismounts the player in case a test left it seated on a pod, before the spot is
        // restored.
        player().m_8127_();
        // Clears every summoned zombie, Noea or pod left near the test area; players are excluded
        // by the type filter.
        GameSession.play("/kill @e[distance=..30,type=!player]");
        HeldItem.restore(inventory);
        home.put();
        GameSession.play("");
    }

    @Test
    void theMapKeyOpensTheAtlasItsButtonClosesItAndEscapePauses() {
        // The first shown line is the screen header, with the screen's class name and title.
        assertTrue(GameSession.play("!key M").get(0).startsWith("[screen] GalaxyMapScreen: Noea Galaxy Atlas"));
        // Clicking Close yields exactly one line, so no other screen replaces the atlas.
        assertEquals(List.of("[screen closed]"), GameSession.play("!click Close"));
        GameSession.play("!key ESCAPE");
        // The first Escape opens the pause screen over the world, and the second closes it and
        // leaves no screen.
        assertInstanceOf(PauseScreen.class, ScreenInput.screen());
        GameSession.play("!key ESCAPE");
        assertNull(ScreenInput.screen());
    }

    /** The forward key held walks the player ahead at the game's walking speed, some four blocks a second, until a wall stops it. */
    @Test
    void theForwardKeyHeldWalksThePlayerUntilAWallStopsIt() {
        ServerLevel level = player().m_284548_();
        // The wall is two stone blocks high at z 3006, so the player's body cannot pass over it.
        BlockPos wall = new BlockPos(3000, 64, 3006);
        // Yaw 0 faces +z, straight at the wall six blocks ahead of the block centre.
        GameSession.play("/tp @s 3000.5 64 3000.5 0 0");
        level.m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(wall.m_7494_(), Blocks.f_50069_.m_49966_(), 3);
        try {
            GameSession.play("!keydown W");
            // After one line with W held, the player has gone about four blocks, from 3000.5 to
            // around 3004.5.
            assertEquals(3004.5D, player().m_20189_(), 0.5D);
            GameSession.play("");
            // The wall face is at z 3006 and the player is 0.6 wide, so the player stops near 3006
            // - 0.3 = 3005.7, within 0.11 of 3005.6.
            assertEquals(3005.6D, player().m_20189_(), 0.11D);
            assertEquals(player().m_20189_(), GameSession.get().minecraft().f_91074_.m_20189_());
        } finally {
            // Releases the key and turns both wall blocks back to air even when a check fails, so
            // later tests find open ground.
            GameSession.play("!keyup W");
            level.m_7731_(wall, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(wall.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void sneakingOnNoeaOpensItsConfigurationWhichRefusesAnEmptyField() {
        GameSession.play("/summon noeabosses:noea ~3 ~ ~");
        assertTrue(GameSession.play("!look noeabosses:noea").get(0).startsWith("[looking at] entity.noeabosses.noea"));
        // Sneaking before the interaction opens Noea's configuration screen.
        GameSession.play("!sneak");
        GameSession.play("!interact");
        assertInstanceOf(NoeaBossConfigScreen.class, ScreenInput.screen());
        GameSession.play("!type Power Level:");
        // The Power Level field is left empty, so Apply is refused and the screen stays open.
        GameSession.play("!click Apply");
        assertInstanceOf(NoeaBossConfigScreen.class, ScreenInput.screen());
        GameSession.play("!type Power Level: 5000");
        List<String> shown = GameSession.play("!click Apply");
        // The saved line shows the new power grouped as 5,000 next to the two other configured
        // values.
        assertTrue(shown.contains("dialogue.noeabosses.noea.configure_saved 5,000, 160, 12,000"), shown.toString());
        assertNull(ScreenInput.screen());
        // A second sneak toggles back, and its only output is "[standing]".
        assertEquals(List.of("[standing]"), GameSession.play("!sneak"));
        // Searches a box grown 200 blocks around the player for the summoned Noea to read its
        // stored power.
        NoeaEncounterEntity noea = (NoeaEncounterEntity) player().m_284548_().m_6249_(player(), player().m_20191_().m_82400_(200.0D),
                entity -> entity instanceof NoeaEncounterEntity).get(0);
        assertEquals(5000, noea.getConfiguredPower());
        noea.m_146870_();
    }

    @Test
    void aZombieAttackedOftenEnoughDies() {
        GameSession.play("/summon zombie ~2 ~ ~");
        GameSession.play("!look zombie");
        // The first entity within 10 blocks is the zombie, since setUp moved the player to an
        // empty spot.
        Entity zombie = player().m_284548_().m_6249_(player(), player().m_20191_().m_82400_(10.0D), entity -> true).get(0);
        // No gravity and zero velocity keep the zombie in reach, so knockback cannot carry it away
        // between attacks.
        zombie.m_20242_(true);
        zombie.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        int experience = player().f_36079_;
        List<String> shown = new ArrayList<>();
        // Attacks at most 40 times and stops as soon as the zombie is dead.
        for (int hit = 0; hit < 40 && zombie.m_6084_(); hit++) shown.addAll(GameSession.play("!attack"));
        assertFalse(zombie.m_6084_(), shown.toString());
        // A zombie kill gives 5 experience, so the total goes up by exactly 5.
        assertEquals(experience + 5, player().f_36079_, "the kill's experience goes to the player");
    }

    @Test
    void theGroundBreaksAndTakesABlockButCapsuleCorpKeepsItsOwn() {
        ServerLevel level = player().m_284548_();
        BlockPos ground = new BlockPos(3000, 63, 3001);
        GameSession.play("/tp @s 3000 64 3000 0 0");
        CapsuleCorpSavedData capsuleCorp = CapsuleCorpSavedData.get(level);
        // Capsule Corp's position, built flag and both UUIDs are saved so the finally block can
        // put the level's record back as it was.
        BlockPos before = capsuleCorp.getPosition();
        boolean built = capsuleCorp.isBuilt();
        UUID bulma = capsuleCorp.getBulmaUuid();
        UUID designer = capsuleCorp.getFormDesignerUuid();
        // Capsule Corp's upkeep (every 200 ticks) would bring its Bulma, of whom a level holds one: it stays out of this line.
        while (level.m_46467_() % 200L >= 170L) GameSession.play("");
        try {
            capsuleCorp.clearPlacement();
            // Marking Capsule Corp as built at the player's spot puts the ground block in front
            // under it, so breaking it is refused.
            capsuleCorp.markBuilt(new BlockPos(3000, 64, 3000));
            assertEquals(List.of("[hands] the block at 3000, 63, 3001 stays"), GameSession.play("!break"));
        } finally {
            capsuleCorp.clearPlacement();
            // Puts the record back: built if it had been built, only scheduled if it had a
            // position but was not built, and left clear if it had none.
            if (before != null && built) capsuleCorp.markBuilt(before);
            else if (before != null) capsuleCorp.schedule(before);
            capsuleCorp.setBulmaUuid(bulma);
            capsuleCorp.setFormDesignerUuid(designer);
        }
        // Once Capsule Corp is moved away, breaking shows nothing and the ground block becomes
        // air.
        assertEquals(List.of(), GameSession.play("!break"));
        assertTrue(level.m_8055_(ground).m_60795_());
        HeldItem.giveAndHold("noeabosses:fusion_machine", FusionExpertContent.FUSION_MACHINE_ITEM.get());
        GameSession.play("!place");
        // Placing the held fusion machine fills the hole that was just broken.
        assertEquals(FusionExpertContent.FUSION_MACHINE.get(), level.m_8055_(ground).m_60734_());
    }

    @Test
    void aSpacePodUsedOnTheGroundStandsThereAndIsBoarded() {
        GameSession.play("/tp @s 3010 64 3000 0 0");
        HeldItem.giveAndHold("dragonminez:nave_saiyan", MainItems.NAVE_SAIYAN_ITEM.get());
        GameSession.play("!useon");
        // The pod is looked for in the one block in front of the player, where using the item on
        // the ground puts it.
        List<SpacePodEntity> pods = player().m_284548_().m_45976_(SpacePodEntity.class, new AABB(new BlockPos(3010, 64, 3001)));
        assertEquals(1, pods.size());
        // Placing the pod uses up the item, so the main hand is empty.
        assertTrue(player().m_21205_().m_41619_());
        ScreenInput.interact(pods.get(0));
        assertEquals(pods.get(0), player().m_20202_());
        GameSession.play("!sneak");
        // The two sneak lines end with the player off the pod.
        GameSession.play("!sneak");
        assertNull(player().m_20202_());
        // The rider is set down more than a block from the pod rather than inside it.
        assertTrue(player().m_20182_().m_82554_(pods.get(0).m_20182_()) > 1.0D, "the rider gets off beside the pod");
        assertTrue(GameSession.play("!key F9").get(0).startsWith("[screen] CharacterStatsScreen"));
    }

    @Test
    void travellingToDeepSpaceSeatedLeavesThePodBehind() {
        GameSession.play("/tp @s 3020 64 3000 0 0");
        HeldItem.giveAndHold("dragonminez:nave_saiyan", MainItems.NAVE_SAIYAN_ITEM.get());
        GameSession.play("!useon");
        SpacePodEntity pod = player().m_284548_().m_45976_(SpacePodEntity.class, new AABB(new BlockPos(3020, 64, 3001))).get(0);
        ScreenInput.interact(pod);
        // The player travels while seated; on arrival in SPACE it has no vehicle, and the pod
        // stays in the overworld.
        GameSession.toDeepSpace();
        assertEquals(DeepSpaceTravel.SPACE, player().m_9236_().m_46472_());
        assertNull(player().m_20202_());
        assertEquals(Level.f_46428_, pod.m_9236_().m_46472_());
        pod.m_146870_();
    }

    @Test
    void heartMedicineTakenOverItsTicksCuresHeartDisease() {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player()).orElse(null);
        // The created-character flag is forced on for the test and restored in finally.
        boolean created = stats.getStatus().isHasCreatedCharacter();
        stats.getStatus().setHasCreatedCharacter(true);
        try {
            GameSession.play("/noea traits heart set @s true");
            HeldItem.giveAndHold("dragonminez:heart_medicine", MainItems.HEART_MEDICINE.get());
            // The first use only starts using the medicine, so the cure line is not shown yet and
            // the player is still using the item.
            assertFalse(GameSession.play("!use").contains("Your heart disease has been cured."));
            assertTrue(player().m_6117_());
            // The next line finishes the use, the cure is shown, the medicine is used up and the
            // Heart flag in the profile is cleared.
            assertTrue(GameSession.play("").contains("Your heart disease has been cured."));
            assertTrue(player().m_21205_().m_41619_());
            assertFalse(SaiyanAwakeningService.profile(player(), stats).m_128471_("Heart"));
        } finally {
            GameSession.play("/noea traits heart set @s false");
            stats.getStatus().setHasCreatedCharacter(created);
            // Sends the restored stats to the client so the next test starts from matching client
            // data.
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player()), player());
        }
    }

    @Test
    void aSpacePodUsedInDeepSpaceIsBoarded() {
        GameSession.play("/noeaspace travel");
        assertTrue(HeldItem.giveAndHold("dragonminez:nave_saiyan", MainItems.NAVE_SAIYAN_ITEM.get()).get(0).startsWith("[holding] 1 item.dragonminez.nave_saiyan"));
        // Using the pod item in deep space seats the player in a pod straight away instead of
        // placing it on a block.
        GameSession.play("!use");
        Entity pod = player().m_20202_();
        assertInstanceOf(SpacePodEntity.class, pod);
        GameSession.play("");
        // After another line the player is still seated and within a block of the pod's height.
        assertEquals(pod, player().m_20202_());
        assertEquals(player().m_20186_(), pod.m_20186_(), 1.0D);
    }
}
