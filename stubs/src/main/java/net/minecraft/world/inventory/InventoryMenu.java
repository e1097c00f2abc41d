// Stand-in for Minecraft's player inventory menu: always open on the player's own inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public final boolean f_39697_;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(0);
        this.f_39697_ = active;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }
}
