/*
 * Covers the run-level rules. BranchJourney.Progress moves through the STARTER, BATTLE, FORK,
 * REWARD and COMPLETE phases via chooseStarter, afterCombat, chooseRoute and choosePerk.
 * ObjectiveJourney builds seeded room chains and turns a perk mask into a state build.
 * TolkJourneyGate maps experience to unlocked beacons. A fixed seed always yields the same rooms.
 */
package ru.fendanex.onespark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class JourneyTest {

    private static List<String> ids(List<GameEngine.Room> rooms) {
        List<String> ids = new ArrayList<>();
        for (GameEngine.Room room : rooms) ids.add(room.id);
        return ids;
    }

    @Test public void aBranchJourneyRunsFromItsStarterThroughForksToComplete() {
        // No starter is given, so the run waits in STARTER. Choosing one opens the stage 0
        // mandatory room, and winning it returns 1.
        BranchJourney.Progress p = BranchJourney.create(42L, null);
        assertEquals(BranchJourney.STARTER, p.phase);
        assertEquals("Выбери первое усиление", BranchJourney.buildLabel(p));
        BranchJourney.chooseStarter(p, "precision");
        assertEquals(BranchJourney.BATTLE, p.phase);
        assertTrue(BranchJourney.room(p).id.startsWith("branch-0-mandatory-"));
        assertEquals(1, BranchJourney.afterCombat(p));

        // At a fork there is no room, only three route options. DANGER returns 0 and opens the
        // stage 1 danger room.
        assertEquals(BranchJourney.FORK, p.phase);
        assertNull(BranchJourney.room(p));
        assertEquals(3, BranchJourney.options(p).size());
        assertEquals(0, BranchJourney.chooseRoute(p, BranchJourney.DANGER));
        assertTrue(BranchJourney.room(p).id.startsWith("branch-1-danger-"));
        assertEquals(1, BranchJourney.afterCombat(p));

        assertEquals(BranchJourney.REWARD, p.phase);
        // The reward offers two perks and leaves out the owned precision. The chosen perk's mask
        // is ORed into perkMask.
        List<BranchJourney.Perk> offer = BranchJourney.rewardOptions(p);
        assertEquals(2, offer.size());
        for (BranchJourney.Perk perk : offer) assertNotEquals("precision", perk.id);
        BranchJourney.choosePerk(p, offer.get(0).id);
        assertEquals(BranchJourney.PRECISION | offer.get(0).mask, p.perkMask);
        // 19 is the length of the "branch-2-mandatory-" prefix.
        assertEquals("branch-2-mandatory-", BranchJourney.room(p).id.substring(0, 19));
        assertEquals(1, BranchJourney.afterCombat(p));

        // CAMP returns 3, records stage 3 as a camp, and goes straight to the stage 4 room. The
        // final stage 5 win returns 0 and completes the run.
        assertEquals(3, BranchJourney.chooseRoute(p, BranchJourney.CAMP));
        assertEquals(BranchJourney.CAMP, p.visitedKinds[3]);
        assertTrue(BranchJourney.room(p).id.startsWith("branch-4-mandatory-"));
        assertEquals(1, BranchJourney.afterCombat(p));
        assertTrue(BranchJourney.room(p).id.startsWith("branch-5-mandatory-"));
        assertEquals(0, BranchJourney.afterCombat(p));
        assertEquals(BranchJourney.COMPLETE, p.phase);

        // With precision owned, applyBuild switches on inertia, echo and precision.
        GameEngine.State state = GameEngine.create(Rooms.all().get(0), 3, false, false);
        BranchJourney.applyBuild(state, p);
        assertTrue(state.inertia && state.echo && state.precision);
    }

    @Test public void aSafeRouteGivesTwoLivesAndNoReward() {
        // A starter passed to create skips the STARTER phase. A safe route pays 2 and returns to
        // BATTLE at stop 2 with no REWARD phase.
        BranchJourney.Progress p = BranchJourney.create(7L, "shell");
        BranchJourney.afterCombat(p);
        BranchJourney.chooseRoute(p, BranchJourney.SAFE);
        assertTrue(BranchJourney.room(p).id.startsWith("branch-1-safe-"));
        assertEquals(2, BranchJourney.afterCombat(p));
        assertEquals(BranchJourney.BATTLE, p.phase);
        assertEquals(2, p.stop);
    }

    @Test public void aBranchJourneyRefusesStepsOutOfTurn() {
        BranchJourney.Progress p = BranchJourney.create(42L, null);
        // Calls made in the wrong phase throw IllegalStateException, including afterCombat on
        // null. Unknown names or ids throw IllegalArgumentException, such as an unknown starter,
        // route or perk, or a stage 9 room id.
        assertThrows(IllegalStateException.class, () -> BranchJourney.chooseRoute(p, BranchJourney.SAFE));
        assertThrows(IllegalStateException.class, () -> BranchJourney.afterCombat(p));
        assertThrows(IllegalArgumentException.class, () -> BranchJourney.chooseStarter(p, "flight"));
        // Outside the fork and reward phases the option lists are empty instead of throwing.
        assertTrue(BranchJourney.options(p).isEmpty());
        assertTrue(BranchJourney.rewardOptions(p).isEmpty());
        BranchJourney.chooseStarter(p, "dash");
        assertThrows(IllegalStateException.class, () -> BranchJourney.chooseStarter(p, "shell"));
        BranchJourney.afterCombat(p);
        assertThrows(IllegalArgumentException.class, () -> BranchJourney.chooseRoute(p, "swim"));
        BranchJourney.chooseRoute(p, BranchJourney.DANGER);
        BranchJourney.afterCombat(p);
        assertThrows(IllegalArgumentException.class, () -> BranchJourney.choosePerk(p, "dash"));
        assertThrows(IllegalArgumentException.class, () -> BranchJourney.room("branch-9-safe-0"));
        assertThrows(IllegalStateException.class, () -> BranchJourney.afterCombat(null));
    }

    @Test public void theSameSeedGivesTheSameRooms() {
        BranchJourney.Progress first = BranchJourney.create(99L, "reverse");
        BranchJourney.Progress second = BranchJourney.create(99L, "reverse");
        // Two runs with seed 99 and the same starter open the same first room.
        assertEquals(first.currentRoomId, second.currentRoomId);
        List<String> chain = ids(ObjectiveJourney.all(5L));
        assertEquals(chain, ids(ObjectiveJourney.all(5L)));
        assertEquals(ObjectiveJourney.ROOM_COUNT, chain.size());
        // Each room id in the chain starts with "objective-" and its stage index.
        for (int stage = 0; stage < chain.size(); stage++) {
            assertTrue(chain.get(stage), chain.get(stage).startsWith("objective-" + stage + "-"));
        }
        boolean differs = false;
        // Some seed from 0 to 7 must give a chain different from seed 5, so the seed really
        // affects the rooms.
        for (long seed = 0; seed < 8 && !differs; seed++) differs = !chain.equals(ids(ObjectiveJourney.all(seed)));
        assertTrue(differs);
        assertEquals(GameEngine.ObjectiveKind.CARRY_LIGHT, ObjectiveJourney.all(5L).get(0).objective);
        assertEquals(13, ObjectiveJourney.all(5L).get(3).turnLimit);
    }

    @Test public void anObjectiveBuildComesFromThePerkMask() {
        GameEngine.State state = GameEngine.create(ObjectiveJourney.all(3L).get(0), 3, false, false);
        // Inertia and echo come with any mask shown here. Precision and reverse follow their own
        // bits, and no shield or dash is given.
        ObjectiveJourney.applyBuild(state, BranchJourney.PRECISION | BranchJourney.REVERSE);
        assertTrue(state.inertia && state.echo && state.precision && state.reverseEcho);
        assertEquals(0, state.shield);
        assertEquals(0, state.dashCharges);
        // A second call replaces the build instead of adding to it, clearing precision and
        // reverseEcho. Shell gives 1 shield and dash gives 1 charge.
        ObjectiveJourney.applyBuild(state, BranchJourney.SHELL | BranchJourney.DASH);
        assertFalse(state.precision || state.reverseEcho);
        assertEquals(1, state.shield);
        assertEquals(1, state.dashCharges);
        // Perk names are joined with " · ", and an empty mask gives the choose-a-perk prompt.
        assertEquals("Оболочка · Рывок", ObjectiveJourney.buildLabel(BranchJourney.SHELL | BranchJourney.DASH));
        assertEquals("Выбери усиление", ObjectiveJourney.buildLabel(0));
        assertThrows(IllegalArgumentException.class, () -> ObjectiveJourney.room("objective-8-0"));
    }

    @Test public void theGateOpensBeaconsByExperienceAndRemembersTheBest() {
        // The threshold is 100 experience per beacon index: index 1 needs 100 and index 3 needs
        // 300. Index 0 is open at 0, and indexes 4 and -1 are never open.
        assertTrue(TolkJourneyGate.unlocked(0, 0));
        assertFalse(TolkJourneyGate.unlocked(1, 99));
        assertTrue(TolkJourneyGate.unlocked(1, 100));
        assertFalse(TolkJourneyGate.unlocked(3, 299));
        assertTrue(TolkJourneyGate.unlocked(3, 300));
        assertFalse(TolkJourneyGate.unlocked(4, 1000));
        assertFalse(TolkJourneyGate.unlocked(-1, 1000));
        assertEquals(200, TolkJourneyGate.required(2));
        // required rejects index 4 instead of returning a threshold.
        assertThrows(IllegalArgumentException.class, () -> TolkJourneyGate.required(4));
        // remember keeps the larger value and never goes below 0.
        assertEquals(250, TolkJourneyGate.remember(250, 120));
        assertEquals(300, TolkJourneyGate.remember(250, 300));
        assertEquals(0, TolkJourneyGate.remember(-5, -1));
    }
}
