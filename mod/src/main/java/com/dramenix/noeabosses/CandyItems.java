/*
 * Declares five food items under the "noeabosses" namespace through a deferred register and maps
 * string ids back to them. Three items share the CANDY profile, and two have their own profiles
 * that carry effects. ITEMS must be registered on the mod event bus before the RegistryObject
 * fields resolve, so byId works only after registration has run.
 */
package com.dramenix.noeabosses;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CandyItems {
	public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "noeabosses");
	/**
	 * Shared profile for chocolate, pretzel and donut, which reach it through the one-argument
	 * register overload.
	 */
	private static final FoodProperties CANDY = new FoodProperties.Builder().m_38760_(4).m_38758_(0.65F).m_38766_()
			.m_38765_().m_38767_();
	/**
	 * Each effect has chance 1.0F, so all four apply on every eating. Durations are in ticks, so
	 * 6000 is five minutes at 20 ticks per second, and the last MobEffectInstance argument is the
	 * amplifier, so 3 means level four.
	 */
	private static final FoodProperties CREEPER_COOKIE_FOOD = new FoodProperties.Builder().m_38760_(4).m_38758_(1.2F)
			.m_38765_().effect(() -> new MobEffectInstance(MobEffects.f_19605_, 400, 1), 1.0F)
			.effect(() -> new MobEffectInstance(MobEffects.f_19606_, 6000, 0), 1.0F)
			.effect(() -> new MobEffectInstance(MobEffects.f_19607_, 6000, 0), 1.0F)
			.effect(() -> new MobEffectInstance(MobEffects.f_19617_, 2400, 3), 1.0F).m_38767_();
	/**
	 * Two effects, each always applied: 100 ticks at amplifier 1 and 2400 ticks at amplifier 0.
	 */
	private static final FoodProperties CHOCOLATE_VILLAGER_FOOD = new FoodProperties.Builder().m_38760_(4)
			.m_38758_(1.2F).m_38765_().effect(() -> new MobEffectInstance(MobEffects.f_19605_, 100, 1), 1.0F)
			.effect(() -> new MobEffectInstance(MobEffects.f_19617_, 2400, 0), 1.0F).m_38767_();
	/**
	 * Static initialisers run in textual order, so the three FoodProperties above are already
	 * non-null when these register calls capture them.
	 */
	public static final RegistryObject<Item> CHOCOLATE = register("chocolate");
	public static final RegistryObject<Item> CHOCOLATE_VILLAGER = register("chocolate_villager",
			CHOCOLATE_VILLAGER_FOOD);
	public static final RegistryObject<Item> CREEPER_COOKIE = register("creeper_cookie", CREEPER_COOKIE_FOOD);
	public static final RegistryObject<Item> PRETZEL = register("pretzel");
	public static final RegistryObject<Item> DONUT = register("donut");
	/**
	 * List.of gives an immutable list in declaration order and rejects null elements.
	 */
	public static final List<RegistryObject<Item>> ALL = List.of(CHOCOLATE, CHOCOLATE_VILLAGER, CREEPER_COOKIE, PRETZEL,
			DONUT);

	private static RegistryObject<Item> register(String id) {
		return register(id, CANDY);
	}

	private static RegistryObject<Item> register(String id, FoodProperties food) {
		// The supplier runs when Forge fires item registration, not here, so each Item is
		// constructed then with the captured food profile.
		return ITEMS.register(id, () -> new Item(new Item.Properties().m_41487_(64).m_41489_(food)));
	}

	/**
	 * Any id that matches none of the four literals, including null or an unknown string, falls
	 * back to chocolate. For example, byId("cookie") returns CHOCOLATE.get().
	 */
	public static Item byId(String id) {
		if ("chocolate_villager".equals(id))
			return CHOCOLATE_VILLAGER.get();
		if ("creeper_cookie".equals(id))
			return CREEPER_COOKIE.get();
		if ("pretzel".equals(id))
			return PRETZEL.get();
		if ("donut".equals(id))
			return DONUT.get();
		return CHOCOLATE.get();
	}

	private CandyItems() {
	}
}
