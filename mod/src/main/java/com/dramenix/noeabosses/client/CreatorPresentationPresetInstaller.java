/*
 * Applies a presentation preset on the client. setup queues install as Forge enqueued work after
 * client setup. install passes the config flag and a marker file to CreatorPresentationPreset to
 * decide whether to proceed. It then rewrites the dragonminez general-user.json, may set GUI scale
 * to 4 and FOV to 75, and records what changed in the marker. An exception is logged instead of
 * propagating.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CreatorPresentationPreset;
import com.dramenix.noeabosses.NoeaClientConfig;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CreatorPresentationPresetInstaller {
    private static final Logger LOGGER = LogUtils.getLogger();

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(CreatorPresentationPresetInstaller::install);
    }

    private static void install() {
        Path config = FMLPaths.CONFIGDIR.get(); Path marker = config.resolve("noeabosses-creator-presentation-preset.json");
        if (!CreatorPresentationPreset.shouldInstall(NoeaClientConfig.APPLY_CREATOR_PRESENTATION_PRESET.get(), marker)) return;
        try {
            // GUI scale and FOV are read before anything changes, so the apply decisions look at
            // the player's own values.
            Minecraft minecraft = Minecraft.m_91087_(); int originalGuiScale = minecraft.f_91066_.m_231928_().m_231551_(), originalFov = minecraft.f_91066_.m_231837_().m_231551_();
            CreatorPresentationPreset.Result dmz = CreatorPresentationPreset.installDmz(config.resolve("dragonminez").resolve("general-user.json"));
            // ConfigManager is reloaded, with a following options call, only when the file
            // actually changed.
            if (dmz.changed()) { ConfigManager.reload(); minecraft.f_91066_.m_92140_(); }
            boolean guiScaleChanged = CreatorPresentationPreset.shouldApplyGuiScale(originalGuiScale), fovChanged = CreatorPresentationPreset.shouldApplyFov(originalFov);
            if (guiScaleChanged) minecraft.f_91066_.m_231928_().m_231514_(4);
            if (fovChanged) minecraft.f_91066_.m_231837_().m_231514_(75);
            // One options call covers both setters and is skipped when neither changed.
            if (guiScaleChanged || fovChanged) minecraft.f_91066_.m_92169_();
            CreatorPresentationPreset.writeMarker(marker, dmz, guiScaleChanged, fovChanged);
            LOGGER.info("Applied Noea creator presentation preset ({} DMZ values changed, {} custom DMZ values preserved, GUI scale changed: {}, FOV changed: {}).", dmz.changedSettings(), dmz.preservedSettings(), guiScaleChanged, fovChanged);
        } catch (Exception error) { LOGGER.error("Could not apply Noea's creator camera/HUD presentation preset.", error); }
    }

    private CreatorPresentationPresetInstaller() {}
}
