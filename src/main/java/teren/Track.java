/*
 * Loads one mission from a '#'-separated map list and a binary chunk resource, then runs its units
 * frame by frame. The constructor reads map fields in a fixed order and builds checkpoint,
 * helicopter, tank, boat, barrel and mine data. It scales chunk coordinates up by a bit shift and
 * appends the end point as the final checkpoint. Each draw call clamps the tick delta and advances
 * the shared timers. It then ticks each unit, projects it through the camera into the Renderer,
 * and tests player shots against units near the camera. Counts, timers, difficulty and checkpoint
 * progress are static, so a new Track resets them for every holder, and loadSprites must fill
 * spriteTable before draw has sprites to pass on.
 */
package teren;

import java.io.DataInputStream;
import java.io.InputStream;

import jednostki.Craft;
import jednostki.Obstacle;
import jednostki.Pedestrian;
import jednostki.Truck;
import math.Trig;
import pojazd.Vehicle;
import root.GameMain;
import root.Utils;
import world.Renderer;
import world.RotatingSprite;

/**
 * Holds one mission map: its bounds, checkpoints and units, loaded from the map list and a chunk
 * file. Counts and checkpoint progress are static, so only one track is live at a time.
 */
public class Track {
   /**
    * Bounds and end point are chunk values shifted left by the load shift and kept as int, so
    * unlike unit paths they are not truncated to short.
    */
   public int boundMinX;
   public int boundMinY;
   public int boundMaxX;
   public int boundMaxY;
   public int endX;
   public int endY;
   /**
    * Unit counts come from the chunk and stay fixed, while the matching arrays may have slots set
    * to null later, so loops walk every slot and check for null.
    */
   public static int helicopterCount;
   public static int boatCount;
   public static int tankCount;
   public static int barrelCount;
   public static int mineCount;
   public static int checkpointCount;
   public int[] checkpointX;
   public int[] checkpointY;
   public int[] checkpointRadius;
   /**
    * Set to 1 for the current target and 2 for a passed point; other slots keep the array default
    * 0.
    */
   public int[] checkpointState;
   public int bonusMultiplier;
   public int ammo;
   public String checkpointHint;
   public static int destroyedHelicopterCount;
   public static int destroyedTankCount;
   public static int destroyedBoatCount;
   /**
    * Copy of the current checkpoint's coordinates, moved forward by checkCheckpoint each time a
    * point is passed.
    */
   public static int checkpointTargetX;
   public static int checkpointTargetY;
   public static int currentCheckpoint;
   public static int difficulty;
   /**
    * Starts at the time limit times 1000 and drops by frameTicks on each draw, so it is counted in
    * the same ticks as GameMain.elapsedTicks.
    */
   public static int timeLeft;
   public static int timeUsed;
   /**
    * Tick delta of the last draw, clamped to 1..200.
    */
   public static int frameTicks;
   public static int previousTicks;
   /**
    * Four slots, one per difficulty, filled by the constructor and read by resetPlayerState.
    */
   public int[] timeLimits = new int[4];
   public int[] ammoPerDifficulty = new int[4];
   public String mapName;
   static short[] mi24Frames;
   static short[] rocketFrames;
   static short[] tankFrames;
   static short[] boatFrames;
   static short[] smokeFrames;
   static short[] lightFrames;
   /**
    * Camera pose copied in draw and read by drawUnit, so drawUnit gives correct screen positions
    * only after draw has set them for the frame.
    */
   int camX;
   int camY;
   int camAngle;
   public static RotatingSprite[] spriteTable;
   GameMain game;
   public int timeLimit;
   public int mapScale;
   public int backgroundColor;
   public int trackParameter;
   public int startDistance;
   public int cruiseHeight;
   /**
    * Refetched from the vehicle on each draw; checkCollisions tests against this snapshot and
    * playerShotCount.
    */
   Pedestrian[] playerShots;
   Obstacle[] barrels;
   Obstacle[] mines;
   Truck[] helicopters;
   Craft[] tanks;
   Craft[] boats;
   int playerShotCount;
   /**
    * Sine and cosine of the camera angle, computed once per draw for the projection in drawUnit.
    */
   int cosAngle;
   int sinAngle;
   Renderer renderer;

   public Track(GameMain game, int mapIndex, int player) {
      this.game = game;
      difficulty = player;
      previousTicks = GameMain.elapsedTicks;

      try {
         DataInputStream mapsStream = new DataInputStream(this.getClass().getResourceAsStream("mapy.data.bin"));
         // The whole map list is one UTF string; the entry at mapIndex is picked, and an index
         // past the last entry throws into the catch below.
         String mapEntry = Utils.split(mapsStream.readUTF(), '#')[mapIndex];
         String[] fields = Utils.split(mapEntry, ';');
         mapsStream.close();
         int index = 0;
         // Fields are consumed strictly in file order through index++, so adding or moving a field
         // shifts every later read.
         this.mapName = fields[index++];
         String chunkName = fields[index++];
         this.timeLimit = Utils.parseDecimal(fields[index++]);
         this.trackParameter = Utils.parseDecimal(fields[index++]);
         this.startDistance = Utils.parseDecimal(fields[index++]);
         // The cruise height stored on the map is offset by 32 before use. Helicopters, barrels and
         // mines all receive this value.
         this.cruiseHeight = 32 + Utils.parseDecimal(fields[index++]);
         this.mapScale = Utils.parseDecimal(fields[index++]);
         this.backgroundColor = Utils.parseHex(fields[index++]);
         // Parsed only to step past it, keeping index aligned with the following fields.
         Utils.parseDecimal(fields[index++]);
         // There is one time limit and one ammo value per difficulty 0 to 3. resetPlayerState
         // indexes these arrays by difficulty.
         this.timeLimits[0] = Utils.parseDecimal(fields[index++]);
         this.timeLimits[1] = Utils.parseDecimal(fields[index++]);
         this.timeLimits[2] = Utils.parseDecimal(fields[index++]);
         this.timeLimits[3] = Utils.parseDecimal(fields[index++]);
         this.ammoPerDifficulty[0] = Utils.parseDecimal(fields[index++]);
         this.ammoPerDifficulty[1] = Utils.parseDecimal(fields[index++]);
         this.ammoPerDifficulty[2] = Utils.parseDecimal(fields[index++]);
         this.ammoPerDifficulty[3] = Utils.parseDecimal(fields[index++]);
         this.bonusMultiplier = Utils.parseDecimal(fields[index++]);
         int offsetX = 0;
         int offsetY = 0;
         InputStream chunkResource = this.getClass().getResourceAsStream(chunkName + ".chk");
         DataInputStream chunk = new DataInputStream(chunkResource);
         // The first two shorts of the chunk are skipped.
         chunk.readShort();
         chunk.readShort();
         int sourceBits = 8;
         // coordinates in the chunk file are scaled up by this many bits
         int shift = Trig.log2(32) - Trig.log2(sourceBits);
         this.boundMinX = chunk.readShort() << shift;
         this.boundMinY = chunk.readShort() << shift;
         this.boundMaxX = chunk.readShort() << shift;
         this.boundMaxY = chunk.readShort() << shift;
         this.endX = chunk.readShort() << shift;
         this.endY = chunk.readShort() << shift;
         // readByte is signed, so a stored count above 127 reads as negative; the extra slot holds
         // the end point.
         checkpointCount = chunk.readByte() + 1;
         this.checkpointX = new int[checkpointCount];
         this.checkpointY = new int[checkpointCount];
         this.checkpointRadius = new int[checkpointCount];
         this.checkpointState = new int[checkpointCount];

         // Only the first checkpointCount - 1 slots come from the file; the last is filled from
         // the end point below.
         for(int point = 0; point < checkpointCount - 1; ++point) {
            this.checkpointX[point] = chunk.readShort() << shift;
            this.checkpointY[point] = chunk.readShort() << shift;
            // checkCheckpoint compares this radius with the squared distance of quarter-scaled
            // offsets, so 400 means about 20 quarter units, an offset under 80 in world units.
            this.checkpointRadius[point] = 400;
         }

         // the finish line is always the last checkpoint
         this.checkpointX[checkpointCount - 1] = this.endX;
         this.checkpointY[checkpointCount - 1] = this.endY;
         this.checkpointRadius[checkpointCount - 1] = 400;
         checkpointTargetX = this.checkpointX[0];
         checkpointTargetY = this.checkpointY[0];
         // The first checkpoint starts as the active target and progress starts at zero.
         this.checkpointState[0] = 1;
         currentCheckpoint = 0;
         // The hint counts the finish as a point; for any other count checkpointHint keeps its
         // previous value, null on a new Track.
         if(checkpointCount == 1) {
            this.checkpointHint = "Go to point 1. ";
         }

         if(checkpointCount == 2) {
            this.checkpointHint = "Go to point 1 and 2. ";
         }

         if(checkpointCount == 3) {
            this.checkpointHint = "Go to point 1, 2 and 3. ";
         }

         helicopterCount = chunk.readByte();
         destroyedHelicopterCount = 0;
         this.helicopters = new Truck[helicopterCount];

         int unit;
         int node;
         for(unit = 0; unit < helicopterCount; ++unit) {
            // A negative point count makes the array allocation throw NegativeArraySizeException,
            // which ends loading through the catch.
            byte pointCount = chunk.readByte();
            byte kind = chunk.readByte();
            short[] pathX = new short[pointCount];
            short[] pathY = new short[pointCount];

            for(node = 0; node < pointCount; ++node) {
               // Casting after the shift keeps only values that fit a short; with a shift of 2,
               // only stored values in -8192..8191 keep their value.
               pathX[node] = (short)(chunk.readShort() << shift);
               pathY[node] = (short)(chunk.readShort() << shift);
            }

            // The kind byte read above is passed through unchanged; the other constants are passed
            // as given.
            this.helicopters[unit] = new Truck(pointCount, pathX, pathY, 8192, 10, this.cruiseHeight, kind);
         }

         tankCount = chunk.readByte();
         destroyedTankCount = 0;
         this.tanks = new Craft[tankCount];

         for(unit = 0; unit < tankCount; ++unit) {
            byte pointCount = chunk.readByte();
            // The kind byte of tanks and boats is read only to advance the stream.
            chunk.readByte();
            short[] pathX = new short[pointCount];
            short[] pathY = new short[pointCount];

            for(node = 0; node < pointCount; ++node) {
               pathX[node] = (short)(chunk.readShort() << shift);
               pathY[node] = (short)(chunk.readShort() << shift);
            }

            this.tanks[unit] = new Craft(pointCount, pathX, pathY, 0);
         }

         boatCount = chunk.readByte();
         destroyedBoatCount = 0;
         this.boats = new Craft[boatCount];

         for(unit = 0; unit < boatCount; ++unit) {
            byte pointCount = chunk.readByte();
            chunk.readByte();
            short[] pathX = new short[pointCount];
            short[] pathY = new short[pointCount];

            for(node = 0; node < pointCount; ++node) {
               pathX[node] = (short)(chunk.readShort() << shift);
               pathY[node] = (short)(chunk.readShort() << shift);
            }

            this.boats[unit] = new Craft(pointCount, pathX, pathY, 0);
         }

         // Barrels and mines use a short count, while the other unit lists use a byte count.
         barrelCount = chunk.readShort();
         this.barrels = new Obstacle[barrelCount];

         for(unit = 0; unit < barrelCount; ++unit) {
            short barrelX = (short)(chunk.readShort() << shift);
            short barrelY = (short)(chunk.readShort() << shift);
            this.barrels[unit] = new Obstacle(barrelX, barrelY, this.cruiseHeight);
         }

         mineCount = chunk.readShort();
         this.mines = new Obstacle[mineCount];

         for(unit = 0; unit < mineCount; ++unit) {
            short mineX = (short)(chunk.readShort() << shift);
            short mineY = (short)(chunk.readShort() << shift);
            this.mines[unit] = new Obstacle(mineX, mineY, this.cruiseHeight);
         }
         chunk.close();

         // Needs difficulty, which was set at the top of the constructor; timeUsed is cleared only
         // here and not by updateUnits.
         this.resetPlayerState();
         timeUsed = 0;
      } catch (Exception error) {
         // Any failure, such as a missing resource or a short chunk, stops loading at that point;
         // fields not yet reached keep default or earlier static values.
         Utils.reportError(error, "wczytywanie trasy z obiektami");
      }

   }

   /**
    * Sprite slots match the type argument of drawUnit: 1 helicopter, 2 tank, 3 boat, 4 unit shot,
    * 5 smoke, 6 barrel, 7 mine, 8 player shot. Slot 0 stays empty.
    */
   public static void loadSprites() {
      try {
         spriteTable[1] = new RotatingSprite("/sprites/mi24.sprite", 50, mi24Frames, null, true, false);
         spriteTable[2] = new RotatingSprite("/sprites/tank.sprite", 50, tankFrames, null, true, false);
         spriteTable[3] = new RotatingSprite("/sprites/boat.sprite", 75, boatFrames, null, true, false);
         spriteTable[5] = new RotatingSprite("/sprites/blowsmoke.sprite", 70, smokeFrames, null, true, false);
         spriteTable[4] = new RotatingSprite("/sprites/rakieta.sprite", 20, rocketFrames, null, true, false);
         // Slot 8, the player shot, shares the same sprite object as slot 4.
         spriteTable[8] = spriteTable[4];
         // Barrels and mines are built with no frame list.
         spriteTable[6] = new RotatingSprite("/sprites/beczka.sprite", 40, null, null, true, false);
         spriteTable[7] = new RotatingSprite("/sprites/mina.sprite", 40, null, null, true, false);
      } catch (Exception error) {
         // A failure leaves this slot and the later ones unfilled.
         Utils.reportError(error, "creating sprites");
      }

   }

   /**
    * Advances the timers, then updates, draws and collides every unit against the player's shots.
    * Barrels and mines are handled first, then helicopters, tanks and boats, then the player's
    * shots, and finally the player's smoke.
    */
   public void draw(Renderer target, int cameraX, int cameraY, int cameraAngle) throws Exception {
      this.renderer = target;
      target.spriteCount = 0;
      this.sinAngle = Trig.sin(cameraAngle);
      this.cosAngle = Trig.cos(cameraAngle);
      // Example: a pause of 1000 ticks is counted as 200, so timers and units never jump more than
      // 200 in one frame, and a zero gap still counts as 1.
      frameTicks = GameMain.elapsedTicks - previousTicks;
      if(frameTicks > 200) {
         frameTicks = 200;
      }

      if(frameTicks < 1) {
         frameTicks = 1;
      }

      // previousTicks now equals the current elapsed ticks, which is what the unit updates below
      // receive.
      previousTicks = GameMain.elapsedTicks;
      timeLeft -= frameTicks;
      timeUsed += frameTicks;
      this.playerShots = this.game.vehicle.getActiveShots();
      // Null from the vehicle means no active shots.
      if(this.playerShots == null) {
         this.playerShotCount = 0;
      } else {
         this.playerShotCount = this.playerShots.length;
      }

      this.camX = cameraX;
      this.camY = cameraY;
      this.camAngle = cameraAngle;

      int i;
      for(i = 0; i < barrelCount; ++i) {
         Obstacle barrel = this.barrels[i];
         if(barrel != null) {
            // State -3 removes the unit by nulling its slot; the count is kept, so later loops
            // still visit the empty slot.
            if(barrel.state == -3) {
               this.barrels[i] = null;
            } else {
               barrel.tick(frameTicks, 0);
               // drawUnit returns the squared distance to the camera even when it draws nothing,
               // and only units within 50000 get tested against player shots.
               if(this.drawUnit(barrel, 6, target) < 50000) {
                  this.checkCollisions(barrel);
               }
            }
         }
      }

      for(i = 0; i < mineCount; ++i) {
         Obstacle mine = this.mines[i];
         if(mine != null) {
            if(mine.state == -3) {
               this.mines[i] = null;
            } else {
               mine.tick(frameTicks, 0);
               if(this.drawUnit(mine, 7, target) < 50000) {
                  this.checkCollisions(mine);
               }
            }
         }
      }

      for(i = 0; i < helicopterCount; ++i) {
         Truck helicopter = this.helicopters[i];
         if(helicopter != null) {
            if(helicopter.state == -3) {
               this.helicopters[i] = null;
            } else {
               helicopter.updateRoute(previousTicks, frameTicks);
               // The wider limit of 70000 lets a unit's own shots be processed even when the unit
               // is beyond drawUnit's 50000 draw range; those shots still pass through drawUnit,
               // so they can hit the player. State -2 skips collision tests.
               if(this.drawUnit(helicopter, 1, target) < 70000) {
                  if(helicopter.state != -2) {
                     this.checkCollisions(helicopter);
                  }

                  Pedestrian[] shots = helicopter.getShots();
                  if(shots != null) {
                     int shotCount = shots.length;

                     for(int shot = 0; shot < shotCount; ++shot) {
                        if(this.drawUnit(shots[shot], 4, target) < 50000) {
                           this.checkCollisions(shots[shot]);
                        }
                     }
                  }
               }
            }
         }
      }

      for(i = 0; i < tankCount; ++i) {
         Craft tank = this.tanks[i];
         if(tank != null) {
            if(tank.state == -3) {
               this.tanks[i] = null;
            } else {
               // Tanks and boats update through the same call with the flag false; helicopters use
               // updateRoute instead.
               tank.updateAndFire(previousTicks, frameTicks, false);
               if(this.drawUnit(tank, 2, target) < 70000) {
                  if(tank.state != -2) {
                     this.checkCollisions(tank);
                  }

                  Pedestrian[] shots = tank.getShots();
                  if(shots != null) {
                     int shotCount = shots.length;

                     for(int shot = 0; shot < shotCount; ++shot) {
                        if(this.drawUnit(shots[shot], 4, target) < 50000) {
                           this.checkCollisions(shots[shot]);
                        }
                     }
                  }
               }
            }
         }
      }

      for(i = 0; i < boatCount; ++i) {
         Craft boat = this.boats[i];
         if(boat != null) {
            if(boat.state == -3) {
               this.boats[i] = null;
            } else {
               boat.updateAndFire(previousTicks, frameTicks, false);
               if(this.drawUnit(boat, 3, target) < 70000) {
                  if(boat.state != -2) {
                     this.checkCollisions(boat);
                  }

                  Pedestrian[] shots = boat.getShots();
                  if(shots != null) {
                     int shotCount = shots.length;

                     for(int shot = 0; shot < shotCount; ++shot) {
                        if(this.drawUnit(shots[shot], 4, target) < 50000) {
                           this.checkCollisions(shots[shot]);
                        }
                     }
                  }
               }
            }
         }
      }

      // Player shots are only drawn; type 8 stops drawUnit from treating them as hits on the
      // player.
      for(i = 0; i < this.playerShotCount; ++i) {
         this.drawUnit(this.playerShots[i], 8, target);
      }

      i = this.game.vehicle.updateSmoke();
      // A negative result means no smoke; otherwise it sets the smoke angle as 10 * i, drawn at
      // depth row 7 at the screen centre and the vehicle's height.
      if(i >= 0) {
         target.addSprite(spriteTable[5], 7, GameMain.screenWidth >> 1, this.game.vehicle.height, 10 * i);
      }

   }

   /**
    * Reads every tank and boat slot without a null check, so it expects all of them still present,
    * as right after the constructor.
    */
   public void setUnitAltitudes() {
      for(int i = 0; i < tankCount; ++i) {
         Craft tank = this.tanks[i];
         // Tanks sit 5 above the terrain height at their position; boats get a fixed altitude of
         // 22.
         tank.altitude = GameMain.terrainMap.heightAt(this.tanks[i].posX, this.tanks[i].posY) + 5;
      }

      for(int i = 0; i < boatCount; ++i) {
         Craft boat = this.boats[i];
         boat.altitude = 15 + 7;
      }

   }

   /**
    * Every path returns the squared distance from the camera, and draw uses this to decide on
    * collision tests. Beyond 50000, or for state -2, nothing is drawn or hit.
    */
   public int drawUnit(Obstacle unit, int type, Renderer target) throws Exception {
      int dx = unit.posX - this.camX;
      int dy = unit.posY - this.camY;
      int distanceSq = dx * dx + dy * dy;
      if(distanceSq >= 50000) {
         return distanceSq;
      } else {
         if(unit.state == -2) {
            return distanceSq;
         } else {
            int angle = Trig.atan2(dx, dy);
            int hitRadius = Vehicle.hitRadius + unit.hitRadius;
            // The squared distance is compared with the plain sum of the radii. The fourth
            // handleHit argument is that distance scaled to 0..255, e.g. 50 against a sum of 100
            // gives 128.
            if(distanceSq < hitRadius && type != 8) {
               int relativeAngle = angle - this.camAngle;
               this.game.vehicle.handleHit(type, unit, (distanceSq << 8) / hitRadius, relativeAngle);
            }

            // project into camera space: sideways offset and depth row
            int sideOffset = dx * this.sinAngle + dy * this.cosAngle;
            int depth = -(dy * this.sinAngle - dx * this.cosAngle) >> 10;
            // The depth row must lie in 7..maxDist-1, which also keeps the invDepth lookup inside
            // the table.
            if(depth > 6 && depth < target.maxDist) {
               int perspective = sideOffset * target.invDepth[depth] >> 18;
               int screenX = perspective + target.halfWidth;
               if(screenX >= -target.halfWidth && screenX <= target.rightLimit) {
                  // && binds tighter than ||, so a unit is drawn when alive, or when exploding
                  // (state -1) with explosionStage at most 8, and only if it is not a shot.
                  if(unit.state == 1 || unit.state == -1 && type != 4 && type != 8 && unit.explosionStage <= 8) {
                     int spriteAngle;
                     // Boats, shots and other units each turn the sprite by their own formula
                     // relative to the bearing from the camera.
                     if(type == 3) {
                        spriteAngle = -(unit.heading - angle);
                     } else if(type != 4 && type != 8) {
                        spriteAngle = 180 - (angle - unit.heading);
                     } else {
                        spriteAngle = unit.heading - angle;
                     }

                     target.addSprite(spriteTable[type], depth, screenX, unit.altitude, spriteAngle);
                  }

                  if(unit.state == -1) {
                     // Exploding units, shots included, also get a smoke sprite one row nearer,
                     // whose angle is 10 times the explosion stage.
                     target.addSprite(spriteTable[5], depth - 1, screenX, unit.altitude, 10 * unit.explosionStage);
                  }

                  return distanceSq;
               } else {
                  return distanceSq;
               }
            } else {
               return distanceSq;
            }
         }
      }
   }

   public void checkCollisions(Obstacle unit) {
      if(this.playerShotCount != 0) {
         for(int i = 0; i < this.playerShotCount; ++i) {
            Pedestrian shot = this.playerShots[i];
            int dx = shot.posX - unit.posX;
            int dy = shot.posY - unit.posY;
            // Uses the same squared-distance against radius-sum test as drawUnit. Each shot that
            // hits bursts and explodes the unit, so several shots can hit one unit in a single
            // call.
            if(dx * dx + dy * dy < unit.hitRadius + shot.hitRadius) {
               shot.burst();
               unit.explode();
            }
         }

      }
   }

   // counts units that are gone or no longer alive
   public void countDestroyed() {
      // Recomputed from scratch, so any state other than 1, such as -1 or -2, counts as destroyed
      // alongside null slots.
      destroyedHelicopterCount = 0;
      destroyedTankCount = 0;
      destroyedBoatCount = 0;

      int i;
      for(i = 0; i < helicopterCount; ++i) {
         if(this.helicopters[i] == null || this.helicopters[i].state != 1) {
            ++destroyedHelicopterCount;
         }
      }

      for(i = 0; i < tankCount; ++i) {
         if(this.tanks[i] == null || this.tanks[i].state != 1) {
            ++destroyedTankCount;
         }
      }

      for(i = 0; i < boatCount; ++i) {
         if(this.boats[i] == null || this.boats[i].state != 1) {
            ++destroyedBoatCount;
         }
      }

   }

   public void resetPlayerState() {
      // The time limit is multiplied by 1000 to get the timer start. difficulty must be 0..3 to
      // match the four-slot arrays.
      timeLeft = this.timeLimits[difficulty] * 1000;
      this.ammo = this.ammoPerDifficulty[difficulty];
   }

   public int checkCheckpoint(int posX, int posY) {
      // Subtraction binds before the shift, so the offset is quartered with an arithmetic shift.
      // Example: dx 60, dy 0 gives 15, and 225 < 400 passes, while dx 80 gives exactly 400 and
      // fails.
      int dx = posX - checkpointTargetX >> 2;
      int dy = posY - checkpointTargetY >> 2;
      int distanceSq = dx * dx + dy * dy;
      // Once all points are passed, currentCheckpoint equals checkpointCount and no further
      // advance happens. A crashed vehicle cannot pass a point.
      if(currentCheckpoint < checkpointCount && distanceSq < this.checkpointRadius[currentCheckpoint] && !this.game.vehicle.crashedFlag) {
         this.checkpointState[currentCheckpoint] = 2;
         ++currentCheckpoint;
         if(currentCheckpoint >= checkpointCount) {
            // Passing the last point, the finish, ends the mission instead of setting a new target.
            this.game.mission.win();
         } else {
            this.checkpointState[currentCheckpoint] = 1;
            checkpointTargetX = this.checkpointX[currentCheckpoint];
            checkpointTargetY = this.checkpointY[currentCheckpoint];
            // After advancing, the returned distance is the full-scale squared distance to the new
            // target, not the quarter-scale value used before.
            int nextDx = posX - checkpointTargetX;
            int nextDy = posY - checkpointTargetY;
            distanceSq = nextDx * nextDx + nextDy * nextDy;
            // The number shown equals the count of points passed so far.
            this.game.showMessage("CHECKPOINT " + currentCheckpoint, 2000, 0, 0xccff99, false);
         }
      }

      return distanceSq;
   }

   /**
    * Respawns tanks, helicopters and boats, and removes any that are not alive afterwards. Mines
    * that are not alive are removed without a respawn, and barrels are left untouched. The player's time
    * and ammo are then reset.
    */
   public void updateUnits() {
      int i;
      for(i = 0; i < tankCount; ++i) {
         if(this.tanks[i] != null) {
            // respawn runs before the state test, so a unit stays only if respawn leaves it in
            // state 1. Slots already null stay null.
            this.tanks[i].respawn();
            if(this.tanks[i].state != 1) {
               this.tanks[i] = null;
            }
         }
      }

      for(i = 0; i < helicopterCount; ++i) {
         if(this.helicopters[i] != null) {
            this.helicopters[i].respawn();
            if(this.helicopters[i].state != 1) {
               this.helicopters[i] = null;
            }
         }
      }

      for(i = 0; i < boatCount; ++i) {
         if(this.boats[i] != null) {
            this.boats[i].respawn();
            if(this.boats[i].state != 1) {
               this.boats[i] = null;
            }
         }
      }

      for(i = 0; i < mineCount; ++i) {
         if(this.mines[i] != null && this.mines[i].state != 1) {
            this.mines[i] = null;
         }
      }

      // Destroyed counts are not recomputed here; timeUsed keeps running.
      this.resetPlayerState();
   }

   static {
      // These frame lists are handed to the sprite constructors in loadSprites.
      mi24Frames = new short[]{0, 30, 70, 110, 150, 180};
      rocketFrames = new short[]{0, 10, 20, 30, 40, 60, 80, 100, 120, 140, 150, 160, 170, 180};
      tankFrames = new short[]{10, 35, 60, 110};
      boatFrames = new short[]{10, 35, 60, 90, 110, 140, 165};
      smokeFrames = new short[]{0, 10, 20, 30, 40, 50, 60, 70, 80, 90};
      lightFrames = new short[]{0, 15, 30};
      // Nine slots hold types 1 to 8 with slot 0 unused, and they stay null until loadSprites
      // runs.
      spriteTable = new RotatingSprite[9];
   }
}
