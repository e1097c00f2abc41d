// Stand-in for the host mod's destination unlock rule: "ALWAYS", or {"tag": name} met when the player carries that tag
package com.dragonminez.common.spacepod;

import com.google.gson.JsonElement;
import java.util.function.Predicate;
import net.minecraft.world.entity.player.Player;

public class SpacePodUnlockExpression implements Predicate<Player> {
    private final String tag;

    private SpacePodUnlockExpression(String tag) {
        this.tag = tag;
    }

    public static SpacePodUnlockExpression fromJson(JsonElement json) {
        if (json.isJsonObject() && json.getAsJsonObject().has("tag")) return new SpacePodUnlockExpression(json.getAsJsonObject().get("tag").getAsString());
        if (json.isJsonPrimitive() && "ALWAYS".equalsIgnoreCase(json.getAsString())) return new SpacePodUnlockExpression(null);
        throw new IllegalArgumentException("Unknown unlock expression: " + json);
    }

    @Override
    public boolean test(Player player) {
        return this.tag == null || player.m_19880_().contains(this.tag);
    }
}
