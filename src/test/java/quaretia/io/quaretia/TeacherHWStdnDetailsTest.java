/*
 * Checks the screen that lists a homework's students. open starts it with the extras the homework
 * list sends and waits for the loading dialog to close. row lays out the RecyclerView and returns
 * a bound row. text and drawable read what that row shows. stored finds a student in the backend's
 * data. The tests cover initial marks, search by name or roll number, the tick and hourglass
 * toggles, delete and reassign, queued downloads, saving with a failed then a working backend, and
 * the counts returned on back or up.
 */
package quaretia.io.quaretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendStandIn;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TeacherHWStdnDetailsTest extends Screens {
    /** Opens the screen as the homework list does, and waits for its students. */
    static TeacherHWStdnDetails open(String hwId) {
        Screens.signIn(RuntimeEnvironment.getApplication());
        // The backend finds the homework only when homeworkId, branchId and sectionId all match,
        // so all three extras are needed for the students to load.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeacherHWStdnDetails.class)
                .putExtra("hwId", hwId).putExtra("branchId", "1").putExtra("sectionId", "3");
        TeacherHWStdnDetails screen = Robolectric.buildActivity(TeacherHWStdnDetails.class, intent).setup().get();
        // This waits on the latest dialog, which during open is the loading dialog shown while the
        // students are fetched.
        Screens.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    /** The row now shown at this position, laid out as the screen lays it out. */
    static View row(TeacherHWStdnDetails screen, int position) {
        RecyclerView list = screen.rvStudents;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // findViewHolderForAdapterPosition returns null for a position with no bound row. The
        // measure and layout just before it are what bind the rows.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int drawable(View row, int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so it can be
        // compared with R.drawable values.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithTheHomeworksStudents() {
        TeacherHWStdnDetails screen = open("7");
        assertEquals("Students and Submissions", screen.getSupportActionBar().getTitle());
        assertEquals(5, screen.rvStudents.getAdapter().getItemCount());
        // The first row starts completed with files: green tick, clear hourglass and an enabled
        // download. The second row starts pending with no files.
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

    static void click(TeacherHWStdnDetails screen, int position, int id) {
        row(screen, position).findViewById(id).performClick();
        Screens.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Searches every homework in the schema and returns the first student with this studentId, or
     * null.
     */
    static JsonObject stored(int studentId) {
        for (JsonElement homework : backend.data().getAsJsonObject("eka5398").getAsJsonArray("homeworks")) {
            for (JsonElement student : homework.getAsJsonObject().getAsJsonArray("students")) {
                if (student.getAsJsonObject().get("studentId").getAsInt() == studentId) {
                    return student.getAsJsonObject();
                }
            }
        }
        return null;
    }

    static void search(TeacherHWStdnDetails screen, String query, int rows) {
        // Passing false only changes the text without submitting. The filter has to react to text
        // changes, so the wait is on the row count.
        screen.search.setQuery(query, false);
        Screens.idleUntil(() -> screen.rvStudents.getAdapter().getItemCount() == rows);
    }

    @Test
    public void searchKeepsMatchingNamesAndRollNumbers() {
        // A query is typed into another screen first, so the counts below would also catch one
        // screen's query filtering another's list.
        open("8").search.setQuery("ra", false);
        TeacherHWStdnDetails screen = open("7");
        // "RA" matches two rows, which shows matching is case-insensitive and finds the letters
        // inside names.
        search(screen, "RA", 2);
        assertEquals("Aarav Sharma", text(row(screen, 0), R.id.tv_stdName));
        assertEquals("Chetan Rao", text(row(screen, 1), R.id.tv_stdName));
        // "12" matches a roll number, not a name, and leaves one row. That row has no files.
        search(screen, "12", 1);
        assertEquals("Farhan Ali", text(row(screen, 0), R.id.tv_stdName));
        assertFalse(row(screen, 0).findViewById(R.id.img_downloadhw).isEnabled());
        // An empty query brings back all five rows in their original order.
        search(screen, "", 5);
        assertEquals("Bela Nair", text(row(screen, 1), R.id.tv_stdName));
    }

    @Test
    public void tickAndHourglassMarkCompletedOrPending() {
        TeacherHWStdnDetails screen = open("7");
        // Tapping the tick on a pending row marks it completed. Tapping the hourglass on a
        // completed row marks it pending. Each tap swaps both icons.
        click(screen, 1, R.id.img_tick);
        assertEquals(R.drawable.ic_tick_greenbg, drawable(row(screen, 1), R.id.img_tick));
        assertEquals(R.drawable.ic_hrglass_transpbg, drawable(row(screen, 1), R.id.img_hrglass));
        click(screen, 0, R.id.img_hrglass);
        assertEquals(R.drawable.ic_tick_transpbg, drawable(row(screen, 0), R.id.img_tick));
        assertEquals(R.drawable.ic_hrglass_yellowbg, drawable(row(screen, 0), R.id.img_hrglass));
    }

    @Test
    public void deleteUnassignsAndTheBoxAssignsAgain() {
        TeacherHWStdnDetails screen = open("7");
        View chetan = row(screen, 2);
        chetan.findViewById(R.id.img_del).performClick();
        assertEquals(View.VISIBLE, chetan.findViewById(R.id.cb_check).getVisibility());
        assertEquals(View.GONE, chetan.findViewById(R.id.img_tick).getVisibility());
        assertEquals(1, screen.stdnlist.get(2).getIsDeleted());
        // Clicking another row rebinds the list. Reading the third row again shows the deleted
        // state lives in stdnlist and survives rebinding.
        click(screen, 0, R.id.img_tick);
        chetan = row(screen, 2);
        assertEquals(View.VISIBLE, chetan.findViewById(R.id.cb_check).getVisibility());
        assertEquals(View.GONE, chetan.findViewById(R.id.img_tick).getVisibility());
        chetan.findViewById(R.id.cb_check).performClick();
        assertEquals(View.GONE, chetan.findViewById(R.id.cb_check).getVisibility());
        assertEquals(View.VISIBLE, chetan.findViewById(R.id.img_tick).getVisibility());
        assertEquals(0, screen.stdnlist.get(2).getIsDeleted());
    }

    @Test
    public void downloadQueuesOneRequestPerFile() {
        TeacherHWStdnDetails screen = open("7");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE));
        // The first row has two files, so one tap queues two requests.
        click(screen, 0, R.id.img_downloadhw);
        assertEquals(2, downloads.getRequestCount());
        // Once the search filters the list, position 0 is the one remaining row, so positions
        // refer to the filtered list.
        search(screen, "chetan", 1);
        click(screen, 0, R.id.img_downloadhw);
        assertEquals(3, downloads.getRequestCount());
        List<String> requests = new ArrayList<>();
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
            requests.add(request.getTitle() + " | " + request.getMimeType() + " | " + request.getUri() + " | " + request.getDestination().getPath());
        }
        // The requests are sorted before comparing, so the test does not depend on the order they
        // were queued in.
        Collections.sort(requests);
        String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        String url = "https://edu-portal.example/HomeWorkFileDownLoad?filePath=";
        // Each request is titled with the student's name and has the MIME type of its file
        // extension. Its URI is the download endpoint with the stored path as filePath. It saves
        // to the public Downloads folder as name_file.
        assertEquals(Arrays.asList(
                "Aarav Sharma | application/pdf | " + url + "hw/7/101/page1.pdf | " + folder + "/Aarav Sharma_page1.pdf",
                "Aarav Sharma | image/png | " + url + "hw/7/101/photo.png | " + folder + "/Aarav Sharma_photo.png",
                "Chetan Rao | application/vnd.openxmlformats-officedocument.wordprocessingml.document | " + url + "hw/7/103/essay.docx | " + folder + "/Chetan Rao_essay.docx"),
                requests);
        search(screen, "", 5);
        ShadowToast.reset();
        click(screen, 1, R.id.img_downloadhw);
        // A row with no files only shows a toast and queues nothing.
        assertEquals("Student is not uploaded HW files", ShadowToast.getTextOfLatestToast());
        assertEquals(3, downloads.getRequestCount());
    }

    @Test
    public void saveStoresTheStatusesAndReturnsTheCounts() throws Exception {
        TeacherHWStdnDetails screen = open("7");
        click(screen, 1, R.id.img_tick);
        click(screen, 0, R.id.img_hrglass);
        row(screen, 4).findViewById(R.id.img_del).performClick();
        // The backend is stopped before saving, so the post fails. The test expects a "not Posted"
        // toast and the screen staying open.
        backend.stop();
        screen.findViewById(R.id.avl_teacherhwstnd).performClick();
        Screens.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("HomeWork not Posted", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // The new backend reloads its data file, dropping anything stored before. The edits still
        // reach it because the screen keeps them in its own list.
        backend = new BackendStandIn();
        backend.start();
        screen.findViewById(R.id.avl_teacherhwstnd).performClick();
        Screens.idleUntil(screen::isFinishing);
        assertEquals("HomeWork Posted Sucessfully", ShadowToast.getTextOfLatestToast());
        SharedPreferences preferences = screen.getSharedPreferences("eka5398", Context.MODE_PRIVATE);
        // Five rows minus the deleted one leaves four, counted as two and two. The preferences use
        // keys "submitted" and "notSubmited", and the result extras use "submited" and
        // "notSubmited". Readers must use these exact spellings.
        assertEquals("2", preferences.getString("submitted", null));
        assertEquals("2", preferences.getString("notSubmited", null));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(2, shadowOf(screen).getResultIntent().getIntExtra("submited", -1));
        assertEquals(2, shadowOf(screen).getResultIntent().getIntExtra("notSubmited", -1));
        assertEquals(1, stored(102).get("completed").getAsInt());
        // The deleted student is saved with HWAssigned 0. updatedBy is ADMIN's userId.
        assertEquals(0, stored(105).get("HWAssigned").getAsInt());
        assertEquals("11", stored(105).get("updatedBy").getAsString());

        // Opening the screen again shows the marks and the deletion as the backend now stores
        // them.
        TeacherHWStdnDetails again = open("7");
        assertEquals(R.drawable.ic_tick_greenbg, drawable(row(again, 1), R.id.img_tick));
        assertEquals(R.drawable.ic_hrglass_yellowbg, drawable(row(again, 0), R.id.img_hrglass));
        assertEquals(View.VISIBLE, row(again, 4).findViewById(R.id.cb_check).getVisibility());

        TeacherHWStdnDetails unknown = open("8");
        ShadowToast.reset();
        // The test expects posting for homework 8 to show no toast and leave the screen open.
        unknown.findViewById(R.id.avl_teacherhwstnd).performClick();
        Screens.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(unknown.isFinishing());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAndUpReturnTheCounts() {
        TeacherHWStdnDetails screen = open("7");
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Leaving before any save still returns RESULT_OK, with both counts 0.
        assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("submited", -1));
        assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("notSubmited", -1));
        TeacherHWStdnDetails up = open("7");
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(up).getResultCode());
    }
}
