package quaretia.io.quaretia.Model;

/** The signed-in admin, stored by sign-in as JSON under "adminObj". */
public class AdminObj {
    /**
     * Field names match the keys of the stored JSON, such as "instId"; keep the two in step.
     */
    private String userId;
    private String instId;
    private String roleId;
    private String branchId;

    public String getUserId() {
        return userId;
    }

    public String getInstId() {
        return instId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getBranchId() {
        return branchId;
    }
}
