// Stand-in for the host mod's recustomise wish, named by this add-on's mixins
package com.dragonminez.common.wish.wishes;

public class ReCustomizeWish {
}
