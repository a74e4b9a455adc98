/*
 * Rules engine for a turn-based grid puzzle. A Room is validated and turned into a mutable State
 * by create, and act builds each next State from a copy, so the caller keeps the previous one.
 * Each accepted turn runs in a fixed order: the hero's action, then the echo queued by last turn's
 * pulse, then removal of dead enemies, then each enemy's countdown and attack, then collapsing
 * tiles and fire, and finally the objective, win, loss and turn-limit checks. legalActions,
 * threats, pulseReach and the label methods only read a State, so moves and danger can be
 * previewed. solve runs a breadth-first search over act, with states deduplicated by a string key.
 */
package ru.fendanex.onespark;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GameEngine {
    /**
     * Farthest cell at which a pulse finds an enemy in each direction, and the most cells an
     * unfocused pulse with inertia moves it; pulseReach uses the same reach.
     */
    public static final int PULSE_RANGE = 2;
    public static final int GUARD_RANGE = 2;
    /**
     * Offsets in order: decreasing y, increasing x, increasing y, decreasing x. This order decides
     * how legalActions lists moves and dashes, and so the order in which solve expands them.
     */
    private static final int[][] DIRS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

    private GameEngine() {}

    public enum ObjectiveKind { ELIMINATE, CARRY_LIGHT, LIGHT_BRAZIERS, HOLD_RELAY }

    /**
     * Immutable room template. The constructors chain to the private one, which checks the grid
     * and copies every enemy, so later changes to the passed Enemy objects don't reach the room.
     */
    public static final class Room implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String id, title, subtitle;
        public final int width, height;
        public final String[] rows;
        public final int heroX, heroY;
        public final List<Enemy> enemies;
        public final ObjectiveKind objective;
        public final int turnLimit;

        /**
         * Width is taken from the first row; an empty rows array gives width 0, which the main
         * constructor rejects.
         */
        public Room(String id, String title, String subtitle, String[] rows, int heroX, int heroY, Enemy... enemies) {
            this(id, title, subtitle, rows.length == 0 ? 0 : rows[0].length(), rows.length, rows,
                    heroX, heroY, Arrays.asList(enemies));
        }

        public Room(String id, String title, String subtitle, int width, int height, String[] rows,
                    int heroX, int heroY, List<Enemy> enemies) {
            this(id, title, subtitle, width, height, rows, heroX, heroY, enemies, ObjectiveKind.ELIMINATE);
        }

        public Room(String id, String title, String subtitle, int width, int height, String[] rows,
                    int heroX, int heroY, List<Enemy> enemies, ObjectiveKind objective) {
            this(id, title, subtitle, width, height, rows, heroX, heroY, enemies, objective, 0);
        }

        /**
         * A turnLimit of 0 means no limit, as hasTurnLimit reads it.
         */
        private Room(String id, String title, String subtitle, int width, int height, String[] rows,
                    int heroX, int heroY, List<Enemy> enemies, ObjectiveKind objective, int turnLimit) {
            // The number of rows must equal height, and each row must be exactly width characters
            // long.
            if (width < 1 || height < 1 || rows.length != height) {
                throw new IllegalArgumentException("Invalid room size");
            }
            if (turnLimit < 0) throw new IllegalArgumentException("Negative turn limit");
            for (String row : rows) {
                if (row.length() != width) throw new IllegalArgumentException("Unequal row widths");
            }
            this.id = id; this.title = title; this.subtitle = subtitle;
            this.width = width; this.height = height; this.rows = rows.clone();
            this.heroX = heroX; this.heroY = heroY; this.enemies = new ArrayList<>();
            for (Enemy enemy : enemies) this.enemies.add(enemy.copy());
            this.objective = objective;
            this.turnLimit = turnLimit;
        }

        /**
         * Returns a new room whose enemies are copied again by the constructor, so the two rooms
         * never share Enemy objects.
         */
        public Room withObjective(ObjectiveKind objective) {
            return new Room(id, title, subtitle, width, height, rows, heroX, heroY,
                    enemies, objective, turnLimit);
        }

        public Room withTurnLimit(int turnLimit) {
            return new Room(id, title, subtitle, width, height, rows, heroX, heroY,
                    enemies, objective, turnLimit);
        }
    }

    /**
     * Mutable enemy. act changes position, hp, direction, delay and target in place on the copies
     * held by a State.
     */
    public static final class Enemy implements Serializable {
        private static final long serialVersionUID = 1L;
        public enum Kind { GUARD, RUSHER, SHOOTER, WATCHER }
        public String id; public Kind kind; public int x, y, hp, dx, dy, delay; public int targetX, targetY;
        public Enemy(String id, Kind kind, int x, int y) {
            // Defaults: a guard has 2 hp and the others 1. A watcher waits 3 turns between attacks
            // and the rest wait 2. Direction (0,0) is resolved by plan when create builds the
            // State.
            this(id, kind, x, y, kind == Kind.GUARD ? 2 : 1, 0, 0, kind == Kind.WATCHER ? 3 : 2);
        }
        public Enemy(String id, Kind kind, int x, int y, int hp, int dx, int dy, int delay) {
            this.id = id; this.kind = kind; this.x = x; this.y = y; this.hp = hp;
            // A delay below 1 is raised to 1, which means an attack on the next accepted turn.
            this.dx = dx; this.dy = dy; this.delay = Math.max(1, delay);
        }
        /**
         * Copies field by field, including the watcher target that the constructors don't take.
         */
        public Enemy copy() { Enemy e = new Enemy(id, kind, x, y, hp, dx, dy, delay); e.targetX=targetX; e.targetY=targetY; return e; }
    }

    /**
     * Immutable player command. Only MOVE and DASH use x and y, as absolute destination cells, and
     * only PULSE uses focused.
     */
    public static final class Action implements Serializable {
        private static final long serialVersionUID = 1L;
        public enum Kind { MOVE, PULSE, FLIP, WAIT, DASH }
        public final Kind kind; public final int x, y; public final boolean focused;
        private Action(Kind kind, int x, int y, boolean focused) { this.kind = kind; this.x=x; this.y=y; this.focused=focused; }
        public static Action move(int x, int y) { return new Action(Kind.MOVE, x, y, false); }
        public static Action dash(int x, int y) { return new Action(Kind.DASH, x, y, false); }
        public static Action pulse() { return pulse(false); }
        public static Action pulse(boolean focused) { return new Action(Kind.PULSE, 0, 0, focused); }
        public static Action flip() { return new Action(Kind.FLIP, 0, 0, false); }
        public static Action waitTurn() { return new Action(Kind.WAIT, 0, 0, false); }
        @Override public String toString() {
            if (kind == Kind.MOVE || kind == Kind.DASH) return kind + "(" + x + ',' + y + ')';
            return focused ? "PULSE(FOCUSED)" : kind.name();
        }
    }

    /**
     * Tells, in a MotionEvent, which step of a turn moved or killed the enemy: the hero's pulse,
     * the queued echo, an enemy attack, or collapsing or burning terrain.
     */
    public enum MotionPhase { PULSE, ECHO, RESPONSE, TERRAIN }
    public enum MotionOutcome { MOVE, FALL, DEFEAT }

    /**
     * One enemy displacement or death during a single act, collected in State.enemyMotions. It is
     * not Serializable, matching the transient field that holds it.
     */
    public static final class MotionEvent {
        public final String enemyId;
        public final Enemy.Kind enemyKind;
        public final int fromX, fromY, toX, toY;
        public final MotionPhase phase;
        public final MotionOutcome outcome;

        private MotionEvent(Enemy enemy, int fromX, int fromY, int toX, int toY,
                            MotionPhase phase, MotionOutcome outcome) {
            this.enemyId = enemy.id;
            this.enemyKind = enemy.kind;
            this.fromX = fromX; this.fromY = fromY;
            this.toX = toX; this.toY = toY;
            this.phase = phase; this.outcome = outcome;
        }
    }

    /**
     * Pulse queued for the next turn: origin cell, sign (+1 push, -1 pull) and cells of movement.
     * A displacement of 0 makes act fall back to the range given by inertia.
     */
    public static final class Echo implements Serializable {
        private static final long serialVersionUID = 1L;
        public final int x, y, polarity, displacement;
        public Echo(int x, int y, int polarity) { this(x, y, polarity, 0); }
        public Echo(int x, int y, int polarity, int displacement) {
            this.x=x; this.y=y; this.polarity=polarity; this.displacement=displacement;
        }
    }

    /**
     * Complete game position. act never changes the State passed in; it works on a copy.
     */
    public static final class State implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * tiles is row-major, so cell (x,y) sits at y*width+x. polarity is +1 or -1 and only FLIP
         * changes it.
         */
        public String roomId; public int width,height; public char[] tiles; public int heroX,heroY,hp,maxHp,polarity,turn;
        /**
         * acted is true only when act accepted the action and spent a turn. inertia enables the
         * two-cell pulse, and echo enables the delayed repeat.
         */
        public boolean inertia, echo, dead, won, acted;
        public Echo pendingEcho; public List<Enemy> enemies=new ArrayList<>(); public String message="";
        /**
         * Reset on each act and left null when nothing moved; being transient, it is lost on
         * serialization.
         */
        public transient List<MotionEvent> enemyMotions;
        public int turnLimit; public boolean exhausted;
        /**
         * lastDamage sums the hero damage taken in the last act. fragileCountdown holds, per cell,
         * the turns left before a cracked tile becomes chasm; 0 means the tile has not been
         * cracked.
         */
        public int lastDamage; public int[] fragileCountdown;
        /**
         * shield absorbs whole hits one at a time, dashCharges counts the remaining dashes, and
         * reverseEcho inverts the queued echo's sign. create leaves all of these false or 0.
         */
        public boolean precision, reverseEcho; public int shield, dashCharges;
        public ObjectiveKind objectiveKind; public boolean carryingLight;
        /**
         * litBraziers is indexed like tiles. relayTurns counts consecutive turns ending on a relay
         * tile, capped at 3.
         */
        public boolean[] litBraziers; public int relayTurns; public boolean relayComplete;
        /**
         * Set to 1 right after a pulse, which blocks the next pulse; any other accepted action
         * lowers it to 0.
         */
        public int pulseRecovery;
        /**
         * Any cell outside the grid reads as wall, so neighbours can be probed without bounds
         * checks.
         */
        public char tile(int x,int y){return inside(this,x,y)?tiles[y*width+x]:'#';}
    }

    public static final class Cell { public final int x,y; public Cell(int x,int y){this.x=x;this.y=y;} }

    /**
     * Predicted hit on a cell. delay is the turns until it happens (the enemy's delay or a terrain
     * countdown), and enemyId is the enemy's id or "terrain".
     */
    public static final class Threat implements Serializable {
        private static final long serialVersionUID = 1L;
        public final int x, y, delay;
        public final String enemyId, type;

        public Threat(int x, int y, int delay, String enemyId, String type) {
            this.x = x; this.y = y; this.delay = delay;
            this.enemyId = enemyId; this.type = type;
        }
    }

    /**
     * Search result. Either solved is true, with the action path and the winning state, or it is
     * false, and exhausted tells whether the search stopped on a cap rather than running out of
     * states.
     */
    public static final class Solution {
        public final boolean solved, exhausted; public final int explored; public final List<Action> actions; public final State finalState;
        private Solution(boolean solved, boolean exhausted, int explored, List<Action> actions, State finalState){this.solved=solved;this.exhausted=exhausted;this.explored=explored;this.actions=actions;this.finalState=finalState;}
    }

    /**
     * The maxHp argument becomes the starting hp, clamped to 0..5, while the cap itself is always
     * 5. An argument of 0 therefore produces a state that is already dead.
     */
    public static State create(Room room, int maxHp, boolean inertia, boolean echo) {
        State s=new State(); s.roomId=room.id; s.width=room.width; s.height=room.height; s.tiles=new char[s.width*s.height];
        s.fragileCountdown=new int[s.tiles.length];
        for(int y=0;y<s.height;y++) for(int x=0;x<s.width;x++) {
            // Accepted codes are '.', wall '#', chasm '~', cracking 'c', fire 'f', exit 'E', light
            // 'L', brazier 'b' and relay 'r'; any other character throws.
            char c=room.rows[y].charAt(x); if(".#~cfELbr".indexOf(c)<0) throw new IllegalArgumentException("Unknown tile: "+c);
            s.tiles[y*s.width+x]=c;
        }
        s.heroX=room.heroX;s.heroY=room.heroY;s.maxHp=5;s.hp=Math.max(0,Math.min(s.maxHp,maxHp));
        s.polarity=1;s.inertia=inertia;s.echo=echo;s.dead=s.hp==0; s.turnLimit=room.turnLimit; s.objectiveKind=room.objective==null?ObjectiveKind.ELIMINATE:room.objective; s.litBraziers=new boolean[s.tiles.length];
        // Objectives other than ELIMINATE need their tile. For example, LIGHT_BRAZIERS in a room
        // without any 'b' throws here, since that objective could never complete.
        char required=s.objectiveKind==ObjectiveKind.CARRY_LIGHT?'L':(s.objectiveKind==ObjectiveKind.LIGHT_BRAZIERS?'b':(s.objectiveKind==ObjectiveKind.HOLD_RELAY?'r':0));
        if(required!=0 && countTiles(s,required)==0) throw new IllegalArgumentException("Room objective has no target tile: "+required);
        if(!walkable(s,s.heroX,s.heroY)) throw new IllegalArgumentException("Hero starts off floor");
        // Each enemy must stand on a walkable cell that no other enemy and not the hero occupies.
        // Watchers, and enemies given (0,0), are aimed by plan, so only a non-watcher given a
        // non-unit direction such as (1,1) fails the cardinal check.
        for(Enemy e:room.enemies){Enemy c=e.copy(); if(!walkable(s,c.x,c.y)||enemyAt(s,c.x,c.y)!=null||(c.x==s.heroX&&c.y==s.heroY))throw new IllegalArgumentException("Invalid enemy position: "+c.id); if(c.kind==Enemy.Kind.WATCHER||(c.dx==0&&c.dy==0))plan(c,s); if(c.kind!=Enemy.Kind.WATCHER&&Math.abs(c.dx)+Math.abs(c.dy)!=1)throw new IllegalArgumentException("Enemy direction must be cardinal"); s.enemies.add(c);}
        // A hero placed on the exit while the objective is already met, such as ELIMINATE with no
        // enemies, starts as won.
        s.message=room.subtitle; s.won=exitOpen(s)&&s.tile(s.heroX,s.heroY)=='E'; return s;
    }

    /**
     * Deep copy: arrays, enemies and the echo become new objects. MotionEvent entries are shared,
     * since all their fields are final.
     */
    public static State copy(State s){
        State c=new State(); c.roomId=s.roomId;c.width=s.width;c.height=s.height;c.tiles=s.tiles.clone();c.fragileCountdown=s.fragileCountdown.clone();
        c.heroX=s.heroX;c.heroY=s.heroY;c.hp=s.hp;c.maxHp=s.maxHp;c.polarity=s.polarity;c.turn=s.turn;c.inertia=s.inertia;c.echo=s.echo;c.turnLimit=s.turnLimit;c.exhausted=s.exhausted;c.precision=s.precision;c.shield=s.shield;c.reverseEcho=s.reverseEcho;c.dashCharges=s.dashCharges;c.objectiveKind=s.objectiveKind;c.carryingLight=s.carryingLight;c.litBraziers=s.litBraziers==null?null:s.litBraziers.clone();c.relayTurns=s.relayTurns;c.relayComplete=s.relayComplete;c.pulseRecovery=s.pulseRecovery;c.won=s.won;c.dead=s.dead;c.acted=s.acted;c.lastDamage=s.lastDamage;
        for(Enemy e:s.enemies)c.enemies.add(e.copy()); if(s.enemyMotions!=null)c.enemyMotions=new ArrayList<>(s.enemyMotions); c.pendingEcho=s.pendingEcho==null?null:new Echo(s.pendingEcho.x,s.pendingEcho.y,s.pendingEcho.polarity,s.pendingEcho.displacement); c.message=s.message; return c;
    }

    /**
     * Returns a new State. A rejected action comes back with only its message changed and acted
     * false; it spends no turn and enemies don't tick.
     */
    public static State act(State in, Action action){
        // Per-turn outputs are cleared first, so an action that is rejected or ignored reports no
        // damage or motion. A null action or a finished game returns the copy unchanged.
        State s=copy(in); s.acted=false; s.lastDamage=0; s.enemyMotions=null; if(action==null||s.dead||s.won)return s;
        // A focused pulse needs both precision and inertia, and it always has range 1.
        if(action.kind==Action.Kind.PULSE&&action.focused&&(!s.precision||!s.inertia)){s.message="Точный импульс доступен с Инерцией и Точностью.";return s;}
        // Example: a pulse on turn 4 sets pulseRecovery to 1, so a pulse on turn 5 is refused
        // here. A MOVE on turn 5 drops it to 0, and turn 6 may pulse again.
        if(action.kind==Action.Kind.PULSE&&s.pulseRecovery>0){s.message="Импульс восстанавливается: сделай шаг, смени знак или подожди.";return s;}
        // Matches legalActions: the target must be one orthogonal step away, on a walkable cell
        // with no live enemy.
        if(action.kind==Action.Kind.MOVE&&(!walkable(s,action.x,action.y)||Math.abs(action.x-s.heroX)+Math.abs(action.y-s.heroY)!=1||enemyAt(s,action.x,action.y)!=null)){s.message="Выбери свободную соседнюю клетку.";return s;}
        if(action.kind==Action.Kind.DASH&&!dashAllowed(s,action.x,action.y)){s.message=s.dashCharges<=0?"Рывок уже использован в этой комнате.":"Для рывка нужны две свободные клетки по прямой.";return s;}
        // Last turn's echo is taken and cleared before the switch. A pulse this turn then queues a
        // fresh echo, and the old one still fires only once, below.
        s.acted=true;s.turn++; s.pulseRecovery=action.kind==Action.Kind.PULSE?1:Math.max(0,s.pulseRecovery-1); Echo echoThisTurn=s.pendingEcho; s.pendingEcho=null;
        // Pulse range is 1 when focused or without inertia, otherwise PULSE_RANGE. In each
        // direction pulse finds the nearest live enemy and moves it by polarity, up to range
        // cells: pushed away or pulled toward the origin. The move stops short of the hero's cell.
        // Chasm or the grid edge kills the enemy, and a wall or another enemy costs it 1 hp. A
        // pull also stops on the origin cell. A dash cracks both cells it crosses.
        switch(action.kind){case MOVE:s.heroX=action.x;s.heroY=action.y;crack(s,s.heroX,s.heroY);s.message="Шаг.";break; case DASH:crack(s,(s.heroX+action.x)/2,(s.heroY+action.y)/2);s.heroX=action.x;s.heroY=action.y;crack(s,s.heroX,s.heroY);s.dashCharges--;s.message="Рывок: две клетки за один ход.";break;case PULSE:s.message=s.polarity>0?"Импульс: отталкивание.":"Импульс: притяжение.";int pulseRange=(action.focused||!s.inertia)?1:PULSE_RANGE;if(action.focused)append(s,"Точный сдвиг: одна клетка.");pulse(s,s.heroX,s.heroY,s.polarity,pulseRange,MotionPhase.PULSE);if(s.echo){s.pendingEcho=new Echo(s.heroX,s.heroY,s.reverseEcho?-s.polarity:s.polarity,pulseRange);if(s.reverseEcho)append(s,"Следующее Эхо сменит знак.");}break;case FLIP:s.polarity=-s.polarity;s.message=s.polarity>0?"Полярность +: отталкивание.":"Полярность −: притяжение.";break;case WAIT:s.message="Ожидание.";break;}
        // The echo fires after the hero's action, from its stored cell. If the hero moved away, a
        // pull can drag an enemy onto that now empty cell. An echo with displacement 0 uses the
        // current inertia setting.
        if(echoThisTurn!=null){pulse(s,echoThisTurn.x,echoThisTurn.y,echoThisTurn.polarity,echoThisTurn.displacement>0?echoThisTurn.displacement:(s.inertia?PULSE_RANGE:1),MotionPhase.ECHO);append(s,"Эхо сработало из прежней клетки.");}
        // Dead enemies are removed before the enemy phase, so ones killed by the pulse or echo
        // never attack.
        prune(s);
        // Each live enemy counts its delay down; at 0 it attacks, resets to 3 for a watcher or 2
        // otherwise, and re-aims at the hero. Example: a fresh guard with delay 2 attacks on the
        // second accepted turn, then every second turn. The hp check skips enemies killed by
        // earlier strikes in this loop.
        for(Enemy e:new ArrayList<>(s.enemies)){if(e.hp<=0)continue;if(--e.delay>0)continue;attack(s,e);e.delay=e.kind==Enemy.Kind.WATCHER?3:2;if(e.hp>0)plan(e,s);}
        // Terrain may kill the hero or enemies first, then the objective and win are judged on the
        // final position. The turn limit only fails a turn that didn't also win: with turnLimit
        // 10, a win on turn 10 stands, and otherwise turn 10 ends the run as exhausted.
        terrain(s);prune(s);s.hp=Math.max(0,s.hp);s.dead=s.hp==0;updateObjective(s);s.won=exitOpen(s)&&s.tile(s.heroX,s.heroY)=='E';if(!s.dead&&!s.won&&hasTurnLimit(s)&&s.turn>=s.turnLimit){s.exhausted=true;s.dead=true;}if(s.dead)s.message=failureLabel(s);else if(s.won)s.message="Комната пройдена. Маяк ближе.";return s;
    }

    public static boolean hasEnemies(State s){for(Enemy e:s.enemies)if(e.hp>0)return true;return false;}
    public static boolean hasTurnLimit(State s){return s.turnLimit>0;}
    /**
     * -1 signals no limit, since a turnLimit of 0 means unlimited.
     */
    public static int turnsRemaining(State s){return hasTurnLimit(s)?Math.max(0,s.turnLimit-s.turn):-1;}
    public static String turnLimitLabel(State s){return hasTurnLimit(s)?"Ходы: "+s.turn+" / "+s.turnLimit+" · осталось "+turnsRemaining(s):"Без лимита ходов";}
    public static String failureLabel(State s){return s.exhausted?"Лимит ходов исчерпан. Свет рассеялся — попробуй комнату ещё раз.":"Искра погасла. Попробуй комнату ещё раз.";}
    /**
     * A null objective reads as ELIMINATE.
     */
    public static ObjectiveKind objectiveKind(State s){return s.objectiveKind==null?ObjectiveKind.ELIMINATE:s.objectiveKind;}
    /**
     * Checks bounds and array length, so a missing or short litBraziers reads as unlit instead of
     * throwing.
     */
    public static boolean brazierLit(State s,int x,int y){return inside(s,x,y)&&s.tile(x,y)=='b'&&s.litBraziers!=null&&s.width*y+x<s.litBraziers.length&&s.litBraziers[y*s.width+x];}
    public static int litBrazierCount(State s){int n=0;for(int y=0;y<s.height;y++)for(int x=0;x<s.width;x++)if(brazierLit(s,x,y))n++;return n;}
    public static int brazierCount(State s){return countTiles(s,'b');}
    /**
     * A dead hero never completes an objective. LIGHT_BRAZIERS needs at least one brazier and all
     * of them lit; ELIMINATE needs no live enemy.
     */
    public static boolean objectiveComplete(State s){if(s.dead||s.hp<=0)return false;switch(objectiveKind(s)){case CARRY_LIGHT:return s.carryingLight;case LIGHT_BRAZIERS:{int total=brazierCount(s);return total>0&&litBrazierCount(s)==total;}case HOLD_RELAY:return s.relayComplete;default:return !hasEnemies(s);}}
    /**
     * The exit opens exactly when the objective is complete; the hero wins by standing on 'E'
     * while it is open.
     */
    public static boolean exitOpen(State s){return objectiveComplete(s);}
    public static String objectiveLabel(State s){switch(objectiveKind(s)){case CARRY_LIGHT:return s.carryingLight?"Свет у Искры · донеси к выходу":"Подбери свет · донеси к выходу";case LIGHT_BRAZIERS:return "Зажги огни: "+litBrazierCount(s)+" / "+brazierCount(s);case HOLD_RELAY:return s.relayComplete?"Реле заряжено · к выходу":"Удержи реле: "+s.relayTurns+" / 3";default:int alive=0;for(Enemy e:s.enemies)if(e.hp>0)alive++;return alive==0?"Врагов нет · к выходу":"Убери врагов: "+alive;}}

    private static int countTiles(State s,char targetTile){int n=0;for(char c:s.tiles)if(c==targetTile)n++;return n;}
    /**
     * Light is picked up by ending a turn on 'L'. A relay counts consecutive turns ending on 'r'
     * and resets to 0 otherwise: step on (1), wait (2), wait (3) completes it. After completion,
     * leaving no longer resets it.
     */
    private static void updateObjective(State s){if(s.dead)return;if(objectiveKind(s)==ObjectiveKind.CARRY_LIGHT&&!s.carryingLight&&s.tile(s.heroX,s.heroY)=='L'){s.carryingLight=true;append(s,"Свет подобран: можно идти к выходу, не побеждая всех врагов.");}if(objectiveKind(s)==ObjectiveKind.HOLD_RELAY&&!s.relayComplete){if(s.tile(s.heroX,s.heroY)=='r'){s.relayTurns=Math.min(3,s.relayTurns+1);if(s.relayTurns==3){s.relayComplete=true;append(s,"Реле заряжено: выход открыт.");}}else s.relayTurns=0;}}

    public static Enemy enemyAt(State s,int x,int y){for(Enemy e:s.enemies)if(e.hp>0&&e.x==x&&e.y==y)return e;return null;}
    public static boolean inside(State s,int x,int y){return x>=0&&y>=0&&x<s.width&&y<s.height;}
    public static boolean walkable(State s,int x,int y){if(!inside(s,x,y))return false;char c=s.tile(x,y);return c!='#'&&c!='~';}
    /**
     * Needs a charge and a target exactly two cells away in a straight line, e.g. from (3,3) to
     * (3,1). Both that cell and the middle one must be walkable and free of live enemies.
     */
    private static boolean dashAllowed(State s,int x,int y){int dx=x-s.heroX,dy=y-s.heroY;if(s.dashCharges<=0||((Math.abs(dx)!=2||dy!=0)&&(dx!=0||Math.abs(dy)!=2)))return false;int mx=s.heroX+dx/2,my=s.heroY+dy/2;return walkable(s,mx,my)&&enemyAt(s,mx,my)==null&&walkable(s,x,y)&&enemyAt(s,x,y)==null;}
    /**
     * Lists only actions act accepts, in a fixed order: moves, dashes, pulses when recovered, then
     * flip and wait. The list is empty once the game is over; while it runs, FLIP and WAIT are
     * always present.
     */
    public static List<Action> legalActions(State s){List<Action>a=new ArrayList<>();if(s.dead||s.won)return a;for(int[]d:DIRS){int x=s.heroX+d[0],y=s.heroY+d[1];if(walkable(s,x,y)&&enemyAt(s,x,y)==null)a.add(Action.move(x,y));}if(s.dashCharges>0)for(int[]d:DIRS){int x=s.heroX+2*d[0],y=s.heroY+2*d[1];if(dashAllowed(s,x,y))a.add(Action.dash(x,y));}if(s.pulseRecovery==0){a.add(Action.pulse());if(s.precision&&s.inertia)a.add(Action.pulse(true));}a.add(Action.flip());a.add(Action.waitTurn());return a;}
    public static List<Cell> pulseReach(State s){return pulseReach(s,s.heroX,s.heroY);}
    /**
     * For each direction, cells up to PULSE_RANGE until a wall or the edge. Chasm cells are
     * included, and the first enemy's cell is included and ends that line.
     */
    public static List<Cell> pulseReach(State s,int originX,int originY){List<Cell>c=new ArrayList<>();for(int[]d:DIRS)for(int i=1;i<=PULSE_RANGE;i++){int x=originX+d[0]*i,y=originY+d[1]*i;if(!inside(s,x,y)||s.tile(x,y)=='#')break;c.add(new Cell(x,y));if(enemyAt(s,x,y)!=null)break;}return c;}
    /**
     * Turns left until fire burns: turn 0 gives 2, turn 1 gives 1, turn 2 (just burnt) gives 3,
     * which matches the turn%3 == 2 check in terrain().
     */
    public static int fireCountdown(State s,int x,int y){return s.tile(x,y)=='f'?(3-(s.turn+1)%3):-1;}
    /**
     * True for cells inside the grid that are not chasm.
     */
    public static boolean threatSurface(State s,int x,int y){return inside(s,x,y)&&s.tile(x,y)!='~';}
    /**
     * Predicts each live enemy's next attack with the same reach as attack: a guard's four lines,
     * a watcher's target and its neighbours, and a rusher's two cells or a shooter's full line.
     * The rusher and shooter lines stop after the first enemy cell, and a rusher's line also stops
     * after chasm. Fire tiles get their countdown. Cracked cells get delay 1, since after an act
     * any cracked tile collapses at the next terrain step.
     */
    public static List<Threat> threats(State s){List<Threat>v=new ArrayList<>();for(Enemy e:s.enemies){if(e.hp<=0)continue;if(e.kind==Enemy.Kind.GUARD){for(int[]d:DIRS)for(int i=1;i<=GUARD_RANGE;i++){int x=e.x+d[0]*i,y=e.y+d[1]*i;if(!inside(s,x,y)||s.tile(x,y)=='#')break;addThreat(v,s,e,x,y,"guard");}}else if(e.kind==Enemy.Kind.WATCHER){if(inside(s,e.targetX,e.targetY))v.add(new Threat(e.targetX,e.targetY,e.delay,e.id,"watcher"));for(int[]d:DIRS){int x=e.targetX+d[0],y=e.targetY+d[1];if(inside(s,x,y))v.add(new Threat(x,y,e.delay,e.id,"watcher"));}}else{int limit=e.kind==Enemy.Kind.RUSHER?2:Math.max(s.width,s.height);for(int i=1;i<=limit;i++){int x=e.x+e.dx*i,y=e.y+e.dy*i;if(!inside(s,x,y)||s.tile(x,y)=='#')break;v.add(new Threat(x,y,e.delay,e.id,e.kind==Enemy.Kind.RUSHER?"rusher":"shot"));if(enemyAt(s,x,y)!=null||(e.kind==Enemy.Kind.RUSHER&&s.tile(x,y)=='~'))break;}}}for(int y=0;y<s.height;y++)for(int x=0;x<s.width;x++){if(s.tile(x,y)=='f')v.add(new Threat(x,y,fireCountdown(s,x,y),"terrain","fire"));if(s.fragileCountdown[y*s.width+x]>0)v.add(new Threat(x,y,1,"terrain","fragile"));}return v;}
    private static void addThreat(List<Threat>v,State s,Enemy e,int x,int y,String type){if(inside(s,x,y)&&s.tile(x,y)!='#')v.add(new Threat(x,y,e.delay,e.id,type));}

    // Pushes (power > 0) or pulls (power < 0) the nearest enemy in each direction; a fall is recorded at the chasm cell.
    private static void pulse(State s,int cx,int cy,int power,int range,MotionPhase phase){if(power>0&&objectiveKind(s)==ObjectiveKind.LIGHT_BRAZIERS){lightBrazier(s,cx,cy);for(Cell a:pulseReach(s,cx,cy))lightBrazier(s,a.x,a.y);} for(int[]d:DIRS){Enemy target=null;for(int i=1;i<=PULSE_RANGE;i++){int x=cx+d[0]*i,y=cy+d[1]*i;if(!inside(s,x,y)||s.tile(x,y)=='#')break;target=enemyAt(s,x,y);if(target!=null)break;}if(target==null)continue;int startX=target.x,startY=target.y;int endX=startX,endY=startY;MotionOutcome outcome=MotionOutcome.MOVE;for(int step=0;step<range&&target.hp>0;step++){int nx=target.x+d[0]*power,ny=target.y+d[1]*power;if(nx==s.heroX&&ny==s.heroY)break;if(!inside(s,nx,ny)||s.tile(nx,ny)=='~'){target.hp=0;outcome=MotionOutcome.FALL;append(s,"Враг упал в провал.");endX=nx;endY=ny;break;}if(s.tile(nx,ny)=='#'||enemyAt(s,nx,ny)!=null){target.hp--;if(target.hp<=0)outcome=MotionOutcome.DEFEAT;append(s,"Столкновение: враг получил урон.");break;}target.x=nx;target.y=ny;endX=nx;endY=ny;crack(s,nx,ny);if(power<0&&target.x==cx&&target.y==cy)break;}recordMotion(s,target,startX,startY,endX,endY,phase,outcome);}}

    /**
     * Lights only unlit 'b' cells. It recreates litBraziers when the array is absent or sized for
     * another grid, then writes.
     */
    private static void lightBrazier(State s,int x,int y){if(!inside(s,x,y)||s.tile(x,y)!='b'||brazierLit(s,x,y))return;if(s.litBraziers==null||s.litBraziers.length!=s.tiles.length)s.litBraziers=new boolean[s.tiles.length];s.litBraziers[y*s.width+x]=true;append(s,"Огонь зажжён.");}

    /**
     * A guard strikes every cell in reach, and a watcher strikes its target and the four
     * neighbours; cells outside the grid do nothing. A shooter's shot passes over chasm and stops
     * at the first hero or enemy it hits. A rusher takes up to two steps: it falls on chasm or the
     * edge, halts at a wall, and stops short of any cell it strikes.
     */
    private static void attack(State s,Enemy e){if(e.kind==Enemy.Kind.GUARD){for(int[]d:DIRS)for(int i=1;i<=GUARD_RANGE;i++){int x=e.x+d[0]*i,y=e.y+d[1]*i;if(!inside(s,x,y)||s.tile(x,y)=='#')break;strike(s,e,x,y);}}else if(e.kind==Enemy.Kind.WATCHER){strike(s,e,e.targetX,e.targetY);for(int[]d:DIRS)strike(s,e,e.targetX+d[0],e.targetY+d[1]);}else if(e.kind==Enemy.Kind.SHOOTER){for(int i=1;i<=Math.max(s.width,s.height);i++){int x=e.x+e.dx*i,y=e.y+e.dy*i;if(!inside(s,x,y)||s.tile(x,y)=='#')break;if(strike(s,e,x,y))break;}}else{int startX=e.x,startY=e.y;int endX=startX,endY=startY;MotionOutcome outcome=MotionOutcome.MOVE;for(int i=0;i<2&&e.hp>0;i++){int nx=e.x+e.dx,ny=e.y+e.dy;if(!inside(s,nx,ny)||s.tile(nx,ny)=='~'){outcome=MotionOutcome.FALL;e.hp=0;append(s,"Таран сорвался в провал.");endX=nx;endY=ny;break;}if(s.tile(nx,ny)=='#')break;if(strike(s,e,nx,ny))break;e.x=nx;e.y=ny;endX=nx;endY=ny;crack(s,nx,ny);}recordMotion(s,e,startX,startY,endX,endY,MotionPhase.RESPONSE,outcome);}}

    /**
     * Returns true when something was hit, which lets rushers and shooters stop. An attacker never
     * hits itself.
     */
    private static boolean strike(State s,Enemy e,int x,int y){if(x==s.heroX&&y==s.heroY){damageHero(s,1);return true;}Enemy blocker=enemyAt(s,x,y);if(blocker!=null&&blocker!=e){blocker.hp--;if(blocker.hp<=0)recordMotion(s,blocker,blocker.x,blocker.y,blocker.x,blocker.y,MotionPhase.RESPONSE,MotionOutcome.DEFEAT);append(s,"Враги попали друг по другу.");return true;}return false;}

    /**
     * A non-watcher turns toward the hero along the longer axis, horizontal on ties. Offset (3,-3)
     * gives (1,0), (0,-2) gives (0,-1), and (0,0) gives (1,0). A watcher stores the hero's current
     * cell as the target of its next attack.
     */
    private static void plan(Enemy e,State s){if(e.kind==Enemy.Kind.WATCHER){e.targetX=s.heroX;e.targetY=s.heroY;e.dx=0;e.dy=0;return;}int dx=s.heroX-e.x,dy=s.heroY-e.y;if(Math.abs(dx)>=Math.abs(dy)&&dx!=0){e.dx=dx>0?1:-1;e.dy=0;}else if(dy!=0){e.dx=0;e.dy=dy>0?1:-1;}else{e.dx=1;e.dy=0;}}
    /**
     * Only an uncracked 'c' starts counting; stepping on it again doesn't restart the countdown.
     */
    private static void crack(State s,int x,int y){int i=y*s.width+x;if(s.tiles[i]=='c'&&s.fragileCountdown[i]==0)s.fragileCountdown[i]=2;}
    /**
     * A countdown of 2 set during a turn drops to 1 at this turn's end and to 0 at the next, so
     * anyone standing there after the following turn falls. The tile then becomes chasm and can't
     * crack again. Fire burns when turn%3 == 2, i.e. turns 2, 5, 8, and costs the hero and each
     * enemy on 'f' 1 hp.
     */
    private static void terrain(State s){for(int i=0;i<s.tiles.length;i++)if(s.fragileCountdown[i]>0&&--s.fragileCountdown[i]==0){s.tiles[i]='~';int x=i%s.width,y=i/s.width;if(s.heroX==x&&s.heroY==y){s.hp=0;append(s,"Плита обрушилась под Искрой.");}Enemy e=enemyAt(s,x,y);if(e!=null){e.hp=0;recordMotion(s,e,x,y,x,y,MotionPhase.TERRAIN,MotionOutcome.FALL);append(s,"Плита обрушилась под врагом.");}}if(s.turn%3==2){if(s.tile(s.heroX,s.heroY)=='f')damageHero(s,1);for(Enemy e:s.enemies)if(e.hp>0&&s.tile(e.x,e.y)=='f'){e.hp--;if(e.hp<=0)recordMotion(s,e,e.x,e.y,e.x,e.y,MotionPhase.TERRAIN,MotionOutcome.DEFEAT);append(s,"Огонь обжёг врага.");}}}
    /**
     * A shield spends one charge per hit, whatever the damage. Hits on a hero already at 0 hp are
     * ignored.
     */
    private static void damageHero(State s,int d){if(s.hp<=0)return;if(s.shield>0){s.shield--;append(s,"Щит поглотил удар.");return;}s.hp=Math.max(0,s.hp-d);s.lastDamage+=d;append(s,"Искра получила урон.");}
    private static void append(State s,String x){s.message+=" "+x;}
    /**
     * MOVE events with no displacement are dropped; falls and defeats are kept even when the enemy
     * stays in place.
     */
    private static void recordMotion(State s,Enemy e,int fromX,int fromY,int toX,int toY,MotionPhase phase,MotionOutcome outcome){if(fromX==toX&&fromY==toY&&outcome==MotionOutcome.MOVE)return;if(s.enemyMotions==null)s.enemyMotions=new ArrayList<>();s.enemyMotions.add(new MotionEvent(e,fromX,fromY,toX,toY,phase,outcome));}
    /**
     * Removes from the end, so the indices of entries not yet visited stay valid.
     */
    private static void prune(State s){for(int i=s.enemies.size()-1;i>=0;i--)if(s.enemies.get(i).hp<=0)s.enemies.remove(i);}

    /**
     * The search starts with 3 hp.
     */
    public static Solution solve(Room room,boolean inertia,boolean echo,int maxStates,int maxDepth){return solve(create(room,3,inertia,echo),maxStates,maxDepth);}
    /**
     * Breadth-first, so the first won state popped has the fewest actions among the states found.
     * Successors that die or repeat a key are dropped, and a state that is already won returns an
     * empty path. exhausted is true when the cap left entries queued or any node reached maxDepth,
     * so an unsolved result then doesn't prove that no solution exists.
     */
    public static Solution solve(State initial,int maxStates,int maxDepth){ArrayDeque<Node>queue=new ArrayDeque<>();Set<String>seen=new HashSet<>();queue.add(new Node(copy(initial),null,null,0));seen.add(key(initial));int explored=0;boolean limit=false;while(!queue.isEmpty()&&explored<maxStates){Node cur=queue.removeFirst();explored++;if(cur.state.won){ArrayList<Action>a=new ArrayList<>();for(Node n=cur;n.parent!=null;n=n.parent)a.add(0,n.action);return new Solution(true,false,explored,a,cur.state);} if(cur.depth>=maxDepth){limit=true;continue;}for(Action action:legalActions(cur.state)){State n=act(cur.state,action);if(n.dead||!seen.add(key(n)))continue;queue.addLast(new Node(n,cur,action,cur.depth+1));}}return new Solution(false,!queue.isEmpty()||limit,explored,new ArrayList<>(),null);}
    private static final class Node{final State state;final Node parent;final Action action;final int depth;Node(State s,Node p,Action a,int d){state=s;parent=p;action=a;depth=d;}}
    /**
     * The key covers the hero, modes, objective progress, tiles, cracks, enemies and queued echo.
     * Of the turn number only turn%3, the fire phase, is kept, and messages and motions are left
     * out. Enemy list order is part of the key.
     */
    private static String key(State s){StringBuilder b=new StringBuilder();b.append(s.heroX).append(',').append(s.heroY).append(',').append(s.hp).append(',').append(s.polarity).append(',').append(s.turn%3).append(',').append(s.pulseRecovery).append(',').append(s.inertia).append(',').append(s.echo).append(',').append(s.precision).append(',').append(s.shield).append(',').append(s.reverseEcho).append(',').append(s.dashCharges).append(',').append(s.turnLimit).append(',').append(s.exhausted).append(',').append(objectiveKind(s)).append(',').append(s.carryingLight).append(',').append(s.relayTurns).append(',').append(s.relayComplete).append(':').append(s.tiles).append(':');if(s.litBraziers!=null)for(boolean lit:s.litBraziers)b.append(lit?'1':'0');b.append(':');for(int count:s.fragileCountdown)b.append(count);b.append(':');for(Enemy e:s.enemies)b.append(e.id).append(',').append(e.kind.ordinal()).append(',').append(e.x).append(',').append(e.y).append(',').append(e.hp).append(',').append(e.dx).append(',').append(e.dy).append(',').append(e.delay).append(',').append(e.targetX).append(',').append(e.targetY).append(';');if(s.pendingEcho!=null)b.append('e').append(s.pendingEcho.x).append(',').append(s.pendingEcho.y).append(',').append(s.pendingEcho.polarity).append(',').append(s.pendingEcho.displacement);return b.toString();}
}
