/*
 * Stand-in for the share SDK's share result (duowan.com.sharesdk.ShareResult), which can't be had here:
 * what became of a share to an outside app. No outside app is here, so every share fails ("not
 * installed").
 */
package duowan.com.sharesdk;

public class ShareResult {
    public final String message;

    public ShareResult(String message) {
        this.message = message;
    }
}
