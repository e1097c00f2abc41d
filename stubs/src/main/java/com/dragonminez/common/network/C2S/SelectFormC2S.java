// Stand-in for the host mod's form choice request: the client picks the form group and form (or stack form) its next transformation goes to
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.TransformationsHelper;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SelectFormC2S {
    private final String group;
    private final String form;
    private final boolean stack;

    public SelectFormC2S(String group, String form, boolean stack) {
        this.group = group;
        this.form = form;
        this.stack = stack;
    }

    public SelectFormC2S(FriendlyByteBuf buffer) {
        this(buffer.m_130277_(), buffer.m_130277_(), buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(this.group);
        buffer.m_130070_(this.form);
        buffer.writeBoolean(this.stack);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) return;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
                if (!player.m_6084_()) return;
                if (this.stack) {
                    if (!TransformationsHelper.isSelectableStackForm(stats, this.group, this.form)) return;
                    stats.getCharacter().setSelectedStackFormGroup(this.group);
                    stats.getCharacter().setSelectedStackForm(this.form);
                } else {
                    if (!TransformationsHelper.isSelectableForm(stats, this.group, this.form)) return;
                    stats.getCharacter().setSelectedFormGroup(this.group);
                    stats.getCharacter().setSelectedForm(this.form);
                }
                NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            });
        });
        context.get().setPacketHandled(true);
    }
}
