/*
 * Broadcasts pressure pulses over the "universe_pressure" channel. emit validates each request and
 * caps how many pulses leave in one server tick. It then turns the source's released power and
 * charge into a strength through UniversePressurePolicy and sends a Pulse to players near the
 * origin. On the client, each decoded Pulse goes to UniversePressureVisuals. The tick marker, the
 * event count and the sequence are static and shared by every source.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.UniversePressureVisuals;
import com.dramenix.noeabosses.sense.SensePowerResolver;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class UniversePressureNetwork {
    private static SimpleChannel channel;
    /**
     * Increments once for each pulse actually sent, across all sources, so each pulse carries a
     * number larger than any sent before it.
     */
    private static long sequence;
    private static long lastTick = -1L;
    private static int events;

    public static void register() {
        channel = NetworkRegistry.ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("noeabosses", "universe_pressure"))
                .networkProtocolVersion(() -> "1")
                .clientAcceptedVersions("1"::equals)
                .serverAcceptedVersions("1"::equals)
                .simpleChannel();
        channel.messageBuilder(Pulse.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Pulse::encode)
                .decoder(Pulse::new)
                .consumerMainThread(Pulse::handle)
                .add();
    }

    public static void emit(LivingEntity source, Vec3 origin, Vec3 rawDirection, int tier, double charge) {
        if (!(source.m_9236_() instanceof ServerLevel)) return;
        long now = source.m_9236_().m_46467_();
        long serverTick = source.m_20194_().m_129921_();
        // The count resets whenever the server's tick value changes, so the cap applies per tick
        // for all sources together, not per source.
        if (serverTick != lastTick) {
            lastTick = serverTick;
            events = 0;
        }
        // The counter rises before validation, so rejected calls also use up the tick's allowance,
        // and the 33rd call in one tick is dropped because MAX_RINGS is 32. Tier must be 0 to 2,
        // and a direction whose squared length is below 1e-8 is refused rather than normalised.
        if (++events > UniversePressurePolicy.MAX_RINGS || tier < 0 || tier > 2
                || !Double.isFinite(origin.m_82556_()) || !Double.isFinite(rawDirection.m_82556_())
                || rawDirection.m_82556_() < 1.0E-8D) return;
        Vec3 direction = rawDirection.m_82541_();
        float strength = (float) UniversePressurePolicy.strength(
                SensePowerResolver.released(source), charge);
        // Reaches players within 96 blocks of the origin in the source's dimension.
        channel.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        origin.f_82479_, origin.f_82480_, origin.f_82481_, 96.0D, source.m_9236_().m_46472_())),
                new Pulse(source.m_9236_().m_46472_().m_135782_().toString(), source.m_20148_(),
                        ++sequence, now, tier, origin, direction, strength));
    }

    public record Pulse(String dimension, UUID source, long sequence, long time, int tier,
                        Vec3 origin, Vec3 normal, float strength) {
        /**
         * Reads fields in encode's order; the origin comes back as doubles, but the normal and the
         * strength come back as floats, so the normal loses precision in transit.
         */
        Pulse(FriendlyByteBuf buf) {
            this(buf.m_130136_(128), buf.m_130259_(), buf.m_130258_(), buf.m_130258_(), buf.readUnsignedByte(),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat()), buf.readFloat());
        }

        void encode(FriendlyByteBuf buf) {
            buf.m_130072_(dimension, 128);
            buf.m_130077_(source);
            buf.m_130103_(sequence);
            buf.m_130103_(time);
            buf.writeByte(tier);
            buf.writeDouble(origin.f_82479_);
            buf.writeDouble(origin.f_82480_);
            buf.writeDouble(origin.f_82481_);
            buf.writeFloat((float) normal.f_82479_);
            buf.writeFloat((float) normal.f_82480_);
            buf.writeFloat((float) normal.f_82481_);
            buf.writeFloat(strength);
        }

        void handle(Supplier<NetworkEvent.Context> context) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> UniversePressureVisuals.accept(this));
            context.get().setPacketHandled(true);
        }
    }

    private UniversePressureNetwork() {}
}
