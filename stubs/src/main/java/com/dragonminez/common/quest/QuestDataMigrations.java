// Stand-in for the host mod's quest data migrations: a class this add-on's mixins name, holding nothing
package com.dragonminez.common.quest;

public class QuestDataMigrations {
}
