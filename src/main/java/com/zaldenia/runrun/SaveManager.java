package com.zaldenia.runrun;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads the stage table, the backdrops and the stage layouts from res/raw, and keeps progress in
 * a file in the directory that the host sets before it builds GameView. Every file is lines of
 * whitespace-separated ints.
 */
public final class SaveManager {
    /**
     * The host sets this before GameView is built, and tests set it to keep saves apart.
     */
    static File directory;
    private static final String SAVE_NAME = "progress.txt";

    /**
     * Fills list with the saved table and its two trailing entries, the first of which holds
     * lives, score and candy. Returns -1, leaving list alone, when nothing was saved yet.
     */
    static int findSave(final ArrayList list) {
        final File file = new File(directory, SAVE_NAME);
        if (!file.exists()) {
            return -1;
        }
        try {
            // The list is cleared only once the file exists, so a missing save leaves the caller's
            // fresh table in place.
            list.clear();
            for (int[] line : readLines(new FileInputStream(file))) {
                // Every line becomes a StageData, including the two trailing rows.
                list.add(new StageData(line));
            }
            // This is the stage rows plus the two trailing rows, e.g. 74 + 2 = 76.
            return list.size();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Replaces the contents of list with the fresh stage table, every stage locked.
    static void loadStages(final ArrayList list, final Context context) {
        list.clear();
        for (int[] line : readRaw(context, R.raw.stages)) {
            list.add(new StageData(line));
        }
    }

    /**
     * Overwrites the file with every row of list, then lives, score and candy, then a row of
     * zeros; findSave reads both trailing rows back.
     */
    static void saveStages(final ArrayList list, final int lives, final int score, final int candy) {
        try (Writer out = new FileWriter(new File(directory, SAVE_NAME))) {
            for (Object stage : list) {
                writeLine(out, ((StageData) stage).values);
            }
            // Padded to six ints, like a stage row.
            writeLine(out, new int[] {lives, score, candy, 0, 0, 0});
            writeLine(out, new int[6]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Adds the palette entry and the pieces of one world's backdrop; each line starts with its world.
    static void loadBackdrop(final ArrayList list, final int world, final Context context) {
        for (int[] line : readRaw(context, R.raw.backdrops)) {
            if (line[0] == world) {
                // copyOfRange(line, 1, 7) keeps columns 1 to 6 and pads a shorter line with zeros.
                list.add(new IntSnapshot(Arrays.copyOfRange(line, 1, 7)));
            }
        }
    }

    // Copies the stage's entries, each line starting with its stage, and returns how many there are.
    static int loadEntries(final StageEntry[] slots, final int level, final Context context) {
        int count = 0;
        for (int[] line : readRaw(context, R.raw.layouts)) {
            if (line[0] == level) {
                // slots must hold a non-null entry for each of the stage's lines, and each line
                // needs six ints or arraycopy throws.
                System.arraycopy(line, 1, slots[count].data, 0, 5);
                count++;
            }
        }
        return count;
    }

    private static void writeLine(final Writer out, final int[] values) throws IOException {
        for (int value : values) {
            // Each value is followed by a space, so lines end in a space; readLines trims it.
            out.write(value + " ");
        }
        out.write("\n");
    }

    private static ArrayList<int[]> readRaw(final Context context, final int id) {
        try {
            // readLines closes the resource stream when it is done.
            return readLines(context.getResources().openRawResource(id));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static ArrayList<int[]> readLines(final InputStream stream) throws IOException {
        final ArrayList<int[]> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming first keeps leading whitespace from yielding an empty first token; a
                // blank line gives one empty token and is skipped.
                final String[] parts = line.trim().split("\\s+");
                if (parts[0].isEmpty()) {
                    continue;
                }
                final int[] values = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    // A token that is not an int throws NumberFormatException, which is not caught
                    // here.
                    values[i] = Integer.parseInt(parts[i]);
                }
                lines.add(values);
            }
        }
        return lines;
    }
}
