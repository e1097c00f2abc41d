/*
 * Sets up one channel with two messages. Request goes from client to server with an action code, a
 * target id and a value. Snapshot goes from server to one player and carries a sense data tag.
 * register must run before request or send, since channel is assigned only there. Requests reach
 * SenseService.request on the main thread, and snapshots reach UniverseSenseClient.accept on the
 * client only.
 */
package com.dramenix.noeabosses.sense;

import com.dramenix.noeabosses.client.UniverseSenseClient;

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

public final class SenseNetwork {
	/**
	 * Action codes travel as one unsigned byte, and the handler accepts only DISPLAY through
	 * REFRESH.
	 */
	public static final UUID NONE = new UUID(0L, 0L);
	public static final int DISPLAY = 0;
	public static final int DETECTION = 1;
	public static final int TRACK = 2;
	public static final int CLEAR = 3;
	public static final int PIN = 4;
	public static final int REFRESH = 5;
	private static SimpleChannel channel;

	public static void register() {
		channel = NetworkRegistry.ChannelBuilder
			.named(ResourceLocation.fromNamespaceAndPath("noeabosses", "sense_v11"))
			.networkProtocolVersion(() -> "1").clientAcceptedVersions("1"::equals)
			.serverAcceptedVersions("1"::equals).simpleChannel();
		channel.messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER)
			.encoder(Request::encode).decoder(Request::new).consumerMainThread(Request::handle).add();
		channel.messageBuilder(Snapshot.class, 1, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(Snapshot::encode).decoder(Snapshot::new).consumerMainThread(Snapshot::handle).add();
	}

	public static void request(int action, UUID id, int value) {
		// A null id is sent as NONE so the encoder always has a UUID to write.
		channel.sendToServer(new Request(action, id == null ? NONE : id, value));
	}

	public static void send(ServerPlayer player, CompoundTag data) {
		channel.send(PacketDistributor.PLAYER.with(() -> player), new Snapshot(data));
	}

	public record Request(int action, UUID id, int value) {
		Request(FriendlyByteBuf buffer) {
			// Fields are read in the same order encode writes them: action byte, id, value.
			this(buffer.readUnsignedByte(), buffer.m_130259_(), buffer.m_130242_());
		}

		void encode(FriendlyByteBuf buffer) {
			buffer.writeByte(action);
			buffer.m_130077_(id);
			buffer.m_130130_(value);
		}

		void handle(Supplier<NetworkEvent.Context> context) {
			ServerPlayer player = context.get().getSender();
			// Requests with no sending player or an unknown action are dropped, but are still
			// marked handled.
			if (player != null && action >= DISPLAY && action <= REFRESH)
				SenseService.request(player, this);
			context.get().setPacketHandled(true);
		}

	}

	public record Snapshot(CompoundTag data) {
		Snapshot(FriendlyByteBuf buffer) {
			this(buffer.m_130260_());
		}

		void encode(FriendlyByteBuf buffer) {
			buffer.m_130079_(data);
		}

		void handle(Supplier<NetworkEvent.Context> context) {
			if (data != null)
				DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
					UniverseSenseClient.accept(data));
			context.get().setPacketHandled(true);
		}
	}

	private SenseNetwork() {
	}
}
