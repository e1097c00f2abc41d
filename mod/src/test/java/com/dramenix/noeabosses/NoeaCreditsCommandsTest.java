/*
 * Drives the credits, Patreon and cry_for_help subcommands through GameSession.play and compares
 * the lines each shows. The paging test writes a supporter file at PatreonSupporters.overridePath
 * and runs the reload subcommand to pick it up. Its finally block deletes the file and reloads
 * again, so later tests see the bundled list. The companion test gives the player a bond tag, then
 * removes it and every companion it finds afterward, so the shared player ends as it began.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.entity.WaifuCompanionEntity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /noea credits, patreon and cry_for_help. */
class NoeaCreditsCommandsTest {
    @BeforeEach
    void settle() {
        Screens.settle();
    }

    @Test
    void creditsNameEveryBuilderAndArtist() {
        List<String> shown = GameSession.play("/noea credits");
        assertEquals("Dragon Block Noea credits", shown.get(0));
        assertEquals("Tournament of Power - MapMakerOne on Planet Minecraft Built it", shown.get(1));
        // A title, the builder line and seven more make nine lines in all.
        assertEquals(9, shown.size(), shown.toString());
    }

    @Test
    void theBundledSupporterListHasOnePage() {
        List<String> shown = GameSession.play("/noea patreon");
        assertEquals("Dragon Block Noea • All-time Patreon Top 25", shown.get(0));
        assertTrue(shown.contains("The supporter list is being prepared. Thank you to everyone who has supported the mod!"), shown.toString());
        assertTrue(shown.contains("Page 1/1"), shown.toString());
        // The bundled list fills a single page, so page 2 is out of range.
        assertEquals(List.of("Choose a Patreon page from 1 to 1."), GameSession.play("/noea patreon 2"));
    }

    @Test
    void supportersArePagedFiveAtATimeWithLinksBetweenPages() throws Exception {
        Path override = PatreonSupporters.overridePath();
        Files.createDirectories(override.getParent());
        // Seven names at five per page make two pages. Page 1 holds A to E as #1 to #5, page 2
        // holds F and G as #6 and #7, and the file's updated date ends each page footer.
        Files.writeString(override, "{\"schemaVersion\": \"1\", \"ranking\": \"lifetime_contributions\", \"updated\": \"2026-01-02\","
                + " \"supporters\": [\"A\", \"B\", \"C\", \"D\", \"E\", \"F\", \"G\"]}", StandardCharsets.UTF_8);
        try {
            GameSession.play("/noea patreon reload");
            assertEquals(List.of("Choose a Patreon page from 1 to 2."), GameSession.play("/noea patreon 3"));
            List<String> first = GameSession.play("/noea patreon 1");
            assertTrue(first.containsAll(List.of("#1  A", "#5  E", "Page 1/2  [Next] • Updated 2026-01-02")), first.toString());
            List<String> second = GameSession.play("/noea patreon 2");
            assertTrue(second.containsAll(List.of("#6  F", "#7  G", "Page 2/2  [Previous] • Updated 2026-01-02")), second.toString());
            assertTrue(second.stream().noneMatch(line -> line.startsWith("#5")), second.toString());
        } finally {
            Files.deleteIfExists(override);
            GameSession.play("/noea patreon reload");
        }
    }

    @Test
    void cryForHelpRespawnsABondedCompanionOnce() {
        ServerPlayer player = GameSession.get().player();
        String bond = WaifuWishEvents.PLAYER_WAIFU_PREFIX + "waifu_roxy";
        // Without the bond tag there is nothing to recall, and the count shown is 0.
        assertEquals(List.of("message.noeabosses.waifu.none_to_recall 0"), GameSession.play("/noea cry_for_help"));
        player.m_20049_(bond);
        try {
            assertEquals(List.of("message.noeabosses.waifu.recalled 1"), GameSession.play("/noea cry_for_help"));
            assertEquals(1, companions(player).size());
            // A second call still leaves one companion, so recalling replaces the earlier one
            // rather than adding another.
            assertEquals(List.of("message.noeabosses.waifu.recalled 1"), GameSession.play("/noea cry_for_help"));
            List<WaifuCompanionEntity> companions = companions(player);
            assertEquals(1, companions.size());
            assertEquals("waifu_roxy", companions.get(0).getWaifuId());
        } finally {
            player.m_20137_(bond);
            companions(player).forEach(Entity::m_146870_);
        }
    }

    /**
     * Scans every entity in the player's level and keeps the companions that pass m_6084_ and are
     * owned by the player's UUID.
     */
    private static List<WaifuCompanionEntity> companions(ServerPlayer player) {
        List<WaifuCompanionEntity> found = new ArrayList<>();
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (entity instanceof WaifuCompanionEntity companion && companion.m_6084_() && companion.isOwnedBy(player.m_20148_())) {
                found.add(companion);
            }
        }
        return found;
    }
}
