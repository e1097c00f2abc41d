package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** DragonMineZ's form charge: a Saiyan holds the action key with the form action selected on the actions wheel, and a full charge takes the next form, through the mod's awakening rules. */
class FormChargeTest {
    private static final String POWER_KEY = KeyBinds.ACTION.m_90860_();
    private final ServerPlayer player = GameSession.get().player();
    private final StatsData stats = BodySwapService.stats(player);
    private CompoundTag before;
    private CompoundTag data;

    @BeforeEach
    void becomeASaiyanWithTheFormAction() {
        before = stats.save();
        data = player.getPersistentData().m_6426_();
        stats.getStatus().setHasCreatedCharacter(true);
        stats.getCharacter().setRace("saiyan");
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        ScreenInput.close();
        ScreenInput.press(KeyBinds.ACTION_RADIAL);
        ScreenInput.click("dmz.radial.actions");
        ScreenInput.click("dmz.radial.action_mode.form");
    }

    @AfterEach
    void restore() {
        GameSession.play("!keyup " + POWER_KEY);
        stats.load(before);
        GameSession.putBackPersistentData(data);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        ScreenInput.close();
    }

    /** DragonMineZ's Super Saiyan stands in a server's config as it holds it (the stand-in's default forms have none); it is taken away after. */
    @Test
    void aFullChargeTakesTheSelectedSuperSaiyan() throws IOException {
        Path superSaiyan = ConfigManager.root().resolve("races/saiyan/forms/ssgrades.json");
        try {
            Files.writeString(superSaiyan, "{\"groupName\": \"ssgrades\", \"formType\": \"superforms\", \"forms\": {\"supersaiyan\": {\"name\": \"supersaiyan\", \"unlockOnSkillLevel\": 1}}}");
            GameSession.play("/noea v095 validate");
            stats.getSkills().removeSkill("superforms");
            stats.getSkills().setSkillLevel("superforms", 1);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            ScreenInput.press(KeyBinds.FORM_RADIAL);
            ScreenInput.click("dmz.radial.superforms");
            ScreenInput.click("dmz.form.ssgrades.supersaiyan");
            GameSession.play("!keydown " + POWER_KEY);
            assertEquals("ssgrades/supersaiyan", stats.getCharacter().getActiveFormGroup() + "/" + stats.getCharacter().getActiveForm());
        } finally {
            Files.deleteIfExists(superSaiyan);
            GameSession.play("/noea v095 validate");
        }
    }

    @Test
    void chargingTowardBlueBeforeItsAwakeningHintsAndStaysInGod() {
        GameSession.play("/noea traits blue_requirements on");
        stats.getPlayerQuestData().completeQuest(PlayerQuestData.sagaQuestKey("buu_saga", 35));
        stats.getSkills().removeSkill("godforms");
        stats.getSkills().setSkillLevel("godforms", 2);
        Character character = stats.getCharacter();
        character.setActiveForm("godforms", "supersaiyangod");
        character.setSelectedFormGroup("godforms");
        character.setSelectedForm("supersaiyangod");
        List<String> shown = GameSession.play("!keydown " + POWER_KEY);
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[action bar] Select SSJ while in Super Saiyan God and transform to awaken Blue.")), shown.toString());
        assertEquals("supersaiyangod", character.getActiveForm());
        assertEquals(0, stats.getResources().getActionCharge());
    }
}
