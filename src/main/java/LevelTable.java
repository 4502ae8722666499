/**
 * Ammo a replay of levels 0-9 starts with (GameEngine's level load, replay branch): per level
 * {grenades (Unit slot 2, also the grenade maximum), slot 8, slot 11, slot 10}. The save packs
 * slots 2, 8 and 11 into 4 bits each (at most 15) and slot 10 as a multiple of 4.
 * Stand-in defaults: three grenades and nothing else on every level.
 */
final class LevelTable {
    static final int[][] stats = {
        {3, 0, 0, 0},
        {3, 0, 0, 0},
        {3, 0, 0, 0},
        {3, 0, 0, 0},
        {3, 0, 0, 0},
        {3, 0, 0, 0},
        {3, 0, 0, 0},
        {3, 0, 0, 0},
        {3, 0, 0, 0},
        {3, 0, 0, 0},
    };

    private LevelTable() {}
}
