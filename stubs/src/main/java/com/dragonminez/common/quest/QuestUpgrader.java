// Stand-in for the host mod's quest upgrader: a class this add-on's mixins name, holding nothing
package com.dragonminez.common.quest;

public class QuestUpgrader {
}
