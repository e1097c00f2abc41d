// Stand-in for Forge's simple channel: encodes each message to bytes, decodes it and runs its handler on the other side, the client of each player it is sent to.
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    /** From the local client to the server, as the local player. */
    public <M> void sendToServer(M message) {
        ServerPlayer sender = NetworkHooks.getLocalServerPlayer();
        // Forge writes the message to the client's connection, but this stub encodes, decodes and
        // handles it at once in this process, and silently drops it when no local server player is
        // set.
        if (sender != null) deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    /** From the server to the players of the target: each connected player's client receives it over its connection. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer player : new ArrayList<>(server.m_6846_().m_11314_())) {
            if (player.f_8906_ != null && target.reaches(player)) sendTo(message, player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        }
    }

    /** Straight over one connection: to its client, or from the local client to the server. */
    public <M> void sendTo(M message, Connection connection, NetworkDirection direction) {
        if (connection == null) return;
        if (direction == NetworkDirection.PLAY_TO_CLIENT) connection.receive(() -> deliver(message, direction, null));
        else sendToServer(message);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> registered = (Message<M>) byType.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on " + name);
        }
        if (registered.direction != null && registered.direction != direction) {
            // Forge's receiving side logs and drops a message that arrives the wrong way.
            System.err.println("Dropped " + message.getClass().getName() + " sent " + direction + " but registered "
                    + registered.direction + " on " + name);
            return;
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        registered.encoder.accept(message, buffer);
        M decoded = registered.decoder.apply(buffer);
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        LogicalSide previous = EffectiveSide.get();
        // Forge tells the side from the running thread, but here the handler runs on the sender's
        // own thread, so the stub sets the reception side for the call and restores the caller's
        // side afterwards, even if the handler throws.
        EffectiveSide.set(direction.getReceptionSide());
        try {
            registered.consumer.accept(decoded, () -> context);
        } finally {
            EffectiveSide.set(previous);
        }
    }

    private record Message<M>(NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int index, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler, run on the receiving side's game thread (it sets the packet handled itself or not). */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            // Forge passes the handler to enqueueWork for the game thread, but this stub calls it
            // at once on the delivering thread and then marks the packet handled.
            this.consumer = (message, context) -> {
                handler.accept(message, context);
                context.get().setPacketHandled(true);
            };
            return this;
        }

        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = handler;
            return this;
        }

        public void add() {
            if (index < 0 || index > 255) throw new IllegalArgumentException("Message index out of range: " + index);
            Message<M> message = new Message<>(direction, encoder, decoder, consumer);
            if (channel.byIndex.putIfAbsent(index, message) != null || channel.byType.putIfAbsent(type, message) != null) {
                throw new IllegalStateException("Message " + type.getName() + " or index " + index + " registered twice");
            }
        }
    }
}
