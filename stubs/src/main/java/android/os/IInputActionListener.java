package android.os;

/**
 * Stand-in for the terminal's PIN pad callback interface (absent from the Android SDK): the
 * secure element reports each step of PIN entry through it.
 */
public interface IInputActionListener {
    void onInputChanged(int type, int result, Bundle param);

    abstract class Stub implements IInputActionListener {
    }
}
