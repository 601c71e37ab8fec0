/*
 * Moves a Craft round a closed loop of waypoints, alternating between driving straight and turning
 * in place. updateRoute first runs the inherited firing and projectile update. It then either
 * advances the fixed-point position toward the current waypoint or rotates heading toward
 * targetHeading. Reaching a waypoint selects the next one and stops motion until the turn is done.
 */
package jednostki;

import math.Trig;

public class Truck extends Craft {
    int maxStep;
    int turnRate;
    byte waypointCount;
    short[] waypointX;
    short[] waypointY;
    boolean driveByX;
    boolean moving;
    int driveSign;
    int fixedX;
    int fixedY;
    int deltaX;
    int deltaY;
    int stepX;
    int stepY;
    int targetHeading;
    int waypointIndex;

    public Truck(byte waypointCount, short[] xs, short[] ys, int maxStep, int turnRate,
                 int altitude, byte routeFlags) {
        super(waypointCount, xs, ys, altitude);
        // The low three bits of routeFlags scale speed in eighths: maxStep 80 with flags 5 gives
        // 80 * 5 >> 3 = 50, and 0 gives no movement.
        this.maxStep = (maxStep * (routeFlags & 7)) >> 3;
        this.turnRate = turnRate;
        this.waypointCount = waypointCount;
        this.waypointX = xs;
        this.waypointY = ys;
        fixedX = posX << 8;
        fixedY = posY << 8;
        // Needs at least two waypoints. The arrays are kept as given and read again on every
        // arrival.
        waypointIndex = 1;
        deltaX = (this.waypointX[waypointIndex] << 8) - fixedX;
        deltaY = (this.waypointY[waypointIndex] << 8) - fixedY;
        targetHeading = Trig.atan2(deltaX, deltaY);
        heading = targetHeading;
        moving = true;
        stepX = Trig.cos(heading) * this.maxStep;
        stepY = Trig.sin(heading) * this.maxStep;
        // Arrival is tracked on the axis that dominates the heading: deltaY for near-vertical
        // headings, deltaX for the rest. driveSign is the sign the remaining delta takes once the
        // waypoint is passed.
        if (targetHeading > 45 && targetHeading < 135) {
            driveByX = false;
            driveSign = 1;
        } else if (targetHeading > 225 && targetHeading < 315) {
            driveByX = false;
            driveSign = -1;
        } else if (targetHeading >= 135 && targetHeading <= 225) {
            driveByX = true;
            driveSign = 1;
        } else {
            driveByX = true;
            driveSign = -1;
        }
    }

    public void updateRoute(int now, int dt) {
        updateAndFire(now, dt, true);
        if (moving) {
            // stepX is maxStep times a 1024-scaled cosine, so shifting by 20 gives fixed-point
            // units: maxStep 256 along x for 1024 ms moves 256 fixed units, one position unit.
            int moveX = stepX * dt >> 20;
            int moveY = stepY * dt >> 20;
            fixedX += moveX;
            fixedY -= moveY;
            if (driveByX) {
                deltaX -= moveX;
                // Example at heading 0: deltaX starts positive and shrinks while driveSign is -1,
                // so motion stops once deltaX goes negative, that is on overshoot.
                if (deltaX * driveSign > 0) {
                    moving = false;
                }
            } else {
                deltaY += moveY;
                if (deltaY * driveSign > 0) {
                    moving = false;
                }
            }
            if (!moving) {
                waypointIndex = (waypointIndex + 1) % waypointCount;
                // The new delta is measured from the actual, overshot position.
                deltaX = (waypointX[waypointIndex] << 8) - fixedX;
                deltaY = (waypointY[waypointIndex] << 8) - fixedY;
                targetHeading = Trig.atan2(deltaX, deltaY);
                stepX = Trig.cos(targetHeading) * maxStep;
                stepY = Trig.sin(targetHeading) * maxStep;
                if (targetHeading > 45 && targetHeading < 135) {
                    driveByX = false;
                    driveSign = 1;
                } else if (targetHeading > 225 && targetHeading < 315) {
                    driveByX = false;
                    driveSign = -1;
                } else if (targetHeading >= 135 && targetHeading <= 225) {
                    driveByX = true;
                    driveSign = 1;
                } else {
                    driveByX = true;
                    driveSign = -1;
                }
            }
        } else {
            // The difference is folded into -180..180 so the turn goes the shorter way round.
            int diff = targetHeading - heading;
            if (diff > 180) {
                diff -= 360;
            }
            if (diff < -180) {
                diff += 360;
            }
            if (diff > 0) {
                // turnRate is in sixteenths of a degree per ms, so turnRate 3 with dt 32 turns 6
                // degrees. Within one step, heading snaps to the target and driving resumes.
                int turnStep = turnRate * dt >> 4;
                if (diff < turnStep) {
                    heading = targetHeading;
                    moving = true;
                } else {
                    heading += turnStep;
                }
            } else if (diff < 0) {
                int turnStep = turnRate * dt >> 4;
                if (diff > -turnStep) {
                    heading = targetHeading;
                    moving = true;
                } else {
                    heading -= turnStep;
                }
            }
        }
        posX = fixedX >> 8;
        posY = fixedY >> 8;
    }
}
