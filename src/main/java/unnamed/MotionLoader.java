package unnamed;

/**
 * Holds the kind, index and price of one entry; creating it preloads the icon image for that
 * entry's count.
 */
final class MotionLoader {

    byte kind;
    int index;
    int price;

    MotionLoader(ShopScene shopPanel, byte kind, int index, int price) {
        this.kind = kind;
        this.index = index;
        this.price = price;
        // Kind 0 reads the consumable list and kind 1 the equipment list; any other kind loads
        // nothing.
        switch (kind) {
        case 0:
            MediaLoader.getImage(4, GameData.items[index].icon);
            return;
        case 1:
            MediaLoader.getImage(4, GameData.equipment[index].icon);
            return;
        }
    }
}
