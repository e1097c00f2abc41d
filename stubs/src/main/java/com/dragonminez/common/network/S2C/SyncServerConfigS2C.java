// Stand-in for the host mod's config sync message: one config file's path and JSON, applied to the client's config manager
package com.dragonminez.common.network.S2C;

import com.dragonminez.common.config.ConfigManager;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncServerConfigS2C {
    private final String path;
    private final String json;
    private final boolean last;

    public SyncServerConfigS2C(String path, String json, boolean last) {
        this.path = path;
        this.json = json;
        this.last = last;
    }

    public SyncServerConfigS2C(FriendlyByteBuf buffer) {
        this(buffer.m_130277_(), buffer.m_130277_(), buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(this.path);
        buffer.m_130070_(this.json);
        buffer.writeBoolean(this.last);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> ConfigManager.applySpecificSyncedConfig(this.path, this.json));
        context.get().setPacketHandled(true);
    }
}
