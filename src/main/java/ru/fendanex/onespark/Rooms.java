/*
 * Supplies the game's built-in level data as two fixed lists of GameEngine.Room values: six rooms
 * from all() and six rooms from storm(). Each room is built from an id, a title, a hint text, a
 * grid of text rows, two integers and a set of enemies made through the enemy helper. storm() also
 * passes its rooms through withLimits, which attaches a turn limit to each room by its position in
 * the list. Nothing is cached: each call builds new room and enemy objects and wraps them in an
 * unmodifiable list.
 */
package ru.fendanex.onespark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static factory methods. The class is final and its constructor private, so it is
 * never instantiated or extended.
 */
public final class Rooms
{
    private Rooms() {}

    /**
     * Builds the six rooms in the order listed, from landing to lighthouse. Every room here uses
     * rows of five characters, and every enemy's direction pair has exactly one nonzero component,
     * which is 1. Keep both patterns when adding rooms to this list.
     */
    public static List<GameEngine.Room> all()
    {
        // Arrays.asList fixes the size, and the unmodifiable wrapper also blocks set. Callers can
        // read the list, but any add, remove or set throws UnsupportedOperationException.
        return Collections.unmodifiableList(Arrays.asList(
                new GameEngine.Room(
                        "landing",
                        "Тихая пристань",
                        "Импульс достаёт на две клетки: Страж упадёт в провал. После импульса сделай шаг, смени знак или подожди для восстановления. Затем иди к выходу.",
                        new String[]{"~.E.~", "~.~.~", ".....", ".....", ".....", "~...~"},
                        2, 4,
                        enemy("first-guard", GameEngine.Enemy.Kind.GUARD, 2, 2, 2, 0, 1, 2)
                ),
                new GameEngine.Room(
                        "momentum",
                        "Берег ветра",
                        "Инерция сдвигает на две клетки, но дальность импульса остаётся две. Страж тоже бьёт на две клетки по прямой: подойди, толкни и уйди с линии атаки.",
                        new String[]{"~.~.~", "~...~", ".....", ".#.#.", ".....", "~.E.~"},
                        2, 4,
                        enemy("wind-rusher", GameEngine.Enemy.Kind.RUSHER, 2, 2, 1, 0, 1, 2),
                        enemy("wind-guard", GameEngine.Enemy.Kind.GUARD, 1, 1, 2, 0, 1, 2)
                ),
                new GameEngine.Room(
                        "echo",
                        "Остров отголоска",
                        "Импульс ранит Стража у стены. Следующим ходом уйди влево с огня: Эхо добьёт его с прежней клетки. Берегись рывка справа.",
                        new String[]{"~~#E~", "~...~", ".#.#.", "..f..", ".....", "~...~"},
                        2, 3,
                        enemy("echo-guard", GameEngine.Enemy.Kind.GUARD, 2, 1, 2, 0, 1, 2),
                        enemy("echo-rusher", GameEngine.Enemy.Kind.RUSHER, 3, 3, 1, 0, 1, 2)
                ),
                new GameEngine.Room(
                        "crossfire",
                        "Перекрёстный свет",
                        "Стрелок выстрелит после первого хода. Толкни Стража в его линию: выстрелы задевают и других врагов. Потом доберись до Стрелка.",
                        new String[]{"~~.~~", "~...~", "..f..", ".#...", ".....", "~.E.~"},
                        4, 3,
                        enemy("crossfire-shooter", GameEngine.Enemy.Kind.SHOOTER, 2, 0, 1, 0, 1, 1),
                        enemy("crossfire-guard", GameEngine.Enemy.Kind.GUARD, 3, 3, 2, 1, 0, 2)
                ),
                new GameEngine.Room(
                        "bridges",
                        "Ломающиеся мосты",
                        "Мостки падают после следующего действия: не задерживайся. За провалом стоит Страж — полярность − притянет его в пропасть.",
                        new String[]{"~#E.~", "#.~..", ".#.c.", "..~..", ".c.c.", "~...~"},
                        2, 5,
                        enemy("bridge-guard", GameEngine.Enemy.Kind.GUARD, 1, 1, 3, 1, 0, 2),
                        enemy("bridge-rusher", GameEngine.Enemy.Kind.RUSHER, 1, 3, 1, 0, 1, 2),
                        enemy("bridge-shooter", GameEngine.Enemy.Kind.SHOOTER, 4, 2, 1, 0, 1, 2)
                ),
                new GameEngine.Room(
                        "lighthouse",
                        "Страж маяка",
                        "У последнего Стража три жизни, а удар достаёт на две клетки по прямой. Сочетай Инерцию и Эхо, восстанавливай импульс шагом и уходи с отмеченных линий.",
                        new String[]{"~#E#~", "#.f..", ".....", ".#.#.", "..c..", "~...~"},
                        2, 5,
                        enemy("lighthouse-guard", GameEngine.Enemy.Kind.GUARD, 1, 1, 3, 0, 1, 2),
                        enemy("lighthouse-rusher", GameEngine.Enemy.Kind.RUSHER, 0, 2, 1, 1, 0, 2),
                        enemy("lighthouse-shooter", GameEngine.Enemy.Kind.SHOOTER, 4, 1, 1, 0, 1, 2)
                )
        ));
    }

    /**
     * Builds the six storm rooms and gives each a turn limit from the array passed alongside,
     * matched by list position. storm-cape is the only room with seven-character rows and nine
     * rows. Every WATCHER enemy here uses a cooldown of 3.
     */
    public static List<GameEngine.Room> storm()
    {
        // The limits array is read by index, so reordering or inserting a room here shifts every
        // later limit. For example, storm-crossfire at index 1 gets 13, storm-cape at index 4 gets
        // 17, and storm-beacon at index 5 gets 28.
        return withLimits(Arrays.asList(
                new GameEngine.Room(
                        "storm-mark",
                        "Метка в тумане",
                        "Наблюдатель помечает крест вокруг твоей прежней клетки. Через три хода ударит туда даже сквозь стену. Уйди с метки, пока готовишь импульс.",
                        new String[]{"~~#E~", "~...~", ".....", ".....", ".....", "~...~"},
                        2, 4,
                        enemy("mist-watcher", GameEngine.Enemy.Kind.WATCHER, 2, 1, 2, 0, 1, 3),
                        enemy("mist-guard", GameEngine.Enemy.Kind.GUARD, 0, 3, 2, 1, 0, 2)
                ),
                new GameEngine.Room(
                        "storm-crossfire",
                        "Неподвижная цель",
                        "Метка Наблюдателя остаётся на месте, даже когда его толкают. Подставь других врагов под неё или под выстрел Стрелка; сам уйди с отмеченных клеток.",
                        new String[]{"~.E.~", "~.#.~", ".....", ".#.#.", ".....", "~...~"},
                        2, 5,
                        enemy("target-watcher", GameEngine.Enemy.Kind.WATCHER, 2, 2, 2, 0, 1, 3),
                        enemy("target-shooter", GameEngine.Enemy.Kind.SHOOTER, 4, 2, 1, -1, 0, 2),
                        enemy("target-guard", GameEngine.Enemy.Kind.GUARD, 0, 4, 2, 1, 0, 2)
                ),
                new GameEngine.Room(
                        "storm-embers",
                        "Шов раскалённых плит",
                        "Цифра 1 на огне означает: следующее действие его зажжёт. Точный импульс может оставить врага на огненной плите, а обычный — протолкнуть дальше. Щит не спасает от падения.",
                        new String[]{"~#E.~", "#....", "..f..", ".#.#.", "..f..", "~...~"},
                        2, 5,
                        enemy("ember-guard", GameEngine.Enemy.Kind.GUARD, 1, 1, 2, 0, 1, 2),
                        enemy("ember-watcher", GameEngine.Enemy.Kind.WATCHER, 2, 3, 1, 0, 1, 3),
                        enemy("ember-rusher", GameEngine.Enemy.Kind.RUSHER, 0, 2, 1, 1, 0, 2)
                ),
                new GameEngine.Room(
                        "storm-bridges",
                        "Мосты после прилива",
                        "Плиты обрушатся после следующего действия. Отложенное Эхо работает, пока ты уходишь с мостка. За провалом можно притянуть врага полярностью −.",
                        new String[]{"~.E.~", "..~.#", ".c.c.", "..~..", ".c.c.", "~...~"},
                        2, 5,
                        enemy("tide-guard", GameEngine.Enemy.Kind.GUARD, 1, 1, 2, 0, 1, 2),
                        enemy("tide-watcher", GameEngine.Enemy.Kind.WATCHER, 3, 1, 2, 0, 1, 3),
                        enemy("tide-shooter", GameEngine.Enemy.Kind.SHOOTER, 4, 3, 1, -1, 0, 2)
                ),
                new GameEngine.Room(
                        "storm-cape",
                        "Изогнутый мыс",
                        "Этот остров больше экрана: проведи пальцем по полю, чтобы осмотреть северную часть. У длинной тропы есть безопасные боковые клетки для ухода с метки.",
                        new String[]{"~~~.E~~", "~~~..~~", "~~~..~~", "~~~f.~~", "~~~..~~", ".....~~", ".c#..~~", "...c.~~", "~....~~"},
                        1, 8,
                        enemy("cape-guard", GameEngine.Enemy.Kind.GUARD, 3, 1, 2, 0, 1, 2),
                        enemy("cape-watcher", GameEngine.Enemy.Kind.WATCHER, 4, 3, 1, 0, 1, 3),
                        enemy("cape-rusher", GameEngine.Enemy.Kind.RUSHER, 0, 5, 1, 1, 0, 2),
                        enemy("cape-shooter", GameEngine.Enemy.Kind.SHOOTER, 0, 7, 1, 0, -1, 2)
                ),
                new GameEngine.Room(
                        "storm-beacon",
                        "Сердце грозы",
                        "Наблюдатель и Стрелок бьют в разном ритме. Планируй два хода: импульс, безопасный шаг и Эхо. Последний Страж силён у стены — смени знак или используй перекрёстный удар.",
                        new String[]{"~#E#~", "#.f..", ".....", ".#...", ".c.c.", "~...~"},
                        2, 5,
                        enemy("storm-guard", GameEngine.Enemy.Kind.GUARD, 1, 1, 3, 0, 1, 2),
                        enemy("storm-watcher", GameEngine.Enemy.Kind.WATCHER, 4, 1, 2, 0, 1, 3),
                        enemy("storm-rusher", GameEngine.Enemy.Kind.RUSHER, 0, 2, 1, 1, 0, 2),
                        enemy("storm-shooter", GameEngine.Enemy.Kind.SHOOTER, 4, 4, 1, -1, 0, 1)
                )
        ), new int[]{0, 13, 21, 13, 17, 28});
    }

    /**
     * Pairs rooms.get(i) with limits[i] and collects the results of withTurnLimit in the same
     * order. limits needs at least as many entries as there are rooms. Extra entries are ignored,
     * and a shorter array throws ArrayIndexOutOfBoundsException partway through the loop. An empty
     * room list yields an empty unmodifiable list.
     */
    private static List<GameEngine.Room> withLimits(List<GameEngine.Room> rooms, int[] limits)
    {
        // A new ArrayList is filled first and only then wrapped, so the list that is returned is
        // never the Arrays.asList view passed in.
        ArrayList<GameEngine.Room> result = new ArrayList<>();
        for (int index = 0; index < rooms.size(); index++) {
            // The value returned by withTurnLimit is what gets stored, so the result holds those
            // rooms and not the ones passed in.
            result.add(rooms.get(index).withTurnLimit(limits[index]));
        }
        // Wrapped the same way as in all(), so callers of storm() also cannot change the returned
        // list.
        return Collections.unmodifiableList(result);
    }

    /**
     * Forwards its eight arguments unchanged and in the same order to the GameEngine.Enemy
     * constructor, which keeps each enemy to one line in the room tables. All arguments are
     * positional, and x, y, hp, dx, dy and cooldown are adjacent ints, so a swapped value still
     * compiles. In every call here, dx and dy form a unit step such as (0, 1), (1, 0), (-1, 0) or
     * (0, -1).
     */
    private static GameEngine.Enemy enemy(
            String id,
            GameEngine.Enemy.Kind kind,
            int x,
            int y,
            int hp,
            int dx,
            int dy,
            int cooldown
    )
    {
        return new GameEngine.Enemy(id, kind, x, y, hp, dx, dy, cooldown);
    }
}
