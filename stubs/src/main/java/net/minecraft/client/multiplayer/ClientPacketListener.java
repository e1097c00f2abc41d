// Stand-in for the client's connection: keeps the infos of the players listed, moves the client's player where the server puts it, opens the death screen when it dies, and takes its new game mode
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.level.GameType;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public PlayerInfo addPlayer(GameProfile profile) {
        return this.playerInfoMap.computeIfAbsent(profile.getId(), id -> new PlayerInfo(profile));
    }

    /** handleMovePlayer: puts the client's player where the server says, on the relative axes by that much from where it is. */
    public void m_5682_(ClientboundPlayerPositionPacket packet) {
        LocalPlayer player = this.minecraft.f_91074_;
        Set<RelativeMovement> relative = packet.m_132821_();
        double x = packet.m_132815_() + (relative.contains(RelativeMovement.X) ? player.m_20185_() : 0.0D);
        double y = packet.m_132816_() + (relative.contains(RelativeMovement.Y) ? player.m_20186_() : 0.0D);
        double z = packet.m_132817_() + (relative.contains(RelativeMovement.Z) ? player.m_20189_() : 0.0D);
        float yRot = packet.m_132818_() + (relative.contains(RelativeMovement.Y_ROT) ? player.m_146908_() : 0.0F);
        float xRot = packet.m_132819_() + (relative.contains(RelativeMovement.X_ROT) ? player.m_146909_() : 0.0F);
        player.m_7678_(x, y, z, yRot, xRot);
    }

    /** handleMoveVehicle: the vehicle the client's player rides goes where the server puts it. */
    public void m_7410_(ClientboundMoveVehiclePacket packet) {
        Entity vehicle = this.minecraft.f_91074_.m_20202_();
        if (vehicle != null) vehicle.m_7678_(packet.m_132875_(), packet.m_132876_(), packet.m_132877_(), packet.m_132878_(), packet.m_132879_());
    }

    /** handlePlayerCombatKill: when the client's own player died, the death screen opens. */
    public void m_5771_(ClientboundPlayerCombatKillPacket packet) {
        if (packet.m_179077_() == this.minecraft.f_91074_.m_19879_()) this.minecraft.m_91152_(new DeathScreen(packet.m_179078_(), false));
    }

    /** handleGameEvent: a new game mode lists the client's player in it and gives it that mode's abilities. */
    public void handleGameEvent(ClientboundGameEventPacket packet) {
        LocalPlayer player = this.minecraft.f_91074_;
        GameType gameMode = GameType.m_46393_((int) packet.param());
        addPlayer(player.m_36316_()).m_105317_(gameMode);
        gameMode.m_46398_(player.m_150110_());
    }

    public PlayerInfo m_104949_(UUID id) {
        return this.playerInfoMap.get(id);
    }
}
