package com.dramenix.noeabosses;

import com.dragonminez.common.config.ConfigManager;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class NativeTournamentBuildLifetime {
    private static final Map<ServerLevel, WeakReference<Control>> BUILDS = new WeakHashMap<>();

    private NativeTournamentBuildLifetime() {
    }

    public static void track(ServerLevel level, Control build) {
        BUILDS.put(level, new WeakReference<>(build));
    }

    public static int ticketCount(ServerLevel level) {
        WeakReference<Control> build = BUILDS.get(level);
        Control live = build == null ? null : build.get();
        return live == null ? 0 : live.noea$ticketCount();
    }

    private static void pause(ServerLevel level, boolean forget) {
        WeakReference<Control> build = forget ? BUILDS.remove(level) : BUILDS.get(level);
        Control live = build == null ? null : build.get();
        if (live != null) {
            live.noea$pauseBuild();
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        if (level.m_6907_().isEmpty()
                || !ConfigManager.getServerConfig().getWorldGen().getOtherworldActive()) {
            pause(level, false);
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            pause(level, true);
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (ServerLevel level : event.getServer().m_129785_()) {
            pause(level, true);
        }
        BUILDS.clear();
    }

    public interface Control {
        void noea$pauseBuild();

        int noea$ticketCount();
    }
}
