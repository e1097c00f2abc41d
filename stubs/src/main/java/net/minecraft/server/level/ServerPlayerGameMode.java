// Stand-in for Minecraft's server player game mode: the player's current and previous game mode, and the abilities each gives.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.f_9245_ = player;
    }

    public GameType m_9290_() {
        return gameModeForPlayer;
    }

    public boolean m_143473_(GameType gameMode) {
        if (gameMode == gameModeForPlayer) return false;
        previousGameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer = gameMode;
        gameMode.m_46398_(f_9245_.m_150110_());
        f_9245_.m_6885_();
        return true;
    }
}
