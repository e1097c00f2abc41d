// Stand-in for the game's toast list: keeps the toasts added
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastComponent {
    private final List<Toast> queued = new ArrayList<>();

    public void m_94922_(Toast toast) {
        this.queued.add(toast);
    }

    public List<Toast> queued() {
        return this.queued;
    }
}
