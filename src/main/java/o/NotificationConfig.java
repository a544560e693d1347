/*
 * Mutable holder; iconRes stays 0 until a caller sets it.
 */
package o;

/** How the download shows in its notification. */
public class NotificationConfig {

    public int iconRes;
}
