/*
 * Holds one student's state for one homework. It has identity and display fields (ids, roll
 * number, name, picture), the type and path of what the student handed in, and integer flags for
 * assignment, deletion, completion and submission. The screen's list keeps one of these per row,
 * and taps change its flags. The backend then reads studentId, isDeleted, HWAssigned, completed,
 * submitted and submittedDate from each posted record. Several fields have a setter but no getter,
 * so outside code reads them only through reflection such as Gson's serialization.
 */
package quaretia.io.quaretia.Model;

/**
 * One student of a homework, as getStudentsForHomework lists it and as Gson writes it into
 * updateRecords. isDeleted stays declared before another field, so Gson writes it as
 * "isDeleted":0, which the post strips.
 */
public class TeacherHWStudentofHWObj {
    private int studentId;
    private int studentHWId;
    private int studentHomeWorkId;
    private String studentName;
    private String rollNumber;
    private String profilePic;
    private String studentHwType;
    private String studentHwPath;
    /**
     * 1 while the homework is assigned to this student. When the backend saves a record with
     * isDeleted 1, it stores HWAssigned as 0 whatever this holds.
     */
    private int HWAssigned;
    /**
     * Set to 1 when the row's delete icon is tapped and back to 0 when its check box is ticked, as
     * the tests show through getIsDeleted.
     */
    private int isDeleted;
    /**
     * The row's completed or pending mark, which the backend stores as sent. Ticking a pending row
     * saves it as 1.
     */
    private int completed;
    private int submitted;
    private int isCompleted;
    private int isSubmitted;
    private String submittedDate;

    public void setStudentId(int studentId) {
        this.studentId = studentId;
    }

    public int getStudentHWId() {
        return studentHWId;
    }

    public void setStudentHWId(int studentHWId) {
        this.studentHWId = studentHWId;
    }

    public void setStudentHomeWorkId(int studentHomeWorkId) {
        this.studentHomeWorkId = studentHomeWorkId;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public String getRollNumber() {
        return rollNumber;
    }

    public void setRollNumber(String rollNumber) {
        this.rollNumber = rollNumber;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public String getStudentHwType() {
        return studentHwType;
    }

    public void setStudentHwType(String studentHwType) {
        this.studentHwType = studentHwType;
    }

    public void setStudentHwPath(String studentHwPath) {
        this.studentHwPath = studentHwPath;
    }

    public int getHWAssigned() {
        return HWAssigned;
    }

    public void setHWAssigned(int HWAssigned) {
        this.HWAssigned = HWAssigned;
    }

    public int getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(int isDeleted) {
        this.isDeleted = isDeleted;
    }

    public int getCompleted() {
        return completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    public void setSubmitted(int submitted) {
        this.submitted = submitted;
    }

    public void setIsCompleted(int isCompleted) {
        this.isCompleted = isCompleted;
    }

    public void setIsSubmitted(int isSubmitted) {
        this.isSubmitted = isSubmitted;
    }

    public void setSubmittedDate(String submittedDate) {
        this.submittedDate = submittedDate;
    }
}
