// Stand-in for the game's system toast: keeps its id, title and message
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast implements Toast {
    private final SystemToastIds id;
    private Component title;
    private Component message;

    /**
     * The message is kept whole, whereas Minecraft's SystemToast wraps it into lines.
     */
    public SystemToast(SystemToastIds id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public SystemToastIds id() {
        return this.id;
    }

    public Component title() {
        return this.title;
    }

    public Component message() {
        return this.message;
    }

    public enum SystemToastIds {
        TUTORIAL_HINT, NARRATOR_TOGGLE, WORLD_BACKUP, PACK_LOAD_FAILURE, WORLD_ACCESS_FAILURE, PACK_COPY_FAILURE,
        PERIODIC_NOTIFICATION, UNSECURE_SERVER_WARNING
    }
}
