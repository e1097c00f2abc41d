/*
 * Registers one creative-mode tab whose icon and contents are built on demand rather than at class
 * load. TABS is a deferred register under the "noeabosses" namespace, and CHARACTERS adds a
 * TabSupplier to it. When the register fires, that supplier builds the tab from IconSupplier for
 * the icon, a fixed title and the shared Display generator. Display resolves each item through its
 * registry object's get() only when the tab asks for its list, so every listed item must already
 * be registered by then.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.raid.RaidContent;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** Creative tab listing the character spawn eggs, boss items and dev tools. */
public final class CharacterCreativeTab {
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.f_279569_, "noeabosses");
    /**
     * One shared generator with no state of its own, so every rebuild of the tab lists the same
     * items in the same order.
     */
    private static final CreativeModeTab.DisplayItemsGenerator DISPLAY = new Display();

    private static final class Display implements CreativeModeTab.DisplayItemsGenerator {
        /**
         * The order of the output calls is the order players see in the tab: dev items, the raid
         * sigil and core, the Noea eggs and items, candy, the destroyer egg, the super dragon
         * balls and their tools, and finally every character egg.
         */
        private void fill(CreativeModeTab.Output output) {
            for (var item : DevItems.ALL) output.m_246326_(item.get());
            // The raid entries' get() results are cast to ItemLike so that the output call accepts
            // them like the other entries.
            output.m_246326_((ItemLike) RaidContent.SIGIL.get());
            output.m_246326_((ItemLike) RaidContent.CORE.get());
            output.m_246326_(NoeaItems.NOEA_SPAWN_EGG.get());
            output.m_246326_(NoeaItems.NOEA_RESOLVE.get());
            output.m_246326_(NoeaItems.NOEA_FRIEZA_SPAWN_EGG.get());
            output.m_246326_(NoeaItems.NOEA_CELL_SPAWN_EGG.get());
            output.m_246326_(NoeaItems.NOEA_KID_BUU_SPAWN_EGG.get());
            for (var item : CandyItems.ALL) output.m_246326_(item.get());
            output.m_246326_(NoeaDestroyerItems.NOEA_DESTROYER_SPAWN_EGG.get());
            for (var ball : DeepSpaceItems.SUPER_DRAGON_BALLS) output.m_246326_(ball.get());
            output.m_246326_(DeepSpaceItems.SUPER_DRAGON_BALL_RADAR.get());
            output.m_246326_(DeepSpaceItems.TREASURE_LOCATOR.get());
            output.m_246326_(DeepSpaceItems.SUPER_SHENRON_SUMMON.get());
            for (var egg : CharacterSpawnEggs.ALL_EGGS) output.m_246326_(egg.get());
        }
        @Override public void m_257865_(CreativeModeTab.ItemDisplayParameters parameters, CreativeModeTab.Output output) { fill(output); }
    }

    private static final class IconSupplier implements Supplier<ItemStack> {
        /**
         * A new stack is built on each call, so the dev item only has to exist by the time the tab
         * first asks for its icon.
         */
        @Override public ItemStack get() { return new ItemStack(DevItems.DEV_EVERYTHING.get()); }
    }

    private static final class TabSupplier implements Supplier<CreativeModeTab> {
        @Override public CreativeModeTab get() {
            return CreativeModeTab.builder()
                    .m_257737_(new IconSupplier())
                    .m_257941_(Component.m_237113_("Dragon Mine Z: Characters & Dev Tools"))
                    .m_257501_(DISPLAY)
                    .m_257652_();
        }
    }

    /**
     * The tab is created only when TABS fires and runs TabSupplier, which happens after the item
     * registries the display reads from.
     */
    public static final RegistryObject<CreativeModeTab> CHARACTERS = TABS.register("characters", new TabSupplier());

    private CharacterCreativeTab() {}
}
