package mm3d;

/**
 * Receives key and command input and reports whether a key is held.
 */
public interface InputHandler {


    public void reset();


    public void onKeyDown(int key);


    public void onKeyUp(int scancode);


    public void onCommand(int item, int type);

    public boolean isKeyHeld(int scancode);


    public void release();
}
