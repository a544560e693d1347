/*
 * The constructor sets nothing, so every field stays null or false until a caller assigns it.
 */
package o;

/** What VersionService downloads and how. */
public class DownloadConfig {

    public UpdateUiData uiConfig;
    public NotificationConfig notificationConfig;
    public boolean runForeground;
    public boolean showDownloadNotification;
    public String fileName;
    public String downloadPath;

    public DownloadConfig(int unused) {
    }
}
