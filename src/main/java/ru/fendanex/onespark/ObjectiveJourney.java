/*
 * Defines a fixed catalog of eight objective stages and builds per-run chains from it.
 * buildCatalog turns each stage template into two rooms: the template itself and a horizontally
 * mirrored copy. The catalog is built once, on first use, through a nested holder class. all(seed)
 * picks one of the two variants for every stage, deterministically from the seed, and resolves
 * each pick by id through room(), so the chain reuses the catalog's Room objects. applyBuild and
 * buildLabel both read the same perk bit mask, one to set State flags and the other to name the
 * chosen perks.
 */
package ru.fendanex.onespark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Curated island chain where each island has its own objective. */
public final class ObjectiveJourney {
    /**
     * Number of stages. all() draws one room per stage, so the catalog must define stages 0 to
     * ROOM_COUNT - 1, and TURN_LIMITS needs at least this many entries.
     */
    public static final int ROOM_COUNT = 8;

    /**
     * Per-stage turn limit, indexed like the catalog stages. Both the
     * original and the mirrored variant of a stage share the same limit.
     */
    private static final int[] TURN_LIMITS =
            {0, 0, 0, 13, 15, 14, 21, 26};

    /**
     * No instances are created; every member is static.
     */
    private ObjectiveJourney() { }

    public static String title() {
        return "Маяк живых огней";
    }

    /**
     * Returns eight rooms in stage order. Each stage gets its own Random, seeded from mixed(seed,
     * stage + 41), so a stage's 0-or-1 pick depends only on the seed and that stage, and the same
     * seed always yields the same chain.
     */
    public static List<GameEngine.Room> all(long seed) {
        ArrayList<GameEngine.Room> rooms = new ArrayList<>();
        for (int stage = 0; stage < ROOM_COUNT; stage++) {
            Random random = new Random(mixed(seed, stage + 41));
            // The id must match the format add() builds; for example, stage 3 with pick 1 gives
            // objective-3-1. room() throws on any mismatch.
            rooms.add(room("objective-" + stage + '-'
                    + random.nextInt(2)));
        }
        // The list is read-only, but its elements are the catalog's own Room instances.
        return Collections.unmodifiableList(rooms);
    }

    /**
     * Holds all sixteen rooms, variant 0 then variant 1 for each stage in order. The first call
     * triggers buildCatalog through the holder class.
     */
    public static List<GameEngine.Room> catalog() {
        return CatalogHolder.ROOMS;
    }

    /**
     * Searches the catalog linearly by exact id. An unknown id ends in IllegalArgumentException
     * rather than a null return; this includes null, since equals(null) is false.
     */
    public static GameEngine.Room room(String roomId) {
        for (GameEngine.Room room : catalog()) {
            if (room.id.equals(roomId)) {
                return room;
            }
        }
        throw new IllegalArgumentException(
                "Unknown objective island: " + roomId);
    }

    private static List<GameEngine.Room> buildCatalog() {
        ArrayList<GameEngine.Room> rooms = new ArrayList<>();
        // The arguments after the brief are the objective, the grid rows from top (y = 0) to
        // bottom with x indexing characters in a row, entry x and y, then the enemies. Here entry
        // (2, 5) lands on the middle cell of the bottom row. Every row must share the first row's
        // length, because add() takes the width from row 0 and mirrors each row on its own.
        add(rooms, 0, "Свет за стеной",
                "Подбери голубой кристалл света и донеси его до выхода. "
                        + "Врагов можно оставить на острове: важнее найти проход "
                        + "за стеной и уйти с линий удара.",
                GameEngine.ObjectiveKind.CARRY_LIGHT, new String[] {
                        "~.E.~",
                        "~.#.~",
                        "..L..",
                        ".#.#.",
                        ".....",
                        "~...~"
                }, 2, 5,
                enemy("shore-guard", GameEngine.Enemy.Kind.GUARD, 0, 2, 3, 1, 0, 2));
        add(rooms, 1, "Разделённые огни",
                "Зажги две чаши положительным импульсом или положительным Эхом, "
                        + "затем иди к выходу. Луч достаёт на две клетки; стена и "
                        + "первый враг прикрывают чашу за собой.",
                GameEngine.ObjectiveKind.LIGHT_BRAZIERS, new String[] {
                        "~.E.~",
                        "~...~",
                        "b.#.b",
                        ".....",
                        ".#.#.",
                        "~...~"
                }, 2, 5,
                enemy("fire-guard", GameEngine.Enemy.Kind.GUARD, 2, 1, 3, 0, 1, 2));
        add(rooms, 2, "Тихий узел",
                "Задержись на голубом узле три хода подряд. Можно ждать, менять "
                        + "знак или применять импульс, оставаясь на клетке. После "
                        + "зарядки узел сохранит свет, и откроется выход.",
                GameEngine.ObjectiveKind.HOLD_RELAY, new String[] {
                        "~~E~~",
                        "~...~",
                        "..#..",
                        ".r...",
                        ".#.#.",
                        "~...~"
                }, 2, 5,
                enemy("relay-guard", GameEngine.Enemy.Kind.GUARD, 3, 3, 2, 0, 1, 2),
                enemy("relay-shooter", GameEngine.Enemy.Kind.SHOOTER, 3, 1, 2, -1, 0, 3));
        // Widths differ per stage. This one is 6 wide and 7 tall, so its mirror maps entry x 1 to
        // 6 - 1 - 1 = 4 and flood-guard's x 4 to 1.
        add(rooms, 3, "Затопленный обход",
                "Свет лежит на боковом берегу. Выбери обход между огнём и мостком, "
                        + "затем донеси свет к северному выходу. Наблюдатель бьёт по "
                        + "старой метке: сначала изучи его отсчёт.",
                GameEngine.ObjectiveKind.CARRY_LIGHT, new String[] {
                        "~~.E~~",
                        "~~..~~",
                        ".L.c..",
                        "..~#..",
                        ".f....",
                        "..#.~.",
                        "~....~"
                }, 1, 6,
                enemy("flood-watcher", GameEngine.Enemy.Kind.WATCHER, 0, 4, 2, 0, 1, 3),
                enemy("flood-guard", GameEngine.Enemy.Kind.GUARD, 4, 2, 3, 0, 1, 2));
        add(rooms, 4, "Двор щита",
                "В этом дворе выход охраняется: убери всех трёх врагов. У стены "
                        + "полезен точный сдвиг, а открытый край превращает Инерцию "
                        + "в сильное оружие. Берегись перекрёстного огня.",
                GameEngine.ObjectiveKind.ELIMINATE, new String[] {
                        "~#E#~~",
                        "~....~",
                        "..#...",
                        "...f..",
                        ".#.#..",
                        "...c..",
                        "~....~"
                }, 2, 6,
                enemy("yard-guard", GameEngine.Enemy.Kind.GUARD, 1, 1, 2, 0, 1, 2),
                enemy("yard-shooter", GameEngine.Enemy.Kind.SHOOTER, 5, 2, 1, -1, 0, 2),
                enemy("yard-rusher", GameEngine.Enemy.Kind.RUSHER, 4, 4, 1, 0, 1, 2));
        add(rooms, 5, "Чаши над проливом",
                "Две чаши стоят на разных пролётах. Не обязательно вступать в "
                        + "каждый бой: зажги чаши и выйди на север. Для Эха выбирай "
                        + "безопасный следующий шаг; огонь вспыхивает по отсчёту.",
                GameEngine.ObjectiveKind.LIGHT_BRAZIERS, new String[] {
                        "~~.E~~~",
                        "~~.b.~~",
                        "~~...~~",
                        "..#f...",
                        ".b...#.",
                        "..c....",
                        "~~..#..",
                        "~~...~~"
                }, 3, 7,
                enemy("span-watcher", GameEngine.Enemy.Kind.WATCHER, 4, 2, 2, 0, 1, 3),
                enemy("span-shooter", GameEngine.Enemy.Kind.SHOOTER, 0, 3, 1, 1, 0, 2),
                enemy("span-guard", GameEngine.Enemy.Kind.GUARD, 5, 3, 3, 0, 1, 2));
        add(rooms, 6, "Узел под меткой",
                "Заряди узел тремя ходами подряд и доберись до выхода. Сначала "
                        + "освободи место и уведи метку Наблюдателя в сторону: "
                        + "простой бой или короткий обход дают разный запас времени.",
                GameEngine.ObjectiveKind.HOLD_RELAY, new String[] {
                        "~~~E~~~",
                        "~~...~~",
                        "~~.#.~~",
                        "...r...",
                        "..#....",
                        "...c#..",
                        "~~.f.~~",
                        "~~...~~"
                }, 3, 7,
                enemy("mark-watcher", GameEngine.Enemy.Kind.WATCHER, 4, 2, 2, 0, 1, 3),
                enemy("mark-guard", GameEngine.Enemy.Kind.GUARD, 1, 3, 3, 1, 0, 2),
                enemy("mark-shooter", GameEngine.Enemy.Kind.SHOOTER, 6, 4, 1, -1, 0, 2));
        // This is the largest grid, 7 wide and 9 tall, with entry (4, 8) on the bottom row; its
        // mirror puts the entry at x 7 - 1 - 4 = 2.
        add(rooms, 7, "Последняя переправа",
                "Подбери свет на дальнем берегу и вернись к маяку. Остров больше "
                        + "экрана: осматривай его пальцем. Свет сохранится при обходе; "
                        + "врагов можно столкнуть, обмануть меткой или оставить позади.",
                GameEngine.ObjectiveKind.CARRY_LIGHT, new String[] {
                        "~L...~~",
                        "~.#..~~",
                        "~.f..~~",
                        "~...~~~",
                        "~~c.~~~",
                        "~~.....",
                        "~~.#.#.",
                        "~~...E.",
                        "~~~...~"
                }, 4, 8,
                enemy("last-watcher", GameEngine.Enemy.Kind.WATCHER, 4, 2, 2, 0, 1, 3),
                enemy("last-guard", GameEngine.Enemy.Kind.GUARD, 2, 5, 2, 0, 1, 2),
                enemy("last-shooter", GameEngine.Enemy.Kind.SHOOTER, 6, 5, 1, -1, 0, 2));
        return Collections.unmodifiableList(rooms);
    }

    /**
     * Keeps the catalog calls short. Arguments go to the Enemy constructor in the same order,
     * ending with dx, dy and delay.
     */
    private static GameEngine.Enemy enemy(
            String id, GameEngine.Enemy.Kind kind, int x, int y, int hp,
            int dx, int dy, int delay) {
        return new GameEngine.Enemy(id, kind, x, y, hp, dx, dy, delay);
    }

    /** Adds the template as is and as a horizontally mirrored variant. */
    private static void add(
            List<GameEngine.Room> rooms, int stage, String title,
            String brief, GameEngine.ObjectiveKind objective,
            String[] templateGrid, int templateEntryX, int templateEntryY,
            GameEngine.Enemy... templateEnemies) {
        // The width comes from row 0 alone and is used for the mirrored x of the entry and of
        // every enemy.
        int width = templateGrid[0].length();
        for (int mirror = 0; mirror < 2; mirror++) {
            String id = "objective-" + stage + '-' + mirror;
            // The array is cloned because variant 1 replaces rows in place. Without the clone, the
            // reversed rows would be written into the caller's templateGrid array, the one variant
            // 0 was built from.
            String[] grid = templateGrid.clone();
            ArrayList<GameEngine.Enemy> enemies = new ArrayList<>();
            if (mirror == 1) {
                for (int y = 0; y < grid.length; y++) {
                    grid[y] = new StringBuilder(grid[y]).reverse().toString();
                }
            }
            for (GameEngine.Enemy source : templateEnemies) {
                GameEngine.Enemy enemy = source.copy();
                // Prefixing the room id keeps enemy ids distinct across variants and stages, e.g.
                // objective-0-1-shore-guard. The suffix comes from source.id, so the template's id
                // supplies it on both passes.
                enemy.id = id + '-' + source.id;
                if (mirror == 1) {
                    // Horizontal mirror: x becomes width - 1 - x (shore-guard at x 0 in a 5-wide
                    // grid moves to 4), and dx flips sign. y and dy stay as they are.
                    enemy.x = width - 1 - enemy.x;
                    enemy.dx = -enemy.dx;
                }
                enemies.add(enemy);
            }
            // The title suffix tells the two variants apart; the brief text is the same for both.
            String side = mirror == 1 ? " · запад" : " · восток";
            // Entry x is mirrored with the same formula as enemy x, and the height is the row
            // count. TURN_LIMITS is read by stage, so it must have an entry for every stage passed
            // in.
            rooms.add(new GameEngine.Room(
                    id, title + side, brief, width, grid.length, grid,
                    mirror == 1 ? width - 1 - templateEntryX : templateEntryX,
                    templateEntryY, enemies)
                    .withObjective(objective)
                    .withTurnLimit(TURN_LIMITS[stage]));
        }
    }

    /**
     * Sets all six build fields, so earlier values are overwritten. Inertia and echo are on for
     * every mask; the other four follow BranchJourney bits, with shield and dash stored as a count
     * of 0 or 1. For example, mask PRECISION | DASH gives precision true, dashCharges 1, shield 0
     * and reverseEcho false.
     */
    public static void applyBuild(GameEngine.State state, int mask) {
        state.inertia = true;
        state.echo = true;
        state.precision = (mask & BranchJourney.PRECISION) != 0;
        state.shield = (mask & BranchJourney.SHELL) != 0 ? 1 : 0;
        state.reverseEcho = (mask & BranchJourney.REVERSE) != 0;
        state.dashCharges = (mask & BranchJourney.DASH) != 0 ? 1 : 0;
    }

    /**
     * Joins with " · " the titles of starter perks whose mask bits overlap the given mask, in
     * starterOptions order. Bits that match no starter perk are ignored, and a mask with no
     * matches returns the fallback prompt.
     */
    public static String buildLabel(int mask) {
        StringBuilder out = new StringBuilder();
        for (BranchJourney.Perk perk : BranchJourney.starterOptions()) {
            if ((perk.mask & mask) != 0) {
                if (out.length() > 0) {
                    out.append(" · ");
                }
                out.append(perk.title);
            }
        }
        return out.length() == 0 ? "Выбери усиление" : out.toString();
    }

    /** SplitMix64-style mixing of the seed and the stage offset. */
    private static long mixed(long seed, int stage) {
        // Long arithmetic wraps on overflow, and stage is widened to long before the multiply. The
        // shift-xor-multiply rounds spread the bits so that nearby seeds or stages give very
        // different Random seeds.
        long z = seed + stage * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /**
     * Holder idiom: the JVM runs buildCatalog once, when ROOMS is first read, and class
     * initialization makes concurrent first calls wait for that single build.
     */
    private static final class CatalogHolder {
        static final List<GameEngine.Room> ROOMS = buildCatalog();
    }
}
