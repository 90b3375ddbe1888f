/*
 * Holds the user's settings and some in-memory debug switches as public fields. save writes a
 * fixed subset, five booleans then four ints, to record 0 through SaveIterator, and load reads
 * them back in the same order. Fields outside that subset keep their in-memory values and are lost
 * between runs. The constructor applies resetDefaults, and a successful load then overwrites the
 * saved fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final public class Preferences implements GameContext 
{
    public boolean soundEnabled;
    
    public boolean musicEnabled;
    
    public boolean vibrationEnabled;
    
    public boolean hintsEnabled;
    
    public int season;
    
    /**
     * -1 until a value is stored; it is part of the saved record.
     */
    public int lastPlanet = -1;
    
    public boolean allUnlocked;
    
    public int starsUnlocked;
    
    public int galaxyUnlocked;
    
    public boolean tutorialDone;
    
    public boolean debugFlag;
    
    public int progress;

    public int language;

    /**
     * Defaults to true and is not in the saved record.
     */
    public boolean showGhost = true;

    // debug switches, never saved; 0/false is normal play
    public boolean lockPause;

    public boolean slowResults;

    public boolean endlessUnlocked;

    public boolean finishNow;

    public int practiceLevel;

    public int stageOverride;

    public int themeOverride;

    public int pending;

    /**
     * Written as the first byte of the record and restored by load.
     */
    private boolean saved = false;  

    public Preferences() 
    {
        this.resetDefaults();
    }

    /**
     * Sets only these four fields; soundEnabled, season and the rest keep their Java defaults.
     */
    public final void resetDefaults() 
    {
        this.vibrationEnabled = true;
        this.hintsEnabled = true;
        this.musicEnabled = false;
        this.progress = 0;
    }

    /**
     * The layout is 5 booleans at 1 byte each plus 4 ints at 4 bytes each, 21 bytes in all; load
     * depends on this exact order.
     */
    public final boolean save() 
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        // Set before writing, so it is true even when the write then fails.
        this.saved = true;

        try 
        {
            dos.writeBoolean(this.saved);
            dos.writeBoolean(this.soundEnabled);
            dos.writeBoolean(this.musicEnabled);
            dos.writeBoolean(this.vibrationEnabled);
            dos.writeBoolean(this.hintsEnabled);
            
            dos.writeInt(this.season);

            dos.writeInt(this.progress);

            dos.writeInt(this.lastPlanet);

            dos.writeInt(this.language);

            // Replaces record 0 with the whole buffer; any exception prints a trace and returns
            // false.
            SaveIterator.writeRecord(0, bos.toByteArray());
        } 
        
        catch (Exception ex) 
        {
            System.out.println("Error in Prefs.save()");
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns false when no record exists, leaving every field as it was.
     */
    public final boolean load() 
    {
        byte[] preferencesRecord = SaveIterator.readRecord(0);

        if (preferencesRecord == null) 
        {
            return false;
        }

        ByteArrayInputStream bis = new ByteArrayInputStream( preferencesRecord );
        DataInputStream dis = new DataInputStream(bis);

        try 
        {
            // A record shorter than 21 bytes throws EOFException partway, so fields read before it
            // keep their new values and false is returned.
            this.saved = dis.readBoolean();
            this.soundEnabled = dis.readBoolean();
            this.musicEnabled = dis.readBoolean();
            this.vibrationEnabled = dis.readBoolean();
            this.hintsEnabled = dis.readBoolean();
            this.season = dis.readInt();
            this.progress = dis.readInt();
            this.lastPlanet = dis.readInt();
            this.language = dis.readInt();
        } 
        
        catch (IOException ex) 
        {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Flips the flag in memory only; nothing is written until some later save.
     */
    public final void toggleSound() 
    {
        this.soundEnabled = !this.soundEnabled;
    }

    public final void toggleMusic() 
    {
        this.musicEnabled = !this.musicEnabled;
        // Music and vibration changes are saved as soon as they flip.
        this.save();
    }

    public final void toggleVibration() 
    {
        this.vibrationEnabled = !this.vibrationEnabled;
        this.save();
    }
}
