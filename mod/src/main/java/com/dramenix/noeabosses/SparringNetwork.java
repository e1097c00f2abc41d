/*
 * Registers the sparring and tournament network channel and wraps each outgoing packet in a static
 * helper, so callers never build packets or touch the channel themselves. register() must run
 * before any helper, because every helper dereferences the shared static channel and throws a
 * NullPointerException while it is still null. Helpers without a player send to the server, while
 * helpers taking a ServerPlayer target that one player's client through PacketDistributor.PLAYER.
 */
package com.dramenix.noeabosses;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class SparringNetwork {
    /**
     * Both sides accept only a value equal to this exact string, so a client and server with
     * different values refuse each other's channel; any change to an index, direction or payload
     * layout below needs a new value here.
     */
    private static final String PROTOCOL = "9";
    private static SimpleChannel channel;

    private SparringNetwork() {}

    public static void register() {
        channel = NetworkRegistry.ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("noeabosses", "sparring"))
                .networkProtocolVersion(() -> PROTOCOL)
                .clientAcceptedVersions(PROTOCOL::equals)
                .serverAcceptedVersions(PROTOCOL::equals)
                .simpleChannel();

        // The bracket packets use indices 7 and 8 although they are registered first; the explicit
        // index, not the registration order, identifies each packet, so each class must keep the
        // same index on both sides.
        channel.messageBuilder(BracketActionPacket.class, 7, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BracketActionPacket::encode)
                .decoder(BracketActionPacket::new)
                .consumerMainThread(BracketActionPacket::handle)
                .add();
        // consumerMainThread runs every handler on the game's main thread instead of the network
        // thread, so handlers may work with world and player state directly.
        channel.messageBuilder(BracketStatePacket.class, 8, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BracketStatePacket::encode)
                .decoder(BracketStatePacket::new)
                .consumerMainThread(BracketStatePacket::handle)
                .add();

        channel.messageBuilder(StartSparringPacket.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(StartSparringPacket::encode)
                .decoder(StartSparringPacket::new)
                .consumerMainThread(StartSparringPacket::handle)
                .add();
        channel.messageBuilder(OpenSparringPacket.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenSparringPacket::encode)
                .decoder(OpenSparringPacket::new)
                .consumerMainThread(OpenSparringPacket::handle)
                .add();
        channel.messageBuilder(BeerusPlanetUnlockS2CPacket.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BeerusPlanetUnlockS2CPacket::encode)
                .decoder(BeerusPlanetUnlockS2CPacket::new)
                .consumerMainThread(BeerusPlanetUnlockS2CPacket::handle)
                .add();
        channel.messageBuilder(TournamentRetargetLockS2CPacket.class, 3, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TournamentRetargetLockS2CPacket::encode)
                .decoder(TournamentRetargetLockS2CPacket::new)
                .consumerMainThread(TournamentRetargetLockS2CPacket::handle)
                .add();
        channel.messageBuilder(TournamentOfPowerTravelPacket.class, 4, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TournamentOfPowerTravelPacket::encode)
                .decoder(TournamentOfPowerTravelPacket::new)
                .consumerMainThread(TournamentOfPowerTravelPacket::handle)
                .add();
        channel.messageBuilder(OpenTournamentOfPowerPacket.class, 5, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenTournamentOfPowerPacket::encode)
                .decoder(OpenTournamentOfPowerPacket::new)
                .consumerMainThread(OpenTournamentOfPowerPacket::handle)
                .add();
        channel.messageBuilder(StartTournamentOfPowerPacket.class, 6, NetworkDirection.PLAY_TO_SERVER)
                .encoder(StartTournamentOfPowerPacket::encode)
                .decoder(StartTournamentOfPowerPacket::new)
                .consumerMainThread(StartTournamentOfPowerPacket::handle)
                .add();
    }

    public static void bracketAction(int source, UUID session, int sequence, String action) {
        channel.sendToServer(new BracketActionPacket(source, session, sequence, action));
    }

    /**
     * Sends the same packet type as bracketAction, but with the action fixed to "assign" plus the
     * slot and selection that the shorter constructor leaves out.
     */
    public static void bracketAssign(int source, UUID session, int sequence, int slot, String selection) {
        channel.sendToServer(new BracketActionPacket(source, session, sequence, "assign", slot, selection));
    }

    public static void bracketState(ServerPlayer player, CompoundTag state, boolean open) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), new BracketStatePacket(state, open));
    }

    /**
     * The second fighter id is sent as an empty string and the boolean after the arena id is
     * false; spectate fills both slots, which is the only thing that separates the two requests on
     * the wire.
     */
    public static void start(int sourceEntityId, String masterId, String fighterId, boolean tournament,
                              TournamentPowerMode powerMode, TournamentArena arena, boolean powerUps) {
        channel.sendToServer(new StartSparringPacket(sourceEntityId, masterId, fighterId, "", tournament,
                powerMode.id(), arena.id(), false, powerUps));
    }

    public static void spectate(int sourceEntityId, String masterId, String firstFighterId, String secondFighterId,
                                 boolean tournament, TournamentPowerMode powerMode, TournamentArena arena,
                                 boolean powerUps) {
        channel.sendToServer(new StartSparringPacket(sourceEntityId, masterId, firstFighterId, secondFighterId,
                tournament, powerMode.id(), arena.id(), true, powerUps));
    }

    public static void open(ServerPlayer player, int sourceEntityId, String masterId, boolean tournament) {
        // Only a tournament open sends the player's completed story mask; any other open sends the
        // fixed value 63.
        int storyMask = tournament ? TournamentStoryProgress.completedMask(player) : 63;
        // Because && short-circuits, TournamentOfPowerUnlock.isUnlocked is not called when
        // tournament is false, so a plain sparring open always carries false.
        channel.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenSparringPacket(sourceEntityId, masterId, tournament, storyMask,
                        tournament && TournamentOfPowerUnlock.isUnlocked(player)));
    }

    public static void travelTournamentOfPower(int sourceEntityId) {
        channel.sendToServer(new TournamentOfPowerTravelPacket(sourceEntityId));
    }

    public static void leaveTournamentOfPower() {
        // Leaving reuses the travel packet with -1 in place of an entity id, and that value is all
        // that distinguishes it from travelTournamentOfPower.
        channel.sendToServer(new TournamentOfPowerTravelPacket(-1));
    }

    public static void openTournamentOfPower(ServerPlayer player, int sourceEntityId) {
        channel.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenTournamentOfPowerPacket(sourceEntityId, TournamentStoryProgress.completedMask(player)));
    }

    public static void startTournamentOfPower(int sourceEntityId, List<String> fighterIds) {
        channel.sendToServer(new StartTournamentOfPowerPacket(sourceEntityId, fighterIds));
    }

    public static void syncBeerusPlanetUnlock(ServerPlayer player, boolean unlocked) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), new BeerusPlanetUnlockS2CPacket(unlocked));
    }

    /**
     * Informs {@code player}'s client that their target lock should move from {@code oldEntityId} to
     * {@code newEntityId}.
     */
    public static void retargetLock(ServerPlayer player, int oldEntityId, int newEntityId) {
        // Returns silently when there is no player or either id is negative, so a placeholder such
        // as -1 never reaches the client.
        if (player == null || oldEntityId < 0 || newEntityId < 0) return;
        channel.send(PacketDistributor.PLAYER.with(() -> player),
                new TournamentRetargetLockS2CPacket(oldEntityId, newEntityId));
    }
}
