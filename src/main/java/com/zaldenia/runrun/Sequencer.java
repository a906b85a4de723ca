/*
 * Counts frames and, once every interval ticks, moves through an int pattern, raising advanced
 * only on the tick where the index moves or wraps; callers read advanced between ticks. A positive
 * entry n holds its index for n extra intervals, -1 jumps back to index 0, and any other value
 * moves on one. cycles counts wraps, and a positive repeatLimit stops the sequencer once cycles
 * reaches it.
 */
package com.zaldenia.runrun;

// The Sequencer rings advances for index of a pattern at regular intervals 

public final class Sequencer
{
   int size;
   private int interval;
   int index;
   private int tickCount;
   private int repeatCount;
   int repeatLimit;
   int cycles;
   boolean advanced;
   boolean running;
   int[] pattern;

   public Sequencer(final int size, final int interval) {
      this.size = 0;
      this.interval = 0;
      this.index = 0;
      this.tickCount = 0;
      this.repeatCount = 0;
      this.repeatLimit = -1;
      this.cycles = 0;
      this.advanced = false;
      this.interval = interval;
      this.size = size;
      this.running = true;
      this.pattern = new int[size];
      // A limit of 0 never stops the sequencer.
      this.repeatLimit = 0;
      this.cycles = 0;
   }

   public Sequencer(final int size, final int interval, final int repeatLimit)
   {
      this.size = 0;
      this.interval = 0;
      this.index = 0;
      this.tickCount = 0;
      this.repeatCount = 0;
      this.repeatLimit = -1;
      this.cycles = 0;
      this.advanced = false;
      this.interval = interval;
      this.size = size;
      this.running = true;
      this.pattern = new int[size];
      this.repeatLimit = repeatLimit;
      this.cycles = 0;
   }

   final void tick()
   {
      if(this.running) {
         ++this.tickCount;
      }
      
      if(this.tickCount == this.interval && this.running) {
         this.tickCount = 0;
         // With pattern {2, 0} and interval 4, ticks 4 and 8 only count repeats, and tick 12 moves
         // to index 1 with advanced set, so index 0 lasts three intervals.
         if(this.pattern[this.index] > 0 && this.repeatCount < this.pattern[this.index]) {
            ++this.repeatCount;
            this.advanced = false;
         } else if(this.pattern[this.index] == -1) {
            this.index = 0;
            ++this.cycles;
            this.advanced = true;
         } else {
            this.repeatCount = 0;
            ++this.index;
            this.advanced = true;
         }

         if(this.index >= this.size) {
            ++this.cycles;
            this.index = 0;
         }

         if(this.repeatLimit > 0 && this.cycles >= this.repeatLimit) {
            this.running = false;
         }
      } else {
         this.advanced = false;
      }

   }

   final void setInterval(final int interval)
   {
	   // Values of 0 or below become 1, and the count restarts so the new interval runs in full.
	   this.interval = interval > 0 ? interval : 1;
       this.tickCount = 0;
   }

   final void reset()
   {
       // repeatCount and running are left as they are, so a stopped sequencer stays stopped.
       this.index = 0;
       this.tickCount = 0;
       this.cycles = 0;
       this.advanced = false;
   }

   final void setSize(final int size)
   {
       this.size = size;
       this.pattern = new int[this.size];
       this.reset();
   }

   final int getIndex()
   {
       return this.index;
   }
}
