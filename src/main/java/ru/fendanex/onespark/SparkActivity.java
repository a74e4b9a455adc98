/*
 * Runs the whole game in one activity by swapping its content view among four screens: the beacon
 * map, a perk or route choice, a room board, and the lit lighthouse. The field screen records
 * which one is showing. Together with journey, roomIndex, seed, progress, mask, hp and state it
 * goes into the saved bundle and is read back in onCreate, so a recreated activity rebuilds the
 * same screen. Control runs from the map through startJourney to showChoice or startRoom, then
 * showRoom, where taps and buttons feed act, until next or proceed reaches finishJourney and
 * showLit. The stored experience, completed beacons and the mute setting live in the "spark"
 * preferences.
 */
package ru.fendanex.onespark;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Starts the game: the beacon map, then one of the four journeys room by room. The experience is
 * handed in by the app that launches the game, as the int extra "experience".
 */
public final class SparkActivity extends Activity {
    static final String EXPERIENCE = "experience";
    /**
     * Screen ids are stored in the bundle as plain ints, and onCreate dispatches on them after
     * recreation.
     */
    static final int MAP = 0, ROOM = 1, CHOICE = 2, LIT = 3;
    /**
     * Journey ids double as beacon indexes into open, complete and SparkMapView.TITLES, so their
     * order must match the map's beacons.
     */
    static final int FOG = 0, STORM = 1, FORKS = 2, LIVING_LIGHTS = 3;
    /**
     * Only FORKS carries hp from room to room, capped at MAX_HP; every other journey enters each
     * room with START_HP.
     */
    static final int START_HP = 3, MAX_HP = 5;
    static final int TEXT = Color.rgb(234, 243, 229), DIM = Color.rgb(176, 194, 193);
    static final int PANEL = Color.argb(225, 17, 43, 47);
    SparkPresentation presentation;
    SharedPreferences preferences;
    /**
     * Recomputed from the experience value in every onCreate, never stored on its own.
     */
    final boolean[] open = new boolean[TolkJourneyGate.BEACONS];
    /**
     * Loaded from the "complete" + index preference keys and set by finishJourney.
     */
    final boolean[] complete = new boolean[TolkJourneyGate.BEACONS];
    /**
     * roomIndex drives FOG, STORM and LIVING_LIGHTS, while FORKS walks progress instead. mask
     * holds the LIVING_LIGHTS perk mask chosen on its choice screen.
     */
    int screen = MAP, journey, roomIndex, mask, hp = START_HP;
    /**
     * Drawn once per journey. rooms() rebuilds the LIVING_LIGHTS list from it on every call, so it
     * must not change mid-journey and is kept in the bundle.
     */
    long seed;
    BranchJourney.Progress progress;
    /**
     * Non-null only while a room is on screen; showMap, showChoice and showLit clear it.
     */
    GameEngine.State state;
    SparkMapView map;
    SparkBoardView board;
    LinearLayout panel;
    TextView message;
    Button sound;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        presentation = new SparkPresentation(this);
        getWindow().setBackgroundDrawable(SparkUi.seaBackdrop(presentation));
        preferences = getSharedPreferences("spark", MODE_PRIVATE);
        // The stored value and the launch extra, each defaulting to 0, pass through
        // TolkJourneyGate.remember. The result is written back before the beacons are unlocked
        // from it.
        int experience = TolkJourneyGate.remember(preferences.getInt(EXPERIENCE, 0),
                getIntent().getIntExtra(EXPERIENCE, 0));
        preferences.edit().putInt(EXPERIENCE, experience).apply();
        for (int i = 0; i < open.length; i++) {
            open[i] = TolkJourneyGate.unlocked(i, experience);
            complete[i] = preferences.getBoolean("complete" + i, false);
        }
        presentation.setMuted(preferences.getBoolean("muted", false));
        // With no bundle, screen keeps its MAP default and the dispatch below opens the map on
        // beacon 0.
        if (saved != null) {
            screen = saved.getInt("screen");
            journey = saved.getInt("journey");
            roomIndex = saved.getInt("roomIndex");
            seed = saved.getLong("seed");
            progress = (BranchJourney.Progress) saved.getSerializable("progress");
            mask = saved.getInt("mask");
            hp = saved.getInt("hp");
            state = (GameEngine.State) saved.getSerializable("state");
        }
        // The ROOM branch relies on the restored state, because showRoom draws state without
        // creating it.
        if (screen == ROOM) showRoom();
        else if (screen == CHOICE) showChoice();
        else if (screen == LIT) showLit();
        else showMap(0);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("screen", screen);
        out.putInt("journey", journey);
        out.putInt("roomIndex", roomIndex);
        out.putLong("seed", seed);
        // progress is null outside FORKS and state is null off the room screen; both are stored as
        // they are.
        out.putSerializable("progress", progress);
        out.putInt("mask", mask);
        out.putInt("hp", hp);
        out.putSerializable("state", state);
    }

    @Override protected void onResume() { super.onResume(); presentation.setActive(true); }

    @Override protected void onPause() { presentation.setActive(false); super.onPause(); }

    @Override protected void onDestroy() { presentation.release(); super.onDestroy(); }

    /**
     * Back on any other screen abandons the run and reopens the map with that journey's beacon
     * selected. The run fields are only reset by the next startJourney.
     */
    @Override public void onBackPressed() {
        if (screen == MAP) finish();
        else showMap(journey);
    }

    /**
     * Rounds density-independent units to pixels, for example 10 dp at density 2.0 gives 20 px.
     */
    int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    TextView text(ViewGroup parent, CharSequence value, float size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        parent.addView(view);
        return view;
    }

    /**
     * Width 0 with weight 1 makes the buttons in one row share its width equally. A non-null icon
     * is drawn above the word, tinted mint at 22 dp.
     */
    Button button(ViewGroup parent, String word, String icon, View.OnClickListener click) {
        Button view = new Button(this);
        view.setText(word);
        view.setAllCaps(false);
        view.setTextSize(12f);
        if (icon != null) {
            view.setCompoundDrawables(null, SparkUi.icon(icon, SparkUi.MINT, dp(22)), null, null);
            view.setCompoundDrawablePadding(dp(4));
        }
        view.setOnClickListener(click);
        parent.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return view;
    }

    LinearLayout column(int padding) {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(dp(padding), dp(padding), dp(padding), dp(padding));
        return view;
    }

    LinearLayout row(ViewGroup parent) {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    // --- Map ---

    void showMap(int selected) {
        screen = MAP;
        state = null;
        board = null;
        FrameLayout root = new FrameLayout(this);
        // Taps on a beacon come back through pick, which refills the bottom panel.
        map = new SparkMapView(this, open, complete, selected, this::pick);
        root.addView(map);
        LinearLayout top = column(10);
        top.setBackground(new ColorDrawable(PANEL));
        LinearLayout bar = row(top);
        TextView title = text(bar, getString(ru.fendanex.tolk.R.string.app_name), 20f, TEXT);
        // Weight 2 against the sound button's weight 1 gives the title two thirds of the bar.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));
        sound = button(bar, "", null, view -> toggleSound());
        showSound();
        root.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        panel = column(12);
        panel.setBackground(new ColorDrawable(PANEL));
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Whenever either overlay lays out again, the map learns both heights; pick changes the
        // panel's content and so its height.
        View.OnLayoutChangeListener insets = (view, l, t, r, b, ol, ot, or, ob) ->
                map.overlayInsets(top.getHeight(), panel.getHeight());
        top.addOnLayoutChangeListener(insets);
        panel.addOnLayoutChangeListener(insets);
        // Must run after panel is created, since pick writes into it, and before the root is
        // shown.
        pick(selected);
        setContentView(root);
    }

    /**
     * Replaces the panel content: a start button for an unlocked beacon, otherwise the experience
     * it requires.
     */
    void pick(int index) {
        panel.removeAllViews();
        text(panel, SparkMapView.TITLES[index], 18f, TEXT);
        if (open[index]) {
            LinearLayout actions = row(panel);
            button(actions, "Начать", "key", view -> startJourney(index));
        } else {
            text(panel, "Нужно " + TolkJourneyGate.required(index) + " опыта", 14f, DIM);
        }
    }

    void toggleSound() {
        presentation.setMuted(!presentation.isMuted());
        // The new mute state is stored immediately, so onCreate restores it next time.
        preferences.edit().putBoolean("muted", presentation.isMuted()).apply();
        showSound();
    }

    void showSound() { sound.setText(presentation.isMuted() ? "Звук выкл" : "Звук вкл"); }

    // --- Journeys ---

    void startJourney(int index) {
        // Resets every run field. FORKS gets fresh BranchJourney progress from a new random seed.
        // FORKS and LIVING_LIGHTS open on a choice screen, while the others go straight into room
        // 0.
        journey = index;
        roomIndex = 0;
        hp = START_HP;
        mask = 0;
        seed = new Random().nextLong();
        progress = journey == FORKS ? BranchJourney.create(seed, null) : null;
        if (journey == FORKS || journey == LIVING_LIGHTS) showChoice();
        else startRoom();
    }

    List<GameEngine.Room> rooms() {
        // FORKS never reaches this method, because room() and next() branch on it first, so the
        // last case serves LIVING_LIGHTS.
        return journey == FOG ? Rooms.all() : journey == STORM ? Rooms.storm() : ObjectiveJourney.all(seed);
    }

    GameEngine.Room room() { return journey == FORKS ? BranchJourney.room(progress) : rooms().get(roomIndex); }

    String journeyTitle() {
        return journey == FORKS ? BranchJourney.title(progress)
                : journey == LIVING_LIGHTS ? ObjectiveJourney.title() : SparkMapView.TITLES[journey];
    }

    /**
     * Null for FOG and STORM; showRoom checks for that, and showChoice is only reached by the
     * other two journeys.
     */
    String buildLine() {
        return journey == FORKS ? BranchJourney.buildLabel(progress)
                : journey == LIVING_LIGHTS ? ObjectiveJourney.buildLabel(mask) : null;
    }

    /** Starts the current room afresh, with the hp it is entered with; a retry comes here too. */
    void startRoom() {
        GameEngine.Room room = room();
        if (journey == FOG) {
            // FOG switches on the two engine flags room by room: room 0 has both false, room 1 has
            // only the first true, and room 2 onward has both true.
            state = GameEngine.create(room, START_HP, roomIndex >= 1, roomIndex >= 2);
        } else {
            // FORKS enters with its carried hp, so a retry after death restarts the room with the
            // same hp it was first entered with. The build is applied on top of the fresh state.
            state = GameEngine.create(room, journey == FORKS ? hp : START_HP, true, true);
            if (journey == FORKS) BranchJourney.applyBuild(state, progress);
            if (journey == LIVING_LIGHTS) ObjectiveJourney.applyBuild(state, mask);
        }
        showRoom();
    }

    /** After a won room: the next room, or the journey's next step. */
    void next() {
        if (journey == FORKS) {
            // The hp left after the fight plus the journey's after-combat amount, capped. For
            // example, 2 left plus 1 gives 3, while 5 plus 1 stays 5.
            hp = Math.min(MAX_HP, state.hp + BranchJourney.afterCombat(progress));
            proceed();
            return;
        }
        // Linear journeys step through rooms() in order and finish once the index passes the last
        // room.
        roomIndex++;
        if (roomIndex < rooms().size()) startRoom();
        else finishJourney();
    }

    /**
     * Used only by FORKS; the progress phase alone decides whether the journey ends, fights, or
     * asks for a choice.
     */
    void proceed() {
        if (BranchJourney.COMPLETE.equals(progress.phase)) finishJourney();
        else if (BranchJourney.BATTLE.equals(progress.phase)) startRoom();
        else showChoice();
    }

    void finishJourney() {
        // The completion is saved at once, so it holds even if the lit screen is left without
        // further input.
        complete[journey] = true;
        preferences.edit().putBoolean("complete" + journey, true).apply();
        showLit();
    }

    // --- Choices: perks and routes ---

    void showChoice() {
        screen = CHOICE;
        state = null;
        board = null;
        LinearLayout root = column(12);
        text(root, journeyTitle(), 20f, TEXT);
        text(root, buildLine(), 14f, SparkUi.GOLD);
        if (journey == FORKS) text(root, "Жизни: " + hp + " / " + MAX_HP, 14f, DIM);
        ScrollView scroll = new ScrollView(this);
        LinearLayout cards = column(0);
        scroll.addView(cards);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // In the FORK phase the cards are routes. Otherwise they are perks: reward options in the
        // REWARD phase, and starter options in every other case, including LIVING_LIGHTS.
        if (journey == FORKS && BranchJourney.FORK.equals(progress.phase)) {
            for (BranchJourney.RouteOption route : BranchJourney.options(progress)) {
                card(cards, new SparkUi.Symbol(this, route.type), route.title, route.description, route.reward,
                        view -> {
                            // A route may change hp on being chosen; the result is capped at
                            // MAX_HP before the journey moves on.
                            hp = Math.min(MAX_HP, hp + BranchJourney.chooseRoute(progress, route.type));
                            proceed();
                        });
            }
        } else {
            List<BranchJourney.Perk> perks = journey == FORKS && BranchJourney.REWARD.equals(progress.phase)
                    ? BranchJourney.rewardOptions(progress) : BranchJourney.starterOptions();
            for (BranchJourney.Perk perk : perks) {
                card(cards, new SparkUi.Diagram(this, perk.id), perk.title, perk.description, null,
                        view -> choosePerk(perk));
            }
        }
        setContentView(root);
    }

    void choosePerk(BranchJourney.Perk perk) {
        // Checked first because progress is null for LIVING_LIGHTS. The perk's mask replaces any
        // earlier one and the first room starts, with roomIndex still 0 from startJourney.
        if (journey == LIVING_LIGHTS) {
            mask = perk.mask;
            startRoom();
        } else if (BranchJourney.STARTER.equals(progress.phase)) {
            BranchJourney.chooseStarter(progress, perk.id);
            proceed();
        } else {
            BranchJourney.choosePerk(progress, perk.id);
            proceed();
        }
    }

    void card(LinearLayout cards, View picture, String title, String description, String reward,
              View.OnClickListener click) {
        // The whole card is the click target; the reward line appears only for routes, in gold.
        LinearLayout card = column(10);
        card.setBackground(new ColorDrawable(PANEL));
        card.addView(picture, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));
        text(card, title, 16f, TEXT);
        text(card, description, 13f, DIM);
        if (reward != null) text(card, reward, 13f, SparkUi.GOLD);
        card.setClickable(true);
        card.setOnClickListener(click);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        cards.addView(card, params);
    }

    // --- Room ---

    TextView hpLine, objective, turns;
    Button pulse, precise, flip, wait;
    LinearLayout outcome;

    /**
     * Builds fresh views around the existing state, so a restored or retried state is shown as it
     * stands.
     */
    void showRoom() {
        screen = ROOM;
        LinearLayout root = column(8);
        text(root, journeyTitle() + " · " + room().title, 16f, TEXT);
        hpLine = text(root, "", 13f, DIM);
        objective = text(root, "", 13f, SparkUi.MINT);
        turns = text(root, "", 13f, DIM);
        if (buildLine() != null) text(root, buildLine(), 13f, SparkUi.GOLD);
        message = text(root, "", 13f, TEXT);
        board = new SparkBoardView(this, presentation, this::act);
        root.addView(board, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout actions = row(root);
        pulse = button(actions, "Импульс", "pulse", view -> act(GameEngine.Action.pulse()));
        precise = button(actions, "Точный импульс", "precision", view -> act(GameEngine.Action.pulse(true)));
        flip = button(actions, "Знак", "flip", view -> act(GameEngine.Action.flip()));
        wait = button(actions, "Ждать", "clock", view -> act(GameEngine.Action.waitTurn()));
        outcome = row(root);
        // A null before makes progress 1 at once, so opening a room plays no turn animation.
        board.show(null, state);
        showTurn();
        setContentView(root);
    }

    void showTurn() {
        hpLine.setText("Жизни: " + state.hp + " / " + state.maxHp);
        objective.setText(GameEngine.objectiveLabel(state));
        turns.setText(GameEngine.turnLimitLabel(state));
        message.setText(state.message);
        boolean canPulse = false, canFlip = false, canWait = false;
        // Buttons are enabled by the kinds among the engine's legal actions; MOVE and DASH come
        // only from board taps.
        for (GameEngine.Action action : GameEngine.legalActions(state)) {
            canPulse |= action.kind == GameEngine.Action.Kind.PULSE;
            canFlip |= action.kind == GameEngine.Action.Kind.FLIP;
            canWait |= action.kind == GameEngine.Action.Kind.WAIT;
        }
        pulse.setEnabled(canPulse);
        precise.setEnabled(canPulse);
        // The precise pulse shares the pulse's enabled state but is shown only when both state
        // flags are set.
        precise.setVisibility(state.precision && state.inertia ? View.VISIBLE : View.GONE);
        flip.setEnabled(canFlip);
        wait.setEnabled(canWait);
        outcome.removeAllViews();
        // A win offers the next step and a death offers a retry through startRoom; otherwise the
        // outcome row stays empty.
        if (state.won) button(outcome, "Дальше", "exit", view -> next());
        else if (state.dead) button(outcome, "Ещё раз", null, view -> startRoom());
    }

    void act(GameEngine.Action action) {
        GameEngine.State before = state;
        GameEngine.State after = GameEngine.act(before, action);
        // A rejected action leaves state and board untouched and only shows the engine's message.
        if (!after.acted) {
            message.setText(after.message);
            return;
        }
        state = after;
        board.show(before, after);
        showTurn();
        // Cues compare the two states, so they must be played with the before state that was in
        // place prior to this act.
        playCues(before, after, action);
    }

    void playCues(GameEngine.State before, GameEngine.State after, GameEngine.Action action) {
        // The cues step, dash, pulse, flip and wait, named after the action.
        presentation.playCue(action.kind == GameEngine.Action.Kind.MOVE ? "step"
                : action.kind.name().toLowerCase(Locale.ROOT));
        // The echo cue follows the echo pending in the before state, which is the one resolved by
        // this turn.
        if (before.pendingEcho != null) presentation.playCue("echo");
        // A hit counts when damage was dealt or any enemy motion reached its RESPONSE phase.
        boolean struck = after.lastDamage > 0;
        int falls = 0;
        if (after.enemyMotions != null) {
            for (GameEngine.MotionEvent event : after.enemyMotions) {
                struck |= event.phase == GameEngine.MotionPhase.RESPONSE;
                if (event.outcome == GameEngine.MotionOutcome.FALL) falls++;
            }
        }
        if (struck) presentation.playCue("attack");
        if (after.lastDamage > 0) presentation.playCue("hit");
        if (after.shield < before.shield) presentation.playCue("shield");
        // The fall cue plays once for each enemy motion that ends in FALL.
        for (int fall = 0; fall < falls; fall++) presentation.playCue("fall");
        boolean cracked = false, shattered = false, burning = false;
        for (int i = 0; i < after.tiles.length; i++) {
            // Crack marks a fragile countdown starting from 0, and shatter marks a cell that was
            // not water becoming '~'.
            cracked |= before.fragileCountdown[i] == 0 && after.fragileCountdown[i] > 0;
            shattered |= before.tiles[i] != '~' && after.tiles[i] == '~';
            burning |= after.tiles[i] == 'f';
        }
        if (cracked) presentation.playCue("crack");
        if (shattered) presentation.playCue("shatter");
        // Fire burns on the turns where turn % 3 == 2, as GameEngine's terrain pass does.
        if (burning && after.turn % 3 == 2) presentation.playCue("fire");
        if (!before.carryingLight && after.carryingLight) presentation.playCue("light");
        // Compares the total of lit braziers, so lighting several in one turn plays one cue.
        if (GameEngine.litBrazierCount(after) > GameEngine.litBrazierCount(before)) presentation.playCue("brazier");
        if (!before.relayComplete && after.relayComplete) presentation.playCue("relay");
        if (after.won) presentation.playCue("win");
        if (after.dead) presentation.playCue("death");
    }

    // --- The lit lighthouse ---

    void showLit() {
        screen = LIT;
        state = null;
        board = null;
        FrameLayout root = new FrameLayout(this);
        root.addView(new LighthouseView(this, presentation));
        LinearLayout bottom = column(16);
        bottom.setBackground(new ColorDrawable(PANEL));
        text(bottom, "Маяк зажжён", 20f, SparkUi.GOLD);
        LinearLayout actions = row(bottom);
        button(actions, "На карту", null, view -> showMap(journey));
        root.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    /**
     * Animates the lit lighthouse by redrawing itself every 85 ms with the current uptime.
     */
    static final class LighthouseView extends View {
        final SparkPresentation presentation;
        final RectF bounds = new RectF();

        LighthouseView(Context context, SparkPresentation presentation) {
            super(context);
            this.presentation = presentation;
        }

        @Override protected void onDraw(Canvas canvas) {
            bounds.set(0f, 0f, getWidth(), getHeight());
            presentation.drawLighthouse(canvas, bounds, true, SystemClock.uptimeMillis());
            // The redraw is re-posted only while the view is shown, so a hidden view stops
            // scheduling frames.
            if (isShown()) postInvalidateDelayed(85L);
        }
    }
}
