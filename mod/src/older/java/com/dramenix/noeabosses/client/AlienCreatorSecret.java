/*
 * Watches key presses on the race selection and character customization screens and feeds arrow
 * keys to an AlienCreatorCode until it reports the unlock. Opening any screen clears partial
 * input, and logging out resets the code fully. HELD records which keys are down, so holding a key
 * counts as one press until its release event. On unlock the current screen is initialized again
 * at its size, a sound plays and a toast appears.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.AlienCreatorCode;
import com.dragonminez.client.gui.character.CharacterCustomizationScreen;
import com.dragonminez.client.gui.character.RaceSelectionScreen;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Arrow-key code on the character screens that unlocks the secret Alien race. */
@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class AlienCreatorSecret {
    /**
     * Shared by every screen for the whole client session; only the logout handler calls reset.
     */
    private static final AlienCreatorCode CODE = new AlienCreatorCode();
    /**
     * Key codes pressed and not yet released; filled only by presses that pass the screen and
     * modifier checks.
     */
    private static final Set<Integer> HELD = new HashSet<>();

    public static boolean unlocked() { return CODE.unlocked(); }

    /**
     * Partial input is cleared on each screen opening, so the sequence must be typed within one
     * screen.
     */
    @SubscribeEvent public static void opening(ScreenEvent.Opening event) {
        CODE.clearInput();
        HELD.clear();
    }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        CODE.reset();
        HELD.clear();
    }
    /**
     * Runs on every screen, so a key released elsewhere no longer counts as held.
     */
    @SubscribeEvent public static void released(ScreenEvent.KeyReleased.Pre event) {
        HELD.remove(event.getKeyCode());
    }

    /**
     * After unlock, or on other screens, every key is ignored.
     */
    @SubscribeEvent public static void pressed(ScreenEvent.KeyPressed.Pre event) {
        Screen screen = event.getScreen();
        if (CODE.unlocked() || !(screen instanceof RaceSelectionScreen ||
            screen instanceof CharacterCustomizationScreen)) return;
        // A modifier or typing in a focused EditBox breaks the sequence instead of feeding it.
        if (event.getModifiers() != 0 || screen.m_7222_() instanceof EditBox) {
            CODE.clearInput();
            return;
        }
        // A repeat event for a key already held returns here without touching the code.
        if (!HELD.add(event.getKeyCode())) return;
        // Non-arrow keys become -1 and are still passed to press.
        int direction = switch (event.getKeyCode()) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> 0;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> 1;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> 2;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> 3;
            default -> -1;
        };
        // Only a true result from press cancels the key event and runs the unlock feedback.
        if (!CODE.press(direction)) return;
        event.setCanceled(true);
        Minecraft mc = Minecraft.m_91087_();
        // Initializes the screen again at its current size so it is rebuilt after the unlock.
        screen.m_6574_(mc, screen.f_96543_, screen.f_96544_);
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12275_, 1.2F));
        mc.m_91300_().m_94922_(new SystemToast(SystemToast.SystemToastIds.TUTORIAL_HINT,
            Component.m_237113_("Secret race unlocked"), Component.m_237113_("Alien is available in race selection.")));
    }

    private AlienCreatorSecret() {}
}
