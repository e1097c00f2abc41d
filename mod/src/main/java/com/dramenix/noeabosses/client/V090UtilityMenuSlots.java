/*
 * Adds two buttons to the utility menu and registers the fusion arm band's Curios renderer during
 * client setup. Each slot draws itself from the locally synced V090Data in V090ClientState. A
 * click either sends a V090Network request tagged with a fresh sequence number or opens a screen.
 * The senzu slot shows pouch contents, and the absorption slot shows fusion status while a fusion
 * is active and Majin absorptions otherwise.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.MajinAbsorptionService;
import com.dramenix.noeabosses.V090Action;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.V090Network;
import com.dramenix.noeabosses.WaifuItems;
import com.dragonminez.client.gui.UtilityMenuScreen;
import com.dragonminez.client.gui.utilitymenu.ButtonInfo;
import com.dragonminez.client.gui.utilitymenu.IUtilityMenuSlot;
import com.dragonminez.common.stats.StatsData;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class V090UtilityMenuSlots {
    private static final ResourceLocation SENZU_POUCH_ICON = ResourceLocation.fromNamespaceAndPath("noeabosses", "textures/gui/radial/senzu_pouch.png");
    private static final ResourceLocation FUSION_ICON = ResourceLocation.fromNamespaceAndPath("noeabosses", "textures/gui/radial/fusion.png");

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers these registrations to the main client thread instead of running them
        // on a parallel setup worker.
        event.enqueueWork(() -> {
            CuriosRendererRegistry.register((Item) WaifuItems.FUSION_ARM_BAND.get(), FusionArmBandRenderer::new);
            UtilityMenuScreen.addMenuSlot(new SenzuSlot());
            UtilityMenuScreen.addMenuSlot(new AbsorptionSlot());
        });
    }

    private static final class SenzuSlot implements IUtilityMenuSlot, V090MenuIconProvider {
        public ResourceLocation noeabosses$menuIcon(StatsData stats) { return SENZU_POUCH_ICON; }
        public ButtonInfo render(StatsData stats) {
            V090Data data = V090ClientState.local();
            // A negative tier means the player does not own a pouch, so the button is disabled.
            if (data.pouchTier < 0) return new ButtonInfo(Component.m_237115_("menu.noeabosses.senzu_short"), Component.m_237115_("menu.noeabosses.senzu_pouch.not_owned"), false);
            // Tiers are zero-based, so tier 0 holding 3 of 10 beans reads "3/10 Lv1". The button
            // is enabled only while at least one bean is stored.
            return new ButtonInfo(Component.m_237113_(data.pouchBeans + "/" + data.pouchCapacity() + " Lv" + (data.pouchTier + 1)), Component.m_237119_(), data.pouchBeans > 0);
        }
        public void handle(StatsData stats, boolean remove) {
            // remove set to true withdraws and false deposits; -1 and 0 fill the remaining request
            // arguments unchanged.
            V090Network.request(remove ? V090Action.POUCH_WITHDRAW : V090Action.POUCH_DEPOSIT, -1, 0, V090ClientState.nextSequence());
        }
    }

    private static final class AbsorptionSlot implements IUtilityMenuSlot, V090MenuIconProvider {
        /**
         * No icon is offered unless a fusion is active.
         */
        public ResourceLocation noeabosses$menuIcon(StatsData stats) {
            V090Data data = V090ClientState.local();
            return data.fusionRecovery ? FUSION_ICON : null;
        }

        public ButtonInfo render(StatsData stats) {
            V090Data data = V090ClientState.local();
            if (data.fusionRecovery) {
                Minecraft client = Minecraft.m_91087_();
                long now = client.f_91073_ == null ? 0L : client.f_91073_.m_46467_();
                // Adding 19 before dividing by 20 rounds the remaining ticks up to whole seconds,
                // and the max clamps an expired fusion to zero. For example, 2401 ticks left gives
                // 2420 / 20 = 121, shown as "2:01".
                long seconds = Math.max(0L, data.activeFusionEnd - now + 19L) / 20L;
                String duration = data.fusionPermanent ? "Permanent" : String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
                String form = data.fusionFormLevel > 0 ? " SSJ" + data.fusionFormLevel : "";
                // If no partner name was synced, the fusion master's name is shown instead,
                // upper-cased.
                String partner = data.fusionPartnerName.isEmpty() ? data.activeFusionMaster.toUpperCase(Locale.ROOT) : data.fusionPartnerName.toUpperCase(Locale.ROOT);
                return new ButtonInfo(Component.m_237113_("FUSION " + duration), Component.m_237113_(partner + form), true);
            }
            // Non-Majin players with no active fusion get an empty button.
            if (!MajinAbsorptionService.isMajin(stats)) return new ButtonInfo();
            // A valid active index shows that absorption's name; otherwise the button shows the
            // count out of four, such as "2/4".
            String state = data.activeAbsorption >= 0 && data.activeAbsorption < data.absorptions().size()
                    ? data.absorptions().get(data.activeAbsorption).displayName()
                    : data.absorptions().size() + "/4";
            return new ButtonInfo(Component.m_237113_("Absorb"), Component.m_237113_(state), data.activeAbsorption >= 0);
        }

        public void handle(StatsData stats, boolean rightClick) {
            Minecraft client = Minecraft.m_91087_();
            // Nothing happens until a local player exists.
            if (client.f_91074_ == null) return;
            V090Data data = V090ClientState.local();
            if (data.fusionRecovery) {
                // During a fusion, right-click opens the status screen and any other click
                // requests the fusion technique.
                if (rightClick) FusionStatusScreen.open();
                else V090Network.request(V090Action.FUSION_TECHNIQUE, -1, 0, V090ClientState.nextSequence());
                return;
            }
            if (!MajinAbsorptionService.isMajin(stats)) return;
            // The absorb screen receives the id of the entity under the crosshair, or -1 when the
            // crosshair is on a block or on nothing.
            int targetId = client.f_91077_ instanceof EntityHitResult hit ? hit.m_82443_().m_19879_() : -1;
            client.m_91152_(new AbsorbedScreen(targetId));
        }
    }

    private V090UtilityMenuSlots() {}
}
