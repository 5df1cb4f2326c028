package quaretia.io.quaretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TeacherHWStdnDetailsTest {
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

    /** Opens the screen as the homework list does, and waits for its students. */
    static TeacherHWStdnDetails open(String hwId) {
        Screens.signIn(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeacherHWStdnDetails.class)
                .putExtra("hwId", hwId).putExtra("branchId", "1").putExtra("sectionId", "3");
        TeacherHWStdnDetails screen = Robolectric.buildActivity(TeacherHWStdnDetails.class, intent).setup().get();
        Screens.idleUntil(() -> screen.rvStudents.getAdapter() != null);
        return screen;
    }

    /** The row now shown at this position, laid out as the screen lays it out. */
    static View row(TeacherHWStdnDetails screen, int position) {
        RecyclerView list = screen.rvStudents;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int drawable(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithTheHomeworksStudents() {
        TeacherHWStdnDetails screen = open("7");
        assertEquals("Students and Submissions", screen.getSupportActionBar().getTitle());
        assertEquals(5, screen.rvStudents.getAdapter().getItemCount());
        View aarav = row(screen, 0);
        assertEquals("1", text(aarav, R.id.tv_rollNo));
        assertEquals("Aarav Sharma", text(aarav, R.id.tv_stdName));
        assertEquals(R.drawable.ic_tick_greenbg, drawable(aarav, R.id.img_tick));
        assertEquals(R.drawable.ic_hrglass_transpbg, drawable(aarav, R.id.img_hrglass));
        assertTrue(aarav.findViewById(R.id.img_downloadhw).isEnabled());
        View bela = row(screen, 1);
        assertEquals("Bela Nair", text(bela, R.id.tv_stdName));
        assertEquals(R.drawable.ic_tick_transpbg, drawable(bela, R.id.img_tick));
        assertEquals(R.drawable.ic_hrglass_yellowbg, drawable(bela, R.id.img_hrglass));
        assertFalse(bela.findViewById(R.id.img_downloadhw).isEnabled());
    }
}
