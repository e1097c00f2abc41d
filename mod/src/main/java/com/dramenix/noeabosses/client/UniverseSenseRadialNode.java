/*
 * Two radial menu entries, built with scan true or false. One opens the scan screen; the other
 * asks the server to toggle Ki detection.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.sense.SenseNetwork;
import com.dragonminez.client.gui.radial.AbstractRadialNode;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class UniverseSenseRadialNode extends AbstractRadialNode {

    private final boolean scan;

    public UniverseSenseRadialNode(boolean scan) { this.scan = scan; }

    @Override public Component label(StatsData data) {
        return Component.m_237113_(scan ? "Scan / Track"
            : "Ki Detection: " + (UniverseSenseClient.detection ? "On" : "Off"));
    }

    @Override public ResourceLocation icon(StatsData data) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/radial/aura.png");
    }

    @Override public String orderKey() { return scan ? "noea_scan" : "noea_detection"; }

    @Override public void onSelect(StatsData data) {
        if (scan) UniverseSenseClient.open();
        else SenseNetwork.request(SenseNetwork.DETECTION, null,
            UniverseSenseClient.detection ? 0 : 1);
    }
}
