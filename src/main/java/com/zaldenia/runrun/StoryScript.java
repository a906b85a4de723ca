package com.zaldenia.runrun;

/**
 * Hint pages shown before a stage and story dialogue shown after one is cleared. hintLines[i]
 * belongs to stage hintStageIndexes[i], dialogueLines[i] to stage textStageIndexes[i]. ';' breaks
 * a line, and each page ends with an undrawn marker: for hints 't' gives an orange panel and any
 * other a blue one; for dialogue 'n' is the narrator, 'h' the player, and 'o', 'p' and 'v' the
 * scenery characters 13, 14 and 12.
 */
public final class StoryScript {
    /**
     * This runs parallel to hintLines: entry i is the stage that gets hintLines[i].
     */
    static final int[] hintStageIndexes = {1, 3, 7, 8};

    /**
     * The last character of every page is its marker and is not drawn, so every page needs one;
     * leading ';' give empty lines above the text.
     */
    static final String[][] hintLines = {
            {
                    "WELCOME, LITTLE RUNNER!;YOU RUN ON YOUR OWN.;REACH THE END OF EACH STAGE.t",
                    "TAP THE SCREEN TO JUMP.t",
                    "TAP AGAIN IN THE AIR;FOR A DOUBLE JUMP.;LET GO EARLY FOR A SHORT JUMP.n",
                    "EACH JUMP USES ONE DOT.;CANDY GIVES JUMPS BACK, AND;100 CANDIES GIVE AN EXTRA LIFE!n",
                    "GRAB THE STARS: THEY OPEN;NEW STAGES ON THE MAP.t"
            },
            {
                    "WATCH OUT FOR MONSTERS!;ONE TOUCH MAKES YOU DIZZY;AND YOU LOSE A LIFE.t",
                    "BLOCKS STOP YOU FROM THE SIDE,;BUT YOU CAN STAND ON THEM.n"
            },
            {
                    ";WHEELS MAKE YOU RUN TWICE AS FAST!t"
            },
            {
                    ";;;A DRINK SLOWS YOU DOWN AGAIN.t"
            }
    };

    /**
     * This runs parallel to dialogueLines: stages 4, 20 and 70 each get one block.
     */
    static final int[] textStageIndexes = {4, 20, 70};

    /**
     * Every page ends in its speaker's marker, so the last visible letter is the one before it.
     */
    static final String[][] dialogueLines = {
            {
                    "A LITTLE FAIRY FLOATS BY.n",
                    "HELLO, RUNNER! WHERE ARE;YOU GOING IN SUCH A HURRY?o",
                    "I LOST MY GLASSES!;HAVE YOU SEEN THEM?h",
                    "THE WIZARD MAY KNOW. HE LIVES;FAR AWAY, PAST THE CROWS.o"
            },
            {
                    "AN OLD FRIEND WAITS AT THE END.n",
                    "YOU RUN FAST TODAY!p",
                    "I AM LOOKING FOR THE WIZARD.h",
                    "KEEP GOING. HIS TOWER IS;BEYOND THE RED HILLS.p"
            },
            {
                    "AT LAST, THE WIZARD'S TOWER.n",
                    "I KNOW WHAT YOU SEEK.v",
                    "MY GLASSES! PLEASE,;CAN I HAVE THEM BACK?h",
                    "THEY WERE ON YOUR HEAD;ALL ALONG, SILLY!v",
                    "HOORAY! NOW I CAN SEE;WHERE I AM RUNNING!h"
            }
    };
}
