package pojazd;

import jednostki.Obstacle;
import jednostki.Pedestrian;
import math.Trig;
import root.GameMain;
import root.Utils;
import teren.Track;
import world.Layout;
import world.ByteGrid;
import world.TerrainView;

public class Vehicle {
  public int startOffset;   // random offset set by configure

  // Fuel
  int fuel = 65536;
  int maxFuel = 65536;
  int fuelRefill = 24576;
  // Fuel use rate, indexed by engine damage
  int[] enginePower = {1024, 1280, 1536};

  // Contact detection
  int probeCount;   // number of contact points
  int[] probeY;
  int[] probeX;
  int[] probeBias;
  int[] probeOffsetX;
  int[] probeOffsetY;
  int[] probeScore;
  int[] probeTemp;

  public static int hitRadius = 25;

  // Timing
  public long nowMs;         // current system time (ms)
  public long lastUpdateMs;  // time of last update (ms)
  public int frameMs;        // time since last update, clamped to 1..200 ms

  // Key states: 0=none, 1=press, 2=hold, 3=release
  public int[] keyState = new int[11];  // keys 0-9 and *
  public int[] keyHoldMs = new int[11];
  public long[] keyDownMs = new long[11];
  public long[] keyUpMs = new long[11];

  public int steerInput, throttleInput;
  public static int groundLevel;
  public boolean crashedFlag;
  public GameMain game;
  public TerrainView map;

  int climbHeight;
  boolean fireRequested;      // Fire on next update
  int slideTimer = 0;
  // State for contact detection
  public int cachedAngle = -1000;
  public int currentClearance;
  public int spin = 0;
  public int dragLoss = 0;
  public int predictedXFixed, predictedYFixed;
  public int turnLimit;
  int contactWeight = 0;

  // Shot management
  Pedestrian[] shots = new Pedestrian[10]; // Up to 10 shots
  int shotIndex = 0;
  int shotDelay = 800,nextShotTime; // shot interval, time of last shot
  public static int ammo;
  int shotPower = 65536;
  int blastPower = 8192;
  int minePower = 49152;
  boolean rammed = false;
  boolean smoking = false;
  public int smokeTimer = 0;
  public int smokeStage = 0;

  public byte[] partDamage = new byte[5];
  public boolean[] partDamaged = new boolean[5];

  // Side hit by each pair of 45-degree sectors
  public int[] sideOrder = {0, 1, 3, 2};
  // Total hits accumulated, damage level (0,1,2)
  public static int[] hitAccum = new int[4];
  public static byte[] damageLevel = new byte[4];
  public boolean[] brokenParts = new boolean[4];

  public int hitThreshold = 65536;

  public Vehicle(GameMain g, int type, int difficulty) {
    this.game = g;
    this.map = game.terrainMap;

    int mapW = game.terrainMap.width;
    int mapH = game.terrainMap.height;
    int shift = game.terrainMap.shift;
    // Positions are 16.16 fixed point, so masking with (width << (16 + shift)) - 1 wraps
    // coordinates around the map; this only works when the map size in pixels is a power of two.
    this.xMask = (mapW << (16 + shift)) - 1;
    this.yMask = (mapH << (16 + shift)) - 1;

    try {
      // Start at the level's start point, facing its direction
      int startX = game.level.boundMinX;
      int startY = game.level.boundMinY;
      int dx = game.level.boundMaxX - game.level.boundMinX;
      int dy = game.level.boundMaxY - game.level.boundMinY;
      int startAngle = math.Trig.atan2(dx, dy);

      // Start coordinates and angle are whole units here and are shifted into 16.16 form.
      // baseHeight is static and is set by configure inside reset, so on the first construction it
      // may still hold its default or an earlier vehicle's value.
      reset(1, startX << 16, startY << 16, baseHeight, startAngle << 16, 0);
      resetState();
      setDifficulty(difficulty);
    } catch (Exception e) {
      // Initialization errors are ignored
    }
  }

  public void reset(int vehicleType, int startX, int startY, int h, int angle, int spd) {
    ammo = game.level.ammo;
    lastUpdateMs = System.currentTimeMillis();
    crashedFlag = false;
    climbHeight = 40;
    configure(vehicleType);
    initProbes();
    clearKeys();
    xFixed = startX & xMask;
    yFixed = startY & yMask;
    x = xFixed >> 16;
    y = yFixed >> 16;
    height = h;
    angleFixed = angle;
    headingFixed = angle;
    heading = headingFixed >> 16;
    // Java's % keeps the sign of the dividend, so a negative remainder is moved into 0..359 by
    // adding 360.
    heading = heading % 360;
    if (heading < 0) heading += 360;
    speed = spd;
    turnRate = 0;
    tilt = 0;
  }

  public void clearKeys() {
    for (int i = 0; i < 11; i++) {
      keyState[i] = 0;
      keyHoldMs[i] = 0;
    }
  }

  public void configure(int vehicleType) {
    switch (vehicleType) {
      case 1:
        accelUp = 4;
        accelDown = 5;
        maxSpeed = 28672;
        minSpeed = -6656;
        baseHeight = game.level.cruiseHeight;
        steerRate = 1792;
        friction = 1024;
        maxTurnRate = 1638400;
        minTurnRate = -maxTurnRate;
        // Random offset in the range given to Utils.randomInRange(768), drawn again every time the
        // vehicle is reset with terrain type 1.
        startOffset = Utils.randomInRange(768);
        break;
    }
  }

  public void keyDown(int keyCode) {
    long t=System.currentTimeMillis();
    int idx=-1;
    switch (keyCode) {
      // Negative codes are the device's direction and fire keys, mapped onto the same slots as the
      // digit keys.
      case -2: case '0': idx = 0; break;
      case '1': idx = 1; break;
      case '2': idx = 2; break;
      case '3': idx = 3; break;
      case -3: case '4': idx=4; break;
      case -5: case '5': fireRequested = true; idx = 5; break;
      case -4: case '6': idx=6; break;
      case '7': idx=7; break;
      case '8': idx=8; break;
      case '9': idx=9; break;
      case -1: case '*': idx=10; break;
    }
    if (idx!=-1) {
      keyState[idx]=1;
      keyDownMs[idx]=t;
    }
  }

  public void keyUp(int keyCode) {
    long t=System.currentTimeMillis();
    int idx=-1;
    switch (keyCode) {
      case -2: case '0': idx = 0; break;
      case '1': idx = 1; break;
      case '2': idx = 2; break;
      case '3': idx = 3; break;
      case -3: case '4': idx=4; break;
      case -5: case '5': idx = 5; break;
      case -4: case '6': idx=6; break;
      case '7': idx=7; break;
      case '8': idx=8; break;
      case '9': idx=9; break;
      case -1: case '*': idx=10; break;
    }
    if (idx!=-1) {
      keyState[idx]=0;
      keyUpMs[idx]=t;
    }
  }

  // Recalculate inputs from key presses
  public void updateInput() {
    nowMs = System.currentTimeMillis();
    // The elapsed time is clamped so one long pause cannot cause a single huge step, and a zero
    // interval cannot freeze movement or make rates divide by nothing.
    frameMs = (int) (nowMs - lastUpdateMs);
    if (frameMs > 200) frameMs = 200;
    if (frameMs < 1) frameMs = 1;
    for (int i = 0; i <= 10; i++) {
      switch (keyState[i]) {
        case 0: // none
          keyHoldMs[i] = 0;
          break;
        case 1: // pressed: time since the press
          // For a fresh press, only the part of the frame after the key went down is counted. The
          // key then moves to hold state.
          keyHoldMs[i] = (int) (nowMs - keyDownMs[i]);
          keyState[i] = 2;
          break;
        case 2: // hold
          keyHoldMs[i] = frameMs;
          break;
        case 3: // release
          // State 3 is never set in this class, because keyUp writes 0. This branch only runs if
          // another class stores 3.
          keyHoldMs[i] = (int) (keyUpMs[i] - lastUpdateMs);
          keyState[i] = 0;
          break;
      }
    }
    // Keys *,1,2,3 count toward forward throttle and 0,7,8,9 toward reverse, each weighted by the
    // milliseconds it was held in this frame.
    throttleInput = keyHoldMs[10] + keyHoldMs[1] + keyHoldMs[2] + keyHoldMs[3]
        - (keyHoldMs[0] + keyHoldMs[7] + keyHoldMs[8] + keyHoldMs[9]);
    steerInput = keyHoldMs[3] + keyHoldMs[6] + keyHoldMs[9]
        - (keyHoldMs[1] + keyHoldMs[4] + keyHoldMs[7]);
    // Limit steering input to the frame time
    if (steerInput > frameMs) steerInput = frameMs;
    // Steering can never exceed the frame time. For example, with frameMs 40 and keys 3 and 6 both
    // held for 40 ms, steerInput would be 80 but is cut to 40.
    if (steerInput < -frameMs) steerInput = -frameMs;
    lastUpdateMs = nowMs;
  }

  public void step() {
    updateInput();
    // Damage to part 4 weakens steering and acceleration
    int damping = 8 - partDamage[4] * 3;

    // Adjust turn rate
    turnRate += (steerInput * steerRate * damping) >> 3;
    // A damaged part 0 adds random drift to the turn rate, shifted into the 16.16 turn-rate scale.
    if (partDamage[0] == 1) turnRate += Utils.randomInRange(5) << 16;
    if (partDamage[0] == 2) turnRate += Utils.randomInRange(7) << 16;
    // Limit
    if (turnRate > maxTurnRate) turnRate = maxTurnRate;
    if (turnRate < minTurnRate) turnRate = minTurnRate;
    // Friction on turn rate when not steering
    if (steerInput == 0) {
      if (turnRate > 0) {
        // The turn rate decays toward zero at friction per millisecond and is clamped so it never
        // crosses zero.
        turnRate -= frameMs * friction;
        if (turnRate < 0) turnRate = 0;
      } else if (turnRate < 0) {
        turnRate += frameMs * friction;
        if (turnRate > 0) turnRate = 0;
      }
    }
    // Accelerate; while sliding, faster acceleration only below a quarter of max speed
    if(throttleInput > 0 && (slideTimer <= 0 || speed <= maxSpeed >> 2))
      speed += (throttleInput * accelUp * damping) >> 2;
    else speed += (throttleInput * accelDown * damping) >> 2;
    if (slideTimer > 0) slideTimer -= frameMs;
    if (speed > maxSpeed) speed = maxSpeed;
    if (speed < minSpeed) speed = minSpeed; // backward speed

    // Use fuel
    fuel -= ((enginePower[partDamage[1]]) * (8 + (8 * speed / maxSpeed))
        * frameMs) >> 14;

    // Rotate
    angleFixed -= (((turnRate) * frameMs) >> 9);
    heading = angleFixed >> 16;
    heading = heading % 360;
    if (heading < 0) heading += 360;
    headingFixed -= (((turnRate) * frameMs) >> 9);
    aimHeadingFixed = headingFixed;
    
    // Decay spin
    if (spin > 1) spin = -spin+2;
    else if (spin < -1) spin = -spin-2;
    else spin = 0;

    // This must run before the move, because it sets predictedX/YFixed, dragLoss and
    // aimHeadingFixed, and the lines below use them.
    avoidObstacles();
    // Speed lost by maneuvering
    speed -= dragLoss;

    // Tilt
    if (speed > 0) {
      tilt = -(speed << 7);
      if (tilt < -1638400) tilt = -1638400;
    } else {
      tilt = -(speed << 6);
    }
    height = baseHeight;

    // Move
    xFixed = predictedXFixed;
    // The predicted position is wrapped with the masks so the vehicle reappears on the opposite
    // edge of the map.
    xFixed = xFixed & xMask;
    x = xFixed >> 16;
    tileX = x >> map.shift;
    yFixed = predictedYFixed;
    yFixed = yFixed & yMask;
    y = yFixed >> 16;
    tileY = y >> map.shift;
    groundLevel = game.level.checkCheckpoint(x, y);
    // Out of fuel, out of time or crashed: descend; otherwise climb back to cruise height
    if (fuel < 0 || Track.timeLeft < 0 || crashedFlag) {
      // The descent stops once the vehicle is within 5 of the ground below it or at height 20.
      // Reaching either loses a life.
      if (climbHeight >= map.heightAt(x, y) + 5) {
        if (climbHeight >= 15 + 5) {
          climbHeight -= 5;
          height = climbHeight;
        } else game.mission.loseLife();
      } else game.mission.loseLife();
      if (fuel < 0) game.showMessage("OUT OF FUEL", 500, 0, 0xccff99, true);
      if (Track.timeLeft < 0) game.showMessage("TIME'S UP", 500, 0, 0xccff99, true);
    } else {
      if (climbHeight < height) {
        climbHeight += 5;
        height = climbHeight;
      }
    }

    // A heading chosen by the avoidance code replaces the driving heading. collideObstacles below
    // may still push it further.
    headingFixed = aimHeadingFixed;

    // Obstacles in the current tile
    ByteGrid tile = map.findTile(tileX, tileY);
    if (tile != null) collideObstacles(tile);

    // Pull heading and movement direction together
    int delta = headingFixed - angleFixed;
    if (delta != 0) {
      // Within ±5 degrees, half the gap between heading and movement direction is closed and both
      // are snapped to the same value. Within ±48 degrees, each side moves a quarter of the way.
      // Beyond that, each moves by a fixed 16 degrees (256 << 12 = 16 << 16).
      if (delta > -327680 && delta < 327680) {
        headingFixed -= delta >> 1; // 1/2
        angleFixed = headingFixed;
      } else if (delta > -3145728 && delta < 3145728) {
        headingFixed -= (delta >> 2); // 1/4
        angleFixed += delta >> 2;
      } else if (delta < 0) {
        headingFixed += (256 << 12);
        angleFixed -= 256 << 12;
      } else {
        headingFixed -= (256 << 12);
        angleFixed += 256 << 12;
      }
    }

    // Adjust heading again
    heading = angleFixed >> 16;
    heading = heading % 360;
    if (heading < 0) heading += 360;

    // Fire
    if (fireRequested) {
      fireShot();
    }
    fireRequested = false;
  }

  // Collide with the obstacle points of a tile: slow down, spin and push sideways
  public void collideObstacles(ByteGrid t) {
    // Obstacle coordinates in the layout are local to the tile, so the vehicle position is reduced
    // to its offset inside the tile.
    int xOffset = x & map.mask;
    int yOffset = y & map.mask;
    Layout l = t.layout;
    int n = l.count;
    for (int i = 0; i < n; i++) {
      int ldx = l.dx[i] - xOffset;
      int ldy = l.dy[i] - yOffset;
      int sqDist = ldx * ldx + ldy * ldy;
      // A hit counts within 8 pixels (squared distance below 64), and only while the vehicle is
      // higher than the obstacle's value.
      if (sqDist < 64 && height > l.values[i]) {
        // Collision!
        if (speed > maxSpeed >> 3) {
          speed = speed >> 1;
          slideTimer = 1000;
        }
        if (spin <= 0) spin = 10;
        else spin = -10;
        // This is the bearing to the obstacle relative to the heading, folded into -180..180.
        int angle = Trig.atan2(ldx, ldy) - heading;
        if (angle < -180) angle += 360;
        if (angle > 180) angle -= 360;
        // Hits on the sides push the heading away
        if (angle > -90 && angle < -15) headingFixed +=(int) ((((long) (64 - sqDist) << 16) << 2) * speed / maxSpeed);
        if (angle > 15 && angle < 90) headingFixed -= (int) ((((long) (64 - sqDist) << 16) << 2) * speed / maxSpeed);
    } } }

  public void update() {
    try {
      step();
      updateShots();
    } catch (Exception e) {
      Utils.reportError(e, "Blad pojazdu");
    } }

  public void syncLevel() {
    height = baseHeight;
    groundLevel = game.level.checkCheckpoint(x, y);
    // Climb back to cruise height
    if (climbHeight < height) {
      climbHeight += 5;
      height = climbHeight;
  } }

  public void updateProbes() {
    // Rotate the collision probes to the aim heading
    if (cachedAngle == (aimHeadingFixed >> 16)) return;
    cachedAngle = aimHeadingFixed >> 16;
    int c = Trig.cos(cachedAngle);
    int s = Trig.sin(cachedAngle);
    for (int i = 0; i < probeCount; i++) {
      probeOffsetX[i] = (probeX[i] * c + probeY[i] * s) >> 10;
      probeOffsetY[i] = (probeY[i] * c - probeX[i] * s) >> 10;
} }

  // Find where terrain ahead is above the car and compute a maneuver
  void avoidObstacles() {
    // The baseline is the terrain under the vehicle, plus a 5 margin, minus the current height.
    // The clear-path test compares the predicted terrain against this value.
    currentClearance = map.heightAt(xFixed >> 16, yFixed >> 16) + 5 - height;
    aimHeadingFixed = headingFixed; // Start heading = current heading
    dragLoss = 0; // Extra deceleration resulting from maneuvering
    if (speed == 0) {
      predictedXFixed = xFixed;
      predictedYFixed = yFixed;
      return;
    }
    updateProbes();
    // Compute predicted position
    velX = (speed - dragLoss) * Trig.cos(aimHeadingFixed >> 16) >> 10;
    velY = (speed - dragLoss) * Trig.sin(aimHeadingFixed >> 16) >> 10;
    predictedXFixed = xFixed + ((velX * frameMs) >> 2);
    predictedYFixed = yFixed - ((velY * frameMs) >> 2);
    // Limit turn angle by speed
    if (speed >= maxSpeed >> 1) turnLimit = (90 << 16);
    else turnLimit = ((((90 * speed) / (maxSpeed << 1))) << 16);
    // Find first and last probe angles hitting terrain
    int left = -1;
    int right = -1;
    int half = probeCount >> 1;
    int contact = 0;
    // Only probes 0..6 (0 to 180 degrees) are sampled. The angle 90 is the middle of that arc.
    for (int i = 0; i <= half; i++) {
      int px = (predictedXFixed + probeOffsetX[i]) >> 16;
      int py = (predictedYFixed + probeOffsetY[i]) >> 16;
      int terrain = map.heightAt(px, py);
      probeScore[i] = terrain + probeBias[i] - height;
      if (terrain == 128) game.showMessage("END OF MAP", 500, 0, 0xccff99, true);
      if (probeScore[i] > 0) {
        contact += probeScore[i];
        if (left == -1) left = i * 30;
        else right = i * 30;
      }
    }
    // Center probe
    int terrain = map.heightAt(predictedXFixed >> 16, predictedYFixed >> 16) + 5 - height;
    // No obstacles, or slow and not climbing: all clear
    if ((contact == 0 && terrain <= 0) || (speed < maxSpeed >> 3 && terrain <= currentClearance)) {
      contactWeight = contact;
      return;
    }
    int frontAngle;
    if (right == -1) frontAngle = left;
    else frontAngle = (left+right) >> 1; // Average obstacle angle
    // Blocked on both sides or straight ahead: stop
    if ((left < 60 && right > 120) || (frontAngle > 75 && frontAngle < 105)) {
      predictedXFixed = xFixed;
      predictedYFixed = yFixed;
      dragLoss = speed;
      aimHeadingFixed = headingFixed;
      return;
    }
    // Search for a heading that avoids the obstacle
    tryTurn(1, frontAngle);
  }

  void tryTurn(int depth, int frontAngle) {
    // The recursion is bounded at 9 attempts with growing turns, and after that the vehicle halts.
    if (depth > 9) { // no way found: stop
      predictedXFixed = xFixed;
      predictedYFixed = yFixed;
      dragLoss = speed;
      aimHeadingFixed = headingFixed;
      return;
    }
    // Speed loss grows with depth and with how straight ahead the obstacle is
    int alignment = 90 - frontAngle;
    int dragFactor = alignment;
    if (dragFactor < 0) dragFactor = -dragFactor;
    // dragFactor is 50 when the obstacle is at the side and 320 when it is dead ahead. The drag
    // is depth*dragFactor*speed / 2048.
    dragFactor = (50 + ((90 - dragFactor) * 3));
    dragLoss = ((depth * dragFactor * speed) >> 11);
    int turn = ((depth * 10) << 16); //10 degrees per step
    if (turn > turnLimit) turn = turnLimit;
    // Turn away from the obstacle
    if (frontAngle <= 90) {
      aimHeadingFixed = headingFixed + turn;
      spin = 3 + (depth >> 1);
    }
    if (frontAngle > 90) {
      aimHeadingFixed = headingFixed - turn;
      spin = -3 - (depth >> 1);
    }
    updateProbes();
    // Compute predicted position
    velX = (speed - dragLoss) * Trig.cos(aimHeadingFixed >> 16) >> 10;
    velY = (speed - dragLoss) * Trig.sin(aimHeadingFixed >> 16) >> 10;
    predictedXFixed = xFixed + ((velX * frameMs) >> 2);
    predictedYFixed = yFixed - ((velY * frameMs) >> 2);
    int left = -1;
    int right = -1;
    int half = probeCount >> 1;
    int contact = 0;
    for (int i = 0; i <= half; i++) {
      int px = (predictedXFixed + probeOffsetX[i]) >> 16;
      int py = (predictedYFixed + probeOffsetY[i]) >> 16;
      probeScore[i] = map.heightAt(px, py) + probeBias[i] - height;
      if (probeScore[i] > 0) contact += probeScore[i];
    }
    int terrain = map.heightAt(predictedXFixed >> 16,
        predictedYFixed >> 16) + 5 - height;
    if ((contact == 0 && terrain <= 0) || (speed < maxSpeed >> 3 && terrain <= currentClearance))
      contactWeight = contact;
    else tryTurn(depth + 1, frontAngle);
  }

  // 12 probe points on a circle of radius 320, one every 30 degrees
  void initProbes() {
    probeCount = 12;
    probeX = new int[probeCount];
    probeY = new int[probeCount];
    probeOffsetX = new int[probeCount];
    probeOffsetY = new int[probeCount];
    probeScore = new int[probeCount];
    probeTemp = new int[probeCount];
    probeBias = new int[probeCount];
    int radius = 320 << 10;
    int i, a = 0;
    for (i = 0; i < probeCount; i++) {
      // The offsets are scaled by 1024 so they line up with 16.16 positions after the >> 10 in
      // updateProbes. Each offset is about 320 << 6 units.
      probeX[i] = (radius * Trig.cos(a - 90)) >> 10;
      probeY[i] = -(radius * Trig.sin(a - 90)) >> 10;
      probeBias[i] = 7;
      a += 30; // Every 30 degrees
  } }

  // Create shot with current position and orientation
  public void fireShot() {
    if (ammo > 0 && partDamage[3] <= 1) {
      // Cannon damage lengthens the interval between shots
      if (GameMain.elapsedTicks >= nextShotTime + (shotDelay << partDamage[3])) {
        ammo--;
        Cockpit.scoreDirty = true;
        nextShotTime = GameMain.elapsedTicks;
        shots[shotIndex++] = new Pedestrian(x, y, this.heading, height - 10, (byte) 3);
        // Ten shot slots are used as a ring, so the eleventh shot overwrites the oldest one.
        if (shotIndex >= 10) shotIndex = 0;
    } }
  }

  public void updateShots() {
    for (int i = 0; i < 10; i++) {
      if (shots[i] != null) {
        shots[i].advance(frameMs);
        // State -2 marks a finished shot and frees the slot. State -1 is skipped by the terrain
        // test.
        if (shots[i].state == -2) shots[i] = null;
        else if (shots[i].state != -1) {
          int h = map.heightAt(shots[i].posX, shots[i].posY);
          if (h > (shots[i].altitude - 3)) shots[i].burst();
    } } }
  }

  public void clearShots() {
    for (int i = 0; i < 10; i++) shots[i] = null;
  }

  public Pedestrian[] getActiveShots() {
    Pedestrian[] temp = new Pedestrian[10];
    int n = 0;
    for (int i = 0; i < 10; i++) {
      if (shots[i] != null && shots[i].state != -2) { //-2: finished
        temp[n] = shots[i];
        n++;
    } }
    // Returns null rather than an empty array when nothing is active.
    if (n == 0) return null;
    Pedestrian[] ret = new Pedestrian[n];
    System.arraycopy(temp, 0, ret, 0, n);
    return ret;
  }

  // Advance the smoke effect; returns its stage, or -1 when inactive
  public int updateSmoke() {
    if (smoking) {
      smokeTimer += frameMs;
      // The stage advances every 128 ms. Starting at 64, the smoke lasts until about 896 ms.
      smokeStage = (byte) (smokeTimer >> 7);
      if (smokeStage > 6) {
        smoking = false;
        return -1;
      } else return smokeStage;
    } else return -1;
  }

  // Apply a hit of the given type at the given height and angle
  public void handleHit(int obstacleType, Obstacle obstacle, int height, int angle) {
    int sector = angle, damage = 0;
    // The angle is shifted by 22 degrees so each 45-degree sector is centred on a direction. Odd
    // sectors lie between two sides.
    sector -= 22; // center the 45-degree sectors
    if (sector < 0) sector += 360;
    sector = sector / 45;
    // Destroyed (-2) and collected (-3) obstacles are ignored. An exploding unit (state -1) hits
    // as a blast.
    if (obstacle.state == -2 || obstacle.state == -3) return;
    if (obstacle.state == -1) obstacleType = 5;
    switch (obstacleType) {
      case 1:
        if (height <= 128) obstacle.explode();
        rammed = true;
        break;
      case 5: // Blast of an exploding unit
        if (height <= 128) damage += blastPower;
        else damage += blastPower * (128 + (256 - height)) >> 8;
        break;
      case 4: // Unit shot
        if (height <= 128) damage += shotPower;
        else damage += shotPower * (128 + (256 - height)) >> 8;
        obstacle.state = -2; // Destroyed
        // Smoke that is already running is only restarted after 500 ms.
        if (!smoking || smokeTimer > 500) {
          smoking = true;
          smokeTimer = 64;
        }
        break;
      case 7: // Mine
        if (obstacle.state == 1) {
          if (height <= 128) damage += minePower;
          else damage += minePower * (128 + (256 - height)) >> 8;
          obstacle.state = -2; // Destroyed
          if (!smoking || smokeTimer > 500) {
            smoking = true;
            smokeTimer = 64;
          }
        }
        break;
      case 6: // Fuel pickup
        fuel += fuelRefill;
        if (fuel > maxFuel) fuel = maxFuel;
        obstacle.state = -3; // Collected
        break;
    }
    if (damage > 0) {
      // Add damage to sides
      if ((sector & 1) == 0)  // Exact on one side
        addHitDamage(damage, sideOrder[sector >> 1], obstacleType);
      else {  // Between two sides, split damage
        addHitDamage((damage * 3) >> 2, sideOrder[sector >> 1], obstacleType);
        // A diagonal hit gives each adjacent side 75% of the damage. The & binds after +, so the
        // index wraps 3 back to 0.
        addHitDamage((damage * 3) >> 2, sideOrder[(sector >> 1) + 1 & 3], obstacleType);
    } }
  }

  // Add hit to a side, possibly damaging a random part
  public void addHitDamage(int amount, int side, int type) {
    byte oldDamage = damageLevel[side];
    hitAccum[side] += amount;
    // The side level is the number of whole thresholds accumulated. Reaching 3 crashes the
    // vehicle, and the level shown is held at 2.
    damageLevel[side] = (byte) (hitAccum[side] / hitThreshold);
    if ((damageLevel[side] >= 3)) {
      brokenParts[side] = true;
      crashedFlag = true;
      damageLevel[side] = 2;
      return;
    }
    // Side damage level changed?
    if (damageLevel[side] != oldDamage) {
      brokenParts[side] = true;
      // A side that reaches a new level damages a random part out of 5, by 0 up to the new level.
      int level = Utils.randomBelow(1 + damageLevel[side]);
      // Select a random part
      int part = Utils.randomBelow(5);
      addPartDamage(part, level);
    }
  }

  // Add damage to a part, capped at 2
  public void addPartDamage(int index, int amount) {
    partDamage[index] += amount;
    if (partDamage[index] > 2) partDamage[index] = 2;
    if (index == 2 && partDamage[index] == 2)
      game.cockpit.turnOffLamps();
    if (index == 3) {
      // Cannon damage halves the ammo at level 1 and removes it all at level 2.
      if (partDamage[index] == 1) ammo = ammo >> 1;
      if (partDamage[index] == 2) ammo = 0;
      Cockpit.scoreDirty = true;
    }
    partDamaged[index] = true;
  }

  public void setDifficulty(int level) {
    switch (level) {
      case 0:
        hitThreshold = 114688;
        enginePower[0] = 512;
        enginePower[1] = 768;
        enginePower[2] = 1024;
        break;
      case 1:
        hitThreshold = 90112;
        enginePower[0] = 768;
        enginePower[1] = 1024;
        enginePower[2] = 1280;
        break;
      case 2:
        hitThreshold = 65536;
        enginePower[0] = 1024;
        enginePower[1] = 1280;
        enginePower[2] = 1536;
        break;
      case 3: // Faster accumulation of side damage = harder
        hitThreshold = 49152;
        enginePower[0] = 1152;
        enginePower[1] = 1408;
        enginePower[2] = 1664;
        break;
  } }

  public void resetState() {
    // Refuel, reset parts
    fuel = maxFuel;
    for (int i = 0; i < 5; i++) partDamage[i] = 0;
    for (int i = 0; i < 4; i++) {  // Reset side damage
      hitAccum[i] = 0;
      damageLevel[i] = 0;
    }
    rammed = false;
    smoking = false;
    clearShots();
    climbHeight = 40;
    speed = 0;
    tilt = 0;
    Cockpit.drawFull = true;
    game.cockpit.turnOnLamps();
    nextShotTime = GameMain.elapsedTicks + 500;
    crashedFlag = false;
    ammo = game.level.ammo;
  }

  public void placeAtStart() {
    partDamage[1]=2;
    partDamage[3]=1;damageLevel[1]=1;damageLevel[3]=2;
    heading=45;
    // Puts the vehicle into a fixed, already-damaged scenario at a set position with two thirds of
    // its fuel.
    fuel = (maxFuel*2)/3;
    x = 695;
    y = 1845;
    xFixed=x<<16;yFixed=y<<16;
    angleFixed=heading<<16;
  }

  public int xFixed; // 16.16 fixed point
  public int yFixed; // 16.16 fixed point
  public int x;
  public int y;
  public int tileX;
  public int tileY;
  public int xMask;
  public int yMask;
  public int height;
  public int angleFixed; // movement direction, 16.16 degrees
  public int tilt;
  public int heading; // Wrapped angle in degrees
  public int headingFixed;
  public int aimHeadingFixed;
  public int velX;
  public int velY;
  public int speed;
  public int turnRate;
  public int accelUp;
  public int accelDown;
  public int maxSpeed;
  public int minSpeed;
  public int steerRate;
  public int friction;
  public int maxTurnRate;
  public int minTurnRate;
  public static int baseHeight;
}
