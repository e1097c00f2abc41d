/*
 * Drives DragonMineZ's character creator on the client after a /noea character reset and checks
 * the mod's additions. The secret races appear only after the arrow-key code; choosing demon,
 * sphinxian or alien then gives that race's defaults, panorama or anatomy screen. The eye tab's
 * overlay toggle must reach the server's V090 data. Each test records stats, persistent data and
 * tags first, and restore puts them back, resyncs both the stats and the V090 data to the client,
 * and lets the screens settle.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.AlienFeaturesScreen;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** DragonMineZ's character creator as the mod shapes it: the secret races' defaults, panorama and alien anatomy, and the eye overlay in the customisation. */
class CharacterCreatorTest {
    /**
     * JUnit creates a new test instance for every test, so each test reads the session player
     * here.
     */
    private final ServerPlayer player = GameSession.get().player();
    private CompoundTag before;
    private CompoundTag data;
    private Set<String> tags;

    @BeforeEach
    void reopenTheCreator() {
        before = BodySwapService.stats(player).save();
        data = player.getPersistentData().m_6426_();
        tags = new HashSet<>(player.m_19880_());
        // The reset runs after the snapshots are taken, so restore can undo it.
        GameSession.play("/noea character reset");
    }

    @AfterEach
    void restore() {
        BodySwapService.stats(player).load(before);
        GameSession.putBackPersistentData(data);
        tags.forEach(player::m_20049_);
        // Both syncs are needed so the client no longer holds the creator-time stats or V090 data
        // after the server values are put back.
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        V090Network.sync(player, V090Data.getOrMigrate(player));
        Screens.settle();
    }

    /**
     * Reads the character from the client player's capability; orElseThrow fails the test if the
     * capability is absent.
     */
    private static Character clientCharacter() {
        return StatsProvider.get(StatsCapability.INSTANCE, GameSession.get().minecraft().f_91074_).map(StatsData::getCharacter).orElseThrow();
    }

    /** The arrow-key code on the creator shows the secret races. */
    private static void enterTheSecretCode() {
        // Eight key presses in order: up, up, down, down, left, right, left, right.
        for (String key : List.of("UP", "UP", "DOWN", "DOWN", "LEFT", "RIGHT", "LEFT", "RIGHT")) GameSession.play("!key " + key);
    }

    @Test
    void choosingTheDemonRaceGivesItsLooks() {
        enterTheSecretCode();
        List<String> shown = ScreenInput.click("demon");
        // A demon's defaults are read from the client character: female, hair 7 and a pink aura.
        assertEquals("female", clientCharacter().getGender(), shown.toString());
        assertEquals(7, clientCharacter().getHairId());
        assertEquals("#F5B7E6", clientCharacter().getAuraColor());
    }

    @Test
    void aSphinxianIsShownBeerusPlanetBehind() {
        enterTheSecretCode();
        ScreenInput.click("sphinxian");
        TextureManager textures = GameSession.get().minecraft().m_91097_();
        // The mod's panorama must resolve and DragonMineZ's sphinxian panorama must not, which
        // shows the mod's background replaced it.
        assertNotNull(textures.m_174786_(ResourceLocation.fromNamespaceAndPath("noeabosses", "textures/gui/title/background/panorama_0.png"), null));
        assertNull(textures.m_174786_(ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/background/sphinxian/panorama_0.png"), null));
    }

    @Test
    void anAlienHasTheAnatomyControls() {
        enterTheSecretCode();
        ScreenInput.click("alien");
        // Next leads to the customisation page, where the alien anatomy button opens
        // AlienFeaturesScreen.
        ScreenInput.click("Next");
        ScreenInput.click("Alien anatomy");
        assertInstanceOf(AlienFeaturesScreen.class, ScreenInput.screen());
    }

    @Test
    void theEyesTabSwitchesTheEyeOverlay() {
        // Human needs no secret code; it is used only to reach the customisation tabs.
        ScreenInput.click("human");
        ScreenInput.click("Next");
        ScreenInput.click("gui.dragonminez.customization.tab.eyes");
        // The button label flips to ON, and the server's V090 data must record the overlay as
        // enabled.
        List<String> shown = ScreenInput.click("Overlay: OFF");
        assertTrue(shown.stream().anyMatch(line -> line.contains("[Overlay: ON]")), shown.toString());
        assertTrue(V090Data.getOrMigrate(player).eyeOverlayEnabled);
    }
}
