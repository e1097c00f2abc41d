/*
 * Defines the "universe_combat" channel, which carries combat traffic both ways. Clients send
 * Input records holding an action code, a sequence, a target and flags; the server checks each one
 * and forwards the valid ones to AerialCombatService. The server pushes State tags back, and the
 * client routes each tag by its "Kind" entry. Probe and Reply form a round trip: the server sends
 * a nonce, the client echoes it at once, and CombatLatency receives it. register must run before
 * any send method, because every sender and handler uses the static channel it assigns.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.AerialCombatClient;
import com.dramenix.noeabosses.client.CombatPresentationClient;
import com.dramenix.noeabosses.client.SonicFlightClient;
import com.dramenix.noeabosses.client.StepVanishClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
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

public final class UniverseCombatNetwork {
    /**
     * input sends this in place of a null target, so the encoder always has a UUID to write.
     */
    public static final UUID NONE = new UUID(0L, 0L);
    /**
     * Action codes travel as one byte, and Input.handle accepts only values from CONTEXT through
     * PURSUIT_UP, so a new code must fall inside that range or the upper bound must change with
     * it.
     */
    public static final int CONTEXT = 0;
    public static final int LIGHT_DOWN = 1;
    public static final int LIGHT_UP = 2;
    public static final int SECONDARY_DOWN = 3;
    public static final int SECONDARY_UP = 4;
    public static final int CANCEL = 5;
    public static final int TRAIN = 6;
    public static final int CANCEL_LESSON = 7;
    public static final int SONIC_CONTEXT = 8;
    public static final int SONIC_DOWN = 9;
    public static final int SONIC_UP = 10;
    public static final int SONIC_STOP = 11;
    public static final int HEAVY_DOWN = 12;
    public static final int HEAVY_UP = 13;
    public static final int PURSUIT_DOWN = 14;
    public static final int PURSUIT_UP = 15;
    private static SimpleChannel channel;

    private UniverseCombatNetwork() {
    }

    public static void register() {
        // Both sides accept only the exact version string "12", so a client and a server with
        // different message layouts refuse to connect; the string must change whenever a record's
        // fields change.
        channel = NetworkRegistry.ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("noeabosses", "universe_combat"))
                .networkProtocolVersion(() -> "12")
                .clientAcceptedVersions("12"::equals)
                .serverAcceptedVersions("12"::equals)
                .simpleChannel();
        channel.messageBuilder(Input.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Input::encode).decoder(Input::new).consumerMainThread(Input::handle).add();
        channel.messageBuilder(State.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(State::encode).decoder(State::new).consumerMainThread(State::handle).add();
        // Probe and Reply are handled on the network thread instead of being queued for the main
        // thread, so the echoed nonce does not wait for tick processing on either side.
        channel.messageBuilder(Probe.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Probe::encode).decoder(Probe::new).consumerNetworkThread(Probe::handle).add();
        channel.messageBuilder(Reply.class, 3, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Reply::encode).decoder(Reply::new).consumerNetworkThread(Reply::handle).add();
    }

    static void probe(ServerPlayer player, long nonce) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), new Probe(nonce));
    }

    public static void input(int action, long sequence, UUID target, int flags, String dimension) {
        channel.sendToServer(new Input(action, sequence, target == null ? NONE : target, flags, dimension));
    }

    public static void state(ServerPlayer player, CompoundTag data) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), new State(data));
    }

    /**
     * Unlike state, which reaches only the given player, this also reaches every client tracking
     * that player.
     */
    public static void trackedState(ServerPlayer player, CompoundTag data) {
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new State(data));
    }

    public record Probe(long nonce) {
        Probe(FriendlyByteBuf buf) { this(buf.readLong()); }
        void encode(FriendlyByteBuf buf) { buf.writeLong(nonce); }
        void handle(Supplier<NetworkEvent.Context> context) {
            channel.sendToServer(new Reply(nonce));
            context.get().setPacketHandled(true);
        }
    }

    public record Reply(long nonce) {
        Reply(FriendlyByteBuf buf) { this(buf.readLong()); }
        void encode(FriendlyByteBuf buf) { buf.writeLong(nonce); }
        void handle(Supplier<NetworkEvent.Context> context) {
            // Without a sending player there is no one to attribute the nonce to, so the packet is
            // marked handled and dropped.
            if (context.get().getSender() != null) CombatLatency.reply(context.get().getSender(), nonce);
            context.get().setPacketHandled(true);
        }
    }

    public record Input(int action, long sequence, UUID target, int flags, String dimension) {
        public Input(int action, long sequence, UUID target, int flags) {
            this(action, sequence, target, flags, "");
        }
        Input(FriendlyByteBuf buf) {
            // Fields are read in exactly the order encode writes them, and both sides cap the
            // dimension string at 128 characters; changing one method without the other corrupts
            // every later field.
            this(buf.readUnsignedByte(), buf.m_130258_(), buf.m_130259_(), buf.m_130242_(), buf.m_130136_(128));
        }
        void encode(FriendlyByteBuf buf) {
            buf.writeByte(action);
            buf.m_130103_(sequence);
            buf.m_130077_(target);
            buf.m_130130_(flags);
            buf.m_130072_(dimension, 128);
        }
        void handle(Supplier<NetworkEvent.Context> context) {
            ServerPlayer player = context.get().getSender();
            // Inputs with an out-of-range action, or whose dimension string differs from the
            // string built from the sender's level, are discarded without effect and still marked
            // handled.
            if (player != null && action >= CONTEXT && action <= PURSUIT_UP
                    && player.m_9236_().m_46472_().m_135782_().toString().equals(dimension)) {
                AerialCombatService.input(player, this);
            }
            context.get().setPacketHandled(true);
        }
    }

    public record State(CompoundTag data) {
        State(FriendlyByteBuf buf) { this(buf.m_130260_()); }
        void encode(FriendlyByteBuf buf) { buf.m_130079_(data); }
        void handle(Supplier<NetworkEvent.Context> context) {
            // The decoded tag may be null, and the nested lambdas keep client-only classes from
            // being touched unless this runs on the client dist.
            if (data != null) DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> {
                        // Kind 3 goes to presentation, 2 to sonic flight and 1 to step vanish; any
                        // other value falls through to AerialCombatClient.
                        if (data.m_128451_("Kind") == 3) {
                            CombatPresentationClient.accept(data);
                        } else if (data.m_128451_("Kind") == 2) {
                            SonicFlightClient.accept(data);
                        } else if (data.m_128451_("Kind") == 1) {
                            StepVanishClient.accept(data);
                        } else {
                            AerialCombatClient.accept(data);
                        }
                    });
            context.get().setPacketHandled(true);
        }
    }
}
