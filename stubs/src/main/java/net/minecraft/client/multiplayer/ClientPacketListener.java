// Stand-in for the client's connection: keeps the infos of the players listed
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public PlayerInfo addPlayer(GameProfile profile) {
        return this.playerInfoMap.computeIfAbsent(profile.getId(), id -> new PlayerInfo(profile));
    }

    public PlayerInfo m_104949_(UUID id) {
        return this.playerInfoMap.get(id);
    }
}
