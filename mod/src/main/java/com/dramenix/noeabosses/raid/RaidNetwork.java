/*
 * Carries raid traffic over one Forge SimpleChannel. Clients send Request packets that the server
 * passes to RaidService.request, and the server sends SnapshotPacket and MenuPacket to a single
 * player, whose handlers hand the data to RaidClient only on the client dist. Each encode writes
 * its fields in a fixed order that the matching buffer constructor reads back, so the two must
 * change together. register() fills the shared static channel and must run before send, menu or
 * request.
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
    /**
     * Null until register() runs, and every send path dereferences it.
     */
    private static SimpleChannel channel;
    public enum Action { CREATE, JOIN, START, LEAVE, OPEN }
    public record Request(Action action, RaidDifficulty difficulty, UUID lobby, RaidBoss boss) {
        /**
         * Callers that don't pick a boss get BROLY, as the three-argument request helper does.
         */
        public Request(Action action, RaidDifficulty difficulty, UUID lobby) { this(action, difficulty, lobby, RaidBoss.BROLY); }
        public Request(FriendlyByteBuf buf) { this(buf.m_130066_(Action.class), buf.m_130066_(RaidDifficulty.class), buf.m_130259_(), buf.m_130066_(RaidBoss.class)); }
        public void encode(FriendlyByteBuf buf) { buf.m_130068_(action); buf.m_130068_(difficulty); buf.m_130077_(lobby); buf.m_130068_(boss); }
        /**
         * Runs on the main thread through consumerMainThread. A packet with no sender player is
         * ignored, but it is marked handled either way.
         */
        public void handle(Supplier<NetworkEvent.Context> context) { var ctx = context.get(); if (ctx.getSender() != null) RaidService.request(ctx.getSender(), this); ctx.setPacketHandled(true); }
    }
    public record SnapshotPacket(RaidSnapshot data) {
        public SnapshotPacket(FriendlyByteBuf buf) { this(RaidSnapshot.decode(buf)); }
        public void encode(FriendlyByteBuf buf) { data.encode(buf); }
        /**
         * DistExecutor keeps RaidClient from being touched outside the client dist, and the packet
         * is marked handled on both sides.
         */
        public void handle(Supplier<NetworkEvent.Context> context) { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RaidClient.accept(data)); context.get().setPacketHandled(true); }
    }
    public record Lobby(UUID id, String leader, RaidDifficulty difficulty, int members, RaidBoss boss) {
        public Lobby(UUID id, String leader, RaidDifficulty difficulty, int members) {
            this(id, leader, difficulty, members, RaidBoss.BROLY);
        }
    }
    public record MenuPacket(List<Lobby> lobbies, int clears, int bestTicks) {
        public MenuPacket(FriendlyByteBuf buf) { this(readLobbies(buf), buf.m_130242_(), buf.m_130242_()); }
        /**
         * Rejects a count below zero or above eight before reading any lobby, and caps each leader
         * name at 48 characters. The result is an unmodifiable copy.
         */
        private static List<Lobby> readLobbies(FriendlyByteBuf buf) { int n=buf.m_130242_(); if (n<0 || n>8) throw new IllegalArgumentException("Invalid lobby count"); List<Lobby> l=new ArrayList<>(); for(int i=0;i<n;i++) l.add(new Lobby(buf.m_130259_(), buf.m_130136_(48), buf.m_130066_(RaidDifficulty.class), buf.m_130242_(), buf.m_130066_(RaidBoss.class))); return List.copyOf(l); }
        /**
         * Callers must keep the list to eight or fewer, because readLobbies throws on any larger
         * count read back here.
         */
        public void encode(FriendlyByteBuf buf) { buf.m_130130_(lobbies.size()); for(Lobby l:lobbies){buf.m_130077_(l.id); buf.m_130072_(l.leader,48); buf.m_130068_(l.difficulty); buf.m_130130_(l.members); buf.m_130068_(l.boss);} buf.m_130130_(clears); buf.m_130130_(bestTicks); }
        public void handle(Supplier<NetworkEvent.Context> context) { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RaidClient.menu(this)); context.get().setPacketHandled(true); }
    }
    public static void register() {
        // Both sides must report protocol "4", so a peer with any other version is refused.
        channel=NetworkRegistry.ChannelBuilder.named(ResourceLocation.fromNamespaceAndPath("noeabosses","raids")).networkProtocolVersion(()->"4").clientAcceptedVersions("4"::equals).serverAcceptedVersions("4"::equals).simpleChannel();
        // Discriminators 0, 1 and 2 identify the three packet types and must match on client and
        // server.
        channel.messageBuilder(Request.class,0,NetworkDirection.PLAY_TO_SERVER).encoder(Request::encode).decoder(Request::new).consumerMainThread(Request::handle).add();
        channel.messageBuilder(SnapshotPacket.class,1,NetworkDirection.PLAY_TO_CLIENT).encoder(SnapshotPacket::encode).decoder(SnapshotPacket::new).consumerMainThread(SnapshotPacket::handle).add();
        channel.messageBuilder(MenuPacket.class,2,NetworkDirection.PLAY_TO_CLIENT).encoder(MenuPacket::encode).decoder(MenuPacket::new).consumerMainThread(MenuPacket::handle).add();
    }
    public static void send(ServerPlayer player, RaidSnapshot snapshot) { channel.send(PacketDistributor.PLAYER.with(()->player), new SnapshotPacket(snapshot)); }
    public static void menu(ServerPlayer player, MenuPacket menu) { channel.send(PacketDistributor.PLAYER.with(()->player), menu); }
    public static void request(Action action, RaidDifficulty difficulty, UUID lobby) { request(action, difficulty, lobby, RaidBoss.BROLY); }
    public static void request(Action action, RaidDifficulty difficulty, UUID lobby, RaidBoss boss) { channel.sendToServer(new Request(action, difficulty, lobby, boss)); }
}
