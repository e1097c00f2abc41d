/*
 * Screen shown before a world opens whose Noea space data needs preserving. intercept returns
 * false, letting the normal open go ahead, unless inspecting the world folder reports legacy data
 * or fails; in those cases it shows this screen and returns true. The preserve button runs
 * SpaceUpgrade.preserve off the client thread and blocks closing while it works. Afterwards, back
 * on the client thread, the screen either opens the world through the supplied flows or shows the
 * failure.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.SpaceUpgrade;
import com.dramenix.noeabosses.SpaceUpgradeFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.storage.LevelStorageSource;

public final class SpaceUpgradeScreen extends FittedScreen {
    private final Screen parent;
    private final String id;
    private final LevelStorageSource storage;
    private final WorldOpenFlows flows;
    private String error;
    private boolean busy;
    private Button reset;
    private Button cancel;

    public SpaceUpgradeScreen(Screen parent, String id, LevelStorageSource storage,
                              WorldOpenFlows flows, String error) {
        super(Component.m_237113_("SPACE UPDATE REQUIRED"), 440, 274);
        this.parent = parent;
        this.id = id;
        this.storage = storage;
        this.flows = flows;
        this.error = error;
    }

    public static boolean intercept(Screen parent, String id, LevelStorageSource storage,
                                    WorldOpenFlows flows) {
        String error = null;
        try {
            // Normalizing the path and checking its prefix rejects ids that would resolve outside
            // the saves directory.
            Path root = storage.m_78257_().resolve(id).toAbsolutePath().normalize();
            if (!root.startsWith(storage.m_78257_().toAbsolutePath().normalize())) {
                throw new IOException("Invalid world path");
            }
            if (SpaceUpgradeFiles.inspect(root) != SpaceUpgradeFiles.State.LEGACY) return false;
        } catch (Exception ex) {
            error = ex.getMessage();
        }
        Minecraft.m_91087_().m_91152_(new SpaceUpgradeScreen(parent, id, storage,
                flows, error));
        return true;
    }

    @Override
    protected void initPanel() {
        cancel = m_142416_(NoeaUi.button(20, 232, 150, 24,
                "Cancel — do not load", 0xFFA4BAC9, this::m_7379_));
        reset = m_142416_(NoeaUi.button(182, 232, 238, 24,
                "Back up & preserve space", 0xFFEDBC65, this::start));
        // initPanel can run again, for example on resize, so both button states are rebuilt from
        // busy and error instead of being assumed.
        reset.f_93623_ = error == null && !busy;
        cancel.f_93623_ = !busy;
    }

    private void start() {
        if (busy) return;
        busy = true;
        reset.f_93623_ = false;
        cancel.f_93623_ = false;
        // Preserve runs as an async task; exceptions are wrapped in CompletionException so that
        // getCause below gives back the original message.
        CompletableFuture.runAsync(() -> {
            try (var access = storage.m_289864_(id)) {
                SpaceUpgrade.preserve(access);
            } catch (Exception ex) {
                throw new CompletionException(ex);
            }
        }).whenComplete((unused, failure) -> f_96541_.execute(() -> {
            busy = false;
            if (failure != null) {
                error = "Upgrade stopped: " + failure.getCause().getMessage();
                // After a failure the error field is set, so only Cancel is re-enabled and the
                // preserve button stays off.
                cancel.f_93623_ = true;
            } else {
                flows.m_233133_(parent, id);
            }
        }));
    }

    @Override
    protected void renderPanel(GuiGraphics g, int mx, int my, float partial) {
        g.m_280509_(0, 0, 440, 274, 0xFF101A28);
        g.m_280637_(0, 0, 440, 274, 0xFFB58949);
        g.m_280614_(f_96547_, f_96539_, 20, 18, 0xFFEDBC65, false);
        String body = error != null ? error : busy ?
                "Creating a full world backup. Please keep Minecraft open until this finishes." :
                "This world has older or unversioned Noea space. V1 can now preserve it.\n\n" +
                "Keep: all terrain, builds, stations, claims, names, planet identities, destruction state and inventories.\n\n" +
                "Home-system markers receive the new placement. Known generated destinations retain their coordinates; new destinations use organized systems.\n\n" +
                "A full world backup is created before loading. Cancel leaves the world unopened.";
        int y = 44;
        // The -1 limit keeps trailing empty strings. Each paragraph is wrapped to 400 pixels at 11
        // pixels per line, and empty paragraphs, which come from double line breaks, add 7 more
        // pixels of gap.
        for (String paragraph : body.split("\\n", -1)) {
            for (FormattedCharSequence line : f_96547_.m_92923_(
                    Component.m_237113_(paragraph), 400)) {
                g.m_280649_(f_96547_, line, 20, y, 0xFFC8D6E2, false);
                y += 11;
            }
            if (paragraph.isEmpty()) y += 7;
        }
    }

    /**
     * Leaving returns to the parent only when idle, and Escape closing is allowed only when idle.
     */
    @Override public void m_7379_() { if (!busy) f_96541_.m_91152_(parent); }
    @Override public boolean m_6913_() { return !busy; }
}
