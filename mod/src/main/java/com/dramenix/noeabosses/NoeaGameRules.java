package com.dramenix.noeabosses;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;

public final class NoeaGameRules {
    public static final GameRules.Key<GameRules.BooleanValue> REALISTIC =
            GameRules.m_46189_("noeaRealisticMode",
                    GameRules.Category.PLAYER, GameRules.BooleanValue.m_46252_(false, (server, ruleValue) -> {
                        if (server != null && server.m_129783_() != null) {
                            boolean enabled = ruleValue.m_46223_();
                            RealisticModeService.setEnabled(server, enabled);
                            RealisticProgression.set(server, enabled);
                        }
                    }));

    public static void register() {
        // Referencing the static keeps the rule registered before the world loads.
    }

    /** Migrates the game rule into the saved data once per world. */
    public static void initialize(MinecraftServer server) {
        RealisticModeSavedData data = RealisticModeSavedData.get(server.m_129783_());
        if (data.ruleMigrated()) {
            return;
        }
        if (data.wasLoaded()) {
            // Saved data already exists: the rule is made to mirror it.
            syncIndicator(server);
        } else {
            // New saved data takes its initial state from the rule's current value.
            boolean value = server.m_129900_().m_46207_(REALISTIC);
            data.setEnabled(value);
            data.setProgression(value);
        }
        data.markRuleMigrated();
    }

    /** Mirrors the saved realism and progression state onto the game rule. */
    public static void syncIndicator(MinecraftServer server) {
        RealisticModeSavedData data = RealisticModeSavedData.get(server.m_129783_());
        server.m_129900_().m_46170_(REALISTIC)
                .m_46246_(data.enabled() && data.progression(), null);
    }

    private NoeaGameRules() { }
}
