/*
 * Handles a client request to buy the next custom form tier at a nearby form designer entity.
 * handle queues apply through enqueueWork only when the packet has a sender. apply checks the
 * designer, the tier, the character stats and the training point balance. It then deducts the
 * cost, applies the initial palette, saves and syncs the data, and reopens the designer screen.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.FormDesignerEntity;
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
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public record PurchaseCustomFormC2SPacket(int entityId, int tier) {
    /**
     * A squared reach of 144 means a range of 12 blocks.
     */
    private static final double MAX_DISTANCE_SQUARED = 144;

    public PurchaseCustomFormC2SPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130242_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.m_130130_(tier);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        ServerPlayer player = context.getSender();
        if (player != null) context.enqueueWork(() -> apply(player));
        context.setPacketHandled(true);
    }

    private void apply(ServerPlayer player) {
        Entity target = player.m_284548_().m_6815_(entityId);
        if (!(target instanceof FormDesignerEntity designer) || !target.m_6084_()
            || player.m_20280_(target) > MAX_DISTANCE_SQUARED) {
            reject(player, "message.noeabosses.form_creator.missing");
            return;
        }
        // A tier outside 1..2 is dropped silently, with no message and no reopened screen.
        if (tier < 1 || tier > 2) return;

        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || stats.getCharacter() == null || stats.getSkills() == null) {
            reject(player, "message.noeabosses.form_creator.no_character");
            return;
        }
        V090Data data = V090Data.getOrMigrate(player);
        // Only the tier directly above the saved one can be bought, so a saved tier of 0 allows
        // only tier 1. Any other tier just reopens the screen.
        if (tier != data.customFormTier + 1) {
            FormCreatorNetwork.open(player, designer);
            return;
        }
        // Tier 1 costs 500,000 training points and tier 2 costs 1,000,000. The chat message
        // reports the same cost.
        int cost = tier == 1 ? 500_000 : 1_000_000;
        if (stats.getResources().getTrainingPoints() < cost) {
            reject(player, "message.noeabosses.form_creator.tp_short");
            FormCreatorNetwork.open(player, designer);
            return;
        }

        // Points are deducted before the form is applied and saved. The tier 2 palette is seeded
        // from the tier 1 design stored in data.
        stats.getResources().removeTrainingPoints(cost);
        CustomFormPalettes.initial(stats.getCharacter(), tier,
            tier >= 2 ? CustomFormDesign.from(data, 1) : null).apply(data, tier);
        V090Data.save(player, data);
        CustomFormService.reconcileUnlockedSkill(stats, data);
        // Stats and form data are synced only after the save and skill reconcile, so clients
        // receive the final state.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        V090Network.sync(player, data);
        player.m_213846_(Component.m_237110_(
            "message.noeabosses.form_creator.unlocked", tier, cost).m_130940_(ChatFormatting.AQUA));
        FormCreatorNetwork.open(player, designer);
    }

    private static void reject(ServerPlayer player, String key) {
        player.m_213846_(Component.m_237115_(key).m_130940_(ChatFormatting.RED));
    }
}
