// Stand-in for Minecraft's player list: the players on the server, found by UUID and name, and messages broadcast to them all.
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Puts a joining player on the list and into its level (the one it was saved in), connected through the connection, with what the world saved of it. */
    public void m_11261_(Connection connection, ServerPlayer player) {
        File saved = playerFile(player);
        if (saved.exists()) {
            try {
                CompoundTag tag = NbtIo.readCompressed(saved);
                ServerLevel level = tag.m_128441_("Dimension") ? server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(tag.m_128461_("Dimension")))) : null;
                if (level != null) player.m_284127_(level);
                player.m_20258_(tag);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        player.f_8906_ = new ServerGamePacketListenerImpl(server, connection, player);
        players.add(player);
        player.m_284548_().m_7967_(player);
    }

    /** Saves each player in the world's playerdata folder. */
    public void m_11302_() {
        for (ServerPlayer player : players) {
            File file = playerFile(player);
            try {
                Files.createDirectories(file.toPath().getParent());
                NbtIo.writeCompressed(player.m_20240_(new CompoundTag()), file);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
    }

    private File playerFile(ServerPlayer player) {
        return server.m_129843_(new LevelResource("playerdata")).resolve(player.m_20149_() + ".dat").toFile();
    }

    /** Takes a leaving player off the list and out of its level. */
    public void m_11286_(ServerPlayer player) {
        players.remove(player);
        player.disconnect();
        player.m_146870_();
    }

    /** Puts a new body of the player, under the old one's id, at its respawn point (or the level's spawn), taking over what it keeps from the old one, and tells its client where. */
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepAllPlayerData) {
        players.remove(old);
        old.m_142687_(Entity.RemovalReason.DISCARDED);
        ServerLevel level = server.m_129880_(old.m_8963_());
        BlockPos respawn = old.m_8961_();
        if (level == null || respawn == null) {
            level = server.m_129783_();
            respawn = null;
        }
        ServerPlayer fresh = new ServerPlayer(server, level, old.m_36316_());
        fresh.f_8906_ = new ServerGamePacketListenerImpl(server, old.f_8906_.f_9742_, fresh);
        fresh.m_9015_(old, keepAllPlayerData);
        fresh.m_20234_(old.m_19879_());
        BlockPos at = respawn == null ? level.m_220360_() : respawn;
        fresh.f_8906_.m_9774_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, respawn == null ? level.m_220361_() : old.m_8962_(), 0.0F);
        level.m_7967_(fresh);
        players.add(fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh));
        return fresh;
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public List<ServerPlayer> getPlayers() {
        return m_11314_();
    }

    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer player : players) if (player.m_20148_().equals(uuid)) return player;
        return null;
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public void m_240416_(Component message, boolean overlay) {
        server.m_213846_(message);
        for (ServerPlayer player : players) player.m_240418_(message, overlay);
    }

    public int m_11312_() {
        return viewDistance;
    }

}
