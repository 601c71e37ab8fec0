/*
 * Base for positioned objects: it holds position, heading, altitude, a hit radius of 64 and the
 * state machine driven by explode and tick.
 */
package jednostki;

public class Obstacle {
    public int posX;
    public int posY;
    public int heading;
    public int altitude;
    public byte state = 1;
    public byte explosionStage;
    public int explosionTime;
    public byte hitRadius;

    public Obstacle(int x, int y, int alt) {
        posX = x;
        posY = y;
        altitude = alt;
        hitRadius = 64;
    }

    /**
     * States go 1 → -1 on explode → -2 once explosionTime reaches 1408 (stage 11, 128 per
     * stage) → -3 only when missileCount is zero.
     */
    public void tick(int dt, int missileCount) {
        if (state == -1) {
            explosionTime += dt;
            explosionStage = (byte) (explosionTime >> 7);
            if (explosionStage > 10) {
                state = -2;
            }
        } else if (state == -2 && missileCount == 0) {
            state = -3;
        }
    }

    public void explode() {
        // Only an object in state 1 starts exploding, so repeat hits during the animation do not
        // restart it.
        if (state == 1) {
            state = -1;
            explosionStage = 0;
            explosionTime = 0;
        }
    }
}
