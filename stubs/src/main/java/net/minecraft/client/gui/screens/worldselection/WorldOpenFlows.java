// Stand-in for the game's world opening flow: keeps the saves folder and the last world asked for, which the launcher then opens
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.level.storage.LevelStorageSource;

public class WorldOpenFlows {
    private final Minecraft minecraft;
    private final LevelStorageSource f_233090_;
    private String requestedLevel;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.f_233090_ = new LevelStorageSource(minecraft.f_91069_.toPath().resolve("saves"));
    }

    public void m_233133_(Screen lastScreen, String levelName) {
        this.requestedLevel = levelName;
    }

    public String requestedLevel() {
        return this.requestedLevel;
    }
}
