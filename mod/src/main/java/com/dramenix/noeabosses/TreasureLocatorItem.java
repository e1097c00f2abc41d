/*
 * Defines a single-stack, epic-rarity item whose right-click is handed to TreasurePlanetService on
 * the server. It also supplies a fixed three-line tooltip and a custom client renderer. The reveal
 * and vault behaviour that the tooltip describes is left to useLocator. This class only routes the
 * use and provides the presentation.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.TreasureLocatorRenderer;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Right-click to pulse green and temporarily reveal Treasure Planet.
 */
public final class TreasureLocatorItem extends Item {
    public TreasureLocatorItem() {
        super(new Properties().m_41487_(1).m_41486_().m_41497_(Rarity.EPIC));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack item = player.m_21120_(hand);
        // Only server-side players reach useLocator; on the client the use just returns a result.
        if (player instanceof ServerPlayer serverPlayer) {
            TreasurePlanetService.useLocator(serverPlayer, item);
        }
        // The stack is returned unchanged, and the result's boolean comes from level.f_46443_.
        return InteractionResultHolder.m_19092_(item, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237113_("Use to pulse green and reveal Treasure Planet for 5 minutes."));
        lines.add(Component.m_237113_("Only you receive the signal. Use again to refresh it."));
        lines.add(Component.m_237113_("At the triangular gate, use it to unlock the treasure vault."));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Supplies TreasureLocatorRenderer.INSTANCE as the item's custom renderer through Forge's
        // client item extensions.
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return TreasureLocatorRenderer.INSTANCE;
            }
        });
    }
}
