/*
 * Handles a client's request to rename the Fusion it controls. The constructor and encode keep the
 * same wire layout. handle passes the work to the server thread. rename then checks the request
 * gate, the controller rules and whether the name changed. It stores the name, updates fused stats
 * when present, refreshes names, syncs, and announces the result.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record FusionRenamePacket(String name, int sequence) {
    /**
     * Reads the same layout encode writes: a name of at most 32 characters, then the sequence.
     */
    public FusionRenamePacket(FriendlyByteBuf buffer) { this(buffer.m_130136_(32), buffer.m_130242_()); }
    /**
     * Negative sequences are written as 0, so handle ignores them. For example, -3 goes out as 0
     * and is never queued.
     */
    public void encode(FriendlyByteBuf buffer) { buffer.m_130072_(V090Data.boundedFusionName(name), 32); buffer.m_130130_(Math.max(0, sequence)); }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx=context.get(); ServerPlayer player=ctx.getSender();
        // Only a real sender with a positive sequence gets work queued; the packet is marked
        // handled either way.
        if(player!=null&&sequence>0)ctx.enqueueWork(()->rename(player));
        ctx.setPacketHandled(true);
    }

    private void rename(ServerPlayer player) {
        long now=player.m_284548_().m_46467_();
        // The request gate must accept this player's sequence at the current game time, or the
        // packet is dropped without any message.
        if(!V090RequestGate.accept(player.m_20148_(),sequence,now,4))return;
        V090Data data=V090Data.getOrMigrate(player); String clean=V090Data.boundedFusionName(name);
        // Passing requires four things: recovery is active, a name key exists, the cleaned name
        // has at least two characters, and the sender's UUID string matches the stored controller.
        // A one-letter name such as "X" gets this same rejection.
        if(!data.fusionRecovery||data.fusionNameKey.isEmpty()||clean.length()<2||!player.m_20148_().toString().equals(data.fusionControllerUuid)) { reject(player,"Only the active Fusion controller can rename this Fusion."); return; }
        // An unchanged name returns before saving, syncing or broadcasting.
        if(data.rememberedFusionName(data.fusionNameKey).equals(clean))return;
        data.rememberFusionName(data.fusionNameKey,clean); data.fusionDisplayName=clean; V090Data.save(player,data);
        StatsData stats=StatsProvider.get(StatsCapability.INSTANCE,player).orElse(null);
        // Stats are touched only when the capability is present and currently fused; the sync
        // reaches trackers and the player.
        if(stats!=null&&stats.getStatus().isFused()){stats.getStatus().setFusionName(clean);NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player),player);}
        player.refreshDisplayName();player.refreshTabListName();V090Network.sync(player,data);
        player.f_8924_.m_6846_().m_240416_(Component.m_237113_(player.m_36316_().getName()+"'s Fusion is now "+clean+"!").m_130944_(ChatFormatting.AQUA,ChatFormatting.BOLD),false);
    }
    /**
     * Sends the message to this player only, in red.
     */
    private static void reject(ServerPlayer player,String message){player.m_213846_(Component.m_237113_(message).m_130940_(ChatFormatting.RED));}
}
