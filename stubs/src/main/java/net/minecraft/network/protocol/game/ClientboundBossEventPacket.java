// Stand-in for Minecraft's ClientboundBossEventPacket: a boss bar shown to a player or taken away; the bar itself is handed on, so the client reads its current name
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.BossEvent;

public class ClientboundBossEventPacket implements Packet<ClientGamePacketListener> {
    private final BossEvent event;
    private final boolean shown;

    public ClientboundBossEventPacket(BossEvent event, boolean shown) {
        this.event = event;
        this.shown = shown;
    }

    public BossEvent event() {
        return event;
    }

    public boolean shown() {
        return shown;
    }
}
