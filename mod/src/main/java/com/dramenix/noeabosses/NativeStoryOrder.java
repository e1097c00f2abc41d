package com.dramenix.noeabosses;

import com.dramenix.noeabosses.mixin.RealisticQuestRegistryMixin;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.Saga;

import java.util.List;

/** The order of the story quests inside each saga, as the native saga lists them. */
public final class NativeStoryOrder {
    private NativeStoryOrder() {}

    /** The quest numbers of a saga in native order; empty for an unknown saga. */
    public static List<Integer> forSaga(String saga) {
        Saga loaded = saga == null ? null : RealisticQuestRegistryMixin.noea$sagas().get(saga);
        if (loaded == null || loaded.getQuests() == null) return List.of();
        return loaded.getQuests().stream().map(Quest::getId).toList();
    }

    /** The index of a "saga:number" key in its saga's order, or -1 when the key is unknown. */
    public static int position(String key) {
        int colon = key == null ? -1 : key.indexOf(':');
        if (colon <= 0) return -1;
        int number;
        try {
            number = Integer.parseInt(key.substring(colon + 1));
        } catch (NumberFormatException invalid) {
            return -1;
        }
        return forSaga(key.substring(0, colon)).indexOf(number);
    }
}
