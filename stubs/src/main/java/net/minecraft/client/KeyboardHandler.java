// Stand-in for the game's keyboard handler: a key event sets the key mappings down or up and goes to the open screen; Escape with no screen open opens the pause screen
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_90893_(long window, int key, int scanCode, int action, int modifiers) {
        InputConstants.setKeyDown(key, action != 0);
        Screen screen = this.minecraft.f_91080_;
        if (screen != null) {
            if (action != 0) {
                if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, key, scanCode, modifiers))) {
                    // Forge also posts KeyPressed.Post when the screen leaves the key unhandled,
                    // while this stub posts only Pre.
                    screen.m_7933_(key, scanCode, modifiers);
                }
            } else if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyReleased.Pre(screen, key, scanCode, modifiers))) {
                screen.m_7920_(key, scanCode, modifiers);
            }
        } else if (key == 256 && action == 1) {
            this.minecraft.m_91152_(new PauseScreen(true));
        } else {
            KeyMapping.m_90837_(InputConstants.Type.KEYSYM.getOrCreate(key), action != 0);
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
    }

    public void m_90889_(long window, int codePoint, int modifiers) {
        if (this.minecraft.f_91080_ != null) {
            this.minecraft.f_91080_.m_5534_((char) codePoint, modifiers);
        }
    }
}
