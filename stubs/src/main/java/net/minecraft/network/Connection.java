// Stand-in for Minecraft's Connection: one end of a network link; the stand-in host runs both sides in one process, so the link runs what reaches the client at its other end as that client
package net.minecraft.network;

import java.util.function.Consumer;

public class Connection {
    private final Consumer<Runnable> client;

    /** A link whose client end runs what reaches it, as that client: the console's own client or a joined player's. */
    public Connection(Consumer<Runnable> client) {
        this.client = client;
    }

    /** What the server sends over the link, run on its client's side. */
    public void receive(Runnable work) {
        client.accept(work);
    }
}
