/*
 * Keeps an object that launches type-1 Pedestrian projectiles from a five-slot ring and keeps them
 * flying after it is destroyed. Each frame, updateAndFire may launch along heading or
 * secondaryHeading. updateMissiles then advances the projectiles and checks them against terrain,
 * and its count goes to Obstacle.tick, so the object reaches state -3 only once the ring is empty.
 */
package jednostki;

import math.Trig;
import root.GameMain;
import root.Utils;

public class Craft extends Obstacle {
    int nextFireTime = 0;
    byte nextSlot;
    Pedestrian[] missiles = new Pedestrian[5];
    int secondaryHeading;

    public Craft(byte waypointCount, short[] xs, short[] ys, int altitude) {
        super(xs[0], ys[0], altitude);
        // heading points from the first waypoint to the second; with fewer than three waypoints
        // secondaryHeading copies it.
        if (waypointCount > 1) {
            heading = Trig.atan2(xs[1] - xs[0], ys[1] - ys[0]);
            secondaryHeading = heading;
        }
        if (waypointCount > 2) {
            secondaryHeading = Trig.atan2(xs[2] - xs[0], ys[2] - ys[0]);
        }
    }

    public void updateAndFire(int now, int dt, boolean primary) {
        if (state == 1) {
            // A launch needs more than 2000 ms past nextFireTime plus a random multiple of 1000
            // that is drawn again on every call.
            int elapsed = now - (nextFireTime + 2000);
            if (elapsed > 0 && elapsed - Utils.randomBelow(5) * 1000 > 0) {
                nextFireTime = now + Utils.randomBelow(500);
                if (primary) {
                    missiles[nextSlot++] = new Pedestrian(posX, posY, heading, altitude - 5, (byte) 1);
                } else {
                    missiles[nextSlot++] = new Pedestrian(posX, posY, secondaryHeading, altitude - 5, (byte) 1);
                }
                // The slot index wraps at five, so a new launch overwrites the oldest slot even if
                // that projectile is still flying.
                if (nextSlot >= 5) {
                    nextSlot = 0;
                }
            }
        }
        tick(dt, updateMissiles(dt));
    }

    public int updateMissiles(int dt) {
        // The count is taken before a finished projectile is cleared, so one removed in this call
        // still counts.
        int count = 0;
        for (int i = 0; i < 5; i++) {
            if (missiles[i] != null) {
                count++;
                missiles[i].advance(dt);
                // A finished projectile (-2) frees its slot; after 250 ms of flight, a live one
                // bursts once terrainMap.heightAt under it is above altitude - 3.
                if (missiles[i].state == -2) {
                    missiles[i] = null;
                } else if (missiles[i].state != -1 && missiles[i].flightTime > 250
                        && GameMain.terrainMap.heightAt(missiles[i].posX, missiles[i].posY) > missiles[i].altitude - 3) {
                    missiles[i].burst();
                }
            }
        }
        return count;
    }

    public Pedestrian[] getShots() {
        // Returns null rather than an empty array when nothing is live; otherwise an exact-size
        // array in slot order, bursting projectiles included.
        Pedestrian[] all = new Pedestrian[10];
        int count = 0;
        for (int i = 0; i < 5; i++) {
            if (missiles[i] != null && missiles[i].state != -2) {
                all[count] = missiles[i];
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        Pedestrian[] active = new Pedestrian[count];
        System.arraycopy(all, 0, active, 0, count);
        return active;
    }

    public void respawn() {
        for (int i = 0; i < 5; i++) {
            missiles[i] = null;
        }
        // Together with the 2000 ms gap in updateAndFire, the first launch after respawn comes at
        // least 2500 ms after GameMain.elapsedTicks.
        nextFireTime = GameMain.elapsedTicks + 500;
    }
}
