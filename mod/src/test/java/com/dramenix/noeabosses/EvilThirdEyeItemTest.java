/*
 * Checks the Evil Third Eye item and the eye forms it leads to, using the session player's
 * DragonMineZ character and V090Data. Setup records the race, a copy of the V090Data and the
 * main-hand stack, and teardown puts all three back. The use helper holds a new eye, uses it and
 * then runs a command. Tests read the lines that command returns and the stack count afterwards.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

class EvilThirdEyeItemTest {
    /**
     * These fields are set in setup and set again after a respawn, because the dead player is
     * replaced by a new object.
     */
    private ServerPlayer player;
    private Character character;
    private String race;
    private V090Data before;
    private ItemStack held;

    @BeforeEach
    void remember() {
        player = GameSession.get().player();
        // orElse(null) takes the stats capability as present; without it this line fails before
        // any test runs.
        character = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null).getCharacter();
        race = character.getRace();
        // The snapshot is rebuilt from a tag rather than kept as the live object that get returns
        // and tests change.
        before = V090Data.fromTag(V090Data.get(player).toTag(true));
        held = player.m_21120_(InteractionHand.MAIN_HAND);
    }

    @AfterEach
    void restore() {
        character.setRace(race);
        V090Data.save(player, before);
        player.m_8061_(EquipmentSlot.MAINHAND, held);
    }

    /** Uses one Evil Third Eye from the main hand; returns the stack and what the player was shown. */
    private ItemStack use(List<String> shown) {
        ItemStack eye = new ItemStack(WaifuItems.EVIL_THIRD_EYE.get());
        player.m_8061_(EquipmentSlot.MAINHAND, eye);
        eye.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        // The lines returned by the help command are where callers look for the messages of the
        // use.
        shown.addAll(GameSession.play("/noea help"));
        return eye;
    }

    @Test
    void aGlindInstallsTheEyeOnceAndSpendsTheItem() {
        character.setRace("Glind");
        V090Data data = V090Data.get(player);
        data.demonEvilEye = false;
        // Race Glind, eye off and a lockout end of 0 make up the case in which a use installs the
        // eye.
        data.demonEvilEyeLockoutEnd = 0L;
        V090Data.save(player, data);

        List<String> shown = new ArrayList<>();
        ItemStack eye = use(shown);
        assertTrue(shown.contains("message.noeabosses.evil_eye.installed"), shown.toString());
        assertTrue(V090Data.get(player).demonEvilEye);
        // The used stack must be empty; a second use on a fresh stack must keep its count of 1 and
        // report the eye as already installed.
        assertEquals(0, eye.m_41613_());

        ItemStack second = use(shown);
        assertTrue(shown.contains("message.noeabosses.evil_eye.already_installed"), shown.toString());
        assertEquals(1, second.m_41613_());
    }

    @Test
    void otherRacesAndLockedOutGlindsAreRefused() {
        character.setRace("saiyan");
        List<String> shown = new ArrayList<>();
        use(shown);
        assertTrue(shown.contains("message.noeabosses.evil_eye.demon_only"), shown.toString());

        character.setRace("demon");
        V090Data data = V090Data.get(player);
        data.demonEvilEye = false;
        // The lockout ends 21 ticks after the overworld game time, and for that the expected
        // message carries 2.
        data.demonEvilEyeLockoutEnd = player.f_8924_.m_129783_().m_46467_() + 21L;
        V090Data.save(player, data);
        shown.clear();
        ItemStack eye = use(shown);
        // A locked-out demon keeps the item and does not get the eye.
        assertEquals(1, eye.m_41613_());
        assertFalse(V090Data.get(player).demonEvilEye);
        assertTrue(shown.contains("message.noeabosses.evil_eye.locked_out 2"), shown.toString());
    }

    /** Dying ends the Eye form and so its raised maximum health, yet the slain Glind stays dead until it respawns. */
    @Test
    void aGlindSlainInAnEyeFormStaysDeadUntilItRespawns() {
        Screens.settle();
        GameSession.Spot spot = GameSession.Spot.ofPlayer();
        character.setRace("Glind");
        V090Data data = V090Data.get(player);
        data.demonEvilEye = true;
        // Form 1 with the eye installed puts the Glind in an eye form before it is killed.
        data.demonEvilEyeForm = 1;
        V090Data.save(player, data);
        GameSession.play("/noea help");
        List<String> shown = GameSession.play("/kill @s");
        // Death must reset the form to 0 while the player stays dead; the shown lines go into the
        // failure message.
        assertEquals(0, V090Data.get(player).demonEvilEyeForm);
        assertFalse(player.m_6084_(), shown.toString());

        ScreenInput.click("deathScreen.respawn");
        // Respawning gives a new player object, so the fields are read again for teardown, and the
        // saved spot moves it back.
        player = GameSession.get().player();
        character = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null).getCharacter();
        spot.put();
    }

    @Test
    void theNativeDemonEyesTooltipTellsHowBothEyesShare() {
        List<ItemStack> inventory = HeldItem.remember();
        try {
            List<String> shown = HeldItem.giveAndHold("dragonminez:demon_eye", MainItems.DEMON_EYE.get());
            // giveAndHold returns the tooltip lines, and the first line must carry the note on how
            // the two eyes share.
            assertTrue(shown.get(0).contains("Equipping selects the native Demon Eye; installed Noea Evil Eye progress pauses."), shown.toString());
        } finally {
            // Restored in finally, so a failed assertion still gives back the held items.
            HeldItem.restore(inventory);
        }
    }

    @Test
    void aDemonGrownByItsEyeSeesItselfInTheThirdPersonFromTwiceTheDistance() {
        Minecraft minecraft = GameSession.get().minecraft();
        character.setRace("demon");
        // The client must know the demon race and the grown form before the camera is measured
        // there.
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        V090Data grown = V090Data.get(player);
        grown.demonEvilEye = true;
        grown.demonEvilEyeForm = 1;
        V090Data.save(player, grown);
        V090Network.sync(player, grown);
        minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        try {
            GameSession.play("/noea help");
            Camera camera = minecraft.f_91063_.m_109153_();
            // The camera must sit 8.0 from the client player's eye position, within 1.0E-4.
            assertEquals(8.0, camera.m_90583_().m_82554_(minecraft.f_91074_.m_146892_()), 1.0E-4);
        } finally {
            // Puts the camera back in first person and sends both race and V090Data again so the
            // client matches the restored server state.
            minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            character.setRace(race);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            V090Network.sync(player, before);
        }
    }
}
