/*
 * Registers the mod's items, among them seven numbered Super Dragon Ball block items and one
 * legacy ball whose star is stored in the stack's tag. superDragonBall maps a star to its numbered
 * item. getSuperDragonBallStar reads the star from either kind of stack. migrateLegacy uses both
 * to replace a legacy stack with the numbered item of the same star and count. Both ball classes
 * render through the shared SuperDragonBallItemRenderer.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.SuperDragonBallItemRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class DeepSpaceItems {
  public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "noeabosses");

  public static final RegistryObject<Item> TREASURE_LOCATOR = ITEMS.register("treasure_locator",
      TreasureLocatorItem::new);

  public static final RegistryObject<Item> SUPER_DRAGON_BALL = ITEMS.register("super_dragon_ball",
      () -> new LegacySuperDragonBallItem(new Item.Properties().m_41487_(7).m_41486_()));

  /**
   * Built by registerSuperDragonBalls during static initialisation in star order, so index star -
   * 1 holds the ball for that star. Field order runs this after the legacy registration.
   */
  public static final List<RegistryObject<SuperDragonBallItem>> SUPER_DRAGON_BALLS = registerSuperDragonBalls();

  public static final RegistryObject<Item> SUPER_DRAGON_BALL_RADAR = ITEMS.register("super_dragon_ball_radar",
      () -> new SuperDragonBallRadarItem(new Item.Properties().m_41487_(1).m_41486_()));

  public static final RegistryObject<Item> SUPER_SHENRON_SUMMON = ITEMS.register("super_shenron_summon",
      () -> new SuperShenronSummoningItem(new Item.Properties().m_41487_(1).m_41486_()));

  public static final RegistryObject<Item> MOON_RESTORATION_WISH = ITEMS.register("moon_restoration_wish",
      () -> new MoonRestorationWishItem(new Item.Properties().m_41487_(1).m_41486_()));

  private DeepSpaceItems() {
  }

  public static Item superDragonBall(int star) {
    // Clamps the star into 1..7 before indexing, so 0 yields the one-star ball and 9 the
    // seven-star ball instead of an index error.
    return SUPER_DRAGON_BALLS.get(Math.max(1, Math.min(7, star)) - 1).get();
  }

  public static int getSuperDragonBallStar(ItemStack stack) {
    if (stack == null || stack.m_41619_())
      return 0;
    // Numbered balls are checked first and return their fixed star.
    for (int star = 1; star <= 7; star++) {
      if (stack.m_150930_(SUPER_DRAGON_BALLS.get(star - 1).get()))
        return star;
    }
    if (!stack.m_150930_(SUPER_DRAGON_BALL.get()))
      return 0;
    // Legacy balls read the SuperDragonBallStar int from the tag and clamp it. An untagged legacy
    // ball counts as 1 star and a stored 12 as 7, so 0 is returned only for stacks that are no
    // ball at all.
    return Math.max(1, Math.min(7, stack.m_41782_() ? stack.m_41783_().m_128451_("SuperDragonBallStar") : 0));
  }

  public static ItemStack migrateLegacy(ItemStack legacy) {
    int star = getSuperDragonBallStar(legacy);
    // Non-ball stacks and already numbered stacks come back unchanged; only the legacy item is
    // replaced.
    if (star == 0 || !legacy.m_150930_(SUPER_DRAGON_BALL.get()))
      return legacy;
    ItemStack migrated = new ItemStack(superDragonBall(star), legacy.m_41613_());
    // The legacy stack's tag is set on the new stack, so its SuperDragonBallStar entry and any
    // other data carry over.
    if (legacy.m_41782_())
      migrated.m_41751_(legacy.m_41783_().m_6426_());
    return migrated;
  }

  private static List<RegistryObject<SuperDragonBallItem>> registerSuperDragonBalls() {
    List<RegistryObject<SuperDragonBallItem>> balls = new ArrayList<>();
    for (int star = 1; star <= 7; star++) {
      // A per-iteration copy of the loop variable for the lambda. The block and item are only
      // built when the supplier runs at registration, so DeepSpaceBlocks.display must resolve by
      // then.
      int fixedStar = star;
      balls.add(ITEMS.register("super_dragon_ball_" + star,
          () -> new SuperDragonBallItem(DeepSpaceBlocks.display(fixedStar).get(), fixedStar,
              new Item.Properties().m_41487_(7).m_41486_())));
    }
    return Collections.unmodifiableList(balls);
  }

  /**
   * A block item for the numbered display block. Its name comes from the fixed star, not from the
   * stack.
   */
  public static final class SuperDragonBallItem extends BlockItem {
    private final int star;

    public SuperDragonBallItem(Block block, int star, Properties properties) {
      super(block, properties);
      this.star = star;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
      return Component.m_237110_("item.noeabosses.super_dragon_ball.star", star)
          .m_130940_(ChatFormatting.GOLD);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
      return true;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
      consumer.accept(ballRenderer());
    }
  }

  private static final class LegacySuperDragonBallItem extends Item {
    private LegacySuperDragonBallItem(Properties properties) {
      super(properties);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
      // Unlike the numbered items, the star in the name is read from each stack via
      // getSuperDragonBallStar.
      return Component.m_237110_("item.noeabosses.super_dragon_ball.star", getSuperDragonBallStar(stack))
          .m_130940_(ChatFormatting.GOLD);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
      return true;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
      consumer.accept(ballRenderer());
    }
  }

  private static IClientItemExtensions ballRenderer() {
    // Each call makes a new extension object, but all of them return the same
    // SuperDragonBallItemRenderer.INSTANCE.
    return new IClientItemExtensions() {
      @Override
      public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return SuperDragonBallItemRenderer.INSTANCE;
      }
    };
  }
}
