package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.transformer.Config;

import net.minecraftforge.fml.loading.mixin.MixinAgent;

/** The mixins are woven as the game weaves them: each one whose target class the host holds applies, every handler injected. */
class MixinWeavingTest {
    /** The mixins that do not apply yet: their targets still lack members they name. */
    private static final Set<String> STILL_OPEN = Set.of(
            // DragonMineZ common targets
            // The legacy quest contracts read the pinned 2.1.3 quest catalog, which neither part ships: woven, these three would
            // fail every quest acceptance and every player's quest data load, so QuestService, QuestAvailabilityChecker and
            // PlayerQuestData leave out what they name.
            "LegacyQuestContractAvailabilityMixin",
            "LegacyQuestContractServiceMixin",
            "LegacyQuestDataMixin",
            // DragonMineZ server targets
            "OtherworldRegionPreservationMixin");

    @Test
    void everyMixinWhoseTargetIsPresentApplies() throws ClassNotFoundException {
        GameSession.get();
        assertTrue(MixinAgent.weaving(), "the tests run with the agent");
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        for (Config config : MixinAgent.configs()) {
            for (String target : config.getConfig().getTargets()) {
                if (loader.getResource(target.replace('.', '/') + ".class") != null) Class.forName(target, false, loader);
            }
        }
        Map<String, String> failed = new TreeMap<>(MixinAgent.failures());
        failed.keySet().removeAll(STILL_OPEN);
        assertEquals(Map.of(), failed);
    }
}
