/*
 * Registers eleven items through a DeferredRegister, each with m_41487_(1). Seven wish items share
 * NoeaUseItem, which hands the used stack to WaifuWishEvents.handleDirectUse for a ServerPlayer.
 * CryForHelpItem recalls companions through WaifuRecallService and reports the count. Two more use
 * their own item classes, and POTARA_EARRINGS is a plain Item. The static block adds ten of these
 * holders to DevItems.ALL when the class initialises.
 */
package com.dramenix.noeabosses;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class WaifuItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "noeabosses");
    public static final RegistryObject<Item> WAIFU_WISH = ITEMS.register("waifu_wish", () -> new NoeaUseItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> GAMMA_COMPLETION_WISH = ITEMS.register("gamma_completion_wish", () -> new NoeaUseItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> MAJIN_ANDROID_WISH = ITEMS.register("majin_android_wish", () -> new NoeaUseItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> CELL_MAX_WISH = ITEMS.register("cell_max_wish", () -> new NoeaUseItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> FRIEZA_BIO_DATA_WISH = ITEMS.register("frieza_bio_data_wish", () -> new NoeaUseItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> PICCOLO_BIO_DATA_WISH = ITEMS.register("piccolo_bio_data_wish", () -> new NoeaUseItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> GAMMA_CUSTOMIZER = ITEMS.register("gamma_customizer", () -> new NoeaUseItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> CRY_FOR_HELP = ITEMS.register("cry_for_help", () -> new CryForHelpItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> EVIL_THIRD_EYE = ITEMS.register("evil_third_eye", () -> new EvilEyeItem(new Item.Properties().m_41487_(1)));
    /**
     * The one registered item left out of DevItems.ALL below; it and FUSION_ARM_BAND also get
     * m_41486_().
     */
    public static final RegistryObject<Item> POTARA_EARRINGS = ITEMS.register("potara_earrings", () -> new Item(new Item.Properties().m_41487_(1).m_41486_()));
    public static final RegistryObject<Item> FUSION_ARM_BAND = ITEMS.register("fusion_arm_band", () -> new FusionArmBandItem(new Item.Properties().m_41487_(1).m_41486_()));

    static {
        // Static field initialisers run before this block in textual order, so every holder added
        // here is already assigned. The item objects come later, from the register suppliers.
        DevItems.ALL.add(WAIFU_WISH);
        DevItems.ALL.add(GAMMA_COMPLETION_WISH);
        DevItems.ALL.add(MAJIN_ANDROID_WISH);
        DevItems.ALL.add(CELL_MAX_WISH);
        DevItems.ALL.add(FRIEZA_BIO_DATA_WISH);
        DevItems.ALL.add(PICCOLO_BIO_DATA_WISH);
        DevItems.ALL.add(GAMMA_CUSTOMIZER);
        DevItems.ALL.add(CRY_FOR_HELP);
        DevItems.ALL.add(EVIL_THIRD_EYE);
        DevItems.ALL.add(FUSION_ARM_BAND);
    }

    private WaifuItems() {}

    /**
     * Both use paths, in the air and on a block, give the stack to the same handler, so they
     * behave the same as far as this class goes.
     */
    private static final class NoeaUseItem extends Item {
        private NoeaUseItem(Properties properties) { super(properties); }

        @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            // The handler runs only when m_5776_ is false and the player is a ServerPlayer. The
            // returned holder passes m_5776_ through as its flag.
            if (!level.m_5776_() && player instanceof ServerPlayer sp) WaifuWishEvents.handleDirectUse(sp, stack);
            return InteractionResultHolder.m_19092_(stack, level.m_5776_());
        }

        @Override public InteractionResult m_6225_(UseOnContext context) {
            Player player = context.m_43723_();
            Level level = context.m_43725_();
            // The context player can be null, so it is checked first, and the stack comes from the
            // context instead of a hand lookup.
            if (player != null && !level.m_5776_() && player instanceof ServerPlayer sp) WaifuWishEvents.handleDirectUse(sp, context.m_43722_());
            return InteractionResult.m_19078_(level.m_5776_());
        }
    }

    private static final class CryForHelpItem extends Item {
        private CryForHelpItem(Properties properties) { super(properties); }

        @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            if (!level.f_46443_ && player instanceof ServerPlayer sp) {
                // The count from recallAll picks the message: 3 sends the recalled key with
                // argument 3, and 0 sends none_to_recall. The cooldown below is applied either
                // way.
                int recalled = WaifuRecallService.recallAll(sp);
                sp.m_5661_(recalled > 0
                        ? Component.m_237110_("message.noeabosses.waifu.recalled", recalled)
                        : Component.m_237115_("message.noeabosses.waifu.none_to_recall"), false);
                // 40-tick per-player cooldown.
                sp.m_36335_().m_41524_(this, 40);
            }
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
    }
}
