/*
 * Checks Sequencer stepping by calling tick() directly and reading its public index and advanced
 * fields after each call.
 */
package com.zaldenia.runrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SequencerTest {
    @Test
    public void aRepeatedEntryHoldsItsIndexAndAnAdvanceLastsOneTick() {
        Sequencer sequencer = new Sequencer(2, 1);
        sequencer.pattern[1] = 1;
        sequencer.tick();
        assertTrue(sequencer.advanced);
        assertEquals(1, sequencer.index);
        // With pattern[1] set to 1, this second tick leaves index at 1 and clears advanced, so the
        // flag is only set on a tick that moves the index.
        sequencer.tick();
        assertFalse(sequencer.advanced);
        assertEquals(1, sequencer.index);
        sequencer.tick();
        assertTrue(sequencer.advanced);
        assertEquals(0, sequencer.index);
    }
}
