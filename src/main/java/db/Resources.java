/*
 * Kinds of file change; owner rows store each one as its name.
 */
package db;

public class Resources {

    public enum ChangeType {
        ADD, DELETE, MODIFY, MODIFYINSERT, MODIFYDELETE
    }
}
