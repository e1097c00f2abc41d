/*
 * Client-to-server request to buy custom form tier 1 or 2 from a form designer entity, carrying
 * the entity id and the tier in the same order for the decoding constructor and encode. handle
 * queues the work for the server thread. apply checks the designer and distance, the tier range,
 * the character data and that the tier is the next one owed, then spends training points, seeds
 * the palette, saves and syncs the data and reopens the designer screen.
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

/**
 * Purchases the next custom form tier from a nearby form designer.
 */
public record PurchaseCustomFormC2SPacket(int entityId, int tier) {
    /**
     * 12 blocks, compared with the squared distance to skip a square root.
     */
    private static final double MAX_DISTANCE_SQUARED = 12D * 12D;

    public PurchaseCustomFormC2SPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130242_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.m_130130_(tier);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context network = context.get();
        ServerPlayer player = network.getSender();
        if (player != null) {
            // With no sender nothing is applied, but the packet is still marked handled.
            network.enqueueWork(() -> apply(player));
        }
        network.setPacketHandled(true);
    }

    private void apply(ServerPlayer player) {
        // The entity id is resolved only in the player's current level.
        Entity entity = player.m_284548_().m_6815_(entityId);
        if (!(entity instanceof FormDesignerEntity designer)
            || !entity.m_6084_() || player.m_20280_(entity) > MAX_DISTANCE_SQUARED) {
            reject(player, "message.noeabosses.form_creator.missing");
            return;
        }
        // Out-of-range tiers are dropped without any message.
        if (tier < 1 || tier > 2) {
            return;
        }
        StatsData stats = (StatsData) StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || stats.getCharacter() == null || stats.getSkills() == null) {
            reject(player, "message.noeabosses.form_creator.no_character");
            return;
        }
        var data = V090Data.getOrMigrate(player);
        int expected = data.customFormTier + 1;
        // Tiers must be bought in order; a stale request only reopens the screen with current data
        // and charges nothing.
        if (tier != expected) {
            FormCreatorNetwork.open(player, designer);
            return;
        }
        int price = tier == 1 ? 500_000 : 1_000_000;
        // Points are spent before any form data changes, so a failed spend leaves the saved data
        // untouched.
        if (!TrainingPointTransactions.trySpend(stats.getResources(), price)) {
            reject(player, "message.noeabosses.form_creator.tp_short");
            FormCreatorNetwork.open(player, designer);
            return;
        }
        // Tier 2 seeds its palette from the saved tier 1 design; tier 1 starts without one.
        CustomFormDesign design = tier == 1 ? null : CustomFormDesign.from(data, 1);
        var palette = CustomFormPalettes.initial(stats.getCharacter(), tier, design);
        palette.apply(data, tier);
        // The data is saved before the unlocked skill is reconciled and before stats and form data
        // are synced.
        V090Data.save(player, data);
        CustomFormService.reconcileUnlockedSkill(stats, data);
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        V090Network.sync(player, data);
        player.m_213846_(Component.m_237110_(
            "message.noeabosses.form_creator.unlocked", new Object[]{tier, price})
            .m_130940_(ChatFormatting.AQUA));
        FormCreatorNetwork.open(player, designer);
    }

    private static void reject(ServerPlayer player, String key) {
        player.m_213846_(Component.m_237115_(key)
            .m_130940_(ChatFormatting.RED));
    }
}
