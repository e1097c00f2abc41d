// Stand-in for the host mod's quest turn-in request: the client hands a finished quest in at a quest NPC; the server completes it and pays its rewards, tells the player how it went and syncs their quests
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.QuestService;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class TurnInQuestC2S {
    private final String questKey;
    private final String npcId;

    public TurnInQuestC2S(String questKey, String npcId) {
        this.questKey = questKey;
        this.npcId = npcId;
    }

    public TurnInQuestC2S(FriendlyByteBuf buffer) {
        this(buffer.m_130277_(), buffer.m_130277_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(this.questKey);
        buffer.m_130070_(this.npcId);
    }

    public static void handle(TurnInQuestC2S packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) return;
            player.m_213846_(QuestService.turnInQuest(player, packet.questKey, packet.npcId));
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        });
        context.get().setPacketHandled(true);
    }
}
