/*
 * On each join where the level's f_46443_ is false, applies CanonicalProfiles to the entity and
 * then runs the sheep rules for the "dmzsuper:beerus_planet" level. A newly created sheep there is
 * replaced by a snow fox with a 1 in 15 chance; otherwise it is dyed cyan or light blue. The dye
 * colour and fox variant types are looked up by class name, and their setters are found by
 * reflection. Errors in the sheep rules are swallowed.
 */
package com.dramenix.noeabosses;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class CanonicalStatEvents {

	private static final String BEERUS_PLANET = "dmzsuper:beerus_planet";

	@SubscribeEvent
	public static void onJoin(EntityJoinLevelEvent event) {
		if (!event.getLevel().f_46443_) {
			// This call is outside the sheep rules' try block, so an exception here reaches the
			// event bus and skips the sheep rules.
			CanonicalProfiles.apply(event.getEntity());

			applyBeerusPlanetPassiveRules(event);
		}
	}

	private static void applyBeerusPlanetPassiveRules(EntityJoinLevelEvent event) {
		try {
			// Entities loaded from disk are skipped, so existing sheep keep their colour and are
			// not re-rolled into foxes on every chunk load.
			if (event.loadedFromDisk())
				return;

			Level level = event.getLevel();
			if (!BEERUS_PLANET.equals(String.valueOf(level.m_46472_().m_135782_())))
				return;

			Entity entity = event.getEntity();
			ResourceLocation entityTypeId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
			if (entityTypeId == null || !"minecraft:sheep".equals(entityTypeId.toString()))
				return;

			// nextInt(15) == 0 gives a 1 in 15 chance, about 6.7%.
			if (ThreadLocalRandom.current().nextInt(15) == 0) {
				EntityType<?> foxType = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft", "fox"));
				if (foxType == null)
					return;

				Entity fox = foxType.m_20615_(level);
				if (fox == null)
					return;

				fox.m_6034_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
				makeSnowFox(fox);
				// Cancelling keeps the sheep out of the level. The added fox fires its own join
				// event but fails the sheep type check, so the swap cannot repeat.
				event.setCanceled(true);
				level.m_7967_(fox);
				return;
			}

			// Otherwise nextBoolean picks each colour with even odds.
			setSheepColour(entity, ThreadLocalRandom.current().nextBoolean() ? "CYAN" : "LIGHT_BLUE");
		} catch (Throwable ignored) {
		}
	}

	private static void setSheepColour(Entity entity, String colourName) {
		try {
			Class<?> dyeColorClass = Class.forName("net.minecraft.world.item.DyeColor");
			// The raw cast lets Enum.valueOf run on a class known only at runtime. An unknown
			// constant name throws IllegalArgumentException, which is swallowed.
			Object dyeColor = Enum.valueOf((Class<Enum>) dyeColorClass, colourName);
			invokeSingleArg(entity, dyeColorClass, dyeColor);
		} catch (Throwable ignored) {
		}
	}

	private static void makeSnowFox(Entity fox) {
		try {
			Class<?> foxTypeClass = Class.forName("net.minecraft.world.entity.animal.Fox$Type");
			Object snowType = Enum.valueOf((Class<Enum>) foxTypeClass, "SNOW");
			invokeSingleArg(fox, foxTypeClass, snowType);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * getMethods lists public methods, inherited ones included. The first non-static method whose
	 * single parameter is exactly paramType is invoked, and if none matches, nothing happens.
	 * getMethods has no set order, so with several matches the one that runs is not fixed.
	 */
	private static void invokeSingleArg(Object target, Class<?> paramType, Object arg) throws Exception {
		for (Method method : target.getClass().getMethods()) {
			Class<?>[] parameterTypes = method.getParameterTypes();
			if (!Modifier.isStatic(method.getModifiers()) && parameterTypes.length == 1 && parameterTypes[0] == paramType) {
				method.invoke(target, arg);
				return;
			}
		}
	}

	private CanonicalStatEvents() {
	}
}
