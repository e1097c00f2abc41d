// Stand-in for the Curios mod as the host loads it: its key (F8, free of the keys the mods take) opens the curios screen of the player's slots
package top.theillusivec4.curios;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import top.theillusivec4.curios.client.gui.CuriosScreen;

public final class Curios {
    public static final KeyMapping OPEN_CURIOS = new KeyMapping("key.curios.open.desc", 297, "key.categories.inventory");

    private Curios() {
    }

    public static void register(IEventBus bus) {
        bus.register(Curios.class);
    }

    /** As its key is let go after a press, on the client where it was pressed. */
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.getAction() == 0 && minecraft.f_91074_ != null && minecraft.f_91080_ == null && OPEN_CURIOS.m_90859_()) {
            minecraft.m_91152_(new CuriosScreen());
        }
    }
}
