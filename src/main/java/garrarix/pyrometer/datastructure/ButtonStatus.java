/*
 * Pairs a button's up-or-down state with a timePressed count.
 */
package garrarix.pyrometer.datastructure;

public class ButtonStatus {

    public enum ButtonState {
        ButtonUp,
        ButtonDown
    }

    public ButtonState buttonState;
    public int timePressed;
}
