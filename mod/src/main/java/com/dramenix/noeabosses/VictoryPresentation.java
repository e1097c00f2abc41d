/*
 * Shows one player a victory title: the 5, 70, 5 title timing goes first, then the winner as title
 * text and the quote as subtitle text, each with a fallback for blank input.
 */
package com.dramenix.noeabosses;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;

public final class VictoryPresentation {
    private VictoryPresentation() {}

    public static void show(ServerPlayer player, String winner, String quote) {
        // A null player gets nothing sent.
        if (player == null) return;
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 70, 5));
        // A null, empty or whitespace-only winner becomes "No one wins"; the quote falls back to
        // "Victory!" by the same rule.
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237113_(winner == null || winner.isBlank() ? "No one wins" : winner)));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237113_(quote == null || quote.isBlank() ? "Victory!" : quote)));
    }
}
