/*
 * Drives the add-member screen against the local backend and checks what the backend stored.
 * Screens gives each test a fresh backend loaded from its data file. open signs in and waits for
 * the three lists to fill. fill and add work the form. members and member read back the
 * institute's stored members. The tests cover showing or hiding the subject list by category, the
 * joining date, the ticked subject ids, each validation message in order, duplicate emails, an
 * institute with no roles, and closing the screen.
 */
package quaretia.io.quaretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddManageMemberTest extends Screens {
    static AddManageMember open() {
        Screens.signIn(RuntimeEnvironment.getApplication());
        AddManageMember screen = Robolectric.buildActivity(AddManageMember.class).setup().get();
        // All three lists fill asynchronously. The test therefore waits until each has items, not
        // just one of them, or later position lookups could fail.
        Screens.idleUntil(() -> ((Spinner) screen.findViewById(R.id.sp_role)).getCount() > 0
                && ((Spinner) screen.findViewById(R.id.sp_branch)).getCount() > 0
                && ((ListView) screen.findViewById(R.id.teaching_subjects)).getCount() > 0);
        return screen;
    }

    @Test
    public void opensWithRolesBranchAndSubjects() {
        AddManageMember screen = open();
        assertEquals("Add Members", screen.getSupportActionBar().getTitle());
        Spinner roles = screen.findViewById(R.id.sp_role);
        assertEquals(5, roles.getCount());
        assertEquals("Teacher", roles.getItemAtPosition(2));
        Spinner branches = screen.findViewById(R.id.sp_branch);
        assertEquals(2, branches.getCount());
        assertEquals("Main Campus", branches.getItemAtPosition(0));
        assertEquals("North Campus", branches.getItemAtPosition(1));
        ListView subjects = screen.findViewById(R.id.teaching_subjects);
        assertEquals(4, subjects.getCount());
        assertEquals("Mathematics", screen.deparName.get(0));
    }

    static void fill(AddManageMember screen, String name, String phone, String email, int category, int rolePosition) {
        ((EditText) screen.findViewById(R.id.member_name)).setText(name);
        ((EditText) screen.findViewById(R.id.phone_no)).setText(phone);
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        // A category of 0 means no radio button is clicked. A negative rolePosition leaves the
        // spinner as it is, which the no-roles case uses to keep no role selected.
        if (category != 0) {
            screen.findViewById(category).performClick();
        }
        if (rolePosition >= 0) {
            ((Spinner) screen.findViewById(R.id.sp_role)).setSelection(rolePosition);
        }
        // A condition that is already true makes idleUntil run the main looper exactly once, so
        // the spinner's selection and the click handlers take effect before the caller checks
        // anything.
        Screens.idleUntil(() -> true);
    }

    /** Taps Add and waits for createUser's answer when the form was sent. */
    static void add(AddManageMember screen) {
        screen.findViewById(R.id.btn_add).performClick();
        // loading3 stays null when validation stops the form before any request is made. Otherwise
        // the wait lasts until the createUser dialog closes, which is when the backend's answer
        // has been handled.
        Screens.idleUntil(() -> screen.loading3 == null || !screen.loading3.isShowing());
    }

    static JsonArray members() {
        // The path follows the signed-in admin: the schema from the preferences file name, then
        // the institute whose id matches ADMIN's instId "1".
        return backend.data().getAsJsonObject("eka5398").getAsJsonObject("institutes").getAsJsonObject("1").getAsJsonArray("members");
    }

    static JsonObject member(String email) {
        // Returns the first member whose emailId matches exactly, or null. The backend's duplicate
        // check ignores case, but this lookup does not.
        for (JsonElement member : members()) {
            if (member.getAsJsonObject().get("emailId").getAsString().equals(email)) {
                return member.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void categoryShowsOrHidesTheSubjects() {
        AddManageMember screen = open();
        View subjects = screen.findViewById(R.id.subjects_ll);
        // The subject section stays hidden until teaching staff is chosen, and choosing
        // non-teaching staff hides it again.
        assertEquals(View.GONE, subjects.getVisibility());
        screen.findViewById(R.id.teaching_staff).performClick();
        assertEquals(View.VISIBLE, subjects.getVisibility());
        screen.findViewById(R.id.nonteaching_staff).performClick();
        assertEquals(View.GONE, subjects.getVisibility());
    }

    @Test
    public void pickedJoiningDateShowsAndIsSent() {
        AddManageMember screen = open();
        screen.findViewById(R.id.tv_joiningdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 shows as the third month. The field text
        // uses four-digit year, two-digit month and two-digit day, joined by hyphens.
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idleUntil(() -> !picker.isShowing());
        assertEquals("2024-03-05", ((TextView) screen.findViewById(R.id.tv_joiningdate)).getText().toString());
        fill(screen, "Kiran Kumar", "9876543210", "kiran@school.example", R.id.nonteaching_staff, 4);
        add(screen);
        assertEquals("2024-03-05", member("kiran@school.example").get("joiningDate").getAsString());
    }

    @Test
    public void tickedSubjectGroupsAreSent() {
        AddManageMember screen = open();
        fill(screen, "Meera Joshi", "9876543211", "meera@school.example", R.id.teaching_staff, 2);
        ListView list = screen.findViewById(R.id.teaching_subjects);
        // Position 3 is clicked twice, which ticks it and unticks it again. Only positions 0 and 2
        // stay ticked, and they are sent as the subject ids "1,3".
        for (int position : new int[] {0, 2, 3, 3}) {
            // A ListView has child views only after measure and layout. The test lays it out
            // before each click so getChildAt returns the row at that position.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 400);
            list.getChildAt(position).findViewById(R.id.chbContent).performClick();
        }
        add(screen);
        JsonObject meera = member("meera@school.example");
        assertEquals("1,3", meera.get("subjects").getAsString());
        assertEquals(2, meera.get("categoryId").getAsInt());
        assertEquals(4, meera.get("roleId").getAsInt());
    }

    @Test
    public void addChecksTheFormThenCreatesTheMember() {
        AddManageMember screen = open();
        int stored = members().size();
        // Each row lists name, phone, email, the category view id (or 0), the role position and
        // the expected message. The rows follow the order the screen checks in, so each row fixes
        // only the field that failed before. A 4-character name and a 26-character name both get
        // the minimum-length message, while a 9-character name passes.
        String[][] checks = {
                {"", "", "", "0", "0", "Name can't be Empty"},
                {"Ravi", "", "", "0", "0", "Minimum characters of Name is 6"},
                {"Ravi Teja Naidu Kondapalli", "", "", "0", "0", "Minimum characters of Name is 6"},
                {"Ravi Teja", "", "", "0", "0", "Phoneno can't be Empty"},
                {"Ravi Teja", "98765", "", "0", "0", "Phoneno must be 10 Characters"},
                {"Ravi Teja", "9876543212", "ravi@", "0", "0", "Enter Valid Email"},
                {"Ravi Teja", "9876543212", "ravi+1@school.example", "0", "0", "Invalid Email Address"},
                {"Ravi Teja", "9876543212", "ravi@school.example", "0", "0", "Please select Category"},
                {"Ravi Teja", "9876543212", "ravi@school.example", "" + R.id.teaching_staff, "1", "Please Select Only Teacher"},
                {"Ravi Teja", "9876543212", "ravi@school.example", "" + R.id.nonteaching_staff, "2", "Please Select Admin, Super Admin, Parent"},
        };
        // The first seven checks report through the field's setError, and the rest through a
        // toast. Index i picks the field for the error checks.
        int[] fields = {R.id.member_name, R.id.member_name, R.id.member_name, R.id.phone_no, R.id.phone_no, R.id.email, R.id.email};
        for (int i = 0; i < checks.length; i++) {
            String[] check = checks[i];
            fill(screen, check[0], check[1], check[2], Integer.parseInt(check[3]), Integer.parseInt(check[4]));
            ShadowToast.reset();
            add(screen);
            CharSequence message = i < fields.length ? ((EditText) screen.findViewById(fields[i])).getError() : ShadowToast.getTextOfLatestToast();
            assertEquals(check[5], String.valueOf(message));
            // A null loading3 shows the failed check never reached the network.
            assertNull(screen.loading3);
            ((EditText) screen.findViewById(fields[Math.min(i, fields.length - 1)])).setError(null);
        }
        assertEquals(stored, members().size());

        // An email with mixed case, a dot, and digits in the domain passes. Non-teaching staff
        // with role position 1 passes the role check.
        fill(screen, "Ravi Teja", "9876543212", "Ravi.Teja@mail2.school.example", R.id.nonteaching_staff, 1);
        add(screen);
        assertEquals("Created User Successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        JsonObject ravi = member("Ravi.Teja@mail2.school.example");
        assertEquals("Ravi Teja", ravi.get("userName").getAsString());
        assertEquals("9876543212", ravi.get("contactNo").getAsString());
        assertEquals("1", ravi.get("branchId").getAsString());
        assertEquals(2, ravi.get("roleId").getAsInt());
        assertEquals(1, ravi.get("categoryId").getAsInt());
        // Non-teaching staff is sent with an empty subjects string.
        assertEquals("", ravi.get("subjects").getAsString());

        AddManageMember again = open();
        // This email is one the backend already holds, so createUser answers 409. The test expects
        // the screen to stay open with no toast and the form still filled, and the member count to
        // stay one above the start.
        fill(again, "Ravi Teja Again", "9876543213", "admin@school.example", R.id.nonteaching_staff, 1);
        ShadowToast.reset();
        add(again);
        assertFalse(again.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Ravi Teja Again", ((EditText) again.findViewById(R.id.member_name)).getText().toString());
        assertEquals(stored + 1, members().size());

        // Switching the stored admin to instId 9 relies on the backend having no such institute.
        // The role and branch requests then get 404, and the test waits for the loading dialogs
        // instead of list counts, since the lists never fill.
        RuntimeEnvironment.getApplication().getSharedPreferences("eka5398", 0).edit().putString("adminObj", ADMIN.replace("\"instId\":\"1\"", "\"instId\":\"9\"")).commit();
        AddManageMember noRoles = Robolectric.buildActivity(AddManageMember.class).setup().get();
        Screens.idleUntil(() -> !noRoles.loading.isShowing() && !noRoles.loading2.isShowing() && !noRoles.loading4.isShowing());
        // With no role selectable, either category fails its role check.
        fill(noRoles, "Ravi Teja", "9876543212", "ravi@school.example", R.id.teaching_staff, -1);
        add(noRoles);
        assertEquals("Please Select Only Teacher", ShadowToast.getTextOfLatestToast());
        fill(noRoles, "Ravi Teja", "9876543212", "ravi@school.example", R.id.nonteaching_staff, -1);
        add(noRoles);
        assertEquals("Please Select Admin, Super Admin, Parent", ShadowToast.getTextOfLatestToast());
        assertEquals(stored + 1, members().size());
    }

    @Test
    public void cancelAndUpCloseTheScreen() {
        AddManageMember screen = open();
        screen.findViewById(R.id.btn_cancel).performClick();
        assertTrue(screen.isFinishing());
        AddManageMember up = open();
        // The action bar's home item closes the screen just as Cancel does.
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
    }
}
