package quaretia.io.quaretia;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import backend.BackendStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddManageMemberTest {
    static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new BackendStandIn();
        backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    static AddManageMember open() {
        Screens.signIn(RuntimeEnvironment.getApplication());
        AddManageMember screen = Robolectric.buildActivity(AddManageMember.class).setup().get();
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
        assertEquals("Main Campus", ((Spinner) screen.findViewById(R.id.sp_branch)).getItemAtPosition(0));
        ListView subjects = screen.findViewById(R.id.teaching_subjects);
        assertEquals(4, subjects.getCount());
        assertEquals("Mathematics", screen.deparName.get(0));
    }
}
