/*
 * Robolectric tests of the parental-control password change screen, filled and submitted through
 * its three fields and its positive button. One test checks that a change stores the new password
 * for the next change, starting from the default 0000. The other checks that each form error marks
 * its own field, takes focus where checked, and stores nothing.
 */
package com.village.ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.EditText;

import com.zenvizo.xtreamproiptv.activities.ParentalControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ParentalControlTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly built activity.
     */
    private final Activity activity = Robolectric.buildActivity(ParentalControlActivity.class).setup().get();

    /**
     * Errors are cleared first so a message left from an earlier submit can't satisfy the next
     * assertion.
     */
    private void submit(String oldPassword, String newPassword, String confirmation) {
        for (int id : new int[]{R.id.etOldPassword, R.id.etNewPassword, R.id.etConfirmPassword}) {
            field(id).setError(null);
        }
        field(R.id.etOldPassword).setText(oldPassword);
        field(R.id.etNewPassword).setText(newPassword);
        field(R.id.etConfirmPassword).setText(confirmation);
        activity.findViewById(R.id.btn_positive).performClick();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private String error(int id) {
        return field(id).getError() == null ? null : field(id).getError().toString();
    }

    @Test
    public void changeStoresTheNewPasswordForTheNextChange() {
        submit("0000", "1234", "1234");
        assertEquals(app.getString(R.string.password_update_success_message), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // After a change, the old default is refused and no toast appears.
        submit("0000", "5678", "5678");
        assertEquals(app.getString(R.string.invalid_password), error(R.id.etOldPassword));
        assertNull(ShadowToast.getTextOfLatestToast());
        submit("1234", "5678", "5678");
        assertEquals(app.getString(R.string.password_update_success_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formErrorsMarkTheirFieldAndStoreNothing() {
        // Only the positive button is shown, and it is labelled Update.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_negative).getVisibility());
        assertEquals(app.getString(R.string.update), ((android.widget.Button) activity.findViewById(R.id.btn_positive)).getText());

        submit("", "1234", "1234");
        assertEquals(app.getString(R.string.required), error(R.id.etOldPassword));
        assertTrue(field(R.id.etOldPassword).hasFocus());
        submit("0000", "", "1234");
        assertEquals(app.getString(R.string.required), error(R.id.etNewPassword));
        submit("0000", "1234", "");
        assertEquals(app.getString(R.string.required), error(R.id.etConfirmPassword));
        // Only the empty field is marked; the old-password error, cleared by submit, stays null.
        assertNull(error(R.id.etOldPassword));
        submit("0000", "1234", "4321");
        assertEquals(app.getString(R.string.mismatch), error(R.id.etConfirmPassword));
        assertTrue(field(R.id.etConfirmPassword).hasFocus());
        // A wrong old password is refused, and none of the failed submits has shown a toast.
        submit("9999", "1234", "1234");
        assertEquals(app.getString(R.string.invalid_password), error(R.id.etOldPassword));
        assertNull(ShadowToast.getTextOfLatestToast());

        // Nothing was stored: the default password still works.
        submit("0000", "1234", "1234");
        assertEquals(app.getString(R.string.password_update_success_message), ShadowToast.getTextOfLatestToast());
    }
}
