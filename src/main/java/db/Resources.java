package db;

public class Resources {

    /**
     * How a commit changed a file, or a range of it
     */
    public enum ChangeType {
        ADD, DELETE, MODIFY, MODIFYINSERT, MODIFYDELETE
    }
}
