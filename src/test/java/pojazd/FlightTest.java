/*
 * Checks flight handling on mission 0: throttle, reverse, steering, firing until the ammo runs
 * out, the in-flight map, steering probes, obstacle collision, the pause clock, hit damage by
 * side, refuelling and part damage. Most tests pause with HASH and then call Vehicle methods
 * directly, so that the game loop does not move the vehicle while its fields are set by hand. Each
 * test resets the vehicle's state and resumes before it ends, and the setup starts a flight only
 * when none is running, so the tests share one flight.
 */
package pojazd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import jednostki.Obstacle;
import jednostki.Pedestrian;
import root.GameDriver;
import root.GameMain;
import teren.Track;

public class FlightTest extends GameDriver {

    Vehicle vehicle;

    @Before
    public void inFlight() throws Exception {
        // An earlier test may have ended paused (game state 20), and keys other than HASH are
        // dropped until it resumes.
        if (GameMain.gameState == 20) {
            press(HASH);
            waitFor("the game to resume", () -> GameMain.gameState == 10);
        }
        if (GameMain.screenState != 20) {
            toMainMenuTop();
            startSingleMission(0);
        }
        vehicle = game.vehicle;
    }

    @Test
    public void throttleSteerFireWhileAmmoLastsAndTheMapWithTheHeading() throws Exception {
        hold(UP);
        waitFor("speed", () -> vehicle.speed > vehicle.maxSpeed / 2);
        release(UP);
        hold(DOWN);
        // Holding DOWN brakes through zero into reverse.
        waitFor("reverse", () -> vehicle.speed < 0);
        release(DOWN);
        int heading = vehicle.heading;
        hold(LEFT);
        waitFor("a left turn", () -> vehicle.heading > heading + 10);
        release(LEFT);

        int ammo = Vehicle.ammo;
        press(FIRE);
        waitFor("a rocket", () -> Vehicle.ammo == ammo - 1);
        assertNotNull(vehicle.getActiveShots());
        Vehicle.ammo = 0;
        // The wait lets the reload interval pass, so the next FIRE is refused only because the
        // ammo is empty.
        sleep(900);
        press(FIRE);
        sleep(300);
        assertEquals(0, Vehicle.ammo);
        // A null shot list counts as one, so this passes only when no new shot joined the first
        // rocket.
        assertEquals(1, vehicle.getActiveShots() == null ? 1 : vehicle.getActiveShots().length);

        // The left soft key in flight opens the map (101) in flight mode, with the vehicle's
        // heading copied to the map.
        press(SOFT_LEFT);
        assertEquals(101, GameMain.screenState);
        assertTrue(game.mapView.inFlight);
        assertEquals(vehicle.heading, game.mapView.heading);
        press(FIRE);
        assertEquals(20, GameMain.screenState);
    }

    @Test
    public void probesTurnWithTheAimAndAnObstacleOnTheSidePushesTheHeading() throws Exception {
        press(HASH);
        // The aim heading is in 16.16 fixed point, so 90 << 16 means 90.
        vehicle.aimHeadingFixed = 90 << 16; // towards smaller y
        vehicle.updateProbes();
        assertEquals(0, vehicle.probeOffsetX[3]); // probe 3 points ahead
        assertEquals(-(320 << 10), vehicle.probeOffsetY[3]);

        world.Layout obstacle = new world.Layout();
        obstacle.count = 1;
        // 45 degrees off heading 0, squared distance 8, in the vehicle's tile
        obstacle.dx = new byte[] {(byte) ((vehicle.x & vehicle.map.mask) + 2)};
        obstacle.dy = new byte[] {(byte) ((vehicle.y & vehicle.map.mask) - 2)};
        obstacle.values = new short[] {0};
        // A one-cell tile carrying just this layout.
        world.ByteGrid tile = new world.ByteGrid(new byte[1], 0);
        tile.layout = obstacle;
        int heading = vehicle.headingFixed;
        vehicle.heading = vehicle.headingFixed = 0;
        vehicle.speed = vehicle.maxSpeed;
        vehicle.collideObstacles(tile);
        // The hit halves the speed before the heading is pushed.
        assertEquals(vehicle.maxSpeed >> 1, vehicle.speed);
        // (64 - 8) << 17 is 7340032, so the heading becomes -7340032.
        assertEquals(-((64 - 8) << 17), vehicle.headingFixed); // at half speed after the hit
        vehicle.headingFixed = heading;
        // The saved heading is restored and the state reset, so the next test starts from a clean
        // vehicle.
        vehicle.resetState();
        press(HASH);
    }

    @Test
    public void pauseStopsTheMissionClock() throws Exception {
        press(HASH);
        int left = Track.timeLeft;
        sleep(500);
        // While paused, the mission clock does not change over half a second.
        assertEquals(left, Track.timeLeft);
        press(HASH);
        waitFor("the clock to run", () -> Track.timeLeft < left);
    }

    @Test
    public void missilesAndMinesDamageTheSidesBarrelsRefuelAndTheThirdLevelCrashes() throws Exception {
        press(HASH); // paused: the loop leaves the vehicle alone
        vehicle.resetState();
        Pedestrian missile = new Pedestrian(0, 0, 0, 40, (byte) 1);
        // The straight-on hit adds 65536 to side 0's accumulator only, and the missile is consumed
        // (state -2).
        vehicle.handleHit(4, missile, 0, 22); // straight on side 0
        assertEquals(65536, Vehicle.hitAccum[0]);
        assertEquals(0, Vehicle.hitAccum[1] + Vehicle.hitAccum[2] + Vehicle.hitAccum[3]);
        assertEquals(-2, missile.state);
        missile.state = 1;
        // A second hit brings side 0 to 131072, past the 114688 needed for a level on easy.
        vehicle.handleHit(4, missile, 0, 22);
        assertEquals(1, Vehicle.damageLevel[0]); // 114688 a level on easy
        assertTrue(vehicle.brokenParts[0]);
        missile.state = 1;
        vehicle.handleHit(4, missile, 0, 90); // between sides 0 and 1: three quarters each
        // Side 0 now holds 65536 * 2 + 49152 = 180224, and side 1 holds 49152, three quarters of
        // 65536.
        assertEquals(65536 * 2 + 49152, Vehicle.hitAccum[0]);
        assertEquals(49152, Vehicle.hitAccum[1]);

        Obstacle mine = new Obstacle(0, 0, 40);
        vehicle.handleHit(7, mine, 0, 202); // behind: side 3
        assertEquals(49152, Vehicle.hitAccum[3]);
        // The mine is consumed like the missile.
        assertEquals(-2, mine.state);

        Obstacle exploding = new Obstacle(0, 0, 40);
        exploding.explode();
        vehicle.handleHit(6, exploding, 0, 202); // any exploding unit hurts like machine-gun fire
        assertEquals(49152 + 8192, Vehicle.hitAccum[3]);

        vehicle.fuel = 1000;
        Obstacle barrel = new Obstacle(0, 0, 40);
        // A barrel that has not exploded refuels by 24576 instead of doing damage, and is removed
        // (state -3).
        vehicle.handleHit(6, barrel, 0, 0);
        assertEquals(1000 + 24576, vehicle.fuel);
        assertEquals(-3, barrel.state);

        assertFalse(vehicle.crashedFlag);
        // Hits are repeated until the third level on side 0 sets the crash flag.
        while (!vehicle.crashedFlag) {
            missile.state = 1;
            vehicle.handleHit(4, missile, 0, 22);
        }
        assertEquals(2, Vehicle.damageLevel[0]); // shown at most at level 2
        vehicle.resetState();
        press(HASH);
    }

    @Test
    public void cannonAndLampDamage() throws Exception {
        press(HASH);
        vehicle.resetState();
        Vehicle.ammo = 30;
        vehicle.addPartDamage(3, 1);
        // The first hit on part 3 halves the ammo, 30 to 15; the second empties it.
        assertEquals(15, Vehicle.ammo);
        vehicle.addPartDamage(3, 1);
        assertEquals(0, Vehicle.ammo);
        // Level 2 damage on part 2 turns cockpit lamp 1 off, and resetState lights it again.
        vehicle.addPartDamage(2, 2);
        assertEquals(0, game.cockpit.lampStates[1]); // the minimap and gauges go dark
        vehicle.resetState();
        assertEquals(1, game.cockpit.lampStates[1]);
        press(HASH);
    }
}
