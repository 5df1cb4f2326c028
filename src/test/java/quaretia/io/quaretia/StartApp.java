/*
 * Opens each screen the way the tests do, prints the roles, branches and subject names, then
 * prints one line per student: roll number, name, completed or pending, and whether files exist.
 * It also renders each screen to a PNG. NATIVE graphics mode is what makes Robolectric draw real
 * pixels into the bitmap.
 */
package quaretia.io.quaretia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README: mvn -q test -Dtest=StartApp): runs both screens against the backend
 * stand-in, as sign-in and the homework list would open them, prints what each shows and writes a
 * PNG of each under target/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends Screens {
    @Test
    public void start() throws Exception {
        AddManageMember members = AddManageMemberTest.open();
        System.out.println("== Add Members ==");
        System.out.println("Roles: " + items(((Spinner) members.findViewById(R.id.sp_role)).getAdapter()));
        System.out.println("Branches: " + items(((Spinner) members.findViewById(R.id.sp_branch)).getAdapter()));
        ListView subjects = members.findViewById(R.id.teaching_subjects);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < subjects.getCount(); i++) {
            // getView with a null convertView builds each row directly from the adapter, so every
            // subject is read even if the list has not laid out a child for it.
            View row = subjects.getAdapter().getView(i, null, subjects);
            names.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.tvContent)).getText());
        }
        System.out.println("Subjects: " + names);
        picture(members, "target/add-members.png");

        TeacherHWStdnDetails students = TeacherHWStdnDetailsTest.open("7");
        System.out.println("== Students and Submissions ==");
        for (int i = 0; i < students.rvStudents.getAdapter().getItemCount(); i++) {
            View row = TeacherHWStdnDetailsTest.row(students, i);
            // A green tick drawable counts as completed, and an enabled download icon as having
            // files. These are the same signs the tests check.
            System.out.println(TeacherHWStdnDetailsTest.text(row, R.id.tv_rollNo) + "  "
                    + TeacherHWStdnDetailsTest.text(row, R.id.tv_stdName) + "  "
                    + (TeacherHWStdnDetailsTest.drawable(row, R.id.img_tick) == R.drawable.ic_tick_greenbg ? "completed" : "pending")
                    + (row.findViewById(R.id.img_downloadhw).isEnabled() ? ", has files" : ", no files"));
        }
        picture(students, "target/students.png");
    }

    /**
     * Joins the adapter's items with ", " in order. An empty adapter gives an empty string.
     */
    static String items(Adapter adapter) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.append(i > 0 ? ", " : "").append(adapter.getItem(i));
        }
        return items.toString();
    }

    static void picture(Activity screen, String file) throws Exception {
        View decor = screen.getWindow().getDecorView();
        // The decor view is measured and laid out at the bitmap's own size, so the drawing fills
        // exactly 480 by 800 pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target folder does not exist, so the run needs the build
        // output folder in place.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }
}
