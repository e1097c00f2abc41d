// Stand-in for Minecraft's server-side entity tracker entry: the entity it tracks.
package net.minecraft.server.level;

public class ServerEntity {
}
