package com.zaldenia.runrun;

public final class Player {

   float velocityY = 0.0f;
   byte state = 0;
   int health = 0;
   int timer = 0;
   boolean invincible = false;
   int frames = 0;
   int jumpCount = 0;
   float height = 0.0f;
   float x = 0.0f; // x coordinate
   float y = 0.0f; // y coordinate

   public Player(int health)
   {
	   this.health = health;
   }
   /**
    * Height is derived from the current vertical velocity, e.g. velocityY 2 gives 72.
    */
   public final void startJump()
   {
       this.height = (int) (this.velocityY * 0.75D * 48.0D);
       this.state = 1;
       this.jumpCount = 0;
   }

   public final void respawn(int x, int y)
   {
       // Y is the standing surface; subtracting 30 puts the player's top there.
       this.y = (y - 30);
       this.x = x;
       this.height = 0.0f;
       this.velocityY = 0.0f;
       this.state = 0;
       this.invincible = false;
       this.timer = 10;
       this.frames = 0;
   }
   public final void die()
   {
       this.state = 4;
       this.height = 0.0f;
   }
}
