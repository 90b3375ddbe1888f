/*
 * Plays one music track and short sounds through Engine, caching each clip after it is first read
 * from sounds/<id>.mid. currentTrack remembers the music, -1 meaning none, so pause keeps it for
 * resume while stop forgets it.
 */
package unnamed;

import java.util.Hashtable;

/** The music and sounds on Engine's tracks: one music track (310 in game, 311 in the menus) and the sounds. */
public final class SoundPlayer {
    public boolean enabled;
    public int currentTrack = -1;

    private Preferences settings;
    /**
     * Passed as the count to start: only -1 makes the music loop, so the default 1 plays it once.
     */
    private int loops = 1;
    private final Hashtable clips = new Hashtable();
    private final Element music = Engine.getRootTrack().children[0];
    private final Element sound = new Element(0);

    public SoundPlayer(Preferences settings) {
        this.settings = settings;
        // enabled is copied from soundEnabled once here; setSettings leaves it as it is.
        this.enabled = settings.soundEnabled;
    }

    public final void setSettings(Preferences settings) {
        this.settings = settings;
    }

    public final void setLoops(int loops) {
        this.loops = loops;
    }

    public final void play(int track) {
        // Switching tracks stops the old one first; playing the same track again just resumes it.
        if (currentTrack != track) {
            stop();
            currentTrack = track;
        }
        resume();
    }

    // MusicHandler's names for play, stop and pause
    public final void setState(int track) {
        play(track);
    }

    public final void setNext(int track) {
        stop(track);
    }

    public final void clear() {
        pause();
    }

    public final void stop(int track) {
        if (currentTrack == track) {
            stop();
        }
    }

    public final void stop() {
        pause();
        currentTrack = -1;
    }

    public final void pause() {
        Engine.stopPlayback(music);
    }

    public final void resume() {
        // Music also needs musicEnabled; sounds only need enabled, checked in start.
        if (currentTrack != -1 && settings.musicEnabled) {
            start(music, currentTrack, loops);
        }
    }

    // go on with the current track, or start the given one if there is none
    public final void setPhase(int track) {
        if (currentTrack == -1) {
            currentTrack = track;
        }
        resume();
    }

    public final void playSound(int id) {
        start(sound, id, 1);
    }

    private void start(Element track, int id, int count) {
        if (!enabled) {
            return;
        }
        // Clips are keyed by boxed id, so each file is read only once.
        AudioClip clip = (AudioClip)clips.get(new Integer(id));
        if (clip == null) {
            clip = new AudioClip(Engine.readResource("sounds/" + id + ".mid"), id).source;
            clips.put(new Integer(id), clip);
        }
        Engine.setTrackMedia(clip, track);
        Engine.setLooping(count == -1, track);
        Engine.playTrack(track);
    }
}
