/*
 * Runs a side-scrolling stage. start() loads up to 280 stage entries, and reset() fast-forwards
 * the scroll until a ground piece reaches the left edge, then sets the player on it. Each update()
 * moves every active sprite in six fixed pools left by the current speed, frees those that leave
 * the screen, and tests the player against blocks, enemies and pickups, applying pickup effects to
 * speed, stars, jumps and the finish flag. A one-slot Sequencer fires once per 10 pixels of
 * scrolling at both built-in speeds. Each firing lets dispatch() place the entries tagged with the
 * current tick into free pool slots. findObstacle() reports which surface the player stands on.
 */
package com.zaldenia.runrun;

import android.content.Context;

import java.util.Random;

// This class is the main engine class, it iterates and handles all the stage objects and timers
public final class GameWorld{
    private static Random RM; // random number generator to randomize the game
    private int tick; // the number of sequencer steps reached, used to pick the stage entries to spawn
    /**
     * dispatch() leaves it on the entry that ended its scan, and the next call resumes there, so
     * entries must be stored in ascending step order.
     */
    private int cursor; // the index of the next stage object
    private float distance; // distance travelled in the stage

    private boolean finished; // set when the finish (item type 9) is taken

    /**
     * Each entry's data holds [0] category, [1] sequencer step, [2] row, [3] type and [4] a
     * type-specific parameter; only the first entryCount entries are valid.
     */
    StageEntry[] slots; // loaded stage objects of the level
    private Sprite[] enemySprites; // enemies, which crash the player
    private Sprite[] blockSprites; // blocks
    private Sprite[] platformSprites; // moving platforms and springs
    private Sprite[] itemSprites; // pickup objects
    private Sprite[] groundSprites; // objects the player can stand on at the start of a stage
    private Sprite[] miscSprites; // scenery and story characters
    /**
     * Set by switch entries in multiples of 10 and kept for every later spawn until a switch or
     * reset() sets it back to 0.
     */
    private int offsetX; // random offset added to the x positions of spawned objects
    /**
     * Counted in rows of 10 pixels; it raises blocks, enemies, platforms and pickups, while ground
     * and misc rows ignore it.
     */
    private int offsetY; // random offset passed to the y positions of spawned objects
    private int entryCount; // number of loaded stage entries
    private Sequencer sequencer; // main stage object sequencer

    private Player player; // player character
    private int starMask; // mask of the stars taken, bits 1, 2 and 4
    private Context context; // activity context the class is running on
    /**
     * reset() and setSlowSpeed() set 0.625 and a type-5 pickup sets 1.25; while it is 0, update()
     * skips the sequencer, so nothing spawns.
     */
    private float speed; // current level speed
    private StageData stageData; // stage data used to decide which pickups are spawned

    private int spawnX; // x position at which new objects are spawned
    private int level; // current level played
    /**
     * -1 means none; update() clears it every frame and sets it to the type of the pickup touched.
     */
    private int pendingEvent; // pending event to handle

    static
    {
        GameWorld.RM = new Random();
    }

    // Constructor
    public GameWorld(final Player player, final Sprite[] enemySprites, final Sprite[] blockSprites, final Sprite[] platformSprites, final Sprite[] itemSprites, final Sprite[] groundSprites, final Sprite[] miscSprites, final Context context) {
        this.starMask = 0;
        this.pendingEvent = -1;
        this.finished = false;
        this.entryCount = 0;
        this.enemySprites = null;
        this.blockSprites = null;
        this.platformSprites = null;
        this.itemSprites = null;
        this.groundSprites = null;
        this.miscSprites = null;

        this.player = null;
        this.distance = 0.0f;
        this.tick = 0;
        this.cursor = 0;
        this.spawnX = 0;
        this.speed = 0.0f;
        this.level = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        // Fixed capacity; SaveManager.loadEntries fills these objects in place and returns how
        // many it used.
        this.slots = new StageEntry[280];
        this.enemySprites = enemySprites;
        this.blockSprites = blockSprites;
        this.platformSprites = platformSprites;
        this.itemSprites = itemSprites;
        this.groundSprites = groundSprites;
        this.miscSprites = miscSprites;
        this.spawnX = 320;
        this.context = context;
        this.player = player;
        // speed is still 0 here, so 10/0 is float infinity and the cast gives Integer.MAX_VALUE;
        // reset() and configure() set the real interval later.
        this.sequencer = new Sequencer(1, (int)(10.0f / this.speed));
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i] = new StageEntry();
        }
    }
    
    /**
     * Returns the first inactive slot, or -1 when every slot is in use, in which case dispatch()
     * drops that entry; all elements must be non-null.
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
    	
        // Entries with a smaller step are skipped, equal ones are spawned, and the first larger
        // one ends the scan.
        for (int i = this.cursor; i < this.entryCount; ++i) {
           
        	// Set before the entry is handled, so returning at a later-step entry leaves the
        	// cursor on it for the next step.
        	this.cursor = i;
            if (this.slots[i].data[1] == step) {
            	
                switch (this.slots[i].data[0]) {
                
                    case 0: { // block
                        final int free = findFree(this.blockSprites);
                        if (free != -1) {
                            this.blockSprites[free].load(this.slots[i].data, this.offsetX + spawnX, this.offsetY);
                            break;
                        }
                        break;
                    }
                    case 1: { // enemy
                        final int free = findFree(this.enemySprites);
                        if (free != -1) {
                            this.enemySprites[free].load(this.slots[i].data, this.offsetX + spawnX, this.offsetY);
                            break;
                        }
                        break;
                    }
                    case 4: { // pickup
                        final int free = findFree(this.itemSprites);
                        if (free != -1) {
                            if (this.slots[i].data[3] == 7) {
                            	// type 7 is only spawned when its bits are not set in the stage data
                                if ((this.stageData.values[3] & this.slots[i].data[4] % 8) == 0) {
                                    this.itemSprites[free].load(this.slots[i].data, this.offsetX + spawnX, this.offsetY);
                                }
                            }
                            else{
                            	// type 8 is only spawned while the stage data value is zero
                            	if (this.slots[i].data[3] == 8) {

                                    if (this.stageData.values[4] == 0) {
                                        this.itemSprites[free].load(this.slots[i].data, this.offsetX + spawnX, this.offsetY);
                                    }
                                } else {
                                    this.itemSprites[free].load(this.slots[i].data, this.offsetX + spawnX, this.offsetY);
                                }
                            }
                        }
                        break;
                    }
                    case 6: { // switches
                        if (this.slots[i].data[3] == 0) {
                            // nextInt needs data[4] above 0; data[4] 3 gives an offset of 0, 10 or
                            // 20 pixels.
                            this.offsetX = GameWorld.RM.nextInt(this.slots[i].data[4]) * 10;
                        }
                        else if (this.slots[i].data[3] == 1) {
                            this.offsetX = 0;
                        }
                        else if (this.slots[i].data[3] == 2) {
                            // The shift is 0 to data[4]-1 rows, each row 10 pixels.
                            this.offsetY = GameWorld.RM.nextInt(this.slots[i].data[4]);
                        }
                        else if (this.slots[i].data[3] == 3) {
                            this.offsetY = 0;
                        }
                        break;
                    }
                    case 2: {
                        final int free = findFree(this.groundSprites);
                        if (free != -1) {
                            // Ground and misc sprites ignore offsetX, so they stay at the unshifted
                            // spawn position.
                            this.groundSprites[free].load(this.slots[i].data, spawnX, this.offsetY);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        final int free = findFree(this.miscSprites);
                        if (free != -1) {
                            this.miscSprites[free].load(this.slots[i].data, spawnX, this.offsetY);
                            break;
                        }
                        break;
                    }
                    case 3: { // platform
                        final int free = findFree(this.platformSprites);
                        if (free != -1) {
                            this.platformSprites[free].load(this.slots[i].data, this.offsetX + spawnX, this.offsetY);
                            break;
                        }
                        break;
                    }
                }
                
            }
            else {
                // Relies on ascending steps: a later entry means nothing more belongs to this
                // step.
                if (this.slots[i].data[1] > step) {
                    return;
                }
                continue;
            }
        }
    }

    /**
     * Returns the category of the first collision this frame (0 block, 1 enemy, 4 item) or
     * -1; later collisions in the same frame are ignored.
     */
    final int update()
    {
       // Each sprite is tested before it steps, so hits use last frame's positions; the pool order
       // blocks, enemies, items decides which category wins.
       int result = -1;
       this.pendingEvent = -1;
       
       int idx;
       for(idx = 0; idx < this.blockSprites.length; ++idx) {
          if(this.blockSprites[idx].isActive()) {
             // Blocks loaded with flag 1 are marked hit and never report a collision.
             if(this.collides(this.player, this.blockSprites[idx]) && !this.blockSprites[idx].hit && result == -1) {
                result = 0;
             }

             if(this.blockSprites[idx].step(this.speed)) {
                this.blockSprites[idx].deactivate();
             }
          }
       }

       for(idx = 0; idx < this.enemySprites.length; ++idx) {
          if(this.enemySprites[idx].isActive()) {
             if(this.collides(this.player, this.enemySprites[idx]) && result == -1) {
                result = 1;
             }

             if(this.enemySprites[idx].step(this.speed)) {
                this.enemySprites[idx].deactivate();
             }
          }
       }

       for(idx = 0; idx < this.itemSprites.length; ++idx) {
          if(this.itemSprites[idx].isActive()) {
             // Only the first pickup touched in a frame is collected, and none while the player is
             // dizzy.
             if(this.collides(this.player, this.itemSprites[idx]) && result == -1 && !this.player.dizzy) {
                result = 4;
                this.pendingEvent = this.itemSprites[idx].type;
                if(this.itemSprites[idx].type <= 6) {
                   if(this.itemSprites[idx].type == 6) {
                      // Checked before the branch below changes speed, so a type-6 event survives
                      // only if the world was fast when touched, or on level 40 or 55.
                      if(this.speed != 1.25F && this.level != 40 && this.level != 55) {
                         this.pendingEvent = -1;
                      }
                   }

                   if(this.itemSprites[idx].type == 5) {
                      // The interval drops from 16 to 8 frames, so a sequencer step still covers
                      // 10 pixels of scrolling.
                      this.speed = 1.25F;
                      this.sequencer.setInterval((int)(10.0F / this.speed));
                      this.itemSprites[idx].deactivate();
                   } else if(this.itemSprites[idx].type == 6) {
                      if(this.speed == 1.25F) {
                         this.setSlowSpeed();
                      }

                      this.itemSprites[idx].deactivate();
                   } else {
                      // Retyping to 16 keeps the sprite active but makes step() float it upward,
                      // and type 16 matches none of these branches, so later touches give no more
                      // jumps.
                      this.itemSprites[idx].type = 16;
                      this.player.jumpsLeft += 2;
                      // jumpsLeft grows by 2 per pickup and is capped at 20.
                      if(this.player.jumpsLeft > 19) {
                         this.player.jumpsLeft = 20;
                      }
                   }
                } else if(this.itemSprites[idx].type == 7) {
                   // A star adds its bit, the variant modulo 8; e.g. variant 12 adds bit 4.
                   this.starMask += this.itemSprites[idx].variant % 8;
                   // Types 18 here and 17 below mark the pickup as collected: step() floats types
                   // 16 and up, and the star bit cannot be added twice.
                   this.itemSprites[idx].type = 18;
                } else if(this.itemSprites[idx].type == 8) {
                   this.itemSprites[idx].type = 17;
                } else if(this.itemSprites[idx].type == 9 && !this.finished) {
                   this.finished = true;
                   this.itemSprites[idx].deactivate();
                }
             }

             if(this.itemSprites[idx].step(this.speed)) {
                this.itemSprites[idx].deactivate();
             }
          }
       }

       // Platforms, ground and misc are only moved here; standing on them is resolved by
       // findObstacle().
       for(idx = 0; idx < this.platformSprites.length; ++idx) {
          if(this.platformSprites[idx].isActive() && this.platformSprites[idx].step(this.speed)) {
             this.platformSprites[idx].deactivate();
          }
       }

       for(idx = 0; idx < this.groundSprites.length; ++idx) {
          if(this.groundSprites[idx].isActive() && this.groundSprites[idx].step(this.speed)) {
             this.groundSprites[idx].deactivate();
          }
       }

       for(idx = 0; idx < this.miscSprites.length; ++idx) {
          if(this.miscSprites[idx].isActive() && this.miscSprites[idx].step(this.speed)) {
             this.miscSprites[idx].deactivate();
          }
       }

       if(this.speed != 0.0F) {
          // advanced was raised by the previous frame's tick(), so spawns come one frame after the
          // interval ends; dispatching before the increment makes the first step 0.
          if(this.sequencer.advanced) {
             this.dispatch(this.tick, this.spawnX);
             ++this.tick;
          }

          this.sequencer.tick();
       }

       // Distance is in pixels; getDistance() truncates it.
       this.distance += this.speed;
       return result;
    }
    
    // advances the stage until the given step is reached
    final void advance(final int targetTick) {
        // Same motion and spawning as update() but with no collisions or pickups; tick only grows
        // while speed is nonzero, so speed must not be 0 or the loop never ends.
        while (this.tick < targetTick) {
            for (int i = 0; i < this.blockSprites.length; ++i) {
                if (this.blockSprites[i].isActive() && this.blockSprites[i].step(this.speed)) {
                    this.blockSprites[i].deactivate();
                }
            }
            for (int j = 0; j < this.enemySprites.length; ++j) {
                if (this.enemySprites[j].isActive() && this.enemySprites[j].step(this.speed)) {
                    this.enemySprites[j].deactivate();
                }
            }
            for (int k = 0; k < this.itemSprites.length; ++k) {
                if (this.itemSprites[k].isActive() && this.itemSprites[k].step(this.speed)) {
                    this.itemSprites[k].deactivate();
                }
            }
            for (int l = 0; l < this.platformSprites.length; ++l) {
                if (this.platformSprites[l].isActive() && this.platformSprites[l].step(this.speed)) {
                    this.platformSprites[l].deactivate();
                }
            }
            for (int groundIndex = 0; groundIndex < this.groundSprites.length; ++groundIndex) {
                if (this.groundSprites[groundIndex].isActive() && this.groundSprites[groundIndex].step(this.speed)) {
                    this.groundSprites[groundIndex].deactivate();
                }
            }
            for (int miscIndex = 0; miscIndex < this.miscSprites.length; ++miscIndex) {
                if (this.miscSprites[miscIndex].isActive() && this.miscSprites[miscIndex].step(this.speed)) {
                    this.miscSprites[miscIndex].deactivate();
                }
            }
            if (this.speed != 0.0f) {
                if (this.sequencer.advanced) {
                    this.dispatch(this.tick, this.spawnX);
                    ++this.tick;
                }
                this.sequencer.tick();
            }

            this.distance += this.speed;
        }
    }
    
    final void start(final int level, final StageData stageData) {
        this.level = level;
        this.stageData = stageData;
        // loadEntries returns the count, and reset() then rebuilds the opening scene from those
        // entries.
        this.entryCount = SaveManager.loadEntries(this.slots, level, this.context);
        this.reset();
    }
    
    final void configure(final boolean finished, final float speed, final int starMask, final int pendingEvent) {
        this.finished = finished;
        this.speed = speed;
        // With speed 0 the cast gives Integer.MAX_VALUE, but update() then skips the sequencer
        // anyway.
        this.sequencer.setInterval((int) (10.0f / this.speed));
        this.starMask = starMask;
        this.pendingEvent = pendingEvent;
    }

    final void setSlowSpeed() {
        this.speed = 0.625f;
        this.sequencer.setInterval((int) (10.0f / this.speed));
    }

    final boolean isFinished() {
        return this.finished;
    }
    
    final int getStarMask() {
        return this.starMask;
    }
    
    final int getDistance() {
        return (int) this.distance;
    }
    
    final int getSpeedMode() {
        // Any speed other than 0.625, including 1.25 and 0, reports 1.
        return (this.speed == 0.625f) ? 0 : 1;
    }

    public final int getPendingEvent() {
        return this.pendingEvent;
    }

    private static boolean collides(final Player player, final Sprite sprite)
    {
       // The 30-pixel player box is shrunk 7 pixels per side; a player at x 30 spans 37 to 53, so
       // a sprite at x 53 already touches, because the tests are inclusive.
       return sprite.isActive()?player.x + 30.0F - 7.0F >= sprite.x && player.x + 7.0F <= sprite.x + sprite.width && player.y + 30.0F - 7.0F >= sprite.y && player.y + 7.0F <= sprite.y + sprite.height:false;
    }
    
    private static boolean collidesWithin(final Player player, final Sprite sprite, final int margin) {
            // Only the horizontal edges shrink by margin; vertically the full 30-pixel box is
            // used.
            return player.x + 30.0f - margin >= sprite.x && player.x + margin <= sprite.x + sprite.width && player.y + 30.0f - 0.0f >= sprite.y && player.y + 0.0f <= sprite.y + sprite.height;
    }
    
    /**
     * Low bits hold the pool index; 256 marks a platform already landed on, 1024 a first landing
     * on a spring (type 2), 512 a block, and a bare index a ground piece.
     */
    final int findObstacle() // returns the obstacle index +flags
    {
    	int margin = 7;
       if(this.player.dizzy) {
          // Being dizzy widens the margin, making landings harder to register horizontally.
          margin = 15;
       }

       int idx;
       // Platforms are searched before blocks and blocks before ground, and the first match in
       // pool order wins; the flags only stay separable while pool indexes stay below 256.
       for(idx = 0; idx < this.platformSprites.length; ++idx) {
          // The feet must be less than 10 pixels into the top: with sprite.y 200, player.y 175
          // gives 195 and lands, while player.y 180 gives 200 and does not.
          if(this.platformSprites[idx].isActive() && collidesWithin(this.player, this.platformSprites[idx], margin) && this.player.y + 30.0F - 10.0F < this.platformSprites[idx].y) {
             if(this.platformSprites[idx].type != 2 || this.platformSprites[idx].hit || this.player.dizzy) {
                this.platformSprites[idx].hit = true;
                return idx|256;
             }

             // A spring's first landing returns 1024 and sets hit, so later landings return 256;
             // hit also stops the platform's own motion in Sprite.step().
             this.platformSprites[idx].hit = true;
             return idx|1024;
          }
       }

       for(idx = 0; idx < this.blockSprites.length; ++idx) {
          // Passable blocks, loaded with flag 1, are never landed on.
          if(this.blockSprites[idx].isActive() && !this.blockSprites[idx].hit && collidesWithin(this.player, this.blockSprites[idx], margin) && this.player.y + 30.0F - 10.0F < this.blockSprites[idx].y) {
             return idx|512;
          }
       }

       for(idx = 0; idx < this.groundSprites.length; ++idx) {
          if(this.groundSprites[idx].isActive() && collidesWithin(this.player, this.groundSprites[idx], margin) && this.player.y + 30.0F - 10.0F < this.groundSprites[idx].y) {
             return idx;
          }
       }

       return -1;
    }
    
    final void reset() {
        this.starMask = 0;
        this.finished = false;
        this.pendingEvent = -1;
        this.cursor = 0;
        this.distance = 0.0f;
        this.sequencer.reset();
        int placed = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.tick = 0;
        this.speed = 0.625f;
        // At 0.625 the interval is 16 frames, 10 pixels per step, the same as the fast speed's 8
        // frames at 1.25.
        this.sequencer.setInterval((int)(10.0f / this.speed));

        // runs the stage until the player can be placed on an object at the left edge
        while (placed == 0) {
        	
        	// Each pass is one frame with no collisions, and distance is not advanced, so it stays
        	// 0; the stage needs a ground entry that scrolls to x 0, or the loop never ends.
        	for (int i = 0; i < this.blockSprites.length; ++i) {
                if (this.blockSprites[i].isActive() && this.blockSprites[i].step(this.speed)) {
                    this.blockSprites[i].deactivate();
                }
            }
            for (int j = 0; j < this.enemySprites.length; ++j) {
                if (this.enemySprites[j].isActive() && this.enemySprites[j].step(this.speed)) {
                    this.enemySprites[j].deactivate();
                }
            }
            for (int k = 0; k < this.itemSprites.length; ++k) {
                if (this.itemSprites[k].isActive() && this.itemSprites[k].step(this.speed)) {
                    this.itemSprites[k].deactivate();
                }
            }
            for (int l = 0; l < this.platformSprites.length; ++l) {
                if (this.platformSprites[l].isActive() && this.platformSprites[l].step(this.speed)) {
                    this.platformSprites[l].deactivate();
                }
            }
            for (int groundIndex = 0; groundIndex < this.groundSprites.length; ++groundIndex) {
                if (this.groundSprites[groundIndex].isActive()) {
                    if (this.groundSprites[groundIndex].step(this.speed)) {
                        this.groundSprites[groundIndex].deactivate();
                    }
                    // Tested after the step; if several pieces qualify in one pass, the last in
                    // pool order sets the player, and the rest of the pass still runs.
                    if (this.groundSprites[groundIndex].x <= 0.0f) {
                        placed = 1;
                        // Places the player's 30-pixel-high box directly on top of the ground piece.
                        this.player.y = (int)this.groundSprites[groundIndex].y - 30;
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
            for (int miscIndex = 0; miscIndex < this.miscSprites.length; ++miscIndex) {
                if (this.miscSprites[miscIndex].isActive() && this.miscSprites[miscIndex].step(this.speed)) {
                    this.miscSprites[miscIndex].deactivate();
                }
            }
            // No speed check is needed because speed was just set to 0.625.
            if (this.sequencer.advanced) {
                this.dispatch(this.tick, this.spawnX);
                ++this.tick;
            }
            this.sequencer.tick();
        }
    }
    /**
     * Counts the sequencer steps dispatched so far, the same scale advance() takes.
     */
    public final int getTick() {
        return this.tick;
    }
    
    public final float getSpeed() {
        return this.speed;
    }

}
