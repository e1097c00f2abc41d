// Stand-in for Minecraft's game event: its name and how far it is heard.
package net.minecraft.world.level.gameevent;

public class GameEvent {
    public static final GameEvent ENTITY_PLACE = new GameEvent("entity_place", 16);

    private final String name;
    private final int notificationRadius;

    public GameEvent(String name, int notificationRadius) {
        this.name = name;
        this.notificationRadius = notificationRadius;
    }

}
