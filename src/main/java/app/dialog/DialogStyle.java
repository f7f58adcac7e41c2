/*
 * Two dialog style constants, none and plain, in that declaration order.
 */
package app.dialog;

public enum DialogStyle {
    none,
    plain
}
