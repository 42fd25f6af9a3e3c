/*
 * Checks against a local test database that OwnerManager records owner rows only for new commits
 * on the dev branch, and that splitFileAndInsert writes the expected rows. Before each test the
 * tables are rebuilt with two dev commits and one main commit, and a first update runs. Owner rows
 * are compared as one sorted text string.
 */
package ownership;

import static org.junit.Assert.assertEquals;

import differ.filediffer;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import models.Commit;

import org.junit.Before;
import org.junit.Test;

public class OwnerManagerTest {

    Statement sql;
    OwnerManager ownerMgr = new OwnerManager();

    //dev: k1 adds d and f, k2 modifies f; main: m1
    @Before
    public void setUp() throws Exception {
        sql = DriverManager.getConnection("jdbc:postgresql://localhost/test").createStatement();
        // One execute call drops the tables, recreates them from schema.sql and loads the
        // fixtures; m1 is on main, so it is outside the dev branch.
        sql.execute("DROP TABLE IF EXISTS commits, files, owners;" + new String(getClass().getResourceAsStream("/schema.sql").readAllBytes())
                + "INSERT INTO commits VALUES ('k1','dev','Ann','a','2026-1-1'), ('k2','dev','Bo','b','2026-1-2'),"
                + " ('m1','main','Cy','c','2026-1-3'); INSERT INTO files VALUES ('k1','d','ADD','gone'),"
                + " ('k1','f','ADD',E'one\\ntwo\\n'), ('k2','f','MODIFY',E'one\\nthree\\n'),"
                + " ('m1','f','MODIFY','x')");
        ownerMgr.init("test", "dev");
        ownerMgr.update();
    }

    String owners(String where) throws Exception {
        // Ordering string_agg by each row's text makes the string deterministic; with no matching
        // rows the aggregate is null.
        ResultSet rs = sql.executeQuery("SELECT string_agg(owners::text, ' ' ORDER BY owners::text) FROM owners " + where);
        rs.next();
        return rs.getString(1);
    }

    @Test
    public void updateRecordsNewCommitsOnce() throws Exception {
        // Gone and one\ntwo\n give ranges 0 to 4 and 0 to 8; k2's change of two\n to three\n
        // deletes 4 to 8 and inserts 4 to 10.
        String recorded = "(k1,a,d,0,4,ADD) (k1,a,f,0,8,ADD) (k2,b,f,4,10,MODIFYINSERT) (k2,b,f,4,8,MODIFYDELETE)";
        assertEquals(recorded, owners(""));
        // A second update with no new commits must leave the rows unchanged.
        ownerMgr.update();
        assertEquals(recorded, owners(""));
        sql.execute("INSERT INTO commits VALUES ('k3','dev','Di','d','2026-1-4');"
                + " INSERT INTO files VALUES ('k3','d','DELETE',NULL), ('k3','f','MODIFY',E'one\\nthree\\nfour\\n')");
        ownerMgr.update();
        // k3 adds only a DELETE row for d and the four\n insertion at 10 to 15 for f.
        assertEquals(recorded + " (k3,d,d,0,-1,DELETE) (k3,d,f,10,15,MODIFYINSERT)", owners(""));
    }

    @Test
    public void splitFileAndInsertRecordsEachPosition() throws Exception {
        ownerMgr.splitFileAndInsert(new Commit("k2", "Bo", "b", Timestamp.valueOf("2026-01-02 00:00:00")), "f",
                new filediffer.diffObjectResult(4, 10));
        // For the range 4 to 10 this expects ten ADD rows for Bo, all starting at 0 and ending at
        // 0 through 9.
        String split = "(k2,Bo,f,0,0,ADD)";
        for(int i = 1; i < 10; i++)
            split += " (k2,Bo,f,0," + i + ",ADD)";
        assertEquals(split, owners("WHERE owner_id = 'Bo'"));
    }
}
