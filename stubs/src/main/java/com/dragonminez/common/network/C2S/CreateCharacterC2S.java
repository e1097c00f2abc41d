// Stand-in for the host mod's character creation request: the creator's confirm button sends the chosen race; the server creates the character, rolls its birth and announces it
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.util.MutantManager;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkEvent;

public class CreateCharacterC2S {
    private final String race;

    public CreateCharacterC2S(String race) {
        this.race = race;
    }

    public CreateCharacterC2S(FriendlyByteBuf buffer) {
        this(buffer.m_130277_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(this.race);
    }

    public static void handle(CreateCharacterC2S packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null || !ConfigManager.isRaceLoaded(packet.race)) return;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
                if (stats.getStatus().isHasCreatedCharacter()) return;
                stats.getCharacter().setRace(packet.race);
                stats.getStatus().setHasCreatedCharacter(true);
                stats.getStatus().setAlive(true);
                MutantManager.rollForPlayer(player, stats);
                MinecraftForge.EVENT_BUS.post(new DMZEvent.CharacterCreatedEvent(player, stats));
                NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
            });
        });
        context.get().setPacketHandled(true);
    }
}
