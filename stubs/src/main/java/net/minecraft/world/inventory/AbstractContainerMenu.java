// Stand-in for Minecraft's container menu a player has open: its id; nothing is sent to a client, so broadcasting changes does nothing.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractContainerMenu {
    public final int f_38840_;

    protected AbstractContainerMenu(int containerId) {
        this.f_38840_ = containerId;
    }

    public abstract boolean m_6875_(Player player);

    public void m_38946_() {
    }

    public void broadcastChanges() {
        m_38946_();
    }
}
