// Stand-in for Forge's player events: login, logout, respawn, clone, dimension change, tracking and names.
package net.minecraftforge.event.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingEvent;

public class PlayerEvent extends LivingEvent {
    private final Player player;

    public PlayerEvent(Player player) {
        super(player);
        this.player = player;
    }

    @Override
    public Player getEntity() {
        return player;
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        public PlayerRespawnEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerChangedDimensionEvent extends PlayerEvent {
        private final ResourceKey<Level> fromDim;

        public PlayerChangedDimensionEvent(Player player, ResourceKey<Level> fromDim) {
            super(player);
            this.fromDim = fromDim;
        }

        public ResourceKey<Level> getFrom() {
            return fromDim;
        }
    }

    /** Posted when a new player object replaces the old one, after death or on leaving the End. */
    public static class Clone extends PlayerEvent {
        private final Player original;
        private final boolean wasDeath;

        public Clone(Player newPlayer, Player oldPlayer, boolean wasDeath) {
            super(newPlayer);
            this.original = oldPlayer;
            this.wasDeath = wasDeath;
        }

        public Player getOriginal() {
            return original;
        }

        public boolean isWasDeath() {
            return wasDeath;
        }
    }

    /** Posted when a player starts receiving updates about an entity. */
    public static class StartTracking extends PlayerEvent {
        private final Entity target;

        public StartTracking(Player player, Entity target) {
            super(player);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }

    /** Posted when a player's display name is worked out; listeners may replace it. */
    public static class NameFormat extends PlayerEvent {
        private Component displayname;

        public NameFormat(Player player, Component username) {
            super(player);
            this.displayname = username;
        }

        public Component getDisplayname() {
            return displayname;
        }

        public void setDisplayname(Component displayname) {
            this.displayname = displayname;
        }
    }

    /** Posted when a player's name in the tab list is worked out; null keeps the default. */
    public static class TabListNameFormat extends PlayerEvent {
        private Component displayName;

        public TabListNameFormat(Player player) {
            super(player);
        }

        public Component getDisplayName() {
            return displayName;
        }

        public void setDisplayName(Component displayName) {
            this.displayName = displayName;
        }
    }

    /** Posted after a player picked up an item. */
    public static class ItemPickupEvent extends PlayerEvent {
        private final ItemStack stack;

        public ItemPickupEvent(Player player, ItemStack stack) {
            super(player);
            this.stack = stack;
        }

        public ItemStack getStack() {
            return stack;
        }
    }
}
