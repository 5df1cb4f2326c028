package quaretia.io.quaretia.Model;

/** The signed-in teacher, stored by sign-in as JSON under "teacherObj". */
public class TeacherObj {
    /**
     * Named as the stored JSON key "userId"; keep the two in step.
     */
    private String userId;

    public String getUserId() {
        return userId;
    }
}
