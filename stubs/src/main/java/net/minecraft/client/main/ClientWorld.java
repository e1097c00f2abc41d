// Stand-in for what the game's connection carries to the client's world each tick: a new client level when the player changes dimension (as the respawn packet brings it), the chunks in view and their changed blocks, the player's position and vehicle, and the entities the server tracks for the player (other players among them), added, moved, updated and removed (as the entity tracker and its packets do); back to the server, the place of the vehicle the client's player steers and whether the player flies.
package net.minecraft.client.main;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.network.syncher.SynchedEntityData.DataValue;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;

final class ClientWorld {
    /** The server's view distance in chunks: an entity is tracked within its type's range and one chunk less than this. */
    private static final int VIEW_DISTANCE = 10;

    private final Minecraft minecraft;
    /** The server entities the player tracks, by id, and their tracker entries on the server. */
    private final Map<Integer, Entity> tracked = new LinkedHashMap<>();
    private final Map<Integer, ServerEntity> trackers = new HashMap<>();
    /** The clients of the game: what a tracked entity sends goes to each client that tracks it, as the chunk map's entry sends it to each player. */
    private static final Set<ClientWorld> CLIENTS = Collections.newSetFromMap(new WeakHashMap<>());
    /** The chunks the client was sent, and the blocks changed since in the level the client shows. */
    private final Set<Long> sentChunks = new HashSet<>();
    private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();
    private final Consumer<BlockPos> blockWatcher = changedBlocks::add;
    private ServerLevel watched;

    ClientWorld(Minecraft minecraft) {
        this.minecraft = minecraft;
        CLIENTS.add(this);
    }

    /** Brings the client's level, its player and the tracked entities in line with the server after a server tick. */
    void sync(ServerPlayer player, LocalPlayer localPlayer) {
        ServerLevel level = player.m_284548_();
        if (!minecraft.f_91073_.m_46472_().equals(level.m_46472_())) {
            stopTracking(player, id -> true);
            respawn(level, localPlayer);
        }
        ClientLevel clientLevel = minecraft.f_91073_;
        if (watched != level) {
            if (watched != null) watched.unwatchBlocks(blockWatcher);
            level.watchBlocks(blockWatcher);
            watched = level;
            sentChunks.clear();
            changedBlocks.clear();
        }
        sendChunks(player, level, clientLevel);
        // The move vehicle packet of the client's last tick: the vehicle its player steers goes where the client has it.
        Entity steered = localPlayer.m_20202_();
        if (steered != null && steered.m_6688_() == localPlayer) player.f_8906_.m_5659_(new ServerboundMoveVehiclePacket(steered));
        place(localPlayer, player);
        localPlayer.lastSentPosition = localPlayer.m_20182_();
        // The move player packet: whether the client's player flies.
        player.clientFlying = localPlayer.m_150110_().f_35935_;
        Set<Integer> inRange = new HashSet<>();
        for (Entity entity : level.entityList()) {
            if (entity == player || !inRange(player, entity)) continue;
            inRange.add(entity.m_19879_());
            if (tracked.get(entity.m_19879_()) != entity) {
                // A new body under a tracked id (a player respawned): the old one's copy goes first.
                stopTracking(player, id -> id == entity.m_19879_());
                tracked.put(entity.m_19879_(), entity);
                trackers.put(entity.m_19879_(), new ServerEntity(level, entity, entity.m_6095_().m_20682_(), ClientWorld::update));
                startTracking(player, entity, clientLevel);
            } else {
                trackers.get(entity.m_19879_()).m_8533_();
            }
        }
        stopTracking(player, id -> !inRange.contains(id));
        // The set passengers packet: the client's player rides the copy of the server player's vehicle.
        Entity vehicle = player.m_20202_() == null ? null : clientLevel.m_6815_(player.m_20202_().m_19879_());
        if (localPlayer.m_20202_() != vehicle) {
            localPlayer.m_8127_();
            if (vehicle != null) localPlayer.m_7998_(vehicle, true);
        }
    }

    /** The chunk packets, as the server's chunk map sends them: each chunk in view, made on the server, that the client lacks; then the block update packets for the blocks changed in the chunks it has. */
    private void sendChunks(ServerPlayer player, ServerLevel level, ClientLevel clientLevel) {
        ChunkPos center = player.m_146902_();
        for (int x = center.f_45578_ - VIEW_DISTANCE; x <= center.f_45578_ + VIEW_DISTANCE; x++) {
            for (int z = center.f_45579_ - VIEW_DISTANCE; z <= center.f_45579_ + VIEW_DISTANCE; z++) {
                LevelChunk chunk = level.madeChunk(x, z);
                if (chunk != null && sentChunks.add(ChunkPos.m_45589_(x, z))) receive(clientLevel, new ClientboundLevelChunkWithLightPacket(chunk, level.m_5518_(), null, null));
            }
        }
        for (BlockPos pos : changedBlocks) {
            if (sentChunks.contains(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4))) clientLevel.m_7731_(pos, level.m_8055_(pos), 3);
        }
        changedBlocks.clear();
    }

    /** The chunk packet, handled on the client: the client's chunk takes the blocks it carries. */
    static void receive(ClientLevel clientLevel, ClientboundLevelChunkWithLightPacket packet) {
        clientLevel.m_7726_().m_194116_(packet.getX(), packet.getZ(), packet.getChunkData().m_195656_(), packet.getChunkData().m_195678_(), data -> { });
    }

    /** The remove packet for each tracked entity the test picks: the client's copy goes, the server is told. */
    private void stopTracking(ServerPlayer player, Predicate<Integer> test) {
        tracked.entrySet().removeIf(each -> {
            if (!test.test(each.getKey())) return false;
            Entity copy = minecraft.f_91073_.m_6815_(each.getKey());
            if (copy != null) copy.m_142687_(Entity.RemovalReason.DISCARDED);
            trackers.remove(each.getKey());
            each.getValue().m_6452_(player);
            return true;
        });
    }

    /** The respawn packet: a new client level of the player's dimension, the player moved into it, the old level unloaded. */
    private void respawn(ServerLevel level, LocalPlayer localPlayer) {
        ClientLevel old = minecraft.f_91073_;
        ClientLevel fresh = new ClientLevel(minecraft, level.m_46472_(), level.m_7328_(), level.m_141937_(), level.m_141928_());
        minecraft.m_91156_(fresh);
        fresh.m_7967_(localPlayer);
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(old));
    }

    private static boolean inRange(ServerPlayer player, Entity entity) {
        double range = Math.min(entity.m_6095_().m_20681_(), VIEW_DISTANCE - 1) * 16.0D;
        double dx = entity.m_20185_() - player.m_20185_();
        double dz = entity.m_20189_() - player.m_20189_();
        return !entity.m_213877_() && dx * dx + dz * dz <= range * range;
    }

    /** The entity's spawn packet (for another player, the add player packet: a remote player of its profile): a copy of the same type, id and UUID in the client level, with its synched data; the server is told. */
    private static void startTracking(ServerPlayer player, Entity entity, ClientLevel clientLevel) {
        Entity copy = entity instanceof Player other ? new RemotePlayer(clientLevel, other.m_36316_()) : entity.m_6095_().m_20615_(clientLevel);
        entity.m_20088_().m_135378_();
        if (copy == null) return;
        copy.m_20234_(entity.m_19879_());
        copy.m_20084_(entity.m_20148_());
        place(copy, entity);
        copy.m_20088_().m_135356_(entity.m_20088_().m_252804_());
        clientLevel.m_7967_(copy);
        entity.m_6457_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
    }

    /** The movement and data packets of a tracked entity, to each client tracking it: its client copy takes its place and its changed data. */
    private static void update(Entity entity) {
        List<DataValue<?>> changed = entity.m_20088_().m_135378_();
        for (ClientWorld client : CLIENTS) {
            Entity copy = client.tracked.get(entity.m_19879_()) == entity ? client.minecraft.f_91073_.m_6815_(entity.m_19879_()) : null;
            if (copy == null) continue;
            place(copy, entity);
            copy.m_20088_().m_135356_(changed);
        }
    }

    /** Position, rotation and motion, as the movement packets carry them. */
    private static void place(Entity copy, Entity entity) {
        copy.m_7678_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_());
        copy.m_5616_(entity.m_6080_());
        copy.m_20256_(entity.m_20184_());
        copy.m_6853_(entity.m_20096_());
    }
}
