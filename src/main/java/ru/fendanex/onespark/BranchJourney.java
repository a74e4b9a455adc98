/*
 * Runs a six-stop branching journey as a state machine over a serializable Progress record, and
 * builds the catalog of rooms its battles use. Callers move a run forward only through the
 * phase-checked methods: chooseStarter, then afterCombat after each BATTLE, chooseRoute at each
 * FORK and choosePerk at each REWARD, until the phase reaches COMPLETE. The private advance and
 * enterBattle steps pick the next phase and form room ids that must match the ids addVariants
 * gives catalog rooms. Room variants and reward offers come from Random instances seeded by mixing
 * the run seed with the stop, so the same seed and choices replay the same run.
 */
package ru.fendanex.onespark;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public final class BranchJourney {
    private BranchJourney() {}

    /**
     * Mutable run state; visitedKinds and visitedRoomIds are indexed by stop, from 0 to 5, so each
     * stop has one slot.
     */
    public static final class Progress implements Serializable {
        private static final long serialVersionUID = 1L;
        public long seed;
        /**
         * advance raises this by one, and a value of 6 or more means the run is COMPLETE.
         */
        public int stop;
        /**
         * Holds one of the STARTER, BATTLE, FORK, REWARD or COMPLETE constants; require compares
         * it by string equality.
         */
        public String phase;
        /**
         * OR of the bit flags of owned perks; for example PRECISION plus DASH gives 9.
         */
        public int perkMask;
        /**
         * enterBattle sets this and advance clears it, so it is null at STARTER, FORK and COMPLETE
         * but still names the won room during REWARD.
         */
        public String currentRoomId;
        /**
         * Records the route family per stop; afterCombat reads it to decide the lives and whether
         * a reward follows.
         */
        public String[] visitedKinds = new String[6];
        /**
         * Holds null for a camp stop, which has no room.
         */
        public String[] visitedRoomIds = new String[6];
    }

    public static final class Perk {
        public final String id;
        public final String title;
        public final String description;
        /**
         * Holds one of the power-of-two constants below.
         */
        public final int mask;
        private Perk(String id, String title, String description, int mask) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.mask = mask;
        }
    }

    public static final class RouteOption {
        public final String id;
        public final String type;
        public final String title;
        public final String description;
        public final String reward;
        private RouteOption(String id, String title, String description, String reward) {
            // id and type always hold the same route string.
            this.id = this.type = id;
            this.title = title;
            this.description = description;
            this.reward = reward;
        }
    }

    /**
     * Distinct powers of two, so any set of perks fits in perkMask without overlap.
     */
    public static final int PRECISION = 1;
    public static final int SHELL = 2;
    public static final int REVERSE = 4;
    public static final int DASH = 8;

    public static final String STARTER = "STARTER";
    public static final String BATTLE = "BATTLE";
    public static final String FORK = "FORK";
    public static final String REWARD = "REWARD";
    public static final String COMPLETE = "COMPLETE";

    /**
     * Route families; they also appear inside room ids, and MANDATORY marks stops that offer no
     * choice.
     */
    public static final String SAFE = "safe";
    public static final String DANGER = "danger";
    public static final String CAMP = "camp";
    private static final String MANDATORY = "mandatory";

    /**
     * This order sets the order of titles in buildLabel and the pool that rewardOptions shuffles.
     */
    private static final List<Perk> PERKS = Collections.unmodifiableList(Arrays.asList(
            new Perk("precision", "Точный импульс",
                    "Перед импульсом выбирай сдвиг на одну или две клетки.", PRECISION),
            new Perk("shell", "Оболочка",
                    "Поглощает первое попадание в каждой комнате. От падения не спасает.", SHELL),
            new Perk("reverse", "Противофаза",
                    "Эхо с прежней клетки применяет противоположный знак. Можно оттолкнуть и затем притянуть.", REVERSE),
            new Perk("dash", "Рывок",
                    "Один раз в каждой комнате пройди две свободные клетки по прямой за один ход.", DASH)
    ));

    /**
     * With a null starterId the run waits in STARTER for chooseStarter; otherwise it goes straight
     * into the stop-0 battle.
     */
    public static Progress create(long seed, String starterId) {
        Progress progress = new Progress();
        progress.seed = seed;
        progress.phase = STARTER;
        if (starterId != null) chooseStarter(progress, starterId);
        return progress;
    }

    public static List<Perk> starterOptions() { return PERKS; }
    public static Perk perk(String id) {
        for (Perk perk : PERKS) if (perk.id.equals(id)) return perk;
        throw new IllegalArgumentException("Unknown perk: " + id);
    }

    /**
     * Assigns rather than ORs the mask, since a run has no perks at STARTER.
     */
    public static void chooseStarter(Progress p, String perkId) {
        require(p, STARTER);
        p.perkMask = perk(perkId).mask;
        enterBattle(p, MANDATORY);
    }

    /**
     * Outside FORK this returns an empty list; the ids offered are exactly the three types
     * chooseRoute accepts.
     */
    public static List<RouteOption> options(Progress p) {
        if (!FORK.equals(p.phase)) return Collections.emptyList();
        return Collections.unmodifiableList(Arrays.asList(
                new RouteOption(DANGER, "Опасный остров",
                        "Три врага и сочетание угроз. После победы выбери новое усиление из двух.",
                        "Усиление + 1 жизнь после боя"),
                new RouteOption(SAFE, "Тихий берег",
                        "Два врага, меньше одновременных угроз. Нового усиления здесь нет.",
                        "2 жизни после боя"),
                new RouteOption(CAMP, "Передышка",
                        "Пропусти бой на этой развилке и сразу продолжи путь к маяку.",
                        "3 жизни, без усиления")
        ));
    }

    /**
     * Returns the lives to restore now: 3 for camp, which skips the battle, and 0 for a battle
     * route, whose lives come later from afterCombat.
     */
    public static int chooseRoute(Progress p, String type) {
        require(p, FORK);
        if (!DANGER.equals(type) && !SAFE.equals(type) && !CAMP.equals(type))
            throw new IllegalArgumentException("Unknown route: " + type);
        if (CAMP.equals(type)) {
            // Camp still fills this stop's slots so the visited arrays stay aligned with stop.
            p.visitedKinds[p.stop] = CAMP;
            p.visitedRoomIds[p.stop] = null;
            advance(p);
            return 3;
        }
        enterBattle(p, type);
        return 0;
    }

    public static int afterCombat(Progress p) {
        require(p, BATTLE);
        String kind = p.visitedKinds[p.stop];
        // Stop 5 gives 0, a safe win gives 2, anything else gives 1; for example a danger win at
        // stop 3 returns 1 and opens REWARD.
        int lives = p.stop == 5 ? 0 : (SAFE.equals(kind) ? 2 : 1);
        // Danger leaves stop unchanged so rewardOptions and choosePerk still see the same stop;
        // choosePerk advances afterwards.
        if (DANGER.equals(kind)) {
            p.phase = REWARD;
            return lives;
        }
        advance(p);
        return lives;
    }

    /**
     * Offers up to two perks not yet owned. Because Random is seeded from the seed and stop,
     * repeated calls return the same offer. With only PRECISION owned, for example, SHELL, REVERSE
     * and DASH are shuffled and the first two are kept.
     */
    public static List<Perk> rewardOptions(Progress p) {
        if (!REWARD.equals(p.phase)) return Collections.emptyList();
        ArrayList<Perk> remaining = new ArrayList<>();
        for (Perk perk : PERKS) if ((p.perkMask & perk.mask) == 0) remaining.add(perk);
        Collections.shuffle(remaining, new Random(mixed(p.seed, p.stop + 91)));
        return Collections.unmodifiableList(new ArrayList<>(remaining.subList(0, Math.min(2, remaining.size()))));
    }

    public static void choosePerk(Progress p, String perkId) {
        require(p, REWARD);
        Perk selected = null;
        // Rebuilds the offer instead of storing it, so only a perk offered at this stop can be
        // taken.
        for (Perk perk : rewardOptions(p)) if (perk.id.equals(perkId)) selected = perk;
        if (selected == null) throw new IllegalArgumentException("Perk is owned or was not offered: " + perkId);
        p.perkMask |= selected.mask;
        advance(p);
    }

    /**
     * Stops 1 and 3 become forks that wait for chooseRoute, and stops 2, 4 and 5 enter a mandatory
     * battle at once. Passing stop 5 completes the run; for example, a camp at stop 1 moves the
     * run to the stop-2 battle.
     */
    private static void advance(Progress p) {
        p.currentRoomId = null;
        p.stop++;
        if (p.stop >= 6) {
            p.phase = COMPLETE;
        } else if (p.stop == 1 || p.stop == 3) {
            p.phase = FORK;
        } else {
            enterBattle(p, MANDATORY);
        }
    }

    private static void enterBattle(Progress p, String roomFamily) {
        // Keeps stop inside the six-slot visited arrays.
        if (p.stop < 0 || p.stop > 5) throw new IllegalStateException("Stop outside journey");
        // The variant depends on seed and stop but not on family, so both routes at a fork share
        // the mirror side for a given seed; offset 17 differs from the reward shuffle's 91.
        int variant = new Random(mixed(p.seed, p.stop + 17)).nextInt(2);
        // Must match the id format in addVariants, or room(String) throws for this run.
        p.currentRoomId = "branch-" + p.stop + "-" + roomFamily + "-" + variant;
        p.visitedKinds[p.stop] = roomFamily;
        p.visitedRoomIds[p.stop] = p.currentRoomId;
        p.phase = BATTLE;
    }

    private static void require(Progress p, String phase) {
        // A null Progress is treated like a wrong phase and throws IllegalStateException.
        if (p == null || !phase.equals(p.phase)) throw new IllegalStateException("Expected journey phase " + phase);
    }

    public static GameEngine.Room room(Progress p) {
        // Returns null when no room is set, instead of throwing.
        return p == null || p.currentRoomId == null ? null : room(p.currentRoomId);
    }

    public static GameEngine.Room room(String id) {
        for (GameEngine.Room room : catalog()) if (room.id.equals(id)) return room;
        throw new IllegalArgumentException("Unknown branch room: " + id);
    }

    /**
     * buildCatalog runs once, when CatalogHolder is first initialized under the JVM's class
     * initialization locking; later calls reuse the list.
     */
    public static List<GameEngine.Room> catalog() { return CatalogHolder.ROOMS; }

    /**
     * Each entry adds two variants. Stops 0, 2, 4 and 5 have one mandatory family and stops 1 and
     * 3 have a danger and a safe family, which gives 16 rooms built from base layouts picked by
     * index.
     */
    private static List<GameEngine.Room> buildCatalog() {
        List<GameEngine.Room> hand = Rooms.all();
        List<GameEngine.Room> storms = Rooms.storm();
        ArrayList<GameEngine.Room> result = new ArrayList<>();
        addVariants(result, 0, MANDATORY, storms.get(0),
                "Вход в архипелаг", "Здесь начинаются развилки. Инерция и Эхо уже работают; выбранное усиление меняет тактику.");
        addVariants(result, 1, DANGER, storms.get(1),
                "Остров перекрёстных меток", "Опасный путь: Страж, Стрелок и Наблюдатель. За победу получишь ещё одно усиление.");
        addVariants(result, 1, SAFE, hand.get(3),
                "Берег двух огней", "Тихий путь: Страж и Стрелок. Можно подставить одного врага под удар другого. После победы восстановишь две жизни.");
        addVariants(result, 2, MANDATORY, storms.get(2),
                "Раскалённая переправа", "Огонь вспыхнет после хода с цифрой 1. Сборка поможет выбрать между точным сдвигом, обратным Эхом, защитой и рывком.");
        addVariants(result, 3, DANGER, storms.get(3),
                "Остров хрупких связей", "Опасный путь: мостки, метки и выстрелы. За победу выбери третье усиление или дополни первую награду.");
        addVariants(result, 3, SAFE, hand.get(1),
                "Обход у ветровой пристани", "Тихий путь: два противника и укрытия. Уходи с линии ответа Стража; победа вернёт две жизни.");
        addVariants(result, 4, MANDATORY, storms.get(4),
                "Дальний мыс", "Изогнутый остров больше экрана. Осмотри верхнюю часть пальцем; миникарта поможет найти Искру и выход.");
        addVariants(result, 5, MANDATORY, storms.get(5),
                "Маяк развилок", "Последний бой: используй свою сборку, следи за метками и уходи с линий атак. После победы зажги маяк.");
        return Collections.unmodifiableList(result);
    }

    // Adds the base room and its horizontally mirrored copy as variants 0 and 1.
    private static void addVariants(List<GameEngine.Room> out, int stop, String family,
            GameEngine.Room base, String title, String story) {
        for (int variant = 0; variant < 2; variant++) {
            String id = "branch-" + stop + "-" + family + "-" + variant;
            // Cloned so that reversing rows for variant 1 leaves the base room's array untouched.
            String[] rows = base.rows.clone();
            ArrayList<GameEngine.Enemy> enemies = new ArrayList<>();
            int heroX = base.heroX;
            // Stop 0 and safe rooms get a turn limit of 0; all others keep the base room's limit.
            int turnLimit = stop == 0 || SAFE.equals(family) ? 0 : base.turnLimit;
            if (variant == 1) {
                for (int i = 0; i < rows.length; i++) rows[i] = new StringBuilder(rows[i]).reverse().toString();
                // Mirrors across the vertical axis: with width 9, a hero at x 2 moves to x 6.
                heroX = base.width - 1 - heroX;
            }
            for (GameEngine.Enemy source : base.enemies) {
                GameEngine.Enemy enemy = source.copy();
                // Prefixing the room id gives enemies from different rooms distinct ids.
                enemy.id = id + "-" + source.id;
                if (variant == 1) {
                    enemy.x = base.width - 1 - enemy.x;
                    // The horizontal direction flips with the layout so each enemy moves the same
                    // way relative to the mirrored room.
                    enemy.dx = -enemy.dx;
                }
                enemies.add(enemy);
            }
            out.add(new GameEngine.Room(id, title + (variant == 1 ? " · запад" : " · восток"), story,
                    base.width, base.height, rows, heroX, base.heroY, enemies).withTurnLimit(turnLimit));
        }
    }

    /**
     * Inertia and Echo are on in every room, and each perk bit sets one state field; SHELL and
     * DASH each give one charge.
     */
    public static void applyBuild(GameEngine.State state, Progress p) {
        state.inertia = true;
        state.echo = true;
        state.precision = (p.perkMask & PRECISION) != 0;
        state.shield = (p.perkMask & SHELL) != 0 ? 1 : 0;
        state.reverseEcho = (p.perkMask & REVERSE) != 0;
        state.dashCharges = (p.perkMask & DASH) != 0 ? 1 : 0;
    }

    /**
     * Joins owned perk titles with " · " in PERKS order; a null progress or an empty mask yields
     * the prompt text.
     */
    public static String buildLabel(Progress progress) {
        if (progress == null || progress.perkMask == 0) return "Выбери первое усиление";
        StringBuilder result = new StringBuilder();
        for (Perk perk : PERKS) {
            if ((progress.perkMask & perk.mask) != 0) {
                if (result.length() > 0) result.append(" · ");
                result.append(perk.title);
            }
        }
        return result.toString();
    }

    public static String title(Progress p) {
        // Returns the same title for every run; p is not read.
        return "Маяк развилок";
    }

    // SplitMix64-style mixing of the seed with a per-stop offset.
    private static long mixed(long seed, int value) {
        // Adds the offset times a large odd constant before the xor-multiply rounds, so nearby
        // seeds and offsets yield widely differing Random seeds.
        long z = seed + value * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private static final class CatalogHolder {
        static final List<GameEngine.Room> ROOMS = BranchJourney.buildCatalog();
    }
}
