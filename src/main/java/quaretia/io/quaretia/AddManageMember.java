/*
 * Runs the screen for adding a staff member. onCreate reads the stored admin session (adminObj)
 * and starts three background loads: roles, branches and subject groups. Each load fills a spinner
 * or a checkbox list and attaches a listener that writes branchId, roleId, role_name or
 * selectedSub. The category radio buttons set categoryId and show or hide the subject list.
 * addMember validates the form, checks that category and role agree, then starts PostMember, which
 * reads that shared state into a JSON request and closes the screen when the reply's StatusCode is
 * "200".
 */
package quaretia.io.quaretia;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import com.google.gson.Gson;

import quaretia.io.quaretia.Model.AdminObj;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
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
 * The activity is the date picker's callback through onDateSet. Its own item-selection methods
 * stay empty, because each spinner gets an anonymous listener once its data has loaded.
 */
public class AddManageMember extends AppCompatActivity implements AdapterView.OnItemSelectedListener, DatePickerDialog.OnDateSetListener{

    private Toolbar toolbar;
    TextView tv_joiningdate;
    EditText joiningdate,member_name,phone_no,email;
    RadioButton teaching_staff,nonteaching_staff;
    String deptId;
    Date reqdate;
    ArrayList<String> list_branch;
    Button btn_add;
    Calendar calendar;
    /**
     * One yyyy-MM-dd format serves both writing the joining-date label and parsing it back. Every
     * use runs on the main thread, in click handlers and onDateSet.
     */
    SimpleDateFormat displaysdf= new SimpleDateFormat("yyyy-MM-dd");
    ArrayList<String> list_role;
    /**
     * Index-parallel to list_role: position i of the role spinner gives list_role.get(i) and
     * list_roleId.get(i).
     */
    ArrayList<Integer> list_roleId = new ArrayList<>();
    /**
     * Index-parallel to list_branch, so a spinner position maps straight to the branch id sent by
     * PostMember.
     */
    ArrayList<String> list_branchId = new ArrayList<>();
    private ListView teaching_subjects;
    private MyAdapter myAdapter;
    RadioGroup radiogroup;
    private RadioButton radioButton1;
    /**
     * Stays 0 until sp_role reports a selection. PostMember sends whatever value it holds.
     */
    int roleId;
    /**
     * 2 for Teaching Staff and 1 for Non-Teaching Staff. It is set only in the radio buttons'
     * click handlers, so it stays 0 until one of them is tapped.
     */
    int categoryId;
    private String role_name;
    LinearLayout subjects_ll;
    /**
     * Maps a list position to its checked flag. updateCheckBoxStatus writes it, and the same map
     * instance is handed to MyAdapter.
     */
    private SparseBooleanArray stateCheckedMap = new SparseBooleanArray();
    /**
     * deparName and departementId are index-parallel lists of subject-group names and ids, filled
     * by GetSubjects.
     */
    ArrayList<String> deparName= null;
    ArrayList<String> departementId= null;
    /**
     * Raw list of the strings "0" and "1", one per subject row, marking whether that row's
     * checkbox is checked.
     */
    ArrayList selcPos= null;
    /**
     * Built up by checkbox clicks in the subject list and joined into the "subjects" field by
     * PostMember.
     */
    private ArrayList<String> selectedSub=null;
    private ArrayList<TeachingSubjects> teachingSubjectsArrayList;
    /**
     * One dialog per task: loading for GetRole, loading2 for GetBranches, loading3 for PostMember
     * and loading4 for GetSubjects. Each task keeps its own reference to show and dismiss.
     */
    ProgressDialog loading,loading2,loading3,loading4;

    SharedPreferences sh_Pref;
    AdminObj adminObj;
    Spinner sp_branch,sp_role;
    /**
     * Branch id sent with the new member. GetBranches and the sp_branch listener both write it.
     */
    String branchId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_manage_member);
        ButterKnife.bind(this);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Add Members");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // If a view already holds focus when the screen is created, the soft keyboard is hidden.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // These lists are created before the background loads start below, because each load's
        // onPostExecute appends to them.
        deparName= new ArrayList<String>();
        departementId= new ArrayList<String>();
        selcPos= new ArrayList();

        teachingSubjectsArrayList = new ArrayList<>();

        list_branch = new ArrayList<>();
        list_role = new ArrayList<>();

        radiogroup = (RadioGroup) findViewById(R.id.radiogroup);
        tv_joiningdate=(TextView)findViewById(R.id.tv_joiningdate);
        joiningdate=(EditText)findViewById(R.id.joiningdate);
        member_name=(EditText)findViewById(R.id.member_name);
        phone_no=(EditText)findViewById(R.id.phone_no);
        email=(EditText)findViewById(R.id.email);
        sp_branch=(Spinner)findViewById(R.id.sp_branch);
        sp_role=(Spinner)findViewById(R.id.sp_role);
        selectedSub=new ArrayList<>();
        teaching_subjects= (ListView) findViewById(R.id.teaching_subjects);
        subjects_ll= (LinearLayout) findViewById(R.id.subjects_ll);
        teaching_staff=(RadioButton)findViewById(R.id.teaching_staff);
        nonteaching_staff=(RadioButton)findViewById(R.id.nonteaching_staff);
        btn_add=(Button)findViewById(R.id.btn_add);

        // adminObj is the admin session stored as JSON under "adminObj". Its instId, roleId and
        // branchId feed the request URLs and the create body.
        sh_Pref = getSharedPreferences("eka5398", MODE_PRIVATE);
        Gson gson = new Gson();
        adminObj = gson.fromJson(sh_Pref.getString("adminObj", ""),AdminObj.class);

        // A tap first resets the label to today, then opens the picker at today's date. A
        // confirmed pick replaces the label.
        tv_joiningdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // calendar has to exist before updateLabel runs, because updateLabel's first step
                // calls calendar.setTime.
                calendar = Calendar.getInstance();

                updateLabel(displaysdf.format(new Date()), 0);
                // The picked date comes back through onDateSet.
                new DatePickerDialog(AddManageMember.this, AddManageMember.this, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        // execute() places these on AsyncTask's shared serial executor, so roles, branches and
        // subjects load one after another. Each shows its own non-cancelable dialog while it runs.
        new GetRole().execute();
        new GetBranches().execute();
        new GetSubjects().execute();


        teaching_staff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The subject list is shown only for teaching staff. The other button hides it
                // again.
                if(teaching_staff.isChecked()) {
                    categoryId=2;
                    subjects_ll.setVisibility(View.VISIBLE);
                    Toast.makeText(AddManageMember.this, "Teaching Staff", Toast.LENGTH_LONG).show();
                }
            }
        });
        nonteaching_staff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(nonteaching_staff.isChecked()) {
                    categoryId=1;
                    subjects_ll.setVisibility(View.GONE);
                    Toast.makeText(AddManageMember.this, "Non-Teaching Staff", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    public void cancelClick(View view){
        onBackPressed();
    }
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
    /**
     * The checks run in order, and the first failure marks its field or shows a toast and stops. A
     * name must be 6 to 19 characters long, so 5 or 20 characters are rejected. A phone number
     * must be exactly 10 characters; only the length is checked. The email must pass the platform
     * pattern and then a stricter one.
     */
    public void addMember(View view){
        if(member_name.getText().toString().length()==0) {
            member_name.setError("Name can't be Empty");
            member_name.setFocusable(true);
        }
        else if (member_name.getText().toString().length()<6 || member_name.getText().toString().length()>=20){
            member_name.setError("Minimum characters of Name is 6");
            member_name.setFocusable(true);
        }
        else if(phone_no.getText().toString().length()==0){
            phone_no.setError("Phoneno can't be Empty");
            phone_no.setFocusable(true);
        }else if(phone_no.getText().toString().length()!=10){
            phone_no.setError("Phoneno must be 10 Characters");
            phone_no.setFocusable(true);
        }
        else if(email.getText().toString().length()==0 || !(Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) ){
            email.setError("Enter Valid Email");
            email.setFocusable(true);
        }else if (!(email.getText().toString().matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+"))){
            email.setError("Invalid Email Address");
            email.setFocusable(true);
        }
        else if (radiogroup.getCheckedRadioButtonId() == -1) {
            Toast.makeText(getApplicationContext(), "Please select Category", Toast.LENGTH_SHORT).show();
        }
        else if (!(radiogroup.getCheckedRadioButtonId() == -1)) {
            // get selected radio button from radioGroup
            int selectedId = radiogroup.getCheckedRadioButtonId();
            // find the radiobutton by returned id
            radioButton1 = (RadioButton) findViewById(selectedId);

            // A request is sent only when category and role agree. Teaching Staff requires the
            // role "teacher" (any case), and Non-Teaching Staff requires any other role. role_name
            // comes from the sp_role listener, and stays null if no role was loaded.
            if(radioButton1.getText().equals("Teaching Staff") && "teacher".equalsIgnoreCase(role_name)){
                new PostMember().execute();
            }
           else if(radioButton1.getText().equals("Non-Teaching Staff") && role_name != null && !(role_name.equalsIgnoreCase("teacher"))){
                new PostMember().execute();
            }
            else if(radioButton1.getText().equals("Teaching Staff"))
                Toast.makeText(this,"Please Select Only Teacher",Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this,"Please Select Admin, Super Admin, Parent",Toast.LENGTH_LONG).show();


        }
    }



    /**
     * Left empty. The spinners report selections through the listeners attached by GetRole and
     * GetBranches.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Loads the institute's branches and fills sp_branch. Its listener sets branchId to the chosen
     * branch's id, which PostMember later sends.
     */
    private class GetBranches extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is not cancelable, so the user waits until onPostExecute dismisses it.
            loading2 = new ProgressDialog(AddManageMember.this);
            loading2.setMessage("Please wait...");
            loading2.setCancelable(false);
            loading2.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // On an IOException the literal text "null" is returned. It passes the null check in
            // onPostExecute, fails JSON parsing there, and ends in the catch, so the spinner stays
            // unfilled.
            String result = "null";

            // A new client is built for each request, with 30-second connect, write and read
            // timeouts.
            OkHttpClient okhttpclient = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            Request.Builder builder = new Request.Builder();
            StringBuilder urlBuilder = new StringBuilder();
            // The query is built by plain concatenation from fixed text and adminObj's ids. The
            // values are not URL-encoded.
            urlBuilder.append("https://backend.example/getAllBranches?");
            urlBuilder.append("schemaName=" + "eka5398");
            urlBuilder.append("&instId=" + adminObj.getInstId());
            urlBuilder.append("&roleId=" + adminObj.getRoleId());
            urlBuilder.append("&branchId=" + adminObj.getBranchId());
            // try-with-resources closes the response after its whole body is read as text. An HTTP
            // error status still returns its body here.
            try (Response response = okhttpclient.newCall(builder.url(urlBuilder.toString()).build()).execute()) {
                result = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);

            if (s != null) {
                try {
                    JSONObject jRootObj = new JSONObject(s);
                    // StatusCode is compared as text. Any other code leaves list_branch empty,
                    // but the spinner still gets an adapter.
                    if (jRootObj.getString("StatusCode").equalsIgnoreCase("200")) {
                        JSONArray jsonArray = jRootObj.getJSONArray("collegeBranches");
                        JSONObject obj = null;
                        // Every branch's name and id are listed, while obj keeps the last element.
                        // With an empty array obj stays null, and the read below throws into the
                        // catch, so no adapter is set.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            obj = jsonArray.getJSONObject(i);

                            String branchCode = obj.getString("branchCode");
                            // branchId holds the last branch until sp_branch reports a selection.
                            branchId = obj.getString("branchId");
                            list_branchId.add(branchId);
                            list_branch.add(obj.getString("branchName"));
                        }
                        // These reads use only the last branch, and their values go unused. Each
                        // getString or getInt throws JSONException if its key is missing, which
                        // skips the adapter setup below even though the lists are already filled.
                        JSONArray jsonArray2 = obj.getJSONArray("branchInstType");

                        JSONObject obj2 = null;
                        for (int i = 0; i < jsonArray2.length(); i++) {
                            obj2 = jsonArray2.getJSONObject(i);

                            String instType = obj2.getString("instType");
                            int instTypeId = obj2.getInt("instTypeId");

                        }
                        String branchContact = obj.getString("branchContact");
                        int createdBy = obj.getInt("createdBy");
                        String branchName = obj.getString("branchName");

                        String branchAddress = obj.getString("branchAddress");
                        String branchEmail = obj.getString("branchEmail");
                        int isActive = obj.getInt("isActive");

                    }
                    // The adapter is set even when StatusCode is not "200", giving an empty
                    // spinner.
                    ArrayAdapter<String> spinnerArrayAdapter;
                        spinnerArrayAdapter = new ArrayAdapter<String>(AddManageMember.this,
                                android.R.layout.simple_spinner_item, list_branch);

                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sp_branch.setAdapter(spinnerArrayAdapter);
                    // A Spinner also reports its initial position as a selection once laid out.
                    // branchId therefore becomes the first branch's id unless the user picks
                    // another.
                    sp_branch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            branchId = list_branchId.get(i);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Dismissed outside the null check, so it runs for every result, including a failed
            // parse.
            loading2.dismiss();
        }
    }

    /**
     * Loads the institute's roles into sp_role. The spinner's listener then sets role_name and
     * the server's roleId, which the submit checks depend on.
     */
    private class GetRole extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = new ProgressDialog(AddManageMember.this);
            loading.setMessage("Please wait...");
            loading.setCancelable(false);
            loading.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // As in GetBranches, an IOException yields the text "null", which fails parsing in
            // onPostExecute.
            String result = "null";

            OkHttpClient okhttpclient = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            Request.Builder builder = new Request.Builder();
            StringBuilder urlBuilder = new StringBuilder();
            // Only schemaName and instId are sent for roles.
            urlBuilder.append("https://backend.example/getAllRoles?");
            urlBuilder.append("schemaName=" + "eka5398");
            urlBuilder.append("&instId=" + adminObj.getInstId());
            try (Response response = okhttpclient.newCall(builder.url(urlBuilder.toString()).build()).execute()) {
                result = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);

            if (s != null) {
                try {

                    JSONObject jRootObj = new JSONObject(s);
                    // Any status other than "200" leaves list_role empty. The spinner then has
                    // nothing to select, and role_name stays null.
                    if (jRootObj.getString("StatusCode").equalsIgnoreCase("200")) {
                        JSONArray jsonArray = jRootObj.getJSONArray("roleArray");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);

                            String roleDesc = obj.getString("roleDesc");
                            // This local roleId shadows the activity's field. The field changes
                            // only in the spinner listener below.
                            int roleId = obj.getInt("roleId");
                            String roleName = obj.getString("roleName");

                            // list_role and list_roleId keep server order, so the spinner
                            // position gives both the name and the server's id.
                            list_role.add(roleName);
                            list_roleId.add(roleId);

                        }
                    }

                    ArrayAdapter<String> spinnerArrayAdapter;
                    spinnerArrayAdapter = new ArrayAdapter<String>(AddManageMember.this,
                            android.R.layout.simple_spinner_item, list_role);

                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sp_role.setAdapter(spinnerArrayAdapter);
                    sp_role.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // The same position indexes both lists, so name and id always come
                            // from the same server entry.
                            role_name=list_role.get(i);
                            roleId=list_roleId.get(i);


                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Dismissed inside the null check. Since doInBackground never returns null, it
                // still runs for every result.
                loading.dismiss();
            }
        }
    }



    @Override
    public void onDateSet(DatePicker view, int yy, int mm, int dd) {


        try {
            // Create a DateFormatter object for displaying date in specified format.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

            // mm is zero-based, so 1 is added. Day 5 with month index 2 gives "5/3/" plus the
            // year. Lenient parsing of "dd/MM/yyyy" accepts the single digits, and displaysdf
            // writes them back with month 03 and day 05.
            String ndate=""+dd+"/"+(mm+1)+"/"+yy;
            String date = displaysdf.format(formatter.parse(ndate));
            // An offset of 0 stores the picked day in calendar and reqdate and shows it on the
            // label.
            updateLabel(date, 0);
        } catch (ParseException e) {
            e.printStackTrace();
        }


    }


    /**
     * view's tag must be a MyAdapter.ViewHolder, as set in getView. The toggled state is mirrored
     * into the ListView's checked items and stateCheckedMap. The subject name at pos is added to
     * selectedSub or removed from it; remove drops the first equal entry.
     */
    private void updateCheckBoxStatus(View view, int pos) {

        MyAdapter.ViewHolder holder = (MyAdapter.ViewHolder) view.getTag();
        holder.checkBox.toggle(); // toggle CheckBox status
        teaching_subjects.setItemChecked(pos, holder.checkBox.isChecked());

        stateCheckedMap.put(pos, holder.checkBox.isChecked());
        if (holder.checkBox.isChecked()) {
            selectedSub.add(deparName.get(pos));

        } else {
            selectedSub.remove(deparName.get(pos));
        }


        // Rebinding the rows redraws every checkbox from checkBoxPos.
        myAdapter.notifyDataSetChanged();
    }

    /**
     * Custom adapter
     */
    public class MyAdapter extends BaseAdapter {
        private Context mContext;// Context
        /**
         * Read only by showAndHideCheckBox, and changed only through setShowCheckBox.
         */
        private boolean isShowCheckBox = false;// Whether it shows the CheckBox
        ArrayList<String> deptName;
        /**
         * The constructor replaces this map with the caller's instance, so the adapter and the
         * activity share one map.
         */
        private SparseBooleanArray stateCheckedMap = new SparseBooleanArray();
        /**
         * Holds the holder of the most recently bound row. showAndHideCheckBox acts on that row
         * alone.
         */
        MyAdapter.ViewHolder holder;
        /**
         * Declared raw. The constructor's ArrayList<Boolean> type is not enforced at runtime, and
         * the list actually holds the strings "0" and "1" from selcPos, which getView compares
         * with equals.
         */
        ArrayList checkBoxPos;

        /**
         * Keeps references to the caller's lists, not copies, so later changes to them appear
         * after a notifyDataSetChanged.
         */
        public MyAdapter(Context context, ArrayList<String> deptName, SparseBooleanArray stateCheckedMap, ArrayList<Boolean> checkBoxPos) {
            this.deptName = deptName;
            this.checkBoxPos = checkBoxPos;
            mContext=context;
            this.stateCheckedMap=stateCheckedMap;

        }

        @Override
        public int getCount() {
            // The row count follows deptName, so checkBoxPos needs at least that many entries or
            // getView's lookup throws.
            return deptName.size();
        }

        @Override
        public Object getItem(int i) {

            // Returns the position itself rather than the row's data.
            return i;


        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

            // A row view is inflated only when no recycled view is offered. The ViewHolder rides
            // on the view's tag so it can be found on reuse.
            if (convertView == null) {
                holder = new MyAdapter.ViewHolder();
                convertView = View.inflate(mContext, R.layout.teachingsubjects, null);
                convertView.setTag(holder);
            } else {
                holder = (MyAdapter.ViewHolder) convertView.getTag();
            }

            holder.checkBox = (CheckBox) convertView.findViewById(R.id.chbContent);
            holder.mTvData = (TextView)convertView. findViewById(R.id.tvContent);
            holder.mTvData.setText(deptName.get(position));
            // The checkbox is set from checkBoxPos on every bind, because a recycled row still
            // shows the state of the row it held before.
            if(checkBoxPos.get(position).equals("0")){
                holder.checkBox.setChecked(false);
            }else{
                holder.checkBox.setChecked(true);
            }
            holder.checkBox.setTag(position);
            // A new listener is attached on every bind. It captures this row's position, so a
            // recycled view never acts for its old row.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // "0" = unchecked, "1" = checked
                    if (checkBoxPos.get(position).equals("0")) {
                        // Removing and then inserting at the same index replaces the entry, for
                        // example turning "0" into "1" at position 3.
                        checkBoxPos.remove(position);
                        checkBoxPos.add(position, "1");
                        // selectedSub collects department ids here. PostMember joins them into
                        // the "subjects" field.
                        selectedSub.add(departementId.get(position));

                    } else {
                        checkBoxPos.remove(position);
                        checkBoxPos.add(position, "0");
                        // ArrayList.remove(Object) drops only the first entry equal to this id.
                        selectedSub.remove(departementId.get(position));
                    }
                    // Refreshing rebinds every row, so the checkbox display comes from the updated
                    // checkBoxPos.
                    myAdapter.notifyDataSetChanged();

                }
            });

            return convertView;
        }
        //This method to show or hide the CheckBox of the whole ListView
        public void setShowCheckBox(boolean isShowCheckBox) {
            // Only stores the flag. Visibility changes when showAndHideCheckBox runs.
            this.isShowCheckBox = isShowCheckBox;
        }

        /**
         * Processing the display of the check box
         */
        private void showAndHideCheckBox() {
            // Showing CheckBox
            if (isShowCheckBox) {
                //Set CheckBox  visible
                holder.checkBox.setVisibility(View.VISIBLE);


            } else {
                //Set CheckBox  gone
                holder.checkBox.setVisibility(View.GONE);


            }
        }

        /**
         * Holds one row's text view and checkbox, stored as the row view's tag so getView can
         * reach them on reuse.
         */
        public class ViewHolder{
            public TextView mTvData;
            public CheckBox checkBox;
        }

    }

    /**
     * Loads the subject groups. On a "200" reply it fills deparName and departementId with each
     * group's name and id, appends "0" to selcPos for each, and sets a new MyAdapter on
     * teaching_subjects.
     */
    private class GetSubjects extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loading4 = new ProgressDialog(AddManageMember.this);
            loading4.setMessage("Please wait...");
            loading4.setCancelable(false);
            loading4.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String result = "null";

            OkHttpClient okhttpclient = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            Request.Builder builder = new Request.Builder();
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append("https://backend.example/getSubjectGroups?");
            // Only the schema name is sent; no adminObj values are used here.
            urlBuilder.append("schemaName=" + "eka5398");
            try (Response response = okhttpclient.newCall(builder.url(urlBuilder.toString()).build()).execute()) {
                result = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);

            if (s != null) {

                    try {

                        JSONObject jRootObj = new JSONObject(s);
                        // The lists are cleared before the status check. A reply other than "200"
                        // therefore leaves an empty subject list, since the adapter is set
                        // regardless.
                        deparName.clear();
                        departementId.clear();
                        if (jRootObj.getString("StatusCode").equalsIgnoreCase("200")) {
                            JSONArray jsonArray = jRootObj.getJSONArray("SubGroups");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);

                                String deptName = obj.getString("deptName");
                                // deptId is an activity field, so it ends holding the last group's
                                // id.
                                deptId = obj.getString("deptId");
                               int isActive = obj.getInt("isActive");
                                  deparName.add(deptName);
                                departementId.add(deptId);
                                selcPos.add("0");
                            }
                        }
                        // The application context is used to inflate the checkbox rows.
                        myAdapter=new MyAdapter(getApplicationContext(), deparName,stateCheckedMap,selcPos);
                        teaching_subjects.setAdapter(myAdapter);


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
            }
            loading4.dismiss();
        }
    }

    /**
     * Builds one member's JSON from the form and the selections, POSTs it, and closes the screen
     * on a "200" reply. It has to be started after addMember has set radioButton1.
     */
    public class PostMember extends AsyncTask<String, Void, String> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            loading3 = new ProgressDialog(AddManageMember.this);
            loading3.setMessage("Please wait...");
            loading3.setCancelable(false);
            loading3.show();

        }

        @Override
        public String doInBackground(String... strings) {

            OkHttpClient okhttpclient = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            JSONObject requestbody = new JSONObject();
            try {
                requestbody.put("schemaName","eka5398");
                // createdBy is always sent as the fixed string "1".
                requestbody.put("createdBy", "1");

                requestbody.put("instId",adminObj.getInstId());
                // branchId is the branch chosen in sp_branch. It is null if the branch request
                // never succeeded.
                requestbody.put("branchId",branchId);
                JSONArray memberInfoArray=new JSONArray();
                JSONObject memberInfoObl=new JSONObject();
                memberInfoObl.put("userName",member_name.getText().toString());
                memberInfoObl.put("emailId",email.getText().toString());
                memberInfoObl.put("contactNo",phone_no.getText().toString());
                // The joining date is taken from the label text, which is yyyy-MM-dd once
                // updateLabel has run.
                memberInfoObl.put("joiningDate",tv_joiningdate.getText().toString());
                memberInfoObl.put("roleId",roleId);
                memberInfoObl.put("categoryId",categoryId);
                memberInfoObl.put("isActive","1");


                // In the teaching case, radioButton1 and role_name were already checked by
                // addMember, so neither is null here. Selected ids "4" and "7" build "4,7,", and
                // the trailing comma is cut to give "4,7".
                StringBuffer s = new StringBuffer("");
                if(radioButton1.getText().equals("Teaching Staff") && role_name.equalsIgnoreCase("teacher")) {
                    Iterator<String> it = selectedSub.iterator();
                    while (it.hasNext()) {
                        s.append(it.next() + ",");
                    }
                    // comma-separated list without the trailing comma
                    memberInfoObl.put("subjects", s.length() > 0 ? s.substring(0, s.length() - 1) : "");
                }else
                    memberInfoObl.put("subjects","");

                // userInfo is an array that always holds exactly this one member object.
                memberInfoArray.put(memberInfoObl);
                requestbody.put("userInfo",memberInfoArray);

                System.out.print("--------------");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestBody body = RequestBody.create(JSON, requestbody.toString());
            Request.Builder builder = new Request.Builder();

            try {
                // The body is sent as a POST. A non-2xx status still returns its body text for
                // onPostExecute to parse.
                Response response= okhttpclient.newCall(builder.url("https://backend.example/createUser?").post(body).build()).execute();
                return response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }

         // On IOException the text "null" is returned. onPostExecute then fails to parse it and
         // shows the error toast.
         return "null";
        }

        @Override
        public void onPostExecute(String response){
            super.onPostExecute(response);

            if (response != null) {

                try {
                    JSONObject jRootObj = new JSONObject(response);

                    String jsonRes = jRootObj.getString("StatusCode");
                    // Only "200" closes the screen, and the toast still shows after onBackPressed.
                    // Any other code closes just the dialog, with no message.
                    if (jsonRes.equalsIgnoreCase("200")) {

                        onBackPressed();
                        Toast.makeText(AddManageMember.this, "Created User Successfully", Toast.LENGTH_SHORT).show();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // The catch also runs when StatusCode is missing or the reply is not JSON,
                    // including the "null" text from a failed request.
                    Toast.makeText( AddManageMember.this, "Inserted Worng data", Toast.LENGTH_SHORT).show();
                    loading3.dismiss();


                }
            }


            loading3.dismiss();
        }
    }

    /**
     * Sets calendar to dateFor, moved by offset days, shows it on the joining-date label in
     * yyyy-MM-dd and parses it back into reqdate.
     * calendar must already be set, or the first line throws.
     */
    public void updateLabel(String dateFor, int offset) {
        try {
            calendar.setTime(displaysdf.parse(dateFor));

            // Calendar.add rolls across month ends: an offset of 1 on a month's last day moves to
            // the 1st of the next month.
            if (offset != 0) {
                calendar.add(Calendar.DAY_OF_MONTH, offset);
            }

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            String date = formatter.format(calendar.getTime());
            tv_joiningdate.setText(date);
            // Parsing the label back gives reqdate the chosen day at midnight local time.
            reqdate = displaysdf.parse(tv_joiningdate.getText().toString());
        } catch (ParseException e) {
            // If dateFor is not in yyyy-MM-dd form, parsing fails here and the label keeps its old
            // text.
            e.printStackTrace();
        }
    }
}
