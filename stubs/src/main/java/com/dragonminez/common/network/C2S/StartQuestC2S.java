// Stand-in for the host mod's quest start request: the client accepts a quest a quest NPC offered; the server starts it, tells the player how it went and syncs their quests
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.QuestService;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class StartQuestC2S {
    private final String questKey;

    public StartQuestC2S(String questKey) {
        this.questKey = questKey;
    }

    public StartQuestC2S(FriendlyByteBuf buffer) {
        this(buffer.m_130277_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(this.questKey);
    }

    public static void handle(StartQuestC2S packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) return;
            player.m_213846_(QuestService.startQuest(player, packet.questKey));
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        });
        context.get().setPacketHandled(true);
    }
}
