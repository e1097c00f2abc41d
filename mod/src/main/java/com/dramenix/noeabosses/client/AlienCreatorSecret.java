/*
 * Feeds key presses on the race selection and character customization screens into a shared
 * AlienCreatorCode. Once press reports a completed code, it cancels that key, refreshes the screen
 * and announces the unlock with a sound and a toast. Opening any screen clears partial input, and
 * logging out resets the code. HELD tracks the keys currently down, so each physical press counts
 * only once.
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

/** Listens for the secret arrow-key code on the character creation screens. */
@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class AlienCreatorSecret {
   private static final AlienCreatorCode CODE = new AlienCreatorCode();
   private static final Set<Integer> HELD = new HashSet<>();

   public static boolean unlocked() {
      return CODE.unlocked();
   }

   @SubscribeEvent
   public static void opening(ScreenEvent.Opening event) {
      CODE.clearInput();
      HELD.clear();
   }

   @SubscribeEvent
   public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
      CODE.reset();
      HELD.clear();
   }

   @SubscribeEvent
   public static void released(ScreenEvent.KeyReleased.Pre event) {
      HELD.remove(event.getKeyCode());
   }

   @SubscribeEvent
   public static void pressed(ScreenEvent.KeyPressed.Pre event) {
      Screen screen = event.getScreen();
      if (CODE.unlocked() || !(screen instanceof RaceSelectionScreen || screen instanceof CharacterCustomizationScreen)) return;
      // Modified keys and typing into a focused EditBox break the sequence instead of counting
      // toward it.
      if (event.getModifiers() != 0 || screen.m_7222_() instanceof EditBox) {
         CODE.clearInput();
         return;
      }
      // add fails for a key already held, so key repeat while it stays down is ignored until the
      // release handler removes it.
      if (!HELD.add(event.getKeyCode())) return;
      // Four key codes map to directions 0 to 3; any other key gives -1, which is still passed to
      // press.
      int direction = switch (event.getKeyCode()) {
         case 265 -> 0;
         case 264 -> 1;
         case 263 -> 2;
         case 262 -> 3;
         default -> -1;
      };
      if (!CODE.press(direction)) return;
      // Cancelling stops the completing key from also reaching the screen itself.
      event.setCanceled(true);
      Minecraft mc = Minecraft.m_91087_();
      // Re-runs m_6574_ at the screen's current width and height before the sound and toast.
      screen.m_6574_(mc, screen.f_96543_, screen.f_96544_);
      mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12275_, 1.2F));
      mc.m_91300_().m_94922_(new SystemToast(
         SystemToast.SystemToastIds.TUTORIAL_HINT,
         Component.m_237113_("Secret races unlocked"),
         Component.m_237113_("Alien and Noea Demon / Glind are now available.")));
   }

   private AlienCreatorSecret() {
   }
}
