/*
 * Shows the students of one homework with their submission status, lets a teacher or admin change
 * it, and posts the changes back to the server. GetStudents fetches the rows into stdnlist and
 * records, by row index, which students uploaded files (pos_Matched, pos_MatchedItem, pos_Item).
 * StndListAdapterClass displays them and writes status changes into those same row objects. The
 * submit control collects the assigned rows into postList, and PostHWStdnSubmissions sends them.
 * On a 200 reply, GetSubAndNotSubmitedCount tallies the result, saves it to preferences and
 * returns it to the caller through onBackPressed. The download icon queues each uploaded file with
 * the system DownloadManager.
 */
package quaretia.io.quaretia;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import quaretia.io.quaretia.Model.AdminObj;
import quaretia.io.quaretia.Model.HomeWork;
import quaretia.io.quaretia.Model.TeacherHWStudentofHWObj;
import quaretia.io.quaretia.Model.TeacherObj;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the query listener so the SearchView can drive the adapter's filter directly.
 */
public class TeacherHWStdnDetails extends AppCompatActivity implements SearchView.OnQueryTextListener {
    public static final String TAG = "AppLog -" + TeacherHWStdnDetails.class.getName();
    @BindView(R.id.search)
    SearchView search;
    @BindView(R.id.rv_students)
    RecyclerView rvStudents;

    /**
     * Stays null until GetStudents gets a 200 reply, so the search callbacks check it before
     * filtering.
     */
    StndListAdapterClass stndListAdapterClass;
    private Toolbar toolbar;
    SharedPreferences sh_Pref;
    /**
     * The three ids come from the launching intent and are sent in both requests. studentName and
     * fileType are overwritten on each download tap.
     */
    String branchId, sectionId, homeworkId, studentName, fileType, path;
    SharedPreferences.Editor toEdit;
    SimpleDateFormat sdf;
    LinearLayoutManager layoutManager;
    /**
     * Parsed rows are appended here by GetStudents and then copied into stdnlist.
     */
    List<TeacherHWStudentofHWObj> list_DownloadInfo = new ArrayList<>();
    /**
     * Reset on each download tap. downloads_File_Count counts the files queued for that tap, and
     * downloads_Count is raised once per enqueue in DownloadHomework.
     */
    private int downloads_Count = 0, downloads_File_Count = 0;
    List<TeacherHWStudentofHWObj> listAddBack = new ArrayList<>();
    /**
     * Raised by GetSubAndNotSubmitedCount and returned to the caller as the int extra
     * "notSubmited".
     */
    int notSubmited = 0;
    /**
     * Holds the rows sent by PostHWStdnSubmissions. They are the same objects as in stdnlist, so
     * later edits to a row show up in both lists.
     */
    List<TeacherHWStudentofHWObj> postList = new ArrayList<>();
    /**
     * Master list of rows. The adapter receives this exact list as its list, so an index found
     * with list.indexOf is also an index into stdnlist.
     */
    List<TeacherHWStudentofHWObj> stdnlist = new ArrayList<>();

    int submitted = 0;
    /**
     * Response indices of rows whose studentHwPath was "NA", meaning no uploaded files.
     */
    List<Integer> pos_Matched = new ArrayList<>();
    /**
     * Indexed by response row: the row's file paths joined with "," for rows that have files, and
     * "" for rows that don't.
     */
    List<String> pos_Item = new ArrayList<>();
    /**
     * Response indices of rows that do have files. The download handler only sets its file list
     * when the row's index is found here.
     */
    List<Integer> pos_MatchedItem = new ArrayList<>();
    /**
     * Restored from preferences in init. Either object may be null, and the post uses adminObj's
     * user id ahead of teacherObj's.
     */
    TeacherObj teacherObj;
    private AdminObj adminObj;

    /**
     * Builds a timestamped path named PDF_ followed by yyyyMMdd_HHmmss and .pdf, inside "My PDF
     * Folder" under the app's external files directory. The folder is created on demand, and if
     * creation fails the user is told and null is returned. The file itself is not created here.
     */
    private File getOutputFile() {
        String imageFileName = "PDF_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = new File(this.getExternalFilesDir(null), "My PDF Folder");

        if (!storageDir.exists())
            if (!storageDir.mkdir()) {
                Toast.makeText(this, "Folder is not created", Toast.LENGTH_SHORT).show();
                return null;
            }
        return new File(storageDir, imageFileName + ".pdf");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_hwstdn_details);
        // Binding must come before init, because init sets listeners on the bound search and
        // rvStudents views.
        ButterKnife.bind(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Students and Submissions");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        init();
        // init has to run first, since the request reads homeworkId, branchId and sectionId.
        new GetStudents().execute();
    }

    private void init() {
        sh_Pref = getSharedPreferences("eka5398", Context.MODE_PRIVATE);
        // A missing entry reads as an empty string, which Gson turns into null. That is why
        // PostHWStdnSubmissions checks both objects for null.
        this.teacherObj = new Gson().fromJson(sh_Pref.getString("teacherObj", ""), TeacherObj.class);
        this.adminObj = new Gson().fromJson(sh_Pref.getString("adminObj", ""), AdminObj.class);
        toEdit = sh_Pref.edit();
        homeworkId = getIntent().getStringExtra("hwId");
        branchId = getIntent().getStringExtra("branchId");
        sectionId = getIntent().getStringExtra("sectionId");

        layoutManager = new LinearLayoutManager(this);
        rvStudents.setLayoutManager(layoutManager);

        // A fresh empty list. GetStudents fills it and passes this same reference to the adapter.
        stdnlist = new ArrayList<>();
        search.setOnQueryTextListener(TeacherHWStdnDetails.this);

        // Date-only format used to stamp a row's submitted date whenever its status is changed in
        // the list.
        sdf = new SimpleDateFormat("yyyy-MM-dd");
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // There is no adapter to filter until the students have loaded.
        if (stndListAdapterClass != null)
            stndListAdapterClass.getFilter().filter(query);
        // Returning false leaves the SearchView's default submit behaviour in place after the
        // filter is started.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (stndListAdapterClass != null)
            stndListAdapterClass.getFilter().filter(newText);
        // Filtering runs on every keystroke. An empty text restores the full list (see
        // performFiltering).
        return false;
    }

    @OnClick(R.id.avl_teacherhwstnd)
    public void onViewClicked() {
        // Rows with HWAssigned set are queued whether isDeleted is 1 or 0. Deleted rows are sent
        // so the server can record the removal. postList is emptied first, so a second tap after
        // a failed post sends the rows once.
        postList.clear();
        for (int i = 0; i < stdnlist.size(); i++) {
            if(stdnlist.get(i).getHWAssigned() != 0 && stdnlist.get(i).getIsDeleted() == 1) {
                postList.add(stdnlist.get(i));
            } else if(stdnlist.get(i).getHWAssigned() != 0) {
                if(stdnlist.get(i).getIsDeleted() == 0) {
                    postList.add(stdnlist.get(i));
                }
            }
        }
        // The task serialises postList and stdnlist in the background, so the list must be
        // complete before execute.
        new PostHWStdnSubmissions().execute();
    }

    /**
     * Runs after a successful post. First it drops deleted rows from postList, then counts each
     * remaining row as submitted when completed is 1, otherwise as not submitted. For example,
     * four queued rows with one deleted, two completed and one not completed leave three rows:
     * submitted rises by 2 and notSubmited by 1. The counters add to their current values rather
     * than starting from zero. Both are then saved to preferences as strings.
     */
    public void GetSubAndNotSubmitedCount() {

        // walk backwards so removing an entry does not skip the next one
        for (int i = postList.size() - 1; i >= 0; i--) {
            if(postList.get(i).getHWAssigned() != 0 && postList.get(i).getIsDeleted() == 1) {
                postList.remove(i);
            }
        }
        // This check only guards the logging; with an empty postList the counters keep their
        // values and are still saved below.
        if (postList.size() > 0) {
            for (int i = 0; i < postList.size(); i++) {
                if (postList.get(i).getCompleted() == 1) {
                    submitted = submitted + 1;
                } else {
                    notSubmited = notSubmited + 1;
                }
            }
            Log.d(TAG, "subb - 2ac - " + submitted);
            Log.d(TAG, "subb - 2ac - " + notSubmited);
        }

        toEdit.putString("submitted", submitted + "");
        toEdit.putString("notSubmited", notSubmited + "");
        // commit writes synchronously, so the counts are stored before onBackPressed finishes the
        // activity right after this call.
        toEdit.commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "subb - 2ac - " + submitted);
        Log.d(TAG, "subb - 2ac - " + notSubmited);
        Intent intent = new Intent();
        // The result carries ints under "submited" and "notSubmited", whereas preferences hold the
        // same counts as strings under "submitted" and "notSubmited".
        intent.putExtra("submited", submitted);
        intent.putExtra("notSubmited", notSubmited);
        // The result is set before super.onBackPressed() finishes the activity, so it reaches the
        // caller.
        setResult(RESULT_OK, intent);
        super.onBackPressed();
        finish();
    }

    /**
     * Shows filtered_list, which is either list itself or a subset built by the filter. Every
     * status change is written through to the row's entry in list and stdnlist, by the index found
     * with indexOf.
     */
    class StndListAdapterClass extends RecyclerView.Adapter<StndListAdapterClass.ViewHolder> implements Filterable {

        Context context;
        /**
         * The full, unfiltered rows, which are the same list object as stdnlist.
         */
        List<TeacherHWStudentofHWObj> list;
        List<TeacherHWStudentofHWObj> filtered_list;
        List<HomeWork> newList = new ArrayList<>();

        StndListAdapterClass(Context context, List<TeacherHWStudentofHWObj> list) {
            this.context = context;
            this.list = list;
            // Starts unfiltered by sharing list's reference. The filter later replaces it with a
            // new list or with list again.
            this.filtered_list = list;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the inflated row to the parent
            // itself.
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.cv_teacherhwstnd, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {

            viewHolder.tvRollNo.setText(filtered_list.get(position).getRollNumber());
            viewHolder.stndName.setText(filtered_list.get(position).getStudentName());

            // With completed 0 the hourglass is highlighted in yellow; with any other value the
            // green tick is highlighted instead.
            if (filtered_list.get(position).getCompleted() == 0) {
                viewHolder.imgTick.setImageResource(R.drawable.ic_tick_transpbg);
                viewHolder.imgHrglass.setImageResource(R.drawable.ic_hrglass_yellowbg);
            } else {
                viewHolder.imgHrglass.setImageResource(R.drawable.ic_hrglass_transpbg);
                viewHolder.imgTick.setImageResource(R.drawable.ic_tick_greenbg);
            }
            String findPos = "empty";

            // A row whose index in the full list is listed in pos_Matched has no uploaded files,
            // so the download icon is shown greyed and disabled. Every other row gets the enabled
            // icon.
            int rowIndex = list.indexOf(filtered_list.get(position));
            // rowIndex is the full-list index, which is how GetStudents keyed pos_Matched. A row
            // index that is not listed (or -1) leaves the download icon enabled.
            for (int i : pos_Matched) {
                if (i == rowIndex) {
                    findPos = "NA";
                }
            }
            if (!(findPos.equalsIgnoreCase("NA"))) {
                viewHolder.imgDownloadhw.setImageResource(R.drawable.ic_download_hw_success);
                viewHolder.imgDownloadhw.setEnabled(true);
            } else {
                viewHolder.imgDownloadhw.setImageResource(R.drawable.ic_download_hw);
                viewHolder.imgDownloadhw.setEnabled(false);
            }
            // Marks the row done and stamps today's date in yyyy-MM-dd form. filtered_list holds
            // the same row objects as list, so the setCompleted(1) through list overwrites the
            // setCompleted(0) just before it, and the row ends completed. notifyDataSetChanged
            // then rebinds, which swaps the highlighted icon.
            viewHolder.imgTick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    filtered_list.get(position).setCompleted(0);
                    int index = list.indexOf(filtered_list.get(position));
                    list.get(index).setCompleted(1);
                    notifyDataSetChanged();
                    newList.clear();
                    stdnlist.get(index).setCompleted(1);
                    stdnlist.get(index).setSubmitted(1);
                    stdnlist.get(index).setIsCompleted(1);
                    stdnlist.get(index).setIsSubmitted(1);
                    stdnlist.get(index).setSubmittedDate(sdf.format(Calendar.getInstance().getTime()));
                }
            });

            // The mirror of the tick handler. The later setCompleted(0) through list wins, so the
            // row ends pending, and the date is stamped here too.
            viewHolder.imgHrglass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    filtered_list.get(position).setCompleted(1);
                    int index = list.indexOf(filtered_list.get(position));
                    list.get(index).setCompleted(0);
                    notifyDataSetChanged();
                    newList.clear();
                    stdnlist.get(index).setCompleted(0);
                    stdnlist.get(index).setSubmitted(0);
                    stdnlist.get(index).setIsCompleted(0);
                    stdnlist.get(index).setIsSubmitted(0);
                    stdnlist.get(index).setSubmittedDate(sdf.format(Calendar.getInstance().getTime()));
                }
            });

            // Marks the row deleted and clears its completion flags. HWAssigned stays set, so the
            // next submit still sends the row and the server can record the removal. No notify is
            // called; this holder's icons are switched by hand to match what the next bind will
            // derive from isDeleted.
            viewHolder.imgDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    filtered_list.get(position).setIsDeleted(1);
                    int index = list.indexOf(filtered_list.get(position));
                    list.get(index).setIsDeleted(1);
                    newList.clear();
                    stdnlist.get(index).setIsDeleted(1);
                    stdnlist.get(index).setCompleted(0);
                    stdnlist.get(index).setSubmitted(0);
                    stdnlist.get(index).setIsCompleted(0);
                    stdnlist.get(index).setIsSubmitted(0);
                    stdnlist.get(index).setSubmittedDate(sdf.format(Calendar.getInstance().getTime()));
                    viewHolder.imgHrglass.setVisibility(View.GONE);
                    viewHolder.imgTick.setVisibility(View.GONE);
                    viewHolder.imgDel.setVisibility(View.GONE);
                    viewHolder.imgDownloadhw.setVisibility(View.GONE);
                    viewHolder.cbAssign.setVisibility(View.VISIBLE);
                }
            });

            viewHolder.imgDownloadhw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String findPos = "empty";
                    int rowIndex = list.indexOf(filtered_list.get(position));
                    try {
                        for (int i : pos_Matched) {
                            if (i == rowIndex) {
                                findPos = "NA";
                            }
                        }
                    } catch (Exception e) {
                        findPos = "empty";
                    }
                    if (findPos.equalsIgnoreCase("NA")) {
                        Toast.makeText(TeacherHWStdnDetails.this, "Student is not uploaded HW files", Toast.LENGTH_SHORT).show();
                    } else {
                        // Stored in activity fields and then passed into each download task, which
                        // uses them as the title, file-name prefix and fallback type.
                        studentName = filtered_list.get(position).getStudentName();
                        fileType = filtered_list.get(position).getStudentHwType();
                        downloads_File_Count = 0;
                        downloads_Count = 0;
                        List<String> tempHWFiles = null;
                        // tempHWFiles stays null unless this row's index was recorded in
                        // pos_MatchedItem. The loop below relies on that entry being present.
                        for (int i : pos_MatchedItem) {
                            if (i == rowIndex) {
                                // pos_Item holds paths joined with the text ",", so splitting on
                                // the comma leaves quote characters at the joins. For example,
                                // paths a.pdf and b.png are stored as a.pdf","b.png and split into
                                // a.pdf" and "b.png; the quote stripping below yields a.pdf and
                                // b.png.
                                tempHWFiles = Arrays.asList(pos_Item.get(rowIndex).split(","));

                            }
                        }
                        for (String filePath : tempHWFiles) {
                            if (filePath.contains("\"")) {
                                filePath = filePath.replaceAll("\"", "");
                            }
                            // Each file gets its own download task, and so its own progress
                            // dialog. For example, hw/page1.jpg is passed the type jpg, while a
                            // name with no dot falls back to studentHwType.
                            downloads_File_Count = downloads_File_Count + 1;
                            // A file's own extension gives its type; the student's type is used
                            // for a file without one.
                            new StudentHomeWorkDownload().execute(filePath, studentName, filePath.contains(".") ? filePath.substring(filePath.lastIndexOf(".") + 1) : fileType);
                        }
                    }
                }
            });

            // Assigns the homework to this student: it sets HWAssigned and clears isDeleted in
            // stdnlist, then swaps the checkbox for the status icons. The later setChecked(false)
            // fires this listener again with false, which the isChecked test ignores, and leaves
            // the box unchecked for reuse.
            viewHolder.cbAssign.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        int index = list.indexOf(filtered_list.get(position));
                        stdnlist.get(index).setHWAssigned(1);
                        stdnlist.get(index).setIsDeleted(0);

                        viewHolder.imgHrglass.setVisibility(View.VISIBLE);
                        viewHolder.imgTick.setVisibility(View.VISIBLE);
                        viewHolder.imgDel.setVisibility(View.VISIBLE);
                        viewHolder.imgDownloadhw.setVisibility(View.VISIBLE);
                        viewHolder.cbAssign.setVisibility(View.GONE);
                        viewHolder.cbAssign.setChecked(false);
                    }

                }
            });

            // Every bind shows the row's own state: the status icons for an assigned student, the
            // assign checkbox for one who is unassigned or deleted.
            int assigned = filtered_list.get(position).getHWAssigned() != 0 && filtered_list.get(position).getIsDeleted() == 0 ? View.VISIBLE : View.GONE;
            viewHolder.imgHrglass.setVisibility(assigned);
            viewHolder.imgTick.setVisibility(assigned);
            viewHolder.imgDel.setVisibility(assigned);
            viewHolder.imgDownloadhw.setVisibility(assigned);
            viewHolder.cbAssign.setVisibility(assigned == View.VISIBLE ? View.GONE : View.VISIBLE);

        }

        @Override
        public int getItemCount() {
            // Counts only the visible rows, so positions always refer to filtered_list.
            return filtered_list.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so a holder is reused only for the same position
            // and never for another row.
            return position;
        }

        @Override
        public Filter getFilter() {
            // A new Filter is built on each call. performFiltering runs on the Filter's worker
            // thread, and publishResults runs on the main thread.
            return new Filter() {
                @Override
                public FilterResults performFiltering(CharSequence charSequence) {
                    String charString = charSequence.toString();
                    // The match is built here, on the filter's thread, and only publishResults
                    // hands it to filtered_list on the main thread.
                    List<TeacherHWStudentofHWObj> matched;
                    // An empty query hands back list itself, which restores the shared full list.
                    // Otherwise the search is a case-insensitive substring match, so for example
                    // "ra" matches a name containing "Ra" or a roll number containing "RA".
                    if (charString.isEmpty()) {
                        matched = list;
                    } else {
                        ArrayList<TeacherHWStudentofHWObj> filteredList = new ArrayList<>();
                        for (TeacherHWStudentofHWObj row : list) {
                            // match on roll number or student name
                            if (row.getRollNumber().toLowerCase().contains(charString.toLowerCase()) || row.getStudentName().toLowerCase().contains(charString.toLowerCase())) {
                                filteredList.add(row);
                            }
                        }
                        matched = filteredList;
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = matched;
                    return filterResults;
                }

                @Override
                public void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // The cast is unchecked; both branches of performFiltering put a List of rows
                    // into values.
                    filtered_list = (List<TeacherHWStudentofHWObj>) filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }

        /**
         * Looks up each row's views once when the holder is created, and onBindViewHolder reuses
         * them.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imgDp;
            ImageView imgTick;
            TextView tvRollNo;
            ImageView imgHrglass;
            TextView stndName;
            ImageView imgDel;
            CheckBox cbAssign;
            ImageView imgDownloadhw;

            public ViewHolder(View v) {
                super(v);
                imgDp = (ImageView) v.findViewById(R.id.img_dp);
                stndName = (TextView) v.findViewById(R.id.tv_stdName);
                tvRollNo = (TextView) v.findViewById(R.id.tv_rollNo);
                imgTick = (ImageView) v.findViewById(R.id.img_tick);
                imgHrglass = (ImageView) v.findViewById(R.id.img_hrglass);
                imgDel = (ImageView) v.findViewById(R.id.img_del);
                cbAssign = (CheckBox) v.findViewById(R.id.cb_check);
                imgDownloadhw = (ImageView) v.findViewById(R.id.img_downloadhw);
            }
        }
    }

    /**
     * Sends the assigned rows in postList as updateRecords. It shows a non-cancellable spinner
     * while the request is running and, on a 200 reply, counts the result and returns it to the
     * caller.
     */
    public class PostHWStdnSubmissions extends AsyncTask<String, Void, String> {
        ProgressDialog loading;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            loading = new ProgressDialog(TeacherHWStdnDetails.this);
            loading.setMessage("Please wait...");
            loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loading.setCancelable(false);
            loading.show();
        }

        @Override
        public String doInBackground(String... params) {
            // On a network failure the literal text "null" is returned, not a null reference. It
            // then fails to parse in onPostExecute, where the catch tells the user it wasn't posted.
            String responseOutput = "null";
            // A new client per task, with 30 second connect, write and read timeouts.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
            JSONObject requestObject = new JSONObject();
            try {
                requestObject.put("schemaName", "eka5398");
                requestObject.put("sectionId", sectionId);
                requestObject.put("branchId", branchId);
                requestObject.put("homeWorkId", homeworkId);
                // The admin's user id takes precedence; if both objects are null, updatedBy is
                // left out.
                if (adminObj != null) {
                    requestObject.put("updatedBy", adminObj.getUserId());
                } else if (teacherObj != null) {
                    requestObject.put("updatedBy", teacherObj.getUserId());
                }

                // The server field studentHomeWorkId is filled from studentHWId on every row of
                // stdnlist. postList holds the same objects, so the serialised records carry it.
                for (int i = 0; i < stdnlist.size(); i++) {
                    stdnlist.get(i).setStudentHomeWorkId(stdnlist.get(i).getStudentHWId());


                }
                // The TypeToken keeps the element type of the generic list for Gson. Re-parsing
                // the text into a JSONArray nests the records as an array rather than as a quoted
                // string.
                Gson gson = new Gson();
                String json = gson.toJson(postList, new TypeToken<List<TeacherHWStudentofHWObj>>() {
                }.getType());
                JSONArray array = new JSONArray(json);
                requestObject.put("updateRecords", array);

                String jsonString = requestObject.toString();
                // "isDeleted":0 entries are left out of the request
                String request = jsonString.replaceAll("\"isDeleted\":0,", "");
                Log.d("TAG", "body " + request);

                // The text removal above matches "isDeleted":0 only when a comma follows it.
                // JSONObject.toString writes no spaces, so that form matches every occurrence
                // except one that is the last key of its record.
                RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, request);
                Log.d("TAG", "https://edu-portal.example/updateStudentHomeworkStatus" + requestObject);
                Request requestUrl = new Request.Builder().url("https://edu-portal.example/updateStudentHomeworkStatus").post(requestBody).build();
                try {
                    // execute blocks, which is acceptable because doInBackground runs off the main
                    // thread. body().string() reads the whole reply.
                    Response response = client.newCall(requestUrl).execute();
                    responseOutput = response.body().string();
                    Log.d("TAG", "HW Student Status responce - " + responseOutput);
                    return responseOutput;

                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (JSONException e) {
                // When building the JSON fails, the same endpoint is called with an empty body,
                // and its reply is returned in the same way.
                e.printStackTrace();
                RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, "");
                Log.d("TAG", "URL - " + "https://edu-portal.example/updateStudentHomeworkStatus" + requestObject);
                Request requestUrl = new Request.Builder().url("https://edu-portal.example/updateStudentHomeworkStatus").post(requestBody).build();
                try {
                    Response response = client.newCall(requestUrl).execute();
                    responseOutput = response.body().string();
                    Log.d("TAG", "HW Student Status responce - " + responseOutput);
                    return responseOutput;
                } catch (IOException we) {
                    we.printStackTrace();
                }
            }
            return responseOutput;
        }


        @Override
        public void onPostExecute(String response) {
            super.onPostExecute(response);

            // doInBackground never returns a null reference. A reply that is not JSON, or that
            // lacks StatusCode, goes to the catch, while a JSON reply with any other code only
            // closes the dialog.
            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("StatusCode").equalsIgnoreCase("200")) {
                        Toast.makeText(TeacherHWStdnDetails.this, "HomeWork Posted Sucessfully", Toast.LENGTH_SHORT).show();
                        // The counts are computed before onBackPressed so that the result intent
                        // carries them.
                        GetSubAndNotSubmitedCount();
                        onBackPressed();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(TeacherHWStdnDetails.this, "HomeWork not Posted", Toast.LENGTH_SHORT).show();
                }
            }
            loading.dismiss();
        }
    }

    /**
     * Queues one file with the system DownloadManager. The task's own work ends once the request
     * is queued, and DownloadManager then transfers the file and posts its completion
     * notification.
     */
    public class StudentHomeWorkDownload extends AsyncTask<String, Void, String> {
        ProgressDialog loading;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            loading = new ProgressDialog(TeacherHWStdnDetails.this);
            loading.setMessage("Please wait...");
            loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loading.setCancelable(false);
            loading.show();
        }

        @Override
        protected String doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            Log.d(TAG, "URL - " + "https://edu-portal.example/HomeWorkFileDownLoad?filePath=" + Uri.encode(params[0], "/"));
            // params[0] is the file path, encoded into the query. params[1] is the student name, used
            // as the title and the start of the file name, and params[2] is the file's type, which
            // sets the MIME type.
            String URLFile = "https://edu-portal.example/HomeWorkFileDownLoad?filePath=" + Uri.encode(params[0], "/");
            // Uri.encode keeps the "/" characters and percent-encodes the rest, so for example hw
            // files/a b.pdf becomes hw%20files/a%20b.pdf.
            DownloadHomework(URLFile, params[1], params[2]);
            // The URL is returned, never null, so the success toast appears as soon as the file is
            // queued, not when it has finished downloading.
            return URLFile;

        }


        @Override
        public void onPostExecute(String downloadUrl) {
            super.onPostExecute(downloadUrl);
            // Always true here; see the return value of doInBackground.
            if (downloadUrl != null) {
                Toast.makeText(TeacherHWStdnDetails.this, "HomeWork downloaded successfully", Toast.LENGTH_SHORT).show();
            }
            loading.dismiss();
        }

        /**
         * extension picks the MIME type, and nameFile is both the notification title and the saved
         * file's prefix.
         */
        public void DownloadHomework(String DownloadUrl, String nameFile, String extension) {
            downloads_Count = downloads_Count + 1;
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(DownloadUrl));
            request.setTitle(nameFile);
            // The notification and media scanning settings are applied only from API level 11
            // onward.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            // Each file is saved in the public Downloads folder as studentName_fileName, so one
            // student's files don't overwrite each other.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nameFile + "_" + new File(Uri.parse(DownloadUrl).getQueryParameter("filePath")).getName());
            // For example, with nameFile S1 and filePath hw/12/page1.jpg, getQueryParameter
            // decodes the path and getName keeps page1.jpg, so the file is saved as
            // Downloads/S1_page1.jpg.
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // The checks are substring tests run in order, and a later match overrides an earlier
            // one. So "xlsx", which also contains "xls", ends with the spreadsheetml type, and
            // "docx" ends with the wordprocessingml type. An extension matching none of them
            // leaves the MIME type unset.
            if (extension.contains("pdf")) {
                request.setMimeType("application/pdf");
            }
            if (extension.contains("jpeg")) {
                request.setMimeType("image/jpeg");
            }
            if (extension.contains("jpg")) {
                request.setMimeType("image/jpeg");
            }
            if (extension.contains("png")) {
                request.setMimeType("image/png");
            }
            if (extension.contains("xls")) {

                request.setMimeType("application/vnd.ms-excel");
            }
            if (extension.contains("xlsx")) {

                request.setMimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            }
            if (extension.contains("doc")) {

                request.setMimeType("application/msword");
            }
            if (extension.contains("docx")) {

                request.setMimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            }
            if (extension.contains("txt")) {
                request.setMimeType("text/plain");
            }

            request.allowScanningByMediaScanner();
            // The download may use either Wi-Fi or mobile data.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            // The id returned by enqueue is not kept, so this code does not track the transfer
            // afterwards.
            manager.enqueue(request);
        }
    }

    /**
     * Fetches the students for this homework and builds the list and the file indices that the
     * adapter reads.
     */
    public class GetStudents extends AsyncTask<String, Void, String> {
        ProgressDialog loading;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            loading = new ProgressDialog(TeacherHWStdnDetails.this);
            loading.setMessage("Please wait...");
            loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loading.setCancelable(false);
            loading.show();
        }

        @Override
        public String doInBackground(String... params) {
            String responseOutput = "null";
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            Log.d(TAG, "URL - " + "https://edu-portal.example/getStudentsForHomework?" + "schemaName=" + "eka5398" + "&branchId=" + branchId + "&sectionId=" + sectionId + "&homeworkId=" + homeworkId);
            // The ids are concatenated into the query as they are, without encoding. This is a GET
            // because no body is set.
            Request requestUrl = new Request.Builder().url("https://edu-portal.example/getStudentsForHomework?" + "schemaName=" + "eka5398" + "&branchId=" + branchId + "&sectionId=" + sectionId + "&homeworkId=" + homeworkId).build();
            try {
                Response response = client.newCall(requestUrl).execute();
                responseOutput = response.body().string();
                Log.d(TAG, "HW Types response - " + responseOutput);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Returns the literal text "null" after an IOException, which fails to parse in
            // onPostExecute.
            return responseOutput;
        }

        @Override
        public void onPostExecute(String response) {
            super.onPostExecute(response);
            // A parse failure is caught and only printed. In that case no adapter is set, the list
            // stays empty and the spinner is dismissed.
            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("StatusCode").equalsIgnoreCase("200")) {

                        JSONArray jsonArray = jsonObject.getJSONArray("homeworkStudentsStatus");

                        // The index lists are cleared before refilling, so their indices match
                        // this response only.
                        if (pos_Matched.size() > 0) {
                            pos_Matched.clear();
                        }
                        if (pos_Item.size() > 0) {
                            pos_Item.clear();
                        }
                        if (pos_MatchedItem.size() > 0) {
                            pos_MatchedItem.clear();
                        }
                        // Each key is read with a getter that throws when the key is missing. One
                        // bad row stops the loop, leaving the rows before it only in
                        // list_DownloadInfo.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            TeacherHWStudentofHWObj hwStudentStatusObj = new TeacherHWStudentofHWObj();
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            hwStudentStatusObj.setStudentId(jsonObject1.getInt("studentId"));
                            hwStudentStatusObj.setStudentHwType(jsonObject1.getString("studentHwType"));
                            hwStudentStatusObj.setSubmitted(jsonObject1.getInt("submitted"));
                            hwStudentStatusObj.setStudentName(jsonObject1.getString("studentName"));
                            hwStudentStatusObj.setProfilePic(jsonObject1.getString("profilePic"));
                            hwStudentStatusObj.setRollNumber(jsonObject1.getString("rollNumber"));
                            hwStudentStatusObj.setHWAssigned(jsonObject1.getInt("HWAssigned"));
                            hwStudentStatusObj.setStudentHWId(jsonObject1.getInt("studentHWId"));
                            hwStudentStatusObj.setCompleted(jsonObject1.getInt("completed"));
                            String listString = "";
                            // pos_Matched: rows without uploaded files; pos_MatchedItem/pos_Item: rows with their file paths
                            if (jsonObject1.getString("studentHwPath").equalsIgnoreCase("NA")) {
                                // The indices stored in these lists follow the order of rows in
                                // the response. The adapter compares them against the row's
                                // index in the full list, which keeps that order.
                                pos_Matched.add(i);
                                // Exactly one pos_Item entry is added per row, so i always equals
                                // the list's size here. add(i, …) therefore appends, and
                                // pos_Item.get(i) belongs to row i.
                                pos_Item.add(i, "");

                                hwStudentStatusObj.setStudentHwPath(jsonObject1.getString("studentHwPath"));

                            } else {

                                // Any value other than "NA" is parsed as a JSON array of path
                                // strings.
                                String[] studentHWFiles = new Gson().fromJson(jsonObject1.getString("studentHwPath"), String[].class);

                                // The paths are joined with the text "," (a quote, a comma, a
                                // quote), which the download handler splits apart and strips
                                // again.
                                listString = TextUtils.join("\",\"", studentHWFiles);

                                pos_MatchedItem.add(i);
                                pos_Item.add(i, listString);

                                System.out.println(Arrays.asList(jsonObject1.getString("studentHwPath")));
                                hwStudentStatusObj.setStudentHwPath(jsonObject1.getString("studentHwPath"));
                                Log.v(null, "" + Arrays.asList(jsonObject1.getString("studentHwPath")).toString());
                            }

                            // A row is added whichever branch ran, so list indices match response
                            // indices.
                            list_DownloadInfo.add(hwStudentStatusObj);
                        }

                        Log.v(TAG, "Student List - " + list_DownloadInfo.size());
                        for (int i = 0; i < list_DownloadInfo.size(); i++) {
                            stdnlist.add(list_DownloadInfo.get(i));
                        }
                        // The adapter receives stdnlist itself, which is what lets its indexOf
                        // results index stdnlist and the pos_ lists.
                        stndListAdapterClass = new StndListAdapterClass(TeacherHWStdnDetails.this, stdnlist);
                        rvStudents.setAdapter(stndListAdapterClass);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Dismissed on every path: success, non-200 reply or parse failure.
            loading.dismiss();
        }
    }
}
