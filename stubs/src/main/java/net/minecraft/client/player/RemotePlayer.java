// Stand-in for the client's copy of another player: made in the client level when the server starts tracking that player for this client; the server's movement packets place it, so it does not move by itself
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }
}
