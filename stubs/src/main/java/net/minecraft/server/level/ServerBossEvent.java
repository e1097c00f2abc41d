// Stand-in for Minecraft's server boss bar: whether it shows and the players that see it, each told when it is shown to them or taken away, which happens only while it is visible.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final List<ServerPlayer> players = new ArrayList<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    public void m_6543_(ServerPlayer player) {
        if (players.contains(player)) return;
        players.add(player);
        if (visible) player.f_8906_.m_9829_(new ClientboundBossEventPacket(this, true));
    }

    public void m_6539_(ServerPlayer player) {
        if (players.remove(player) && visible) player.f_8906_.m_9829_(new ClientboundBossEventPacket(this, false));
    }

    public void m_7706_() {
        for (ServerPlayer player : List.copyOf(players)) m_6539_(player);
    }

    public boolean m_8323_() {
        return visible;
    }

    public void m_8321_(boolean visible) {
        if (visible == this.visible) return;
        this.visible = visible;
        for (ServerPlayer player : players) player.f_8906_.m_9829_(new ClientboundBossEventPacket(this, visible));
    }

    public Collection<ServerPlayer> m_8324_() {
        return Collections.unmodifiableList(players);
    }
}
