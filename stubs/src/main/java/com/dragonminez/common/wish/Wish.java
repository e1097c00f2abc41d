// Stand-in for the host mod's wish: what a dragon does for the player who asks for it
package com.dragonminez.common.wish;

import net.minecraft.server.level.ServerPlayer;

public abstract class Wish {
    public abstract void grant(ServerPlayer player);
}
