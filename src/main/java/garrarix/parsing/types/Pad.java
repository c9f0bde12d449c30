/*
 * Declares the Pad enum with four constants, ordinals zero through three.
 */
package garrarix.parsing.types;

public enum Pad {
    LF,
    RF,
    RR,
    LR
}
