// Stand-in for the host mod's character choice request: the race and gender the client chose, taken while the character is being created
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class StatsSyncC2S {
    private String raceName;
    private String gender;

    public StatsSyncC2S(String raceName, String gender) {
        this.raceName = raceName;
        this.gender = gender;
    }

    public StatsSyncC2S(FriendlyByteBuf buffer) {
        this(buffer.m_130277_(), buffer.m_130277_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(this.raceName);
        buffer.m_130070_(this.gender);
    }

    public static void handle(StatsSyncC2S packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) return;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
                if (!player.m_6084_()) return;
                // A created character keeps its race and gender; the client may name a race in any case.
                String race = data.getStatus().isHasCreatedCharacter() ? null : ConfigManager.getLoadedRaces().stream()
                        .filter(loaded -> loaded.equalsIgnoreCase(packet.raceName)).findFirst().orElse(null);
                if (race != null) {
                    Character character = data.getCharacter();
                    character.setRace(race);
                    if (character.canHaveGender() && ("male".equals(packet.gender) || "female".equals(packet.gender))) {
                        character.setGender(packet.gender);
                    }
                }
                NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            });
        });
        context.get().setPacketHandled(true);
    }
}
