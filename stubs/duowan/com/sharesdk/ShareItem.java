/*
 * Stand-in for the share SDK's share target (duowan.com.sharesdk.ShareItem), which can't be had here:
 * one entry of the share screen. platform 0 is the app's own item (e.g. "copy link"), handled by the
 * app in onShareClick; any other value is an outside app the share SDK would hand the share to.
 */
package duowan.com.sharesdk;

public class ShareItem {
    public final int iconRes;
    public final int textRes;
    public final int platform;

    public ShareItem(int id, int iconRes, int textRes, int platform) {
        this.iconRes = iconRes;
        this.textRes = textRes;
        this.platform = platform;
    }
}
