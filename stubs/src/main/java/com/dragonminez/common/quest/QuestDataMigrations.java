// Stand-in for the host mod's quest data migrations, named by this add-on's mixins
package com.dragonminez.common.quest;

public class QuestDataMigrations {
}
