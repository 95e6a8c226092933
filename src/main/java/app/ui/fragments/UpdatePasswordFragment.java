package app.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.data.PasswordStore;

import com.village.ott.R;
import com.zenvizo.xtreamproiptv.utils.FocusAnimator;
import com.zenvizo.xtreamproiptv.utils.MessageUtils;
import com.zenvizo.xtreamproiptv.utils.ShakeAnimations;

import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fragment for updating parental control password.
 * Allows users to change their parental control password with validation.
 */
public final class UpdatePasswordFragment extends Fragment {
    /**
     * Maps view ids to views of the current view hierarchy and is cleared in onDestroyView.
     */
    private HashMap viewCache;

    public static final Companion Companion = new Companion(null);

    /**
     * Displays an error message on a password field with shake animation.
     * 
     * @param passwordField The EditText field to show the error on
     * @param error The error message to display
     */
    private final void showFieldError(EditText passwordField, String error) {
        // Without a context no shake animation can be built, so the whole error display, including
        // setError, is skipped when the fragment is detached.
        Context context = getContext();
        if (context != null) {
            Context ctx = context;
            // A null field is ignored silently, with no error shown anywhere.
            if (passwordField != null) {
                passwordField.setError(error);
            }
            if (passwordField != null) {
                passwordField.startAnimation(ShakeAnimations.instance.createShake(ctx));
            }
            if (passwordField != null) {
                passwordField.requestFocus();
            }
            if (passwordField != null) {
                // requestFocusFromTouch also leaves touch mode, so the field shows focus whether
                // the device is driven by touch or by keys.
                passwordField.requestFocusFromTouch();
            }
        }
    }

    /**
     * Validates password fields and submits the password update.
     * Checks for empty fields, password match, and correct current password.
     * Shows appropriate error messages for validation failures.
     */
    private final void submitPasswordUpdate() {
        // Get the entered passwords
        String txtOldPassword = String.valueOf(findCachedView(R.id.etOldPassword) != null ? ((EditText) findCachedView(R.id.etOldPassword)).getText() : null);
        // String.valueOf on a missing field yields the text "null", not an empty string, so such a
        // field passes the emptiness checks below.
        String txtNewPassword = String.valueOf(findCachedView(R.id.etNewPassword) != null ? ((EditText) findCachedView(R.id.etNewPassword)).getText() : null);
        String txtCnfPassword = String.valueOf(findCachedView(R.id.etConfirmPassword) != null ? ((EditText) findCachedView(R.id.etConfirmPassword)).getText() : null);
        
        // Only the first failing check is reported, in this order: old or new empty, then confirm
        // empty, then mismatch, then wrong current password. The empty one of old and new is
        // marked, the old field first.
        if (TextUtils.isEmpty(txtOldPassword) || TextUtils.isEmpty(txtNewPassword)) {
            showFieldError((EditText) findCachedView(TextUtils.isEmpty(txtOldPassword) ? R.id.etOldPassword : R.id.etNewPassword), getString(R.string.required));
        } else if (!TextUtils.isEmpty(txtCnfPassword)) {
            // This is an exact, case-sensitive comparison, so "abc1" against "ABC1" counts as a
            // mismatch.
            if (!Intrinsics.areEqual(txtNewPassword, txtCnfPassword)) {
                showFieldError((EditText) findCachedView(R.id.etConfirmPassword), getString(R.string.mismatch));
            } else {
                PasswordStore passwordStore = new PasswordStore(getContext());
                // Nothing is written unless the old password equals the stored one exactly. For
                // example, with stored "1234", typed old "1234", and new and confirm "5678",
                // updatePassword("5678") runs.
                if (!Intrinsics.areEqual(txtOldPassword, passwordStore.getPassword(""))) {
                    showFieldError((EditText) findCachedView(R.id.etOldPassword), getString(R.string.invalid_password));
                } else if (passwordStore.updatePassword(txtNewPassword) > 0) {
                    MessageUtils.instance.showSuccess(getString(R.string.password_update_success_message));
                } else {
                    MessageUtils.instance.showError("Something went wrong, Please try again");
                }
            }
        } else {
            showFieldError((EditText) findCachedView(R.id.etConfirmPassword), getString(R.string.required));
        }
    }

    /**
     * Called when the view hierarchy is created.
     * Sets up the update button with text and click listener, and hides the cancel button.
     * 
     * @param view The view returned by onCreateView
     * @param savedInstanceState Bundle containing the fragment's previously saved state
     */
    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        Button btn_positive = (Button) findCachedView(R.id.btn_positive);
        if (btn_positive != null) {
            btn_positive.setText(getString(R.string.update));
        }
        Context context = getContext();
        if (context != null) {
            Button btn_positive2 = (Button) findCachedView(R.id.btn_positive);
            // Throws IllegalStateException when the layout has no btn_positive, unlike the
            // null-checked lookups around it.
            Intrinsics.checkExpressionValueIsNotNull(btn_positive2, "btn_positive");
            // Set only when a context exists, because FocusAnimator is built with one.
            btn_positive2.setOnFocusChangeListener(new FocusAnimator(btn_positive2, context));
        }
        Button btn_positive4 = (Button) findCachedView(R.id.btn_positive);
        if (btn_positive4 != null) {
            btn_positive4.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    UpdatePasswordFragment.this.submitPasswordUpdate();
                }
            });
        }
        Button btn_negative = (Button) findCachedView(R.id.btn_negative);
        if (btn_negative != null) {
            // 8 is View.GONE, which leaves the update button as the only action on this screen.
            btn_negative.setVisibility(View.GONE);
        }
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
        return inflater.inflate(R.layout.fragment_update_parental_password_fragment, container, false);
    }

    /**
     * Called when the view hierarchy is destroyed.
     * Clears the view cache to prevent memory leaks.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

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
     * Companion object for factory method pattern.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        /**
         * Creates and returns a new instance of UpdatePasswordFragment.
         * 
         * @return A new UpdatePasswordFragment instance
         */
        public @NotNull UpdatePasswordFragment create() {
            // Returns a new fragment on every call. Unlike ProfileFragment's companion, nothing is
            // stored.
            return new UpdatePasswordFragment();
        }
    }
}
