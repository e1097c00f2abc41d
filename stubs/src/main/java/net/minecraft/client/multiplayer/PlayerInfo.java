// Stand-in for a player listed by the client's connection: profile, skin, model name and game mode
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;
    /**
     * Fixed here; the game's entry loads these from the profile's skin textures.
     */
    private ResourceLocation skin = new ResourceLocation("textures/entity/player/wide/steve.png");
    private String skinModel = "default";

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameType m_105325_() {
        return this.gameMode;
    }

    /** setGameMode */
    public void m_105317_(GameType gameMode) {
        this.gameMode = gameMode;
    }

    public ResourceLocation m_105337_() {
        return this.skin;
    }

    public String m_105336_() {
        return this.skinModel;
    }
}
