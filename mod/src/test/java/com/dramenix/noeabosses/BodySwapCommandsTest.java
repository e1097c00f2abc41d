/*
 * Adds a second, offline-style player three blocks from the session player and walks through
 * /noeaswap consent under two races. While the session player is human, consent is refused and the
 * second player has no targets. As a Saiyan the consent succeeds and the second player is
 * messaged; a later revoke empties its targets again. The finally block puts the original race
 * back and takes the extra player out of the player list and the world.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsData;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /noeaswap consent and revoke: a Saiyan's consent to exchange bodies with one Glind. */
class BodySwapCommandsTest {
    @BeforeEach
    void settle() {
        Screens.settle();
    }

    @Test
    void aSaiyanConsentsToANearbyGlindAndRevokes() {
        MinecraftServer server = GameSession.get().server();
        ServerPlayer saiyan = GameSession.get().player();
        StatsData stats = BodySwapService.stats(saiyan);
        String race = stats.getCharacter().getRace();
        // The UUID comes from a fixed name, so every run creates the same identity for the extra
        // player.
        ServerPlayer glind = new ServerPlayer(server, saiyan.m_284548_(),
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:SwapGlind".getBytes(StandardCharsets.UTF_8)), "SwapGlind"));
        glind.m_6034_(saiyan.m_20185_() + 3.0, saiyan.m_20186_(), saiyan.m_20189_());
        // Adding the player to the server's list lets the consent command find it by the name
        // SwapGlind.
        server.m_6846_().m_11261_(null, glind);
        // The second player stays demon throughout, so the first refusal comes from the session
        // player's race alone.
        BodySwapService.stats(glind).getCharacter().setRace("demon");
        try {
            stats.getCharacter().setRace("human");
            // The refusal is the only line shown, and it must leave no consent behind.
            assertEquals(List.of("Consent requires an eligible Glind and an unfused Saiyan in base form, with player body swaps allowed by the server."),
                    GameSession.play("/noeaswap consent SwapGlind"));
            assertEquals(List.of(), BodySwapService.targets(glind));

            stats.getCharacter().setRace("saiyan");
            List<String> shown = GameSession.play("/noeaswap consent SwapGlind");
            assertTrue(shown.get(0).startsWith("You consent to exchanging bodies with SwapGlind."), shown.toString());
            // After a successful consent, the target list holds exactly the consenting player.
            assertEquals(List.of(saiyan), BodySwapService.targets(glind));
            assertTrue(glind.takeMessages().stream().anyMatch(message -> message.message().getString()
                    .startsWith(saiyan.m_36316_().getName() + " has consented to a Super Shenron body exchange.")));

            // revoke takes no name and withdraws the player's only consent.
            assertEquals(List.of("Body exchange consent withdrawn."), GameSession.play("/noeaswap revoke"));
            assertEquals(List.of(), BodySwapService.targets(glind));
        } finally {
            stats.getCharacter().setRace(race);
            server.m_6846_().m_11314_().remove(glind);
            glind.m_146870_();
        }
    }
}
