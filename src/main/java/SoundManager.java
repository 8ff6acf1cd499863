/*
 * Keeps one MIDI player per game sound behind a single lazily created instance. loadSounds must
 * run before play or stopAll, which call the players directly; play stops every player, rewinds
 * the chosen one, sets its volume and starts it, so sounds started through play never overlap.
 * releaseAll stops and deallocates the players.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Central manager for all sound effects in the game. Follows the singleton pattern 
 * to ensure sounds are only loaded once.
 */
public class SoundManager 
{
    // Sound effect players
    private Player warningPlayer;
    private Player todPlayer;
    private Player startPlayer;
    private Player shootPlayer;
    private Player healthPlayer;
    private Player completePlayer;
    private Player collectPlayer;
    
    // Sound IDs
    public static final int SOUND_WARNING = 1;
    /**
     * play compares the id against these constants in turn; ids 4 and 5 both reach the collect
     * player.
     */
    public static final int SOUND_START = 2;
    public static final int SOUND_TOD = 3;
    public static final int SOUND_COLLECT_A = 4;
    public static final int SOUND_COLLECT_B = 5;
    public static final int SOUND_COMPLETE = 6;
    public static final int SOUND_SHOOT = 7;
    
    // Singleton instance
    private static SoundManager instance = null;
    
    /**
     * Private constructor for singleton pattern
     */
    private SoundManager() {
        // Private constructor to prevent instantiation
    }
    
    /**
     * Gets the singleton instance of the SoundManager
     * 
     * @return The SoundManager instance
     */
    public static SoundManager getInstance() {
        // Created on the first call and reused afterwards, so players loaded once serve every
        // caller.
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }
    
    /**
     * Load and initialize all sound effects
     */
    public void loadSounds() {
        // All players share one try block: if one resource fails, the players after it stay null
        // and the error is only printed.
        try {
            warningPlayer = Manager.createPlayer(getClass().getResourceAsStream("/warning.mid"), "audio/midi");
            // Prefetching at load time moves resource acquisition out of play, which then only
            // rewinds and starts.
            warningPlayer.prefetch();
            warningPlayer.realize();
            
            todPlayer = Manager.createPlayer(getClass().getResourceAsStream("/tod.mid"), "audio/midi");        
            todPlayer.prefetch();
            todPlayer.realize();
            
            startPlayer = Manager.createPlayer(getClass().getResourceAsStream("/start.mid"), "audio/midi");
            startPlayer.prefetch();
            startPlayer.realize();
            
            shootPlayer = Manager.createPlayer(getClass().getResourceAsStream("/schuss_short.mid"), "audio/midi");
            shootPlayer.prefetch();
            shootPlayer.realize();
            
            healthPlayer = Manager.createPlayer(getClass().getResourceAsStream("/xx_health.mid"), "audio/midi");
            healthPlayer.prefetch();
            healthPlayer.realize();
            
            completePlayer = Manager.createPlayer(getClass().getResourceAsStream("/complete.mid"), "audio/midi");
            completePlayer.prefetch();
            completePlayer.realize();
            
            collectPlayer = Manager.createPlayer(getClass().getResourceAsStream("/xx_collect.mid"), "audio/midi");
            collectPlayer.prefetch();
            collectPlayer.realize();
        }
        catch(Exception error) {
            error.printStackTrace();
        }
    }
    
    /**
     * Play a specific sound effect at the given volume
     * 
     * @param soundId ID of the sound to play
     * @param volume Volume level of the sound
     * @param loop Whether the sound should loop
     */
    public void play(int soundId, int volume, boolean loop) 
    {
        try 
        {
            // Volume 3 returns before stopAll, so nothing starts and a sound already playing
            // continues.
            if(volume == 3)
                return;
            
            // Stopping all players first makes a new effect cut off the previous one.
            stopAll();
            
            // An id with no branch still stops the running sound and then plays nothing.
            if(soundId == SOUND_WARNING) {
                // Rewinding to 0 makes a replayed effect start from its beginning rather than
                // where it last stopped.
                warningPlayer.setMediaTime(0);
                applyVolume(warningPlayer,volume);
                warningPlayer.start();
            }
            else if(soundId == SOUND_START) {
                startPlayer.setMediaTime(0);
                applyVolume(startPlayer,volume);
                startPlayer.start();
            }
            else if(soundId == SOUND_TOD) {
                todPlayer.setMediaTime(0);
                applyVolume(todPlayer,volume);
                todPlayer.start();
            }
            else if(soundId == SOUND_COLLECT_A || soundId == SOUND_COLLECT_B) {
                collectPlayer.setMediaTime(0);
                applyVolume(collectPlayer,volume);
                collectPlayer.start();
            }
            else if(soundId == SOUND_COMPLETE) {
                completePlayer.setMediaTime(0);
                applyVolume(completePlayer,volume);
                completePlayer.start();
            }
            else if(soundId == SOUND_SHOOT) {
                shootPlayer.setMediaTime(0);
                applyVolume(shootPlayer,volume);
                shootPlayer.start();
            }
        }
        catch (Exception ex) 
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Release all sound resources
     */
    public void releaseAll() 
    {
        // Stops before deallocating; the null checks cover players never created when loadSounds
        // failed part way.
        stopAll();
        
        if (warningPlayer != null) {
            warningPlayer.deallocate();
        }
        if (todPlayer != null) {
            todPlayer.deallocate();
        }
        if (startPlayer != null) {
            startPlayer.deallocate();
        }
        if (shootPlayer != null) {
            shootPlayer.deallocate();
        }
        if (healthPlayer != null) {
            healthPlayer.deallocate();
        }
        if (completePlayer != null) {
            completePlayer.deallocate();
        }
        if (collectPlayer != null) {
            collectPlayer.deallocate();
        }
    }
    
    /**
     * Apply volume settings to a player
     * 
     * @param player The player to apply volume to
     * @param volume The volume level
     */
    private void applyVolume(Player player, int volume) 
    {
        // Only 0 and 2 set a level: 0 gives 30, and 2 gives 120 for the start sound and 200 for
        // the rest; 1, or any value above 3, leaves the player's current level.
        if(volume < 3)
        {
        	// The control is looked up on each call, so the level lands on whichever player play
        	// just chose.
        	VolumeControl volCtrl = (VolumeControl) player.getControl("VolumeControl");
        	if(volume == 0)
        	    {
        		volCtrl.setLevel(30);
        	    }
                else if (volume == 2)
                    {
                        if(player.equals(startPlayer)) {
                            volCtrl.setLevel(120);
                        } 
                        else {
                            volCtrl.setLevel(200);
                        }
                    }    
        }
    }
    
    /**
     * Stop all sound effects
     */
    public void stopAll() 
    {
        // One try covers all seven stops, so an exception from one player, such as a null one
        // after a failed load, leaves the players after it running and is only printed.
        try {
            warningPlayer.stop();
            todPlayer.stop();
            startPlayer.stop();
            shootPlayer.stop();
            healthPlayer.stop();
            completePlayer.stop();
            collectPlayer.stop();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
