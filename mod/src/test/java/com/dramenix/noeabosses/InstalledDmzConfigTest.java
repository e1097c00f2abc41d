/*
 * Checks, once the shared session has started its server, that the expected DragonMineZ files
 * exist in the config folder and in the world's wishes folder. It also checks that ConfigManager
 * reads back the installed Saiyan god forms.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.config.ConfigManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.loading.FMLPaths;

/** What the server-start installers put into DragonMineZ's config folder and the world, read back by DragonMineZ. */
class InstalledDmzConfigTest {
    @Test
    void theInstalledFormsAndConfigsAreThereAndDragonMineZReadsThem() throws IOException {
        Path dmz = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
        // Every path in REQUIRED_FORMS must be a regular file; the path itself serves as the
        // failure message.
        for (String form : DmzAddonFormOverlayInstaller.REQUIRED_FORMS) {
            assertTrue(Files.isRegularFile(dmz.resolve(form)), form);
        }
        assertTrue(Files.isRegularFile(dmz.resolve("skills.json")));
        assertTrue(Files.isRegularFile(dmz.resolve("races/namekian/forms/superforms.json")));
        assertTrue(Files.readString(dmz.resolve("races/bioandroid/character.json")).contains("piccolobiodata"));
        // The wish files are looked for under the world's own folder rather than the config
        // folder.
        Path wishes = GameSession.get().server().m_129843_(LevelResource.f_78182_).resolve("dragonminez/wishes");
        assertTrue(Files.isRegularFile(wishes.resolve("shenron.json")) && Files.isRegularFile(wishes.resolve("porunga.json")));

        // keySet() is copied into a list and compared with an ordered list, so the three forms
        // must come back in exactly this order.
        assertEquals(List.of("supersaiyangod", "supersaiyanblue", "supersaiyanblueevolved"),
                List.copyOf(ConfigManager.getFormGroup("saiyan", "godforms").getForms().keySet()));
    }
}
