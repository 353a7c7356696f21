package game;

/**
 * Receives the loading steps of a progress screen and the commands chosen on a menu.
 */
public interface OptionListener {

	public void onStep(int progress);

	public void onOptionSelected(int id, int param);
}
