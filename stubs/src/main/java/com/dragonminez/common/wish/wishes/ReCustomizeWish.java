// Stand-in for the host mod's recustomise wish: a class this add-on's mixins name, holding nothing
package com.dragonminez.common.wish.wishes;

public class ReCustomizeWish {
}
