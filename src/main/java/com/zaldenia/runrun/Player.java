/*
 * Holds the runner's position and motion state, whose fields GameWorld reads and writes directly.
 * startJump turns the current vertical speed into a jump timer, respawn puts the 30-pixel-tall box
 * on a surface, and die switches to state 4.
 */
package com.zaldenia.runrun;

public final class Player {

   float deltaY = 0.0f;
   byte state = 0;
   int screenLimit = 0;
   int jumpsLeft = 0;
   boolean dizzy = false;
   int fallState = 0;
   int jumpCount = 0;
   float jumpTime = 0.0f;
   float x = 0.0f; // x coordinate
   float y = 0.0f; // y coordinate

   public Player(int screenLimit)
   {
	   this.screenLimit = screenLimit;
   }
   /**
    * jumpTime is derived from the current vertical speed, e.g. deltaY 2 gives 72.
    */
   public final void startJump()
   {
       this.jumpTime = (int) (this.deltaY * 0.75D * 48.0D);
       this.state = 1;
       this.jumpCount = 0;
   }

   public final void respawn(int x, int y)
   {
       // The 30 subtracted makes y the surface top, so the box stands on it.
       this.y = (y - 30);
       this.x = x;
       this.jumpTime = 0.0f;
       this.deltaY = 0.0f;
       this.state = 0;
       this.dizzy = false;
       this.jumpsLeft = 10;
       this.fallState = 0;
   }
   public final void die()
   {
       this.state = 4;
       this.jumpTime = 0.0f;
   }
}
