/*
 * A pooled world object. load() turns one stage entry into a position, a size and a motion mode
 * equal to the entry's category. step() moves the object each frame and returns true once it has
 * scrolled past the left edge, so the owner can deactivate it. Positions are in pixels on a
 * 10-pixel unit, with rows counted upward from groundY, so row 3 sits 30 pixels above it. active
 * marks the pool slot as taken; load() sets it at the end and deactivate() clears it.
 */
package com.zaldenia.runrun;

import java.util.Random;

// Sprites are used for running world objects
// such as blocks, enemies, ground, platforms, items and scenery
public final class Sprite {
    /**
     * Shared by all sprites for enemy offsets, climb delays, random pickup types and spring
     * shapes.
     */
    private static Random RM;
    int width;
    int height;
    /**
     * Holds data[0] of the last entry loaded (0 block, 1 enemy, 2 ground, 3 platform, 4 pickup, 5
     * misc) and picks the branch in step().
     */
    private byte mode;
    /**
     * Extra leftward pixels per frame for most modes; for platforms and enemy type 5 it is the
     * swing speed instead.
     */
    private float step;
    /**
     * Swing span in pixels for platforms and enemy type 5; for enemy type 6 the frame delay
     * between climbs.
     */
    private float range;
    /**
     * Swing position or bob direction, depending on mode; counter is the current swing velocity or
     * a frame count.
     */
    private float phase;
    private float counter;
    private int unit;
    private int groundY;
    private boolean active;
    /**
     * On blocks, flag 1 sets it and makes the block passable; on platforms, a landing sets it,
     * which stops their own motion.
     */
    boolean hit;
    float x;
    float y;
    int type;
    /**
     * A pickup's data[4]; GameWorld reads variant % 8 as a star bit.
     */
    int variant;
    private int choice;

    static {
        Sprite.RM = new Random();
    }

    public Sprite(final int groundY) {
        this.mode = 0;
        this.step = 0.0f;
        this.range = 0.0f;
        this.phase = 0.0f;
        this.counter = 0.0f;
        this.unit = 0;
        this.groundY = 0;
        this.active = true;
        this.hit = false;
        this.x = 0.0f;
        this.y = 0.0f;
        this.type = 0;
        this.variant = 0;
        this.choice = 0;
        this.groundY = groundY;
        this.unit = 10;
        this.active = false;
    }
    
    /**
     * Places enemies: offset shifts x by whole units, and each type then adds its own start shift,
     * size and motion.
     */
    private void setup(final int x, final int row, final int type, final int offset) {
        this.y = this.groundY - this.unit * row;
        this.x = x + this.unit * offset;
        this.counter = 0.0f;
        this.phase = 0.0f;

        switch (type) {
            // Starts 210 pixels right and 210 up; step() adds 0.5 down and 0.5 left per frame, so
            // it descends diagonally.
            case 0: {
                this.x += this.unit * 21;
                this.step = 0.5f;
                this.y -= this.unit * 21;
                this.width = this.unit * 3;
                this.height = this.unit * 2;
                break; 
            }
            case 1: {
                this.step = 0.0f;
                this.width = this.unit * 2;
                this.height = this.unit * 2; 
                break;
            }
            // Starts 430 pixels further right and moves 1 extra pixel left per frame.
            case 2: {
                this.x += this.unit * 43;
                this.step = 1.0f;
                this.width = this.unit * 3;
                this.height = this.unit * 2;
                break;
            }
            // Rises 0.5 pixels a frame for 40 frames, then falls for 40, a 20-pixel bob.
            case 3: {
                this.x += this.unit * 22;
                this.step = 0.5f;
                this.width = this.unit * 3;
                this.height = this.unit * 2;
                break; 
            }
            // Starts 440 pixels below its row and rises 1 pixel per frame in step().
            case 4: {
                this.y += this.unit * 44;
                this.step = 0.0f;
                this.width = this.unit * 2;
                this.height = this.unit * 2;
                break;
            }
            case 5: { // moves back and forth horizontally within the range
                this.step = 0.5f;
                this.x = x;
                // x ignores the offset, which becomes the swing width instead: offset 3 swings 30
                // pixels.
                this.range = this.unit * offset;
                this.counter = 2.0f;
                this.width = this.unit * 4;
                this.height = this.unit * 2;
                break; 
            }
            case 6: { 
                this.step = 0.0f;
                // A delay of 0, 2, 4 or 6 frames between 1-pixel climbs once it nears the left
                // side.
                this.range = Sprite.RM.nextInt(4) * 2;
                this.counter = 0.0f;
                this.width = this.unit * 3;
                this.height = this.unit * 2;
                break;
            }
        }
        this.type = type;
        this.mode = 1;
    }
    
    /**
     * Sets up a 30-by-10 platform whose range is given in units; hit is cleared so a reused slot
     * moves again.
     */
    private void setupMoving(final int x, final int row, final int type, final int range) {
        this.width = this.unit * 3;
        this.height = this.unit;
        this.y = this.groundY - this.unit * row;
        this.step = 0.5f;
        this.range = this.unit * range;
        this.phase = 0.0f;
        this.counter = 2.0f;

        switch (type) { // 0 moves horizontally, 1 moves vertically, 2 does not move by itself
            case 0:
            case 1:
            case 2: {
                this.type = type;
                break;
            }
            default: {
                this.type = 0;
                break;
            }
        }
        this.hit = false;
        this.x = x;
        this.mode = 3;
        // For type 2 range only picks the shape: 0 gives a 20-by-20 box, anything else keeps 30 by
        // 10.
        if (this.type == 2 && range == 0) {
            this.active = false;
            this.width = this.height = this.unit * 2;
        }
    }

    /**
     * offsetY raises the row for categories 0, 1, 3 and 4; ground and misc use data[2] unchanged.
     */
    public final void load(final int[] data, final int x, final int offsetY) {
        switch (data[0]) {
            case 0: { // block
                final int row = data[2] + offsetY;
                final int type = data[3];
                final int flag = data[4];
                this.step = 0.0f;
                this.type = type;
                switch (type) {
                    case 0: { // huge block
                        this.width = this.unit * 3;
                        this.height = this.unit * 3;
                        break;
                    }
                    case 1: { // tiny block
                        this.width = this.unit;
                        this.height = this.unit;
                        break;
                    }
                    case 2: { // slim long block
                        this.width = this.unit * 3;
                        this.height = this.unit * 1;
                        break;
                    }
                    case 3: { // slim high block
                        this.width = this.unit * 1;
                        this.height = this.unit * 3;
                        break;
                    }
                    case 4:
                    case 5:
                    case 6: { 
                        this.width = this.unit * 2;
                        this.height = this.unit * 2;
                        break;
                    }
                }
                if (flag == 1) {
                    this.hit = true;
                }
                else {
                    this.hit = false;
                }
                // Row 2 puts the top 20 pixels above groundY.
                this.y = this.groundY - row * this.unit;
                this.x = x;
                this.mode = 0;
                break;
            }
            case 1: { // enemies
                // A random offset of 0 to data[4]-1 units; with 0 or less it stays 0.
                if (data[4] > 0) {
                    this.choice = Sprite.RM.nextInt(data[4]);
                }
                else {
                    this.choice = 0;
                }
                // Type 5 takes data[4] as its swing width rather than the random offset.
                if (data[3] == 5) {
                    this.setup(x, data[2] + offsetY, data[3], data[4]);
                    break;
                }
                this.setup(x, data[2] + offsetY, data[3], this.choice);
                break;
            }
            case 2: { 
                final int row = data[2];
                final int type = data[3];
                final int length = data[4];
                this.step = 0.0f;
                // Length counts pairs of units: data[4] 5 gives 100 pixels.
                this.width = length * 2 * this.unit;
                this.height = this.unit * 2;
                this.y = this.groundY - row * this.unit;
                this.x = x;
                this.type = type;
                this.mode = 2;
                break;
            }
            case 3: { 
                if (data[3] == 2) {
                    // Nonzero data[4] picks either spring shape at random; zero always gives the
                    // 30-by-10 shape.
                    if (data[4] != 0) {
                        this.setupMoving(x, data[2] + offsetY, data[3], Sprite.RM.nextInt(2));
                        break;
                    }
                    this.setupMoving(x, data[2] + offsetY, data[3], 1);
                    break;
                }
                else {
                    this.setupMoving(x, data[2] + offsetY, data[3], data[4]);
                    break;
                }
            }
            case 4: { // pickups
                final int row = data[2] + offsetY;
                int type = data[3];
                final int variant = data[4];
                this.y = this.groundY - row * this.unit;
                this.step = 0.0f;
                this.counter = 0.0f;
                // Variant 1 replaces any type below 6 with a random one from 0 to 5, which can be
                // the speed-up.
                if (variant == 1 && type < 6) {
                    type = Sprite.RM.nextInt(6);
                }
                if (type == 9 || type == 6) {
                    this.width = this.unit * 1;
                    this.height = this.unit * 3;
                }
                else {
                    this.width = this.unit * 1;
                    this.height = this.unit * 1;
                }
                this.variant = variant;
                this.x = x;
                this.type = type;
                this.mode = 4;
                break;
            }
            case 5: { 
                final int row = data[2];
                final int type = data[3];
                this.y = this.groundY - row * this.unit;
                this.step = 0.0f;
                this.counter = 0.0f;
                this.phase = 0.0f;
                switch (type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        this.width = this.unit * 4;
                        this.height = this.unit * 4;
                        break;
                    }
                    case 5:
                    case 6: {
                        this.width = this.unit * 4;
                        this.height = this.unit * 2;
                        break;
                    }
                    case 7:
                    case 8:
                    case 9: { 
                        this.width = this.unit * 2;
                        this.height = this.unit * 3;
                        break;
                    }
                    case 10:
                    case 11:
                    case 12:
                    case 14:
                    case 15: {
                        this.width = this.unit * 3;
                        this.height = this.unit * 3;
                        break;
                    }
                    case 13: {
                        this.width = this.unit * 2;
                        this.height = this.unit * 2;
                        break;
                    }
                }
                this.type = type;
                this.x = x;
                this.mode = 5;
                break;
            }
        }
        this.active = true;
    }

    public final boolean isActive() {
        return this.active;
    }

    // moves the sprite by the given speed, returns true once it has left the screen
    final boolean step(final float speed) {
        // Every sprite scrolls left by the world speed, then modes other than 3 and enemy type 5
        // also subtract their own step below.
        this.x -= speed;
        if (this.mode == 3) { // moving objects
            // A platform stops swinging once landed on and then only scrolls.
            if (this.type == 0 && !this.hit) { // moves back and forth horizontally
                if (this.phase <= 0.0f) {
                    this.counter = this.step;
                }
                else if (this.phase >= this.range) {
                    this.counter = -this.step;
                }
                this.phase += this.counter;
                this.x += this.counter;
                // range is added so the platform counts as gone only after its whole swing span is
                // past the edge.
                if (this.x + this.width + this.range < 0.0f) {
                    return true;
                }
            }
            else if (this.type == 1 && !this.hit) { // moves up and down
                if (this.phase <= 0.0f) {
                    this.counter = this.step;
                }
                else if (this.phase >= this.range) {
                    this.counter = -this.step;
                }
                this.phase += this.counter;
                // Subtracting makes a positive phase move the platform up.
                this.y -= this.counter;
                if (this.x + this.width < 0.0f) {
                    return true;
                }
            }
            else if (this.x + this.width < 0.0f) {
                return true;
            }
        }
        else if (this.mode == 4) { // pickups
            // Collected pickups float up 1 pixel per frame.
            if (this.type >= 16) {
                --this.y;
            }
            else if (this.type != 9 && this.type != 6) {
                // Rising, counts 9 to 27 lift 0.5 each, 3.5 pixels; falling, counts 21 down to 3
                // lower it back the same 3.5, one bob per 60 frames.
                if (this.phase == 0.0f) {
                    if (this.counter % 3.0f == 0.0f && this.counter > 6.0f) {
                        this.y -= 0.5f;
                    }
                    ++this.counter;
                    if (this.counter >= 30.0f) {
                        this.phase = 1.0f;
                    }
                }
                else {
                    if (this.counter % 3.0f == 0.0f && this.counter < 24.0f) {
                        this.y += 0.5f;
                    }
                    --this.counter;
                    if (this.counter <= 0.0f) {
                        this.phase = 0.0f;
                    }
                }
            }
        }
        else if (this.mode == 1) { // enemies
            // Falls at its step, 0.5 pixels per frame.
            if (this.type == 0) {
                this.y += this.step;
            }
            else if (this.type == 3) {
                if (this.phase == 0.0f) {
                    this.y -= this.step;
                    ++this.counter;
                    if (this.counter >= 40.0f) {
                        this.phase = 1.0f;
                    }
                }
                else {
                    this.y += this.step;
                    --this.counter;
                    if (this.counter <= 0.0f) {
                        this.phase = 0.0f;
                    }
                }
            }
            else if (this.type == 4) {
                --this.y; // move up
            }
            else if (this.type == 5) { // horizontally moving object
                if (this.phase <= 0.0f) {
                    this.counter = this.step;
                }
                else if (this.phase >= this.range) {
                    this.counter = -this.step;
                }
                this.phase += this.counter;
                this.x += this.counter;
                if (this.x + this.width + this.range < 0.0f) {
                    return true;
                }
            }
            else if (this.type == 6) {
                // Below x 240 the step becomes 1, so the shared tail also moves it 1 extra pixel
                // left each frame, and it climbs 1 pixel whenever counter reaches range.
                if ((int)this.x < this.unit * 24) {
                    this.step = 1.0f;
                    if (this.counter >= this.range) {
                        this.y -= this.step;
                        this.counter = 0.0f;
                    }
                    ++this.counter;
                }
            }
        }
        else if (this.mode == 5 && this.type == 13) {
			// Same 60-frame, 3.5-pixel bob as the pickups.
			if (this.phase == 0.0f) {
				if (this.counter % 3.0f == 0.0f && this.counter > 6.0f) {
					this.y -= 0.5f;
				}
				++this.counter;
				if (this.counter >= 30.0f) {
					this.phase = 1.0f;
				}
			} else {
				if (this.counter % 3.0f == 0.0f && this.counter < 24.0f) {
					this.y += 0.5f;
				}
				--this.counter;
				if (this.counter <= 0.0f) {
					this.phase = 0.0f;
				}
			}
		}
        if (!(this.mode == 1 && this.type == 5) && this.mode != 3) {
            this.x -= this.step;
            // Off-screen only once the right edge is past x 0.
            if (this.x + this.width < 0.0f) {
                return true;
            }
        }
        return false;
    }
    
    public final void deactivate() {
        this.active = false;
    }
    
    public final float getStep() {
        return this.step;
    }
    
    public final float getCounter() {
        return this.counter;
    }
}
