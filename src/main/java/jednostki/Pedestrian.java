/*
 * Moves a projectile in 8-bit fixed point. configure sets a per-type speed, climb rate, lifetime
 * and target altitude. advance integrates the position and eases altitude toward the target, and
 * burst turns the projectile into a timed explosion that ends in state -2.
 */
package jednostki;

import math.Trig;
import pojazd.Vehicle;

public class Pedestrian extends Obstacle {
    int fixedX;
    int fixedY;
    int fixedAlt;
    int stepX;
    int stepY;
    int flightTime;
    public byte mode;
    int targetAlt;
    int lifetime;
    int climbRate;
    int speed;

    public Pedestrian(int x, int y, int facing, int startAlt, byte type) {
        super(x, y, startAlt);
        fixedX = x << 8;
        fixedY = y << 8;
        fixedAlt = startAlt << 8;
        flightTime = 0;
        heading = facing;
        mode = type;
        configure(type);
    }

    public void configure(byte type) {
        if (type == 1) {
            // Shift binds looser than minus, so this is (Vehicle.baseHeight - 5) << 8, in the same
            // fixed point as fixedAlt.
            targetAlt = Vehicle.baseHeight - 5 << 8;
            lifetime = 2000;
            climbRate = 16384;
            speed = 24576;
        }
        if (type == 3) {
            targetAlt = Vehicle.baseHeight - 5 << 8;
            lifetime = 2000;
            climbRate = 8192;
            speed = 36864;
        }
        // Trig values are scaled by 1024, which the shift removes. Type 1 speed 24576 is 96
        // position units per 1024 ms at full cosine; type 3 gives 144.
        stepX = Trig.cos(heading) * speed >> 10;
        stepY = Trig.sin(heading) * speed >> 10;
    }

    public void advance(int dt) {
        // While bursting (-1) the missile stops moving, and flightTime serves as the animation
        // timer that burst reset to 0.
        if (state == -1) {
            flightTime += dt;
            explosionStage = (byte) (flightTime >> 7);
            if (explosionStage > 10) {
                state = -2;
            }
        } else {
            fixedX += stepX * dt >> 10;
            // Y is subtracted to match Trig.atan2, where a target with smaller y yields a heading
            // between 0 and 180.
            fixedY -= stepY * dt >> 10;
            posX = fixedX >> 8;
            posY = fixedY >> 8;
            flightTime += dt;
            if (fixedAlt < targetAlt && flightTime < lifetime) {
                fixedAlt += climbRate * dt >> 10;
                if (fixedAlt > targetAlt) {
                    fixedAlt = targetAlt;
                }
            }
            if (fixedAlt > targetAlt && flightTime < lifetime) {
                fixedAlt -= climbRate * dt >> 10;
                if (fixedAlt < targetAlt) {
                    fixedAlt = targetAlt;
                }
            }
            // Once the lifetime has passed, the projectile sinks by climbRate on every call with
            // no floor, until it is burst.
            if (flightTime > lifetime) {
                fixedAlt -= climbRate * dt >> 10;
            }
            altitude = fixedAlt >> 8;
        }
    }

    public void burst() {
        if (state == 1) {
            state = -1;
            explosionStage = 0;
            flightTime = 0;
        }
    }
}
