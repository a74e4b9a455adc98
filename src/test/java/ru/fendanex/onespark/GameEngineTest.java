/*
 * Exercises GameEngine as a turn engine. create builds a State from a Room, act returns the next
 * State with acted telling whether a turn was spent, and legalActions, threats, the label helpers
 * and solve read a state. The tests cover hazards, enemy kinds, objectives, turn limits, build
 * perks and room validation. The play helper fails as soon as an action is refused, so every
 * scripted sequence also proves each step was legal. Several tests keep playing from an earlier
 * state after branching from it, which relies on act leaving its input unchanged. Fields such as
 * reverseEcho and shield are set directly on a state between create and act.
 */
package ru.fendanex.onespark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.fendanex.onespark.GameEngine.Action;
import ru.fendanex.onespark.GameEngine.Enemy;
import ru.fendanex.onespark.GameEngine.ObjectiveKind;
import ru.fendanex.onespark.GameEngine.Room;
import ru.fendanex.onespark.GameEngine.State;

public class GameEngineTest {

    /**
     * Enemy rooms keep the constructor's default objective; the objective overload below takes the
     * width from the first row and the height from the row count, and has no enemies.
     */
    private static Room room(String[] rows, int heroX, int heroY, Enemy... enemies) {
        return new Room("test", "Test", "Start.", rows, heroX, heroY, enemies);
    }

    private static Room room(ObjectiveKind objective, String[] rows, int heroX, int heroY) {
        return new Room("test", "Test", "Start.", rows[0].length(), rows.length, rows, heroX, heroY,
                new ArrayList<>(), objective);
    }

    private static Enemy guard(int x, int y, int hp) {
        return new Enemy("guard", Enemy.Kind.GUARD, x, y, hp, 0, 1, 2);
    }

    /**
     * Each act result replaces state. The assertion message carries the action and the engine's
     * message, so a refused step shows why.
     */
    private static State play(State state, Action... actions) {
        for (Action action : actions) {
            state = GameEngine.act(state, action);
            assertTrue("did not act: " + action + " " + state.message, state.acted);
        }
        return state;
    }

    /**
     * Turns legalActions into a list of kinds so a test can check whether an action type is
     * offered at all.
     */
    private static List<Action.Kind> kinds(State state) {
        List<Action.Kind> kinds = new ArrayList<>();
        for (Action action : GameEngine.legalActions(state)) kinds.add(action.kind);
        return kinds;
    }

    /**
     * Plays the first catalogue room: the exit is closed while the guard stands, a pulse from
     * (2,3) drops it, and five moves reach the exit. That makes 2 + 5 = 7 turns, after which
     * nothing is legal.
     */
    @Test public void theFirstRoomIsPlayedToAWin() {
        State state = GameEngine.create(Rooms.all().get(0), 3, false, false);
        assertFalse(GameEngine.exitOpen(state));
        state = play(state, Action.move(2, 3), Action.pulse());
        assertFalse(GameEngine.hasEnemies(state));
        assertEquals(GameEngine.MotionOutcome.FALL, state.enemyMotions.get(0).outcome);
        state = play(state, Action.move(2, 2), Action.move(3, 2), Action.move(3, 1),
                Action.move(3, 0), Action.move(2, 0));
        assertTrue(state.won);
        assertEquals(7, state.turn);
        assertEquals("Комната пройдена. Маяк ближе.", state.message);
        assertTrue(GameEngine.legalActions(state).isEmpty());
    }

    @Test public void solveFindsAWayThroughEveryRoomOfEveryCatalogue() {
        List<State> starts = new ArrayList<>();
        List<Room> fog = Rooms.all();
        // Fog rooms switch features on by index. With the third create argument as inertia and the
        // fourth as echo, room 0 has neither, room 1 has inertia, and room 2 onward has both.
        for (int i = 0; i < fog.size(); i++) starts.add(GameEngine.create(fog.get(i), 3, i >= 1, i >= 2));
        for (Room room : Rooms.storm()) starts.add(GameEngine.create(room, 3, true, true));
        for (Room room : BranchJourney.catalog()) starts.add(GameEngine.create(room, 3, true, true));
        for (Room room : ObjectiveJourney.catalog()) starts.add(GameEngine.create(room, 3, true, true));
        for (State start : starts) {
            GameEngine.Solution solution = GameEngine.solve(start, 400_000, 40);
            assertTrue(start.roomId, solution.solved);
            // The solver's actions are replayed through play, so each must be accepted and the
            // final state must be won.
            assertTrue(start.roomId, play(start, solution.actions.toArray(new Action[0])).won);
        }
    }

    @Test public void solveReportsARoomItCannotWin() {
        State walled = GameEngine.create(room(new String[]{".#E"}, 0, 0), 3, true, true);
        // The wall cuts the hero off from the exit, so the search ends without a win and without
        // hitting a limit. With a limit of 2 on a row whose exit is four moves away, the search
        // stops on that limit and reports exhausted.
        GameEngine.Solution solution = GameEngine.solve(walled, 1000, 30);
        assertFalse(solution.solved);
        assertFalse(solution.exhausted);
        GameEngine.Solution cut = GameEngine.solve(GameEngine.create(room(new String[]{"....E"}, 0, 0), 3, true, true), 1000, 2);
        assertFalse(cut.solved);
        assertTrue(cut.exhausted);
    }

    @Test public void invalidActionsDoNotUseATurn() {
        // The hero is at (1,0) above the wall at (1,1), and the guard sits at (3,2) with delay 2.
        // The refused actions are a move two cells away, a move into the wall, a move off the
        // board, a dash with no charge, and a focused pulse without the precision build.
        State state = GameEngine.create(room(new String[]{"....", ".#..", "...."}, 1, 0, guard(3, 2, 2)), 3, true, true);
        Action[] invalid = {Action.move(3, 0), Action.move(1, 1), Action.move(-1, 0), Action.dash(3, 0),
                Action.pulse(true)};
        for (Action action : invalid) {
            State after = GameEngine.act(state, action);
            assertFalse(action.toString(), after.acted);
            assertEquals(0, after.turn);
            assertEquals(1, after.heroX);
            // The guard's delay is unchanged, which shows enemies did not take a turn either.
            assertEquals(2, after.enemies.get(0).delay);
        }
        assertEquals("Рывок уже использован в этой комнате.", GameEngine.act(state, Action.dash(3, 0)).message);
        assertEquals("Выбери свободную соседнюю клетку.", GameEngine.act(state, Action.move(1, 1)).message);
        // A null action is refused instead of throwing.
        assertFalse(GameEngine.act(state, null).acted);
    }

    /**
     * After a pulse, pulseRecovery is 1, and a pulse is neither offered nor accepted. A single
     * move, flip or wait sets it back to 0 and offers the pulse again.
     */
    @Test public void aPulseRecoversAfterAnyOtherAction() {
        State state = play(GameEngine.create(room(new String[]{"....."}, 0, 0), 3, true, true), Action.pulse());
        assertEquals(1, state.pulseRecovery);
        assertFalse(kinds(state).contains(Action.Kind.PULSE));
        State refused = GameEngine.act(state, Action.pulse());
        assertFalse(refused.acted);
        assertTrue(refused.message.startsWith("Импульс восстанавливается"));
        for (Action other : new Action[]{Action.move(1, 0), Action.flip(), Action.waitTurn()}) {
            State recovered = play(state, other);
            assertEquals(0, recovered.pulseRecovery);
            assertTrue(kinds(recovered).contains(Action.Kind.PULSE));
        }
    }

    @Test public void theEchoRepeatsThePulseFromTheOldCellOnTheNextTurn() {
        // The wall at (3,0) blocks the guard's push, so the first pulse only wounds it from 2 to 1
        // hp. The echo, recorded at x=0, fires after the hero moves down and finishes it.
        Room room = room(new String[]{"...#", "...."}, 0, 0, guard(2, 0, 2));
        State echoing = play(GameEngine.create(room, 3, false, true), Action.pulse());
        assertEquals(1, echoing.enemies.get(0).hp);
        assertEquals(0, echoing.pendingEcho.x);
        echoing = play(echoing, Action.move(0, 1));
        assertFalse(GameEngine.hasEnemies(echoing));
        assertEquals(GameEngine.MotionPhase.ECHO, echoing.enemyMotions.get(0).phase);
        assertTrue(echoing.message.contains("Эхо сработало из прежней клетки."));

        // Without echo the same two actions leave the guard at 1 hp and record no pending echo.
        State plain = play(GameEngine.create(room, 3, false, false), Action.pulse(), Action.move(0, 1));
        assertEquals(1, plain.enemies.get(0).hp);
        assertNull(plain.pendingEcho);
    }

    @Test public void theReverseEchoUsesTheOppositeSign() {
        // With reverseEcho the pulse pushes the guard from 1 to 2. The echo stores polarity -1, so
        // on the next turn it pulls the guard back to 1.
        State state = GameEngine.create(room(new String[]{"....."}, 0, 0, guard(1, 0, 2)), 3, false, true);
        state.reverseEcho = true;
        state = play(state, Action.pulse());
        assertEquals(2, state.enemies.get(0).x);
        assertEquals(-1, state.pendingEcho.polarity);
        state = play(state, Action.waitTurn());
        assertEquals(1, state.enemies.get(0).x);
    }

    @Test public void enemiesFallIntoChasmsAndOffTheBoard() {
        State pushed = play(GameEngine.create(room(new String[]{"..~"}, 0, 0, guard(1, 0, 2)), 3, true, true), Action.pulse());
        assertFalse(GameEngine.hasEnemies(pushed));
        GameEngine.MotionEvent fall = pushed.enemyMotions.get(0);
        assertEquals(GameEngine.MotionOutcome.FALL, fall.outcome);
        assertEquals(2, fall.toX);
        assertTrue(pushed.message.contains("Враг упал в провал."));

        // Pushed off a three-cell row, the guard's motion ends at toX 3, one past the last cell.
        State edge = play(GameEngine.create(room(new String[]{"..."}, 0, 0, guard(1, 0, 2)), 3, true, true), Action.pulse());
        assertFalse(GameEngine.hasEnemies(edge));
        assertEquals(3, edge.enemyMotions.get(0).toX);

        // Flip reverses the pulse into a pull, drawing the guard at x=2 toward the hero over the
        // chasm at x=1.
        State pulled = play(GameEngine.create(room(new String[]{".~."}, 0, 0, guard(2, 0, 2)), 3, true, true),
                Action.flip(), Action.pulse());
        assertFalse(GameEngine.hasEnemies(pulled));

        Enemy rusher = new Enemy("rusher", Enemy.Kind.RUSHER, 0, 0, 1, 1, 0, 1);
        // Waiting a turn lets the rusher charge, and it falls into the chasm at (2,0) with a
        // message of its own.
        State charged = play(GameEngine.create(room(new String[]{"..~", "..."}, 0, 1, rusher), 3, true, true), Action.waitTurn());
        assertFalse(GameEngine.hasEnemies(charged));
        assertTrue(charged.message.contains("Таран сорвался в провал."));
    }

    @Test public void aCollisionWoundsTheEnemyInsteadOfMovingIt() {
        // The wall right behind the guard stops the push, so the guard keeps x=1 and loses one hp.
        State state = play(GameEngine.create(room(new String[]{"..#"}, 0, 0, guard(1, 0, 2)), 3, true, true), Action.pulse());
        assertEquals(1, state.enemies.get(0).hp);
        assertEquals(1, state.enemies.get(0).x);
        assertTrue(state.message.contains("Столкновение"));
    }

    @Test public void fireBurnsEveryThirdTurnAndAShieldTakesTheHit() {
        State state = GameEngine.create(room(new String[]{"f."}, 0, 0), 3, true, true);
        // A fire tile starts at countdown 2, and any other tile reports -1.
        assertEquals(2, GameEngine.fireCountdown(state, 0, 0));
        assertEquals(-1, GameEngine.fireCountdown(state, 1, 0));
        state = play(state, Action.waitTurn());
        assertEquals(1, GameEngine.fireCountdown(state, 0, 0));
        assertEquals(3, state.hp);
        // Countdown 2, then 1, then it burns: the hero drops from 3 to 2 hp, lastDamage is 1, and
        // the countdown resets to 3, so fire burns every third turn.
        State burnt = play(state, Action.waitTurn());
        assertEquals(3, GameEngine.fireCountdown(burnt, 0, 0));
        assertEquals(2, burnt.hp);
        assertEquals(1, burnt.lastDamage);

        // Adds one shield to the pre-burn state. The same burning turn then uses up the shield and
        // leaves hp and lastDamage untouched.
        state.shield = 1;
        State shielded = play(state, Action.waitTurn());
        assertEquals(3, shielded.hp);
        assertEquals(0, shielded.shield);
        assertEquals(0, shielded.lastDamage);
    }

    @Test public void aCrackedTileCollapsesAfterTheNextAction() {
        // Stepping onto 'c' sets that cell's countdown to 1, and threats report it as fragile.
        State state = play(GameEngine.create(room(new String[]{".c.."}, 0, 0), 3, true, true), Action.move(1, 0));
        assertEquals('c', state.tile(1, 0));
        assertEquals(1, state.fragileCountdown[1]);
        assertTrue(hasThreat(state, 1, 0, "fragile"));
        // Leaving on the next action turns the tile into a chasm '~'. Staying kills the hero at 0
        // hp, and the message equals failureLabel.
        State moved = play(state, Action.move(2, 0));
        assertEquals('~', moved.tile(1, 0));
        assertFalse(moved.dead);
        State stayed = play(state, Action.waitTurn());
        assertTrue(stayed.dead);
        assertEquals(0, stayed.hp);
        assertEquals(GameEngine.failureLabel(stayed), stayed.message);
    }

    @Test public void aWatcherStrikesItsMarkedCrossThroughWalls() {
        // The watcher at (0,1) has marked the hero's cell (3,1). The threat covers both that cell
        // and (2,1) past the wall column, so walls do not block it.
        Room marked = room(new String[]{".#...", ".#...", "....."}, 3, 1, new Enemy("watcher", Enemy.Kind.WATCHER, 0, 1));
        State state = GameEngine.create(marked, 3, true, true);
        assertTrue(hasThreat(state, 3, 1, "watcher"));
        assertTrue(hasThreat(state, 2, 1, "watcher"));
        // Two waits pass without damage, and the third turn strikes the marked cell, taking one
        // hp.
        State stayed = play(state, Action.waitTurn(), Action.waitTurn());
        assertEquals(3, stayed.hp);
        stayed = play(stayed, Action.waitTurn());
        assertEquals(2, stayed.hp);
        // Leaving the cross through (4,1) to (4,0) before the strike avoids the damage.
        State left = play(state, Action.move(4, 1), Action.move(4, 0), Action.waitTurn());
        assertEquals(3, left.hp);
        // After striking, the watcher marks where the hero stands now.
        assertEquals(4, left.enemies.get(0).targetX);
        assertEquals(0, left.enemies.get(0).targetY);
    }

    @Test public void theTurnLimitEndsTheRoomUnlessTheLastTurnWins() {
        // With a limit of 2, the label shows 0 of 2 used and 2 left.
        Room room = room(new String[]{"..E"}, 0, 0).withTurnLimit(2);
        State state = GameEngine.create(room, 3, true, true);
        assertEquals("Ходы: 0 / 2 · осталось 2", GameEngine.turnLimitLabel(state));
        // Two waits use up the limit, so the state is both dead and exhausted, and failureLabel
        // gives the limit message.
        State waited = play(state, Action.waitTurn(), Action.waitTurn());
        assertTrue(waited.dead);
        assertTrue(waited.exhausted);
        assertEquals(GameEngine.failureLabel(waited), waited.message);
        assertTrue(waited.message.startsWith("Лимит ходов исчерпан"));
        // Two moves reach the exit on the final allowed turn, and that counts as a win, not a
        // failure.
        State won = play(state, Action.move(1, 0), Action.move(2, 0));
        assertTrue(won.won);
        assertFalse(won.dead);
        assertEquals("Без лимита ходов", GameEngine.turnLimitLabel(GameEngine.create(room(new String[]{".."}, 0, 0), 3, true, true)));
    }

    @Test public void theExitOpensOnlyWhenTheObjectiveIsMet() {
        // The shooter at (0,3) still stands, so reaching the exit at (2,0) does not win. The label
        // counts the one remaining enemy.
        State eliminate = GameEngine.create(room(new String[]{"..E", "...", "...", "..."}, 1, 0,
                new Enemy("far", Enemy.Kind.SHOOTER, 0, 3, 1, 1, 0, 9)), 3, true, true);
        assertEquals("Убери врагов: 1", GameEngine.objectiveLabel(eliminate));
        assertFalse(play(eliminate, Action.move(2, 0)).won);

        // The light must be picked up from 'L' first. Going straight to the exit does not win, but
        // carrying the light there does.
        State light = GameEngine.create(room(ObjectiveKind.CARRY_LIGHT, new String[]{"L.E"}, 1, 0), 3, true, true);
        assertFalse(play(light, Action.move(2, 0)).won);
        light = play(light, Action.move(0, 0));
        assertTrue(light.carryingLight);
        assertTrue(play(light, Action.move(1, 0), Action.move(2, 0)).won);

        State braziers = GameEngine.create(room(ObjectiveKind.LIGHT_BRAZIERS, new String[]{"b.b", ".E."}, 1, 0), 3, true, true);
        // A flipped (pulling) pulse lights no brazier. A plain pulse from (1,0) lights both at
        // (0,0) and (2,0), which opens the exit below.
        State pulled = play(braziers, Action.flip(), Action.pulse());
        assertEquals(0, GameEngine.litBrazierCount(pulled));
        braziers = play(braziers, Action.pulse());
        assertEquals("Зажги огни: 2 / 2", GameEngine.objectiveLabel(braziers));
        assertTrue(play(braziers, Action.move(1, 1)).won);

        State relay = GameEngine.create(room(ObjectiveKind.HOLD_RELAY, new String[]{"r.E"}, 1, 0), 3, true, true);
        // Standing on the relay and waiting, then stepping off, resets relayTurns to 0. Three
        // straight turns on it (move, wait, flip) complete the relay.
        relay = play(relay, Action.move(0, 0), Action.waitTurn(), Action.move(1, 0));
        assertEquals(0, relay.relayTurns);
        relay = play(relay, Action.move(0, 0), Action.waitTurn(), Action.flip());
        assertTrue(relay.relayComplete);
        assertTrue(play(relay, Action.move(1, 0), Action.move(2, 0)).won);
    }

    @Test public void aRoomIsRefusedWhenItsDataCannotBePlayed() {
        // Rows of unequal length, an unknown tile 'x', and a hero placed on a wall '#' are each
        // rejected.
        String[][] rows = {{"..", "."}, {"x."}, {"#."}};
        int[] heroX = {0, 1, 0};
        for (int i = 0; i < rows.length; i++) {
            final int n = i;
            assertThrows(IllegalArgumentException.class, () -> GameEngine.create(room(rows[n], heroX[n], 0), 3, true, true));
        }
        // A relay objective without a relay tile is rejected, and so is an enemy on the hero's
        // cell. A hero starting on the exit is won at once, and 0 hit points means dead at once.
        assertThrows(IllegalArgumentException.class, () -> GameEngine.create(room(ObjectiveKind.HOLD_RELAY, new String[]{"..E"}, 0, 0), 3, true, true));
        assertThrows(IllegalArgumentException.class, () -> GameEngine.create(room(new String[]{"..."}, 0, 0, guard(0, 0, 2)), 3, true, true));
        assertTrue(GameEngine.create(room(new String[]{"E."}, 0, 0), 3, true, true).won);
        assertTrue(GameEngine.create(room(new String[]{".."}, 0, 0), 0, true, true).dead);
    }

    @Test public void buildPerksShapeTheActions() {
        State state = GameEngine.create(room(new String[]{".....", "....."}, 0, 0), 3, true, true);
        BranchJourney.Progress progress = BranchJourney.create(1L, "dash");
        // The dash perk from a journey adds DASH to the legal actions. One dash goes two cells,
        // then no dash is offered or accepted.
        BranchJourney.applyBuild(state, progress);
        assertTrue(kinds(state).contains(Action.Kind.DASH));
        State dashed = play(state, Action.dash(2, 0));
        assertEquals(2, dashed.heroX);
        assertFalse(kinds(dashed).contains(Action.Kind.DASH));
        assertFalse(GameEngine.act(dashed, Action.dash(4, 0)).acted);

        // A plain pulse pushes the guard two cells, from 1 to 3. With the precision build, a
        // focused pulse pushes it only one cell, to 2.
        State plain = play(GameEngine.create(room(new String[]{"....."}, 0, 0, guard(1, 0, 2)), 3, true, true), Action.pulse());
        assertEquals(3, plain.enemies.get(0).x);
        State precise = GameEngine.create(room(new String[]{"....."}, 0, 0, guard(1, 0, 2)), 3, true, true);
        ObjectiveJourney.applyBuild(precise, BranchJourney.PRECISION);
        assertEquals(2, play(precise, Action.pulse(true)).enemies.get(0).x);
    }

    /**
     * Matches a threat only on the exact cell and the exact type string.
     */
    private static boolean hasThreat(State state, int x, int y, String type) {
        for (GameEngine.Threat threat : GameEngine.threats(state)) {
            if (threat.x == x && threat.y == y && threat.type.equals(type)) return true;
        }
        return false;
    }

}
