package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.PlanetMissionPacket;

import net.minecraft.client.Minecraft;

public final class PlanetMissionClient {
    private static Object world; private static PlanetMissionPacket latest;
    public static void accept(PlanetMissionPacket packet){ var m=Minecraft.m_91087_(); world=m.f_91073_; latest=packet; }
    // Only valid in the level it arrived in and while standing on that same planet
    public static PlanetMissionPacket current(){ var m=Minecraft.m_91087_(); return m.f_91073_==world && latest!=null && DeepSpaceClientEnvironment.isActive() && latest.id()==DeepSpaceClientEnvironment.getPlanetId() ? latest : null; }
    private PlanetMissionClient(){}
}
