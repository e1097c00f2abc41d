/*
 * Defines the raid network channel and its three messages: Request goes from client to server and
 * hands the action to RaidService, while MenuPacket and SnapshotPacket go from server to client
 * and are passed to RaidClient. register must run before send, menu or request, since channel
 * stays null until then. Each record's encode writes its fields in the same order its buffer
 * constructor reads them, so the two must change together.
 */
package com.dramenix.noeabosses.raid;

import com.dramenix.noeabosses.client.raid.RaidClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class RaidNetwork {
    private static SimpleChannel channel;

    public enum Action { CREATE, JOIN, START, LEAVE, OPEN }
    public record Lobby(UUID id, String leader, RaidDifficulty difficulty, int members, RaidBoss boss) {
        /**
         * The shorter constructors default the boss to BROLY.
         */
        public Lobby(UUID id, String leader, RaidDifficulty difficulty, int members) {
            this(id, leader, difficulty, members, RaidBoss.BROLY);
        }
    }

    public record Request(Action action, RaidDifficulty difficulty, UUID lobby, RaidBoss boss) {
        public Request(Action action, RaidDifficulty difficulty, UUID lobby) {
            this(action, difficulty, lobby, RaidBoss.BROLY);
        }

        public Request(FriendlyByteBuf b) { this(b.m_130066_(Action.class), b.m_130066_(RaidDifficulty.class), b.m_130259_(), b.m_130066_(RaidBoss.class)); }
        public void encode(FriendlyByteBuf b) { b.m_130068_(action); b.m_130068_(difficulty); b.m_130077_(lobby); b.m_130068_(boss); }
        /**
         * Requests that arrive without a sending player are dropped but still marked handled.
         */
        public void handle(Supplier<NetworkEvent.Context> c) { var ctx = c.get(); var p = ctx.getSender(); if (p != null) RaidService.request(p, this); ctx.setPacketHandled(true); }
    }

    public record MenuPacket(List<Lobby> lobbies, int clears, int bestTicks) {
        public MenuPacket(FriendlyByteBuf b) { this(readLobbies(b), b.m_130242_(), b.m_130242_()); }
        private static List<Lobby> readLobbies(FriendlyByteBuf b) {
            int size = b.m_130242_();
            // Decoding rejects a negative count or more than MAX_PLAYERS lobbies by throwing.
            if (size < 0 || size > RaidEncounter.MAX_PLAYERS) throw new IllegalArgumentException("Invalid lobby count");
            List<Lobby> lobbies = new ArrayList<>();
            // Each lobby is read field by field in the order encode writes it, with the same 48
            // passed for the leader in both directions.
            for (int i = 0; i < size; i++) lobbies.add(new Lobby(b.m_130259_(), b.m_130136_(48), b.m_130066_(RaidDifficulty.class), b.m_130242_(),
                    b.m_130066_(RaidBoss.class)));
            // The returned list is unmodifiable.
            return List.copyOf(lobbies);
        }
        public void encode(FriendlyByteBuf b) {
            b.m_130130_(lobbies.size());
            for (Lobby lobby : lobbies) {
                b.m_130077_(lobby.id);
                b.m_130072_(lobby.leader, 48);
                b.m_130068_(lobby.difficulty);
                b.m_130130_(lobby.members);
                b.m_130068_(lobby.boss);
            }
            // clears and bestTicks follow the lobby list, matching the constructor's read order.
            b.m_130130_(clears);
            b.m_130130_(bestTicks);
        }

        public void handle(Supplier<NetworkEvent.Context> c) {
            // The client call is made only when running on the client distribution, so a dedicated
            // server never touches RaidClient here.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RaidClient.menu(this));
            c.get().setPacketHandled(true);
        }
    }

    public record SnapshotPacket(RaidSnapshot data) {
        public SnapshotPacket(FriendlyByteBuf b) { this(RaidSnapshot.decode(b)); }
        public void encode(FriendlyByteBuf b) { data.encode(b); }
        public void handle(Supplier<NetworkEvent.Context> c) { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RaidClient.accept(data)); c.get().setPacketHandled(true); }
    }

    public static void register() {
        // Both sides accept only protocol version 2, so a peer with another version cannot use the
        // channel.
        channel = NetworkRegistry.ChannelBuilder.named(ResourceLocation.fromNamespaceAndPath("noeabosses", "raids"))
                .networkProtocolVersion(() -> "2").clientAcceptedVersions("2"::equals).serverAcceptedVersions("2"::equals).simpleChannel();
        // Message ids 0 to 2 identify the packets on the wire and must match on client and server;
        // consumerMainThread runs each handler on the main game thread.
        channel.messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER).encoder(Request::encode).decoder(Request::new).consumerMainThread(Request::handle).add();
        channel.messageBuilder(SnapshotPacket.class, 1, NetworkDirection.PLAY_TO_CLIENT).encoder(SnapshotPacket::encode).decoder(SnapshotPacket::new).consumerMainThread(SnapshotPacket::handle).add();
        channel.messageBuilder(MenuPacket.class, 2, NetworkDirection.PLAY_TO_CLIENT).encoder(MenuPacket::encode).decoder(MenuPacket::new).consumerMainThread(MenuPacket::handle).add();
    }

    /**
     * send and menu each target a single player, while request goes from the client to the server.
     */
    public static void send(ServerPlayer p, RaidSnapshot snapshot) { channel.send(PacketDistributor.PLAYER.with(() -> p), new SnapshotPacket(snapshot)); }
    public static void menu(ServerPlayer p, MenuPacket menu) { channel.send(PacketDistributor.PLAYER.with(() -> p), menu); }
    /**
     * The three-argument overload defaults the boss to BROLY.
     */
    public static void request(Action a, RaidDifficulty d, UUID id) { request(a, d, id, RaidBoss.BROLY); }
    public static void request(Action a, RaidDifficulty d, UUID id, RaidBoss boss) { channel.sendToServer(new Request(a, d, id, boss)); }
}
