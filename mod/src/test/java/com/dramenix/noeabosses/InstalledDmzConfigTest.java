package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.TransformationsHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.loading.FMLPaths;

/** What the server-start installers put into DragonMineZ's config folder and the world, and a form they add chosen in play. */
class InstalledDmzConfigTest {
    @Test
    void theInstalledFormsAndConfigsAreThereAndTheirGodFormsCanBeChosen() throws IOException {
        Path dmz = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
        for (String form : DmzAddonFormOverlayInstaller.REQUIRED_FORMS) {
            assertTrue(Files.isRegularFile(dmz.resolve(form)), form);
        }
        assertTrue(Files.isRegularFile(dmz.resolve("skills.json")));
        assertTrue(Files.isRegularFile(dmz.resolve("races/namekian/forms/superforms.json")));
        assertTrue(Files.readString(dmz.resolve("races/bioandroid/character.json")).contains("piccolobiodata"));
        Path wishes = GameSession.get().server().m_129843_(LevelResource.f_78182_).resolve("dragonminez/wishes");
        assertTrue(Files.isRegularFile(wishes.resolve("shenron.json")) && Files.isRegularFile(wishes.resolve("porunga.json")));

        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, GameSession.get().player()).orElse(null);
        CompoundTag before = stats.save();
        try {
            GameSession.play("/noea test unlock god_forms");
            assertEquals(List.of("supersaiyangod", "supersaiyanblue", "supersaiyanblueevolved"),
                    TransformationsHelper.getSelectableFormNames(stats, "saiyan", "godforms"));
        } finally {
            stats.load(before);
        }
    }
}
