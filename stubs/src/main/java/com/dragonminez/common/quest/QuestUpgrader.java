// Stand-in for the host mod's quest upgrader, named by this add-on's mixins
package com.dragonminez.common.quest;

public class QuestUpgrader {
}
