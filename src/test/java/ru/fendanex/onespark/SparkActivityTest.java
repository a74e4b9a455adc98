/*
 * Drives SparkActivity end to end under Robolectric. It launches with an optional experience
 * extra, finds widgets by their visible text, clicks buttons or taps board cells, then idles the
 * main looper for one turn animation so state and texts settle. Beacon unlocking, each journey's
 * screens, progress kept across launches, sound cues and recreation are checked against engine
 * state in the activity's fields. GameEngine.solve supplies winning action lists, so only the
 * first fog room's route is written out by hand.
 */
package ru.fendanex.onespark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.fendanex.onespark.GameEngine.Action;

@RunWith(RobolectricTestRunner.class)
public class SparkActivityTest {

    /**
     * The experience extra is added only when a value is given, so null tests a launch without it.
     * setup() brings the activity up to the resumed, visible state.
     */
    private static ActivityController<SparkActivity> launch(Integer experience) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SparkActivity.class);
        if (experience != null) intent.putExtra(SparkActivity.EXPERIENCE, experience.intValue());
        return Robolectric.buildActivity(SparkActivity.class, intent).setup();
    }

    /**
     * Walks visible views depth first. A hidden group hides its whole subtree, and Buttons are
     * TextViews, so they are collected too.
     */
    private static void collect(View view, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static List<String> texts(SparkActivity activity) {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        List<String> texts = new ArrayList<>();
        for (TextView view : views) texts.add(view.getText().toString());
        return texts;
    }

    /**
     * Returns the first visible exact match. On failure it lists every on-screen text for
     * diagnosis.
     */
    private static TextView find(SparkActivity activity, String text) {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        for (TextView view : views) if (view.getText().toString().equals(text)) return view;
        throw new AssertionError("not on screen: " + text + " in " + texts(activity));
    }

    /**
     * Refuses to click anything but an enabled Button, then runs the tasks the click queued on the
     * main looper.
     */
    private static void click(SparkActivity activity, String word) {
        TextView view = find(activity, word);
        assertTrue(word, view instanceof Button && view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickCard(SparkActivity activity, String title) {
        ((View) find(activity, title).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle() {
        // Advancing the clock 50 ms past TURN_MILLIS lets a turn's delayed work finish before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SparkBoardView.TURN_MILLIS + 50));
    }

    /** Moves and dashes are taps on the board; everything else is a button under it. */
    private static void perform(SparkActivity activity, Action action) {
        if (action.kind == Action.Kind.MOVE || action.kind == Action.Kind.DASH) {
            SparkBoardView board = activity.board;
            // The layout must be computed first so cx and cy map the target cell to pixel
            // coordinates. DOWN then UP at one point makes a tap.
            board.layoutBoard();
            float x = board.cx(action.x, action.y), y = board.cy(action.x, action.y);
            long now = SystemClock.uptimeMillis();
            board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        } else {
            // A focused pulse maps to the precise-pulse button, and an unfocused one to the plain
            // pulse button.
            click(activity, action.kind == Action.Kind.FLIP ? "Знак" : action.kind == Action.Kind.WAIT ? "Ждать"
                    : action.focused ? "Точный импульс" : "Импульс");
        }
        idle();
    }

    private static void winRoom(SparkActivity activity) {
        // Replays the solver's route through taps and clicks, so the win also checks the UI's
        // input mapping.
        for (Action action : GameEngine.solve(activity.state, 400_000, 40).actions) perform(activity, action);
        assertTrue(activity.state.won);
    }

    @Test public void theMapOpensBeaconsByTheGivenExperienceAndKeepsIt() {
        // Launching without experience opens only the first beacon, and 250 opens three
        // (thresholds 0, 100 and 200). Later launches with nothing or only 100 still show three,
        // so the best value is kept.
        assertArrayEquals(new boolean[]{true, false, false, false}, launch(null).get().map.open);
        assertArrayEquals(new boolean[]{true, true, true, false}, launch(250).get().map.open);
        assertArrayEquals(new boolean[]{true, true, true, false}, launch(null).get().map.open);
        assertArrayEquals(new boolean[]{true, true, true, false}, launch(100).get().map.open);
    }

    @Test public void aLockedBeaconShowsWhatItNeedsAndHasNoStart() {
        // With 100 experience, beacon 2 shows its name and the 200 it needs but no start button.
        // Beacon 1 starts a storm room.
        SparkActivity activity = launch(100).get();
        activity.map.pick.select(2);
        List<String> texts = texts(activity);
        assertTrue(texts.contains("Развилки"));
        assertTrue(texts.contains("Нужно 200 опыта"));
        assertFalse(texts.contains("Начать"));
        activity.map.pick.select(1);
        click(activity, "Начать");
        assertEquals(SparkActivity.ROOM, activity.screen);
        assertTrue(texts(activity).contains("Шторм · Метка в тумане"));
    }

    @Test public void fogsFirstRoomIsPlayedFromTheActivityToItsWinAndTheNextRoom() {
        SparkActivity activity = launch(null).get();
        click(activity, "Начать");
        assertTrue(texts(activity).containsAll(List.of("Туман · Тихая пристань", "Жизни: 3 / 5", "Без лимита ходов",
                Rooms.all().get(0).subtitle)));
        // The precise pulse button is hidden when the build lacks precision.
        assertFalse(texts(activity).contains("Точный импульс"));
        perform(activity, Action.move(2, 3));
        perform(activity, Action.pulse());
        // Right after a pulse the button is disabled because of pulse recovery, and with the guard
        // gone the status points to the exit.
        assertFalse(find(activity, "Импульс").isEnabled());
        assertTrue(texts(activity).contains("Врагов нет · к выходу"));
        for (Action action : List.of(Action.move(2, 2), Action.move(3, 2), Action.move(3, 1), Action.move(3, 0),
                Action.move(2, 0))) {
            perform(activity, action);
        }
        assertTrue(texts(activity).contains("Комната пройдена. Маяк ближе."));
        click(activity, "Дальше");
        assertTrue(texts(activity).contains("Туман · Берег ветра"));
        // The second fog room enables inertia but not echo, matching its catalogue index.
        assertTrue(activity.state.inertia);
        assertFalse(activity.state.echo);
    }

    @Test public void anIllegalActionDoesNotUseATurn() {
        SparkActivity activity = launch(null).get();
        click(activity, "Начать");
        // With no dash charge the tap is refused, the turn stays 0, and the engine's message is
        // shown. A normal move then uses turn 1.
        perform(activity, Action.dash(2, 2));
        assertEquals(0, activity.state.turn);
        assertTrue(texts(activity).contains("Рывок уже использован в этой комнате."));
        perform(activity, Action.move(2, 3));
        assertEquals(1, activity.state.turn);
    }

    @Test public void forksRunThroughAStarterAForkAndCampsLives() {
        // 200 experience opens the forks beacon, and its start shows the starter cards.
        SparkActivity activity = launch(200).get();
        activity.map.pick.select(2);
        click(activity, "Начать");
        assertTrue(texts(activity).containsAll(List.of("Маяк развилок", "Выбери первое усиление", "Оболочка", "Рывок")));
        pickCard(activity, "Рывок");
        assertEquals(1, activity.state.dashCharges);
        assertTrue(texts(activity).contains("Рывок"));
        winRoom(activity);
        int left = activity.state.hp;
        click(activity, "Дальше");
        // Winning pays one life through afterCombat, capped at 5, and the activity's hp reflects
        // it.
        assertEquals(Math.min(5, left + 1), activity.hp);
        assertTrue(texts(activity).containsAll(List.of("Опасный остров", "Тихий берег", "Передышка")));
        // Choosing the camp sends the player straight into a room at 5 / 5 and records stage 1 as
        // a camp.
        pickCard(activity, "Передышка");
        assertEquals(SparkActivity.ROOM, activity.screen);
        assertEquals(5, activity.state.hp);
        assertTrue(texts(activity).contains("Жизни: 5 / 5"));
        assertEquals(BranchJourney.CAMP, activity.progress.visitedKinds[1]);
    }

    @Test public void livingLightsPerkBecomesTheRoomsBuild() {
        SparkActivity activity = launch(300).get();
        activity.map.pick.select(3);
        click(activity, "Начать");
        pickCard(activity, "Точный импульс");
        assertTrue(activity.state.precision);
        // The room comes from ObjectiveJourney.all with the activity's own seed, so the title and
        // first objective can be predicted.
        assertEquals(ObjectiveJourney.all(activity.seed).get(0).id, activity.state.roomId);
        List<String> texts = texts(activity);
        assertTrue(texts.contains("Маяк живых огней · " + ObjectiveJourney.all(activity.seed).get(0).title));
        assertTrue(texts.contains("Подбери свет · донеси к выходу"));
        assertEquals(View.VISIBLE, activity.precise.getVisibility());
    }

    @Test public void aFinishedJourneyIsMarkedComplete() {
        SparkActivity activity = launch(null).get();
        click(activity, "Начать");
        // Wins every fog room in order through the solver, then checks the final title. The
        // completion mark survives into a new launch and is not set on the second beacon.
        for (int room = 0; room < Rooms.all().size(); room++) {
            winRoom(activity);
            click(activity, "Дальше");
        }
        assertTrue(texts(activity).contains("Маяк зажжён"));
        click(activity, "На карту");
        assertTrue(activity.map.complete[0]);
        assertTrue(launch(null).get().map.complete[0]);
        assertFalse(launch(null).get().map.complete[1]);
    }

    @Test public void aMovePlaysItsCue() throws Exception {
        SparkActivity activity = launch(null).get();
        // The sound pool is a private field, so it is read by reflection. Marking the step sound
        // as loaded lets the shadow record its playback.
        Field field = SparkPresentation.class.getDeclaredField("sounds");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(activity.presentation);
        shadowOf(pool).notifyResourceLoaded(ru.fendanex.tolk.spark.R.raw.spark_step, true);
        click(activity, "Начать");
        perform(activity, Action.move(2, 3));
        assertTrue(shadowOf(pool).wasResourcePlayed(ru.fendanex.tolk.spark.R.raw.spark_step));
    }

    @Test public void theGameIsKeptAcrossARecreateAndBackLeadsToTheMap() {
        ActivityController<SparkActivity> controller = launch(null);
        click(controller.get(), "Начать");
        perform(controller.get(), Action.move(2, 3));
        // After recreate the room screen, hero row and turn count are restored. The first back
        // press returns to the map without finishing, and the second one finishes the activity.
        controller.recreate();
        SparkActivity activity = controller.get();
        assertEquals(SparkActivity.ROOM, activity.screen);
        assertEquals(3, activity.state.heroY);
        assertEquals(1, activity.state.turn);
        assertTrue(texts(activity).contains("Туман · Тихая пристань"));
        activity.onBackPressed();
        assertEquals(SparkActivity.MAP, activity.screen);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
