/*
 * Spawns Goku as a master two blocks beside the shared player, looks at him by his display name
 * and interacts. It then checks the screen class twice: the dialogue first, and the services
 * screen after its button is clicked. goku is kept in a field so leave can remove him and close
 * any screen whether or not an assertion fails.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.dramenix.noeabosses.client.NoeaNpcServicesScreen;
import com.dragonminez.client.gui.dialogue.NpcDialogueScreen;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.MastersEntity;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Right-clicking a master opens DragonMineZ's dialogue, where the Noea Services button opens the services screen. */
class MasterDialogueServicesTest {
    private MastersEntity goku;

    @AfterEach
    void leave() {
        if (goku != null) goku.m_146870_();
        ScreenInput.close();
    }

    @Test
    void noeaServicesInTheMastersDialogueOpensTheServices() {
        // Any screen left by an earlier test is closed first, so the first screen check sees only
        // the one this interaction opens.
        ScreenInput.close();
        ServerPlayer player = GameSession.get().player();
        goku = MainEntities.MASTER_GOKU.get().m_20615_(player.m_284548_());
        goku.setMasterName("goku");
        goku.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        player.m_284548_().m_7967_(goku);
        GameSession.play("!look " + goku.m_5446_().getString());
        List<String> shown = GameSession.play("!interact");
        assertInstanceOf(NpcDialogueScreen.class, ScreenInput.screen(), shown.toString());
        // The button is clicked by its full label, key hint included.
        shown = GameSession.play("!click Noea Services [Alt+N]");
        assertInstanceOf(NoeaNpcServicesScreen.class, ScreenInput.screen(), shown.toString());
    }
}
