// Stand-in for Minecraft's ClickEvent: what clicking a piece of chat does, and its value
package net.minecraft.network.chat;

import java.util.Objects;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ClickEvent event && action == event.action
                && Objects.equals(value, event.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "ClickEvent{action=" + action + ", value='" + value + "'}";
    }

    /** Stand-in for ClickEvent.Action */
    public enum Action {
        /**
         * Unlike Minecraft's, these constants carry no serialized name and no flag for whether a
         * server may send them.
         */
        OPEN_URL,
        OPEN_FILE,
        RUN_COMMAND,
        SUGGEST_COMMAND,
        CHANGE_PAGE,
        COPY_TO_CLIPBOARD
    }
}
