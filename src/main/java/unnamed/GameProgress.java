/*
 * Holds a player's progress: lives, stage, level, rank, items, stage unlocks, visited flags, best
 * times and coins. It can reset all of this to starting values. save writes every field, in a
 * fixed order, to storage record 1 through SaveIterator, and load reads them back in the same
 * order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameProgress implements GameContext {

    public int[] itemCounts;
    public boolean[][] visited;
    public int lives;
    public int stage;
    public int level;
    public int rank;
    public boolean hasKey;
    public boolean finished;
    public int coins;
    public int[] unlocked;
    public boolean[] solved;
    public int[] bestTimes;

    /**
     * The arrays are allocated before reset is called, because reset writes into every slot of
     * them.
     */
    public GameProgress() {
        hasKey = false;
        itemCounts = new int[19];
        visited = new boolean[60][];
        for (int i = 0; i < 60; i++) visited[i] = new boolean[4];

        unlocked = new int[6];
        solved = new boolean[6];
        bestTimes = new int[16];
        reset();
    }

    public final void reset() {
        lives = 200;
        stage = 0;
        level = 1;
        rank = 0;
        coins = 0;
        hasKey = false;
        finished = false;
        for (int i = 0; i < 19; i++) itemCounts[i] = 0;
        for (int s = 0; s < 6; s++) {
            // a stage starts unlocked when its required level is the next one
            unlocked[s] = (Levels.powerups[s][1][0] == rank + 1) ? 1 : 0;
            solved[s] = false;
        }
        for (int i = 0; i < 60; i++) for (int j = 0; j < 4; j++) visited[i][j] = false;
        for (int i = 0; i < 16; i++) bestTimes[i] = 0;
    }

    /**
     * Each save is 432 bytes: 4 ints (16), 2 booleans (2), 19 item ints (76), 6 pairs of int plus
     * boolean (30), 240 visited booleans and 16 time ints (64), then coins (4). Any change here
     * must be mirrored in load.
     */
    public final boolean save() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(lives);
            dos.writeInt(stage);
            dos.writeInt(level);
            dos.writeInt(rank);
            dos.writeBoolean(hasKey);
            dos.writeBoolean(finished);
            for (int i = 0; i < 19; i++) dos.writeInt(itemCounts[i]);
            for (int i = 0; i < 6; i++) {
                dos.writeInt(unlocked[i]);
                dos.writeBoolean(solved[i]);
            }
            for (int i = 0; i < 60; i++)
                for (int j = 0; j < 4; j++) dos.writeBoolean(visited[i][j]);
            for (int i = 0; i < 16; i++) dos.writeInt(bestTimes[i]);
            dos.writeInt(coins);

            // Record 1 is the same slot that load reads.
            SaveIterator.writeRecord(1, bos.toByteArray());
            return true;
        } catch (Exception e) {
            // Any exception, not only an IOException, ends up here and makes save return false.
            System.out.println("Error saving GameProgress");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false and leaves every field untouched when record 1 is absent. If the data runs
     * short, the fields read before the failure keep their new values.
     */
    public final boolean load() {
        byte[] data = SaveIterator.readRecord(1);
        if (data == null) return false;

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        try {
            lives = dis.readInt();
            stage = dis.readInt();
            level = dis.readInt();
            rank = dis.readInt();
            hasKey = dis.readBoolean();
            finished = dis.readBoolean();
            for (int i = 0; i < 19; i++) itemCounts[i] = dis.readInt();
            for (int i = 0; i < 6; i++) {
                unlocked[i] = dis.readInt();
                solved[i] = dis.readBoolean();
            }
            for (int i = 0; i < 60; i++) for (int j = 0; j < 4; j++) visited[i][j] = dis.readBoolean();
            for (int i = 0; i < 16; i++) bestTimes[i] = dis.readInt();
            coins = dis.readInt();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
