// Stand-in for the host mod's scouter HUD: whether it shows its target info
package com.dragonminez.client.gui.hud;

public class ScouterHUD {
    private static boolean renderingInfo;

    public static void setRenderingInfo(boolean rendering) {
        renderingInfo = rendering;
    }
}
