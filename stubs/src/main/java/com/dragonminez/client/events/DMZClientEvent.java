// Stand-in for the host mod's client events: the attack start of a player
package com.dragonminez.client.events;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class DMZClientEvent extends Event {
    @Cancelable
    public static class PlayerAttackStart extends DMZClientEvent {
        private final Player player;

        public PlayerAttackStart(Player player) {
            this.player = player;
        }

        public Player getPlayer() {
            return this.player;
        }
    }
}
