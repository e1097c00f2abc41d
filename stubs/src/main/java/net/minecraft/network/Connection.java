// Stand-in for Minecraft's Connection: one end of a network link; the stand-in host runs both sides in one process, so it only names the link
package net.minecraft.network;

public class Connection {
}
