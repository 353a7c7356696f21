package mm3d;

/**
 * Receives what happens on a stage: the end of the level, points, sound effects and vibration.
 */
public interface InputHandler {


    public void onGoalReached();


    public void onTimeUp(int result);


    public void addScore(int points);


    public void playSound(int sound, int priority);

    public boolean isSoundPlaying(int sound);


    public void vibrateDevice();
}
