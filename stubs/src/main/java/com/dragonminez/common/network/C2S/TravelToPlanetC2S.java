// Stand-in for the host mod's space pod travel request: the rider of a space pod asks to fly to a destination that its unlock rule allows
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import java.util.function.Supplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class TravelToPlanetC2S {
    private final String destinationId;

    public TravelToPlanetC2S(String destinationId) {
        this.destinationId = destinationId;
    }

    public TravelToPlanetC2S(FriendlyByteBuf buffer) {
        this(buffer.m_130277_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(this.destinationId);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null || !(player.m_20202_() instanceof SpacePodEntity)) return;
            SpacePodDestinationDefinition destination = SpacePodDestinationRegistry.getServerDestination(this.destinationId);
            if (destination == null || destination.unlockRules() == null || !destination.unlockRules().test(player)) return;
            ResourceLocation dimension = ResourceLocation.m_135820_(destination.dimension());
            ServerLevel level = dimension == null ? null : player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
            if (level == null) return;
            Vec3 arrival = destination.resolvePosition(player.m_20182_());
            player.m_8127_();
            player.m_8999_(level, arrival.f_82479_, arrival.f_82480_, arrival.f_82481_, player.m_146908_(), player.m_146909_());
        });
        context.get().setPacketHandled(true);
    }
}
