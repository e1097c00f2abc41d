/*
 * Plays two technique paths through the real key bindings and screens. One teaches Candy Beam and
 * fires it at a half-health zombie; the other blasts a planet in deep space, tapped and then held.
 * Each instance snapshots the player's stats, place and inventory when it is built. restore puts
 * all three back after removing the spawned zombies and planets and the masters outside the Other
 * World. Both tests change race or stats on the shared session player, so they depend on that
 * reset.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** DragonMineZ's techniques as a player uses them: a technique learnt from a master, equipped in the techniques menu, selected by its slot key and fired by the ki attack key, tapped or held to charge. */
class KiTechniquesTest {
    private final ServerPlayer player = GameSession.get().player();
    private final StatsData stats = BodySwapService.stats(player);
    private final CompoundTag before = stats.save();
    private final GameSession.Spot home = GameSession.Spot.ofPlayer();
    /**
     * The inventory is written into a fresh list tag when the instance is built and read back into
     * the player in restore.
     */
    private final ListTag inventory = player.m_150109_().m_36026_(new ListTag());

    @AfterEach
    void restore() {
        ScreenInput.close();
        // Every loaded level is walked. In the condition below, && binds tighter than ||, so the
        // Other World exemption applies only to masters, while every zombie and planet is removed
        // wherever it is.
        for (ServerLevel level : GameSession.get().server().m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                // The masters DragonMineZ placed in the Other World stay.
                if (entity instanceof Zombie || entity instanceof MastersEntity && !level.m_46472_().equals(HellService.OTHER_WORLD)
                        || entity instanceof DeepSpacePlanetEntity) entity.m_146870_();
            }
        }
        player.m_150109_().m_36035_(inventory);
        stats.load(before);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        home.put();
        GameSession.play("");
    }

    @Test
    void aMajinLearnsCandyBeamFromMrPopoEquipsItAndTurnsAWeakenedZombieIntoCandy() {
        stats.getCharacter().setRace("majin");
        stats.getStats().setKiPower(1_000);
        // Exactly the Candy Beam cost in training points, so learning it from Popo is affordable
        // with nothing to spare.
        stats.getResources().setTrainingPoints(CandyBeamPolicy.TP_COST);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        MastersEntity popo = MainEntities.MASTER_POPO.get().m_20615_(player.m_284548_());
        popo.setMasterName("popo");
        popo.m_6034_(player.m_20185_() - 2, player.m_20186_(), player.m_20189_());
        player.m_284548_().m_7967_(popo);
        ScreenInput.interact(popo);
        // The skill is learnt in Popo's skills dialogue, then the techniques menu puts Candy Beam
        // into slot 2, the slot that key 2 selects below.
        ScreenInput.click("gui.dragonminez.dialogue.skills");
        ScreenInput.click("skill.dragonminez.candy_beam");
        ScreenInput.close();
        ScreenInput.press(KeyBinds.MENU);
        ScreenInput.click("gui.dragonminez.techniques");
        ScreenInput.click("gui.dragonminez.techniques.slot 2");
        ScreenInput.click("Candy Beam");
        ScreenInput.close();

        GameSession.play("/summon zombie ~4 ~ ~");
        Zombie zombie = player.m_284548_().m_45976_(Zombie.class, player.m_20191_().m_82400_(10.0)).get(0);
        // The zombie is brought to half of the value m_21233_ returns before the beam, matching
        // the weakened target the test name calls for.
        zombie.m_21153_(zombie.m_21233_() / 2.0F);
        // Pressing and releasing 2 selects slot 2, and looking at the zombie aims the blast that
        // the ki blast key then fires.
        GameSession.play("!keydown 2");
        GameSession.play("!keyup 2");
        GameSession.play("!look zombie");
        List<String> shown = new ArrayList<>(ScreenInput.press(KeyBinds.KI_BLAST));
        // Three more plays give the beam time to reach the zombie and report the candy message.
        for (int line = 0; line < 3; line++) shown.addAll(GameSession.play(""));
        assertTrue(shown.stream().anyMatch(line -> line.contains("message.noeabosses.candy.created")), shown.toString());
        assertFalse(zombie.m_6084_());
    }

    @Test
    void aTappedBlastNeedsOverchargeToBreakAPlanetAndAHeldOneDestroysIt() {
        stats.getStats().setStrength(50_000);
        GameSession.toDeepSpace();
        // These three calls put the player in the same state on every run before the planet
        // spawns.
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        player.m_20256_(Vec3.f_82478_);
        GameSession.play("/noeaspace spawn_planet 1 0");
        List<String> tapped = new ArrayList<>(ScreenInput.press(KeyBinds.KI_BLAST));
        tapped.addAll(GameSession.play(""));
        // A tapped blast leaves the planet standing and reports that an overcharge of 100 is
        // required.
        assertTrue(tapped.stream().anyMatch(line -> line.contains("message.noeabosses.planet.requires_overcharge 100")), tapped.toString());

        // keydown and keyup with the ki blast key's code hold the key across a play; while it is
        // held, the technique must be both charging and charge-active.
        GameSession.play("!keydown " + KeyBinds.KI_BLAST.m_90860_());
        assertTrue(stats.getTechniques().isTechniqueCharging() && stats.getTechniques().isTechniqueChargeActive());
        List<String> held = new ArrayList<>(GameSession.play("!keyup " + KeyBinds.KI_BLAST.m_90860_()));
        held.addAll(GameSession.play(""));
        assertTrue(held.stream().anyMatch(line -> line.contains("message.noeabosses.planet.destroyed")), held.toString());
        // After the release the charge is spent, so the charge-active flag is off again.
        assertFalse(stats.getTechniques().isTechniqueChargeActive());
    }
}
