/*
 * Runs one ownership update, taking the database and branch names from the first two command-line
 * arguments.
 */
package ownership;

public class Main {
    
    public static void main(String[] args) {
        OwnerManager ownerMgr = new OwnerManager();
        // Must run before update, which queries the connection and branch this sets.
        ownerMgr.init(args[0], args[1]);
        ownerMgr.update();
    }
}
