// Stand-in for the game's world opening flow: keeps the last world asked for
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class WorldOpenFlows {
    private final Minecraft minecraft;
    private String requestedLevel;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_233133_(Screen lastScreen, String levelName) {
        this.requestedLevel = levelName;
    }

    public String requestedLevel() {
        return this.requestedLevel;
    }
}
