/*
 * Each test sets a race on the shared server player and arranges health, energy, stamina or
 * V090Data fields. It then hits spawned zombies, or is hit by one, and checks what the passive
 * did. remember copies every value the tests change. restore writes those values back, syncs both
 * V090Data and DragonMineZ stats to the client, and refills through a test command. Every zombie
 * is kept in spawned, so restore removes them even after a failed assertion.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.DeepSpaceKeyMappings;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

/** Race passives as the player meets them in melee: the Demon's leech, the Sphinxian's Pounce Poise, the Glind's Evil Eye power and the Majin's absorption. */
class RacePassivesTest {
    /**
     * zombie() adds each zombie it makes here, so that restore can remove all of them.
     */
    private final List<Zombie> spawned = new ArrayList<>();
    private ServerPlayer player;
    private StatsData stats;
    private String race;
    private boolean created;
    private float health;
    private V090Data before;

    @BeforeEach
    void remember() {
        player = GameSession.get().player();
        stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        race = stats.getCharacter().getRace();
        created = stats.getStatus().isHasCreatedCharacter();
        health = player.m_21223_();
        // The value is written to a tag and read back, which gives an independent copy that the
        // tests' edits to the live data cannot alter.
        before = V090Data.fromTag(V090Data.get(player).toTag(true));
        player.m_20256_(Vec3.f_82478_);
    }

    @AfterEach
    void restore() {
        spawned.forEach(Zombie::m_146870_);
        stats.getCharacter().setRace(race);
        stats.getStatus().setHasCreatedCharacter(created);
        player.m_21153_(health);
        V090Data.save(player, before);
        V090Network.sync(player, before);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        GameSession.play("/noea test refill");
    }

    /**
     * Each new zombie is offset along the first axis by 2 plus spawned.size(), so zombies made in
     * one test do not share a spot. The argument sets how close to dead the zombie starts.
     */
    private Zombie zombie(float health) {
        Zombie zombie = EntityType.f_20501_.m_20615_(player.m_284548_());
        zombie.m_7678_(player.m_20185_() + 2.0 + spawned.size(), player.m_20186_(), player.m_20189_() + 2.0, 0.0F, 0.0F);
        // Asserting the add result makes a refused spawn fail here, not later in a confusing
        // health check.
        assertTrue(player.m_284548_().m_7967_(zombie));
        zombie.m_21153_(health);
        spawned.add(zombie);
        return zombie;
    }

    /**
     * Returns the zombie's health drop across one player attack. For example, 20 before the hit
     * and 14 after it gives 6.
     */
    private float lossFromHit(Zombie zombie) {
        float before = zombie.m_21223_();
        player.m_5706_(zombie);
        return before - zombie.m_21223_();
    }

    @Test
    void aDemonHitThatLeavesAFoeLowLeechesHealthOnceUntilTheCooldownEnds() {
        stats.getCharacter().setRace("demon");
        stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
        player.m_21153_(player.m_21233_() / 2.0F);
        float wounded = player.m_21223_();

        // A zombie at 19 is still healthy after one hit, so neither the player's health nor their
        // energy may change.
        lossFromHit(zombie(19.0F));
        assertEquals(wounded, player.m_21223_(), "a foe left healthy feeds nothing");
        assertEquals(stats.getMaxEnergy(), stats.getResources().getCurrentEnergy());

        // At 5 the hit leaves the foe low, so the player heals, energy is spent and the cooldown
        // starts.
        lossFromHit(zombie(5.0F));
        assertTrue(player.m_21223_() > wounded);
        assertTrue(stats.getResources().getCurrentEnergy() < stats.getMaxEnergy());
        long now = player.f_8924_.m_129783_().m_46467_();
        // The cooldown end must equal the game time read now plus the configured ticks, so no tick
        // may pass between the hit and this read.
        assertEquals(now + V090Config.DEMON_PASSIVE_COOLDOWN_TICKS.get(), V090Data.getOrMigrate(player).demonPassiveCooldownEnd);

        float healed = player.m_21223_();
        // A third low foe inside the cooldown window must not heal the player.
        lossFromHit(zombie(5.0F));
        assertEquals(healed, player.m_21223_(), "no leech while cooling down");
    }

    /**
     * Sends /noea help seven times so that enough game time passes for the poise to ready.
     */
    private void waitForPoise() {
        for (int line = 0; line < 7; line++) GameSession.play("/noea help");
    }

    @Test
    void aReadiedSphinxianPounceHitsHarderRestoresStaminaAndIsSpentOrLostToDamage() {
        stats.getCharacter().setRace("sphinxian");
        stats.getStatus().setHasCreatedCharacter(true);
        waitForPoise();
        // Stamina starts at zero, so after the pounce it must equal max stamina times
        // STAMINA_FRACTION exactly.
        stats.getResources().setCurrentStamina(0.0F);

        float pounce = lossFromHit(zombie(20.0F));
        assertEquals(stats.getMaxStamina() * SphinxianPoise.STAMINA_FRACTION, stats.getResources().getCurrentStamina(), 1.0E-3F);
        // This hit comes without a readied poise and gives the plain damage. The pounce must equal
        // plain times DAMAGE_MULTIPLIER; for example, 4 plain with a multiplier of 1.5 would mean
        // 6.
        float plain = lossFromHit(zombie(20.0F));
        assertTrue(plain > 0.0F);
        assertEquals(plain * SphinxianPoise.DAMAGE_MULTIPLIER, pounce, 1.0E-3F);

        waitForPoise();
        Zombie biter = zombie(20.0F);
        // Taking 1.0 damage from the biter after the poise readied must clear it, so the next hit
        // deals only plain damage.
        player.m_6469_(player.m_284548_().m_269111_().m_269333_(biter), 1.0F);
        assertEquals(plain, lossFromHit(zombie(20.0F)), 1.0E-3F, "taking damage resets the poise");
    }

    @Test
    void aGlindWithTheEyeStoresPowerFromHostileHitsUpToTheCapAndAFullFinalEyeOverloads() {
        stats.getCharacter().setRace("Glind");
        V090Data data = V090Data.getOrMigrate(player);
        // The eye starts on, with no power, in base form. It is saved so that the damage handling
        // reads these values.
        data.demonEvilEye = true;
        data.demonEvilEyePower = 0;
        data.demonEvilEyeForm = 0;
        V090Data.save(player, data);
        Zombie attacker = zombie(20.0F);

        player.m_6469_(player.m_284548_().m_269111_().m_269333_(attacker), 2.0F);
        int stored = V090Data.getOrMigrate(player).demonEvilEyePower;
        assertTrue(stored > 0);

        // The data is fetched again after the hit, so these edits start from the record the hit
        // stored.
        data = V090Data.getOrMigrate(player);
        // 999 is one short of the 1000 the check below expects, so one hit reaches the cap. Form 3
        // is the final eye, which is required for the overload.
        data.demonEvilEyePower = 999;
        data.demonEvilEyeForm = 3;
        data.demonEvilEyeOverloadEnd = 0L;
        V090Data.save(player, data);
        player.f_19802_ = 0;
        player.m_6469_(player.m_284548_().m_269111_().m_269333_(attacker), 2.0F);
        // Power stops at 1000 even though 999 plus any stored amount would go past it.
        assertEquals(1000, V090Data.getOrMigrate(player).demonEvilEyePower);
        assertTrue(V090Data.getOrMigrate(player).demonEvilEyeOverloadEnd > 0L, "a full final eye overloads");
    }

    @Test
    void majinGooHurtsAFoeThatIsNotYetWeakened() {
        stats.getCharacter().setRace("majin");
        stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        V090Data data = V090Data.getOrMigrate(player);
        data.absorptionCooldownEnd = 0;
        V090Data.save(player, data);
        player.getPersistentData().m_128379_("NoeaGooCooldownV1", true);
        // Both rotations are zeroed and the foe is put at a fixed offset from the player, so the
        // goo from the key press reaches it.
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        Zombie foe = zombie(20.0F);
        foe.m_20242_(true);
        foe.m_6034_(player.m_20185_(), player.m_20188_() - 1.0, player.m_20189_() + 2.5);

        ScreenInput.press(DeepSpaceKeyMappings.MAJIN_GOO);
        // The console line gives the server a turn to act on the goo, and its output is kept for
        // the failure message.
        List<String> shown = GameSession.play("/noea help");
        assertTrue(foe.m_21223_() < 20.0F, shown.toString());
        // At 20 the foe is not yet weakened, so the goo must hurt it and leave it alive.
        assertTrue(foe.m_6084_());
    }

    @Test
    void majinGooThatHitsAWeakenedFoeAbsorbsItsPower() {
        stats.getCharacter().setRace("majin");
        stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        V090Data data = V090Data.getOrMigrate(player);
        data.absorptionCooldownEnd = 0;
        double power = data.absorptionPower;
        V090Data.save(player, data);
        player.getPersistentData().m_128379_("NoeaGooCooldownV1", true);
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        player.m_20256_(Vec3.f_82478_);
        // At 1.0 the foe counts as weakened, so the goo absorbs it instead of only hurting it.
        Zombie foe = zombie(1.0F);
        foe.m_20242_(true);
        foe.m_6034_(player.m_20185_(), player.m_20188_() - 1.0, player.m_20189_() + 2.5);

        ScreenInput.press(DeepSpaceKeyMappings.MAJIN_GOO);
        List<String> shown = GameSession.play("/noea help");
        assertTrue(foe.m_213877_(), shown.toString());
        // absorptionPower must rise above the value read before the press.
        assertTrue(V090Data.getOrMigrate(player).absorptionPower > power);
    }
}
