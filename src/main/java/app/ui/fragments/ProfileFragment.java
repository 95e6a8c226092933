package app.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CategoryAdapter;
import app.data.AppPrefs;
import app.data.DbHelper;
import app.data.UserSession;
import app.listeners.OnItemClickListener;

import com.village.ott.R;
import com.zenvizo.xtreamproiptv.activities.AboutActivity;
import com.zenvizo.xtreamproiptv.activities.AccountInfoActivity;
import com.zenvizo.xtreamproiptv.activities.AddedExternalPlayerActivity;
import com.zenvizo.xtreamproiptv.activities.AppLanguageActivity;
import com.zenvizo.xtreamproiptv.activities.BackUpActivity;
import com.zenvizo.xtreamproiptv.activities.DashboardActivity;
import com.zenvizo.xtreamproiptv.activities.EPGActivity;
import com.zenvizo.xtreamproiptv.activities.ParentalControlActivity;
import com.zenvizo.xtreamproiptv.activities.PlayerSelectionActivity;
import com.zenvizo.xtreamproiptv.activities.RecordingActivity;
import com.zenvizo.xtreamproiptv.activities.SettingActivity;
import com.zenvizo.xtreamproiptv.activities.SpeedTestActivity;
import com.zenvizo.xtreamproiptv.activities.StreamWithCatActivity;
import com.zenvizo.xtreamproiptv.activities.ThemeActivity;
import com.zenvizo.xtreamproiptv.models.CategoryModel;
import com.zenvizo.xtreamproiptv.models.MenuItem;
import com.zenvizo.xtreamproiptv.ndplayer.activities.MainActivity;
import com.zenvizo.xtreamproiptv.utils.CategoryLoader;
import com.zenvizo.xtreamproiptv.utils.CommonUtils;
import com.zenvizo.xtreamproiptv.utils.PurchaseManager;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fragment that displays user profile information and a list of menu options.
 * Menu items include: Local Player, Recording, Catch Up, Playlist, Refresh Movie Data, Settings,
 * Parental Control, External Player, Player Selection, Themes, Language, Speed Test, In-App Purchase, About, and Logout.
 */
public final class ProfileFragment extends Fragment {
    /**
     * Holds whatever fragment was last stored through setInstance or Companion.createInstance. It
     * stays null until one of those runs, so callers of getInstance must handle null.
     */
    private static @Nullable ProfileFragment instance;
    public static final Companion Companion = new Companion(null);

    /**
     * The menu shows items in insertion order. Each item's id is the key that onMenuItemSelected
     * switches on, so ids here and cases there must agree.
     */
    private final ArrayList<MenuItem> menuItems = new ArrayList<>();
    /**
     * Maps view ids to views of the current view hierarchy, keyed by boxed Integer.
     */
    private HashMap viewCache;

    public static final ProfileFragment getInstance() {
        return instance;
    }

    public static final void setInstance(ProfileFragment fragment) {
        instance = fragment;
    }

    /**
     * Adds a menu item to the list of available options.
     * 
     * @param id The unique identifier for the menu item
     * @param title The display title for the menu item
     * @param icon The drawable icon for the menu item
     */
    private final void addMenuItem(int id, String title, Drawable icon) {
        MenuItem item = new MenuItem();
        item.setId(id);
        item.setTitle(title);
        item.setIcon(icon);
        this.menuItems.add(item);
    }

    /**
     * Dismisses the navigation drawer if the device is not a TV device.
     * TV devices don't have drawers, so this only applies to handheld devices.
     */
    private final void dismissDrawer() {
        // Does nothing when the fragment has no activity, on TV devices, or when the host is any
        // activity other than DashboardActivity.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (!CommonUtils.isTvDevice(activity)) {
                if (activity instanceof DashboardActivity) {
                    ((DashboardActivity) activity).closeDrawer();
                }
            }
        }
    }

    /**
     * Builds the list of menu items displayed in the profile list.
     * Items include: Local Player, Recording, Catch Up, Playlist, Refresh Movie Data, Settings,
     * Parental Control, External Player, Player Selection, Themes, Language, Speed Test, In-App Purchase, About, and Logout.
     */
    private final void buildMenuItems() {
        Context context = getContext();
        if (context != null) {
            Context ctx = context;
            // Cleared first because onViewCreated runs again whenever the view is recreated.
            // Without this, every rebuild would append a second copy of each entry.
            this.menuItems.clear();
            
            // Local Player - Only on non-TV devices
            if (!CommonUtils.isTvDevice(ctx)) {
                String string = getString(R.string.android_local_media);
                // Throws IllegalStateException if the lookup yields null, so no item is ever added
                // with a null title. The same check follows every getString below.
                Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.android_local_media)");
                addMenuItem(1, string, ContextCompat.getDrawable(ctx, R.drawable.ic_folder_nav));
            }
            
            // Recording - Only while the preference flag is not set
            if (!AppPrefs.instance.isRecordingEnabled()) {
                String string = getString(R.string.recording);
                Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.recording)");
                addMenuItem(9, string, ContextCompat.getDrawable(ctx, R.drawable.ic_record));
            }
            
            // Catch Up - Only if playlist type is Xtream Code and has catch-up categories
            if (Intrinsics.areEqual(AppPrefs.instance.getPlaylistType(), "xtream code api")) {
                // A null or different playlist type fails this exact, case-sensitive match and
                // skips the database query entirely.
                DbHelper dbHelper = new DbHelper(getContext());
                // The "-1" id with "tv_archive" type is the same pair that case 2 of
                // onMenuItemSelected opens. The entry is added only when hasCategory returns true
                // for it.
                boolean hasCatchUp = dbHelper.hasCategory("-1", "tv_archive", "tv_archive");
                if (hasCatchUp) {
                    String string = getString(R.string.catch_up);
                    Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.catch_up)");
                    addMenuItem(2, string, ContextCompat.getDrawable(ctx, R.drawable.ic_catch_up));
                }
            }
            
            // Playlist
            String string = getString(R.string.playlist);
            // From here on, entries without a guard are added in every configuration, and Logout
            // is always the last item.
            Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.playlist)");
            addMenuItem(10, string, ContextCompat.getDrawable(ctx, R.drawable.ic_play_playlist_nav));
            
            // Refresh Movie Data
            string = getString(R.string.refresh_movie_data);
            Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.refresh_movie_data)");
            addMenuItem(3, string, ContextCompat.getDrawable(ctx, R.drawable.ic_refresh));
            
            // Settings
            string = getString(R.string.settings);
            Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.settings)");
            addMenuItem(4, string, ContextCompat.getDrawable(ctx, R.drawable.ic_data_flow));

            // Parental Control
            string = getString(R.string.parental_control);
            Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.parental_control)");
            addMenuItem(11, string, ContextCompat.getDrawable(ctx, R.drawable.ic_password));

            // External Player
            string = getString(R.string.external_player);
            Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.external_player)");
            addMenuItem(12, string, ContextCompat.getDrawable(ctx, R.drawable.ic_play_accent));

            // Player Selection
            string = getString(R.string.player_selection);
            Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.player_selection)");
            addMenuItem(13, string, ContextCompat.getDrawable(ctx, R.drawable.ic_player_setting));



            // Themes
            string = getString(R.string.app_themes);
            Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.app_themes)");
            addMenuItem(5, string, ContextCompat.getDrawable(ctx, R.drawable.ic_theme));
            
            // Language
            string = getString(R.string.app_language);
            Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.app_language)");
            addMenuItem(8, string, ContextCompat.getDrawable(ctx, R.drawable.ic_language));
            
            // Speed Test
            string = getString(R.string.speed_test);
            Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.speed_test)");
            addMenuItem(15, string, ContextCompat.getDrawable(ctx, R.drawable.ic_motor));

            // In-App Purchase - Only if not purchased
            if (!PurchaseManager.manager.isPurchased()) {
                string = getString(R.string.in_app_purchase);
                Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.in_app_purchase)");
                addMenuItem(18, string, ContextCompat.getDrawable(ctx, R.drawable.ic_shopping_cart));
            }

            // About - Only if not purchased
            if (!PurchaseManager.manager.isPurchased()) {
                string = getString(R.string.about);
                Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.about)");
                addMenuItem(6, string, ContextCompat.getDrawable(ctx, R.drawable.ic_information_white));
            }
            
            // Logout
            string = getString(R.string.logout);
            Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.logout)");
            addMenuItem(7, string, ContextCompat.getDrawable(ctx, R.drawable.ic_logout_gray));
        }
    }

    /**
     * Starts reloading all categories to refresh movie data.
     */
    private final void refreshMovieData() {
        Context context = getContext();
        if (context != null) {
            // When the fragment has no context the refresh is skipped without any message.
            CategoryLoader.loadCategories(context, "all", new MovieRefreshListener(context));
        }
    }

    /**
     * Sets up the RecyclerView for menu items: a vertical list on phones,
     * a 2-column grid on TV devices and tablets.
     */
    private final void setupRecyclerView() {
        Context context = getContext();
        if (context != null) {
            Context ctx = context;
            RecyclerView recyclerView = (RecyclerView) findCachedView(R.id.recyclerView);
            if (recyclerView != null) {
                // Orientation 1 is RecyclerView.VERTICAL and false keeps items top to bottom, in
                // the order of menuItems.
                recyclerView.setLayoutManager((!CommonUtils.isTvDevice(ctx) && !CommonUtils.isTablet(ctx)) ? 
                    new LinearLayoutManager(ctx, RecyclerView.VERTICAL, false) : new GridLayoutManager(ctx, 2));
            }
            // The adapter is given menuItems as built so far, so buildMenuItems must run before
            // this for the list to have entries. onViewCreated keeps that order.
            RecyclerView recyclerView2 = (RecyclerView) findCachedView(R.id.recyclerView);
            if (recyclerView2 != null) {
                recyclerView2.setAdapter(new CategoryAdapter(ctx, this.menuItems, new OnItemClickListener() {
                    @Override
                    public void onItemClick(int id) {
                        // A tapped item reports its id, which goes through the same switch as any
                        // other caller of onMenuItemSelected.
                        ProfileFragment.this.onMenuItemSelected(id);
                    }
                }));
            }
        }
    }

    /**
     * Populates user information in the profile header.
     * Displays user name, username, and account expiry date.
     */
    private final void populateUserInfo() {
        // tvName gets the display name as is, even when it is null or empty. Only the labelled
        // line below falls back to the username.
        TextView txtName = (TextView) findCachedView(R.id.tvName);
        if (txtName != null) {
            txtName.setText(UserSession.instance.getDisplayName());
        }

        String displayName = UserSession.instance.getDisplayName();
        boolean isNameBlank = true;
        // Both null and "" count as blank, while a name of only spaces counts as set.
        if (displayName != null && displayName.length() != 0) {
            isNameBlank = false;
        }
        String name = !isNameBlank ? UserSession.instance.getDisplayName() : UserSession.instance.getUsername();
        TextView txtUserName = (TextView) findCachedView(R.id.tvUsername);
        if (txtUserName != null) {
            // The null guard keeps the literal text "null" out of the label when both names are
            // missing.
            txtUserName.setText(CommonUtils.fromHtml("<font color='#ffffff'><b>" + getString(R.string.name) + ":</b></font> " + (name == null ? "" : name)));
        }

        // 8 is View.GONE. For "xtream code m3u" playlists the expiry line is removed from the
        // layout, though its text is still filled in below.
        if (Intrinsics.areEqual(AppPrefs.instance.getPlaylistType(), "xtream code m3u")) {
            TextView tvURL = (TextView) findCachedView(R.id.tvURL);
            if (tvURL != null) {
                tvURL.setVisibility(View.GONE);
            }
        }
        TextView tvURL2 = (TextView) findCachedView(R.id.tvURL);
        if (tvURL2 != null) {
            String expiryDate = CommonUtils.getExpiryDate(getContext());
            // An empty string replaces a missing expiry date so the label never reads "null".
            tvURL2.setText(CommonUtils.fromHtml("<font color='#ffffff'><b>" + getString(R.string.account_expiry_date) + "</b></font> " + (expiryDate != null ? expiryDate : "")));
        }
    }

    /**
     * Called when the view hierarchy is created.
     * Initializes menu items, populates user info, sets up listeners, and configures the RecyclerView.
     * 
     * @param view The view returned by onCreateView
     * @param savedInstanceState Bundle containing the fragment's previously saved state
     */
    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // Order matters here. Menu items must exist before setupRecyclerView hands the list to the
        // adapter. All lookups rely on getView(), which is set by the time onViewCreated runs.
        buildMenuItems();
        populateUserInfo();
        setupListeners();
        // 4 is View.INVISIBLE, so the arrow is hidden but keeps its space in the layout. The click
        // listener set in setupListeners stays attached.
        if (Intrinsics.areEqual(AppPrefs.instance.getPlaylistType(), "xtream code m3u")) {
            ImageView ivNext = (ImageView) findCachedView(R.id.iv_next);
            if (ivNext != null) {
                ivNext.setVisibility(View.INVISIBLE);
            }
        }
        setupRecyclerView();
    }

    /**
     * Handles menu item selection and navigates to the appropriate activity/action.
     * 
     * @param itemId The ID of the selected menu item
     */
    public final void onMenuItemSelected(int itemId) {
        // Cases match the ids given to addMenuItem in buildMenuItems. Any id without a case falls
        // to default and does nothing.
        switch (itemId) {
            case 1:
                // Local Player
                dismissDrawer();
                startActivity(new Intent(getContext(), MainActivity.class));
                return;
            case 2:
                // Catch Up
                dismissDrawer();
                // The "-1" id with "tv_archive" type is the same pair buildMenuItems checks before
                // offering this entry. The model travels as the "model" extra.
                CategoryModel categoryModel = new CategoryModel();
                categoryModel.setCategoryName(getString(R.string.all));
                categoryModel.setCategoryId("-1");
                categoryModel.setCategoryType("tv_archive");
                Intent intent = new Intent(getContext(), StreamWithCatActivity.class);
                intent.putExtra("model", categoryModel);
                startActivity(intent);
                return;
            case 3:
                // Refresh Movie Data
                dismissDrawer();
                refreshMovieData();
                return;
            case 4:
                // Settings
                dismissDrawer();
                FragmentActivity activity = getActivity();
                // In case 4 the drawer is closed even when no activity is left to start anything.
                // In cases 5, 6 and 8 onward, dismissDrawer runs only after the null check passes.
                if (activity != null) {
                    activity.startActivity(new Intent(activity, SettingActivity.class));
                    return;
                }
                return;
            case 5:
                // Themes
                FragmentActivity activity2 = getActivity();
                if (activity2 != null) {
                    dismissDrawer();
                    activity2.startActivity(new Intent(activity2, ThemeActivity.class));
                    return;
                }
                return;
            case 6:
                // About
                FragmentActivity activity3 = getActivity();
                if (activity3 != null) {
                    dismissDrawer();
                    startActivity(new Intent(activity3, AboutActivity.class));
                    return;
                }
                return;
            case 7:
                // Logout
                dismissDrawer();
                Context context = getContext();
                if (context != null) {
                    // Logout is handed entirely to CategoryLoader, and this fragment clears no
                    // state itself.
                    CategoryLoader.logout(context);
                    return;
                }
                return;
            case 8:
                // Language
                context = getContext();
                if (context != null) {
                    dismissDrawer();
                    intent = new Intent(context, AppLanguageActivity.class);
                    context.startActivity(intent);
                    return;
                }
                return;
            case 9:
                // Recording
                context = getContext();
                if (context != null) {
                    dismissDrawer();
                    intent = new Intent(context, RecordingActivity.class);
                    context.startActivity(intent);
                    return;
                }
                return;
            case 10:
                // Playlist
                context = getContext();
                if (context != null) {
                    dismissDrawer();
                    // This is the same "-1" all-categories model as Catch Up, but with type
                    // "playlist".
                    CategoryModel categoryModel2 = new CategoryModel();
                    categoryModel2.setCategoryName(getString(R.string.all));
                    categoryModel2.setCategoryId("-1");
                    categoryModel2.setCategoryType("playlist");
                    intent = new Intent(getContext(), StreamWithCatActivity.class);
                    intent.putExtra("model", categoryModel2);
                    context.startActivity(intent);
                    return;
                }
                return;
            case 11:
                // Parental Control
                context = getContext();
                if (context != null) {
                    dismissDrawer();
                    intent = new Intent(context, ParentalControlActivity.class);
                    context.startActivity(intent);
                    return;
                }
                return;
            case 12:
                // External Player
                context = getContext();
                if (context != null) {
                    dismissDrawer();
                    intent = new Intent(context, AddedExternalPlayerActivity.class);
                    context.startActivity(intent);
                    return;
                }
                return;
            case 13:
                // Player Selection
                context = getContext();
                if (context != null) {
                    dismissDrawer();
                    intent = new Intent(context, PlayerSelectionActivity.class);
                    context.startActivity(intent);
                    return;
                }
                return;
            case 14:
                // EPG
                context = getContext();
                if (context != null) {
                    dismissDrawer();
                    intent = new Intent(context, EPGActivity.class);
                    context.startActivity(intent);
                    return;
                }
                return;
            case 15:
                // Speed Test
                context = getContext();
                if (context != null) {
                    dismissDrawer();
                    intent = new Intent(context, SpeedTestActivity.class);
                    context.startActivity(intent);
                    return;
                }
                return;
            case 17:
                // Backup
                context = getContext();
                if (context != null) {
                    dismissDrawer();
                    intent = new Intent(context, BackUpActivity.class).setAction("BackUp");
                    context.startActivity(intent);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Sets up profile-related UI elements.
     * Hides the manage-profile label and opens account info from the navigation arrow.
     */
    public final void setupListeners() {
        // 8 is View.GONE, which removes the manage-profile label from the layout rather than just
        // hiding it.
        TextView tvManageProfile = (TextView) findCachedView(R.id.tvManageProfile);
        if (tvManageProfile != null) {
            tvManageProfile.setVisibility(View.GONE);
        }
        findCachedView(R.id.iv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Closes the drawer first so it is not left open behind the account info screen.
                ProfileFragment.this.dismissDrawer();
                ProfileFragment.this.startActivity(new Intent(ProfileFragment.this.getContext(), AccountInfoActivity.class));
            }
        });
    }

    /**
     * Creates the fragment's view hierarchy.
     * 
     * @param inflater The LayoutInflater object that can be used to inflate views
     * @param container If non-null, this is the parent view that the fragment's UI is attached to
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state
     * @return The View for the fragment's UI
     */
    @Override
    public @Nullable View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        // false leaves attaching the returned view to the fragment manager instead of adding it to
        // container here.
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    /**
     * Called when the view hierarchy is destroyed.
     * Clears the view cache to prevent memory leaks.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views belong to the destroyed hierarchy. Clearing makes lookups for the next view
        // go through findViewById again instead of returning stale views.
        clearViewCache();
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Returns null when there is no view, either before onCreateView returns or after
     * onDestroyView. A missing id is stored as null, and since get then returns null it is looked
     * up again on every call.
     */
    public View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View view2 = getView();
        if (view2 == null) {
            return null;
        }
        View findViewById = view2.findViewById(i);
        this.viewCache.put(Integer.valueOf(i), findViewById);
        return findViewById;
    }

    /**
     * Companion object for singleton pattern.
     */
    public static final class Companion {
        private Companion() {
        }
        
        public @Nullable ProfileFragment getInstance() {
            return ProfileFragment.getInstance();
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        /**
         * Creates a new ProfileFragment, stores it as the current instance and returns it.
         * 
         * @return The newly created ProfileFragment instance
         */
        public @Nullable ProfileFragment createInstance() {
            // Every call replaces the stored fragment with a new one and returns that new one.
            setInstance(new ProfileFragment());
            return getInstance();
        }

        public void setInstance(@Nullable ProfileFragment profileFragment) {
            ProfileFragment.setInstance(profileFragment);
        }
    }
}
