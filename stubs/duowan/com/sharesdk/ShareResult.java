/*
 * Stand-in for the share SDK's share result (duowan.com.sharesdk.ShareResult), which can't be had here:
 * what became of a share to an outside app. No outside app is here, so the stand-in reports FAILED
 * ("not installed"), or SUCCESS once after a test's ShareActivity.setNextShareSucceeds.
 */
package duowan.com.sharesdk;

public class ShareResult {
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;

    public final int itemId;
    public final int code;
    public final String message;

    public ShareResult(int itemId, int code, String message) {
        this.itemId = itemId;
        this.code = code;
        this.message = message;
    }
}
