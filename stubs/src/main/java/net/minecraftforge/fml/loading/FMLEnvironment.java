// Stand-in for Forge's environment: the physical side this game runs as (set by the host).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The side; the client launcher keeps CLIENT, a server host sets DEDICATED_SERVER. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
