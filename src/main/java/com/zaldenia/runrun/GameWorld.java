package com.zaldenia.runrun;

import android.content.Context;

import java.util.Random;

// This class is the main engine class, it iterates and handles all the stage objects and timers
public final class GameWorld{
    private static Random RM; // random number generator to randomize the game
    private int tick; // the number of sequencer steps reached, used to pick the stage entries to spawn
    private int cursor; // the index of the next stage object
    private float distance; // distance travelled in the stage

    private boolean bonusUnlocked; // set when a type 9 pickup is collected

    StageEntry[] slots; // loaded stage objects of the level
    private Sprite[] groundObjects; // ground objects
    private Sprite[] backgroundObjects; // background objects
    private Sprite[] floatingObjects; // floating objects
    private Sprite[] pickups; // pickup objects
    private Sprite[] hazards; // objects the player can stand on at the start of a stage
    private Sprite[] enemies; // the level enemies
    private int offsetX; // random offset added to the x positions of spawned objects
    private int offsetY; // random offset passed to the y positions of spawned objects
    private int entryCount; // number of loaded stage entries
    private Sequencer sequencer; // main stage object sequencer

    private Player player; // player character
    private int coins; // collected coins
    private Context context; // activity context the class is running on
    private float speed; // current level speed
    private StageData state; // stage data used to decide which pickups are spawned

    private int baseY; // x position at which new objects are spawned
    private int level; // current level played
    private int pendingEvent; // pending event to handle

    static
    {
        GameWorld.RM = new Random();
    }

    // Constructor
    public GameWorld(final Player player, final Sprite[] groundObjects, final Sprite[] backgroundObjects, final Sprite[] floatingObjects, final Sprite[] pickups, final Sprite[] hazards, final Sprite[] enemies, final Context context) {
        this.coins = 0;
        this.pendingEvent = -1;
        this.bonusUnlocked = false;
        this.entryCount = 0;
        this.groundObjects = null;
        this.backgroundObjects = null;
        this.floatingObjects = null;
        this.pickups = null;
        this.hazards = null;
        this.enemies = null;

        this.player = null;
        this.distance = 0.0f;
        this.tick = 0;
        this.cursor = 0;
        this.baseY = 0;
        this.speed = 0.0f;
        this.level = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.slots = new StageEntry[280];
        this.groundObjects = groundObjects;
        this.backgroundObjects = backgroundObjects;
        this.floatingObjects = floatingObjects;
        this.pickups = pickups;
        this.hazards = hazards;
        this.enemies = enemies;
        this.baseY = 320;
        this.context = context;
        this.player = player;
        // The interval is derived from speed, which is still 0 here, so 10/0 gives float infinity
        // and the int cast clamps to Integer.MAX_VALUE; reset() replaces it before play.
        this.sequencer = new Sequencer(1, (int)(10.0f / this.speed));
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i] = new StageEntry();
        }
    }
    
    /**
     * Returns the first inactive sprite index, or -1 when the pool is full; a full pool silently
     * drops the spawn.
     */
    private static int findFree(final Sprite[] array) {
        for (int i = 0; i < array.length; ++i) {
            if (!array[i].isActive()) {
                return i;
            }
        }
        return -1;
    }
    
    // spawns all stage entries that belong to the given sequencer step
    private void dispatch(final int step, final int spawnX) {
    	
        // Entries must be sorted by step: the scan resumes at cursor and returns at the first
        // entry with a later step, so an earlier-step entry after it is never spawned.
        for (int i = this.cursor; i < this.entryCount; ++i) {
           
        	// Cursor keeps the index of the entry being examined, so the entry that ended the scan
        	// is checked again on the next step.
        	this.cursor = i;
            if (this.slots[i].data[1] == step) {
            	
                switch (this.slots[i].data[0]) {
                
                    case 0: { // background object
                        final int free = findFree(this.backgroundObjects);
                        if (free != -1) {
                            this.backgroundObjects[free].load(this.slots[i].data, this.offsetX + spawnX, this.offsetY);
                            break;
                        }
                        break;
                    }
                    case 1: { // ground object
                        final int free = findFree(this.groundObjects);
                        if (free != -1) {
                            this.groundObjects[free].load(this.slots[i].data, this.offsetX + spawnX, this.offsetY);
                            break;
                        }
                        break;
                    }
                    case 4: { // pickup
                        final int free = findFree(this.pickups);
                        if (free != -1) {
                            if (this.slots[i].data[3] == 7) {
                            	// type 7 is only spawned when its bits are not set in the stage data
                                if ((this.state.values[3] & this.slots[i].data[4] % 8) == 0) {
                                    this.pickups[free].load(this.slots[i].data, this.offsetX + spawnX, this.offsetY);
                                }
                            }
                            else{
                            	// type 8 is only spawned while the stage data value is zero
                            	if (this.slots[i].data[3] == 8) {

                                    if (this.state.values[4] == 0) {
                                        this.pickups[free].load(this.slots[i].data, this.offsetX + spawnX, this.offsetY);
                                    }
                                } else {
                                    this.pickups[free].load(this.slots[i].data, this.offsetX + spawnX, this.offsetY);
                                }
                            }
                        }
                        break;
                    }
                    case 6: { // switches
                        if (this.slots[i].data[3] == 0) {
                            // nextInt throws if data[4] is not positive; the result is a multiple
                            // of 10, e.g. data[4]=3 gives 0, 10 or 20.
                            this.offsetX = GameWorld.RM.nextInt(this.slots[i].data[4]) * 10;
                        }
                        else if (this.slots[i].data[3] == 1) {
                            this.offsetX = 0;
                        }
                        else if (this.slots[i].data[3] == 2) {
                            // Same bound rule as above; offsetY is in rows, not pixels, because
                            // Sprite multiplies the row by its unit.
                            this.offsetY = GameWorld.RM.nextInt(this.slots[i].data[4]);
                        }
                        else if (this.slots[i].data[3] == 3) {
                            this.offsetY = 0;
                        }
                        break;
                    }
                    case 2: {
                        final int free = findFree(this.hazards);
                        if (free != -1) {
                            // Hazards and enemies ignore offsetX, so they stay at the unshifted
                            // spawn position.
                            this.hazards[free].load(this.slots[i].data, spawnX, this.offsetY);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        final int free = findFree(this.enemies);
                        if (free != -1) {
                            this.enemies[free].load(this.slots[i].data, spawnX, this.offsetY);
                            break;
                        }
                        break;
                    }
                    case 3: { // floating object
                        final int free = findFree(this.floatingObjects);
                        if (free != -1) {
                            this.floatingObjects[free].load(this.slots[i].data, this.offsetX + spawnX, this.offsetY);
                            break;
                        }
                        break;
                    }
                }
                
            }
            else {
                if (this.slots[i].data[1] > step) {
                    return;
                }
                continue;
            }
        }
    }

    /**
     * Returns the category of the first collision this frame (0 background, 1 ground, 4 pickup) or
     * -1; later collisions in the same frame are ignored.
     */
    final int update()
    {
       int result = -1;
       this.pendingEvent = -1;
       
       int idx;
       for(idx = 0; idx < this.backgroundObjects.length; ++idx) {
          if(this.backgroundObjects[idx].isActive()) {
             // Background objects loaded with flag 1 are marked hit and never report a collision.
             if(this.collides(this.player, this.backgroundObjects[idx]) && !this.backgroundObjects[idx].hit && result == -1) {
                result = 0;
             }

             if(this.backgroundObjects[idx].step(this.speed)) {
                this.backgroundObjects[idx].deactivate();
             }
          }
       }

       for(idx = 0; idx < this.groundObjects.length; ++idx) {
          if(this.groundObjects[idx].isActive()) {
             if(this.collides(this.player, this.groundObjects[idx]) && result == -1) {
                result = 1;
             }

             if(this.groundObjects[idx].step(this.speed)) {
                this.groundObjects[idx].deactivate();
             }
          }
       }

       for(idx = 0; idx < this.pickups.length; ++idx) {
          if(this.pickups[idx].isActive()) {
             // Only the first pickup touched in a frame is collected, and none while the player is
             // dizzy.
             if(this.collides(this.player, this.pickups[idx]) && result == -1 && !this.player.dizzy) {
                result = 4;
                this.pendingEvent = this.pickups[idx].type;
                if(this.pickups[idx].type <= 6) {
                   if(this.pickups[idx].type == 6) {
                      // A type 6 pickup keeps its event only when fast speed is active or on
                      // levels 40 and 55; otherwise the event is cleared but the pickup is still
                      // consumed.
                      if(this.speed == 1.25F || this.level == 40 || this.level == 55) {
                         ;
                      } else {
                         this.pendingEvent = -1;
                      }
                   }

                   if(this.pickups[idx].type == 5) {
                      this.speed = 1.25F;
                      this.sequencer.setInterval((int)(10.0F / this.speed));
                      this.pickups[idx].deactivate();
                   } else if(this.pickups[idx].type == 6) {
                      if(this.speed == 1.25F) {
                         this.setSlowSpeed();
                      }

                      this.pickups[idx].deactivate();
                   } else {
                      // Types 0 to 4 are switched to a type of 16 or above so step() lets them
                      // float upward, and they are not collected again since only types up to 9
                      // are handled.
                      this.pickups[idx].type = 16;
                      Player target = this.player;
                      target.jumpsLeft += 2;
                      // jumpsLeft grows by 2 per pickup and is capped at 20.
                      if(target.jumpsLeft > 19) {
                         target.jumpsLeft = 20;
                      }
                   }
                } else if(this.pickups[idx].type == 7) {
                   // Coin value is the variant modulo 8, e.g. variant 11 adds 3 coins.
                   this.coins += this.pickups[idx].variant % 8;
                   this.pickups[idx].type = 18;
                } else if(this.pickups[idx].type == 8) {
                   this.pickups[idx].type = 17;
                } else if(this.pickups[idx].type == 9 && !this.bonusUnlocked) {
                   this.bonusUnlocked = true;
                   this.pickups[idx].deactivate();
                }
             }

             if(this.pickups[idx].step(this.speed)) {
                this.pickups[idx].deactivate();
             }
          }
       }

       for(idx = 0; idx < this.floatingObjects.length; ++idx) {
          if(this.floatingObjects[idx].isActive() && this.floatingObjects[idx].step(this.speed)) {
             this.floatingObjects[idx].deactivate();
          }
       }

       for(idx = 0; idx < this.hazards.length; ++idx) {
          if(this.hazards[idx].isActive() && this.hazards[idx].step(this.speed)) {
             this.hazards[idx].deactivate();
          }
       }

       for(idx = 0; idx < this.enemies.length; ++idx) {
          if(this.enemies[idx].isActive() && this.enemies[idx].step(this.speed)) {
             this.enemies[idx].deactivate();
          }
       }

       // When speed is 0 the sequencer is frozen and no stage entries spawn.
       if(this.speed != 0.0F) {
          if(this.sequencer.advanced) {
             this.dispatch(this.tick, this.baseY);
             ++this.tick;
          }

          this.sequencer.tick();
       }

       this.distance += this.speed;
       return result;
    }
    
    // advances the stage until the given step is reached
    final void advance(final int targetTick) {
        while (this.tick < targetTick) {
            for (int i = 0; i < this.backgroundObjects.length; ++i) {
                if (this.backgroundObjects[i].isActive() && this.backgroundObjects[i].step(this.speed)) {
                    this.backgroundObjects[i].deactivate();
                }
            }
            for (int j = 0; j < this.groundObjects.length; ++j) {
                if (this.groundObjects[j].isActive() && this.groundObjects[j].step(this.speed)) {
                    this.groundObjects[j].deactivate();
                }
            }
            for (int k = 0; k < this.pickups.length; ++k) {
                if (this.pickups[k].isActive() && this.pickups[k].step(this.speed)) {
                    this.pickups[k].deactivate();
                }
            }
            for (int l = 0; l < this.floatingObjects.length; ++l) {
                if (this.floatingObjects[l].isActive() && this.floatingObjects[l].step(this.speed)) {
                    this.floatingObjects[l].deactivate();
                }
            }
            for (int hazardIndex = 0; hazardIndex < this.hazards.length; ++hazardIndex) {
                if (this.hazards[hazardIndex].isActive() && this.hazards[hazardIndex].step(this.speed)) {
                    this.hazards[hazardIndex].deactivate();
                }
            }
            for (int enemyIndex = 0; enemyIndex < this.enemies.length; ++enemyIndex) {
                if (this.enemies[enemyIndex].isActive() && this.enemies[enemyIndex].step(this.speed)) {
                    this.enemies[enemyIndex].deactivate();
                }
            }
            if (this.speed != 0.0f) {
                if (this.sequencer.advanced) {
                    this.dispatch(this.tick, this.baseY);
                    ++this.tick;
                }
                this.sequencer.tick();
            }

            this.distance += this.speed;
        }
    }
    
    final void start(final int level, final StageData state) {
        this.level = level;
        this.state = state;
        // loadEntries fills slots and returns how many are valid; dispatch never reads past that
        // count.
        this.entryCount = SaveManager.loadEntries(this.slots, level, this.context);
        this.reset();
    }
    
    final void configure(final boolean bonusUnlocked, final float speed, final int coins, final int pendingEvent) {
        this.bonusUnlocked = bonusUnlocked;
        this.speed = speed;
        this.sequencer.setInterval((int) (10.0f / this.speed));
        this.coins = coins;
        this.pendingEvent = pendingEvent;
    }

    /**
     * 0.625 gives an interval of 16 frames per step, 1.25 gives 8.
     */
    final void setSlowSpeed() {
        this.speed = 0.625f;
        this.sequencer.setInterval((int) (10.0f / this.speed));
    }

    final boolean isBonusUnlocked() {
        return this.bonusUnlocked;
    }
    
    final int getCoins() {
        return this.coins;
    }
    
    final int getDistance() {
        return (int) this.distance;
    }
    
    final int getSpeedMode() {
        // Any speed other than 0.625, including 0, reports mode 1.
        return (this.speed == 0.625f) ? 0 : 1;
    }

    public final int getPendingEvent() {
        return this.pendingEvent;
    }

    private static boolean collides(final Player player, final Sprite Sprite)
    {
       // Shrinks the 30 by 30 player box by 7 on each side before the overlap test, so touching
       // corners do not count.
       return Sprite.isActive()?player.x + 30.0F - 7.0F >= Sprite.x && player.x + 7.0F <= Sprite.x + (float)Sprite.width && player.y + 30.0F - 7.0F >= Sprite.y && player.y + 7.0F <= Sprite.y + (float)Sprite.height:false;
    }
    
    private static boolean collidesWithin(final Player player, final Sprite Sprite, final int margin) {
            // Margin shrinks only the horizontal edges; the vertical extent is the full 30 pixels.
            return player.x + 30.0f - margin >= Sprite.x && player.x + margin <= Sprite.x + (float)Sprite.width && player.y + 30.0f - 0.0f >= Sprite.y && player.y + 0.0f <= Sprite.y + (float)Sprite.height;
    }
    
    /**
     * Low bits hold the pool index; 256 marks a floating object already landed on, 1024 a first
     * landing on a type 2, 512 a background object, and a bare index a hazard.
     */
    final int findObstacle() // returns the obstacle index +flags
    {
    	int margin = 7;
       if(this.player.dizzy) {
          // Being dizzy widens the margin, making landings harder to register horizontally.
          margin = 15;
       }

       int idx;
       for(idx = 0; idx < this.floatingObjects.length; ++idx) {
          // The player's lower edge must be above the object's top minus 10, so only landings from
          // above count.
          if(this.floatingObjects[idx].isActive() && collidesWithin(this.player, this.floatingObjects[idx], margin) && this.player.y + 30.0F - 10.0F < this.floatingObjects[idx].y) {
             if(this.floatingObjects[idx].type != 2 || this.floatingObjects[idx].hit || this.player.dizzy) {
                this.floatingObjects[idx].hit = true;
                return idx|'\u0100';
             }

             this.floatingObjects[idx].hit = true;
             return idx|1024;
          }
       }

       for(idx = 0; idx < this.backgroundObjects.length; ++idx) {
          if(this.backgroundObjects[idx].isActive() && !this.backgroundObjects[idx].hit && collidesWithin(this.player, this.backgroundObjects[idx], margin) && this.player.y + 30.0F - 10.0F < this.backgroundObjects[idx].y) {
             return idx|'\u0200';
          }
       }

       for(idx = 0; idx < this.hazards.length; ++idx) {
          if(this.hazards[idx].isActive() && collidesWithin(this.player, this.hazards[idx], margin) && this.player.y + 30.0F - 10.0F < this.hazards[idx].y) {
             return idx;
          }
       }

       return -1;
    }
    
    final void reset() {
        this.coins = 0;
        this.bonusUnlocked = false;
        this.pendingEvent = -1;
        this.cursor = 0;
        this.distance = 0.0f;
        this.sequencer.reset();
        int placed = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.tick = 0;
        this.speed = 0.625f;
        this.sequencer.setInterval((int)(10.0f / this.speed));

        // runs the stage until the player can be placed on an object at the left edge
        while (placed == 0) {
        	
        	for (int i = 0; i < this.backgroundObjects.length; ++i) {
                if (this.backgroundObjects[i].isActive() && this.backgroundObjects[i].step(this.speed)) {
                    this.backgroundObjects[i].deactivate();
                }
            }
            for (int j = 0; j < this.groundObjects.length; ++j) {
                if (this.groundObjects[j].isActive() && this.groundObjects[j].step(this.speed)) {
                    this.groundObjects[j].deactivate();
                }
            }
            for (int k = 0; k < this.pickups.length; ++k) {
                if (this.pickups[k].isActive() && this.pickups[k].step(this.speed)) {
                    this.pickups[k].deactivate();
                }
            }
            for (int l = 0; l < this.floatingObjects.length; ++l) {
                if (this.floatingObjects[l].isActive() && this.floatingObjects[l].step(this.speed)) {
                    this.floatingObjects[l].deactivate();
                }
            }
            for (int hazardIndex = 0; hazardIndex < this.hazards.length; ++hazardIndex) {
                if (this.hazards[hazardIndex].isActive()) {
                    if (this.hazards[hazardIndex].step(this.speed)) {
                        this.hazards[hazardIndex].deactivate();
                    }
                    if (this.hazards[hazardIndex].x <= 0.0f) {
                        placed = 1;
                        // Places the player's 30-pixel-high box directly on top of the hazard.
                        this.player.y = (int)this.hazards[hazardIndex].y - 30;
                        this.player.x = 30.0f;
                        this.player.jumpTime = 0.0f;
                        this.player.deltaY = 0.0f;
                        this.player.state = 0;
                        this.player.dizzy = false;
                        this.player.jumpsLeft = 10;
                        this.player.fallState = 0;
                    }
                }
            }
            for (int enemyIndex = 0; enemyIndex < this.enemies.length; ++enemyIndex) {
                if (this.enemies[enemyIndex].isActive() && this.enemies[enemyIndex].step(this.speed)) {
                    this.enemies[enemyIndex].deactivate();
                }
            }
            if (this.sequencer.advanced) {
                this.dispatch(this.tick, this.baseY);
                ++this.tick;
            }
            this.sequencer.tick();
        }
    }
    public final int getTick() {
        return this.tick;
    }
    
    public final float getSpeed() {
        return this.speed;
    }

}
