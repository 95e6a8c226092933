package app;

import com.village.ott.R;

/**
 * The ids of the views that the screens look up by name.
 */
public final class ResourceIds {
    public static final int recyclerView = R.id.recyclerView;
    public static final int tvName = R.id.tvName;
    public static final int tvUsername = R.id.tvUsername;
    public static final int tvURL = R.id.tvURL;
    public static final int iv_next = R.id.iv_next;
    public static final int tvManageProfile = R.id.tvManageProfile;
    public static final int etOldPassword = R.id.etOldPassword;
    public static final int etNewPassword = R.id.etNewPassword;
    public static final int etConfirmPassword = R.id.etConfirmPassword;
    public static final int btn_positive = R.id.btn_positive;
    public static final int btn_negative = R.id.btn_negative;
    public static final int playerView = R.id.playerView;
    public static final int progressBar = R.id.progressBar;
    public static final int tv_seek_overlay = R.id.tv_seek_overlay;
    public static final int ll_seek_overlay = R.id.ll_seek_overlay;
    public static final int app_video_status = R.id.app_video_status;
    public static final int app_video_status_text = R.id.app_video_status_text;

    private ResourceIds() {
    }
}
