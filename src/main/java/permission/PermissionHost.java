package permission;

/**
 * The activity that owns a PermissionHelper and gets the answers to its requests.
 */
public interface PermissionHost {
    PermissionHelper getPermissionHelper();
}
