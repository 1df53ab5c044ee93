package unnamed;

/**
 * The screen (PPT or desktop) a member shares, selected and decoded like a camera stream. The
 * conference gives share streams their labels from 11 downward.
 */
public class ShareInfo extends MediaInfo {

    ShareInfo(Member member) {
        super(member);
    }

    public static ShareInfo create(Member member) {
        return new ShareInfo(member);
    }

    /** A shared screen always comes from the server, even self's. */
    @Override
    public boolean isLocalPreview() {
        return false;
    }
}
