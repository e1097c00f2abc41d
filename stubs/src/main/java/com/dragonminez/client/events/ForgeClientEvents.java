// Stand-in for the host mod's client events: a pending request to reopen character creation
package com.dragonminez.client.events;

public class ForgeClientEvents {
    private static boolean characterCreationReopenRequested;

    public static void requestCharacterCreationReopen() {
        characterCreationReopenRequested = true;
    }
}
