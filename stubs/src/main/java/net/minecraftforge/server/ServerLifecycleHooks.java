// Stand-in for Forge's server lifecycle hooks: the running server, and the lifecycle events the host posts through them.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public final class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Returns whether the server may go on starting. */
    public static boolean handleServerAboutToStart(MinecraftServer server) {
        // Only stores the server and posts the event here; Forge at this point also loads each
        // mod's server configs.
        currentServer = server;
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        return true;
    }

    public static void handleServerStarted(MinecraftServer server) {
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    public static void handleServerStopping(MinecraftServer server) {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    public static void handleServerStopped(MinecraftServer server) {
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        currentServer = null;
    }
}
