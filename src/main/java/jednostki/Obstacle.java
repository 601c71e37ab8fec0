package jednostki;

public class Obstacle {
    public int posX;
    public int posY;
    public int heading;
    public int altitude;
    public byte state = 1;
    public byte activeStage;
    public int activeTime;
    public byte hitRadius;

    public Obstacle(int x, int y, int alt) {
        posX = x;
        posY = y;
        altitude = alt;
        hitRadius = 64;
    }

    /**
     * States go 1 → -1 on launch → -2 once activeTime reaches 1408 (stage 11, 128 per stage) → -3
     * only when missileCount is zero.
     */
    public void tick(int dt, int missileCount) {
        if (state == -1) {
            activeTime += dt;
            activeStage = (byte) (activeTime >> 7);
            if (activeStage > 10) {
                state = -2;
            }
        } else if (state == -2 && missileCount == 0) {
            state = -3;
        }
    }

    public void launch() {
        if (state == 1) {
            state = -1;
            activeStage = 0;
            activeTime = 0;
        }
    }
}
