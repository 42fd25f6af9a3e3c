/*
 * Reads one branch's commits, changed files and earlier owner rows from a local PostgreSQL
 * database, and queues new owner rows for a single batch insert. connect must run first, and
 * setBranchName before any branch-scoped query, since those bind the stored branchName. Every read
 * goes through query, which prepares the statement, binds parameters by position and passes the
 * result set to a Reader; first narrows that to one string. insertOwnerRecord only queues a row,
 * and nothing reaches the owners table until execBatch runs.
 */
package db;

import db.Resources.ChangeType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import models.Change;
import models.Commit;

/**
 * Reads one branch's commits and files and writes its owner records
 */
public class DbConnection {

    //The date of the commit whose id is the parameter
    static final String DATE_OF = "(SELECT max(commit_date) FROM commits WHERE commit_id = ?)";

    /**
     * Set by connect; until then every query fails when it prepares its statement.
     */
    Connection conn;
    String branchName;
    /**
     * Queued rows, each in owners column order, waiting for execBatch.
     */
    List<Object[]> records = new ArrayList<>();

    /**
     * Turns an open result set into a value; it must read everything before returning, because the
     * statement is closed right after.
     */
    interface Reader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    //Runs the query with its parameters bound; an SQLException is rethrown unchecked
    <T> T query(String sql, Reader<T> reader, Object... params) {
        // Closing the statement also closes its result set, so the reader's value must not hold on
        // to rs.
        try(PreparedStatement stmt = conn.prepareStatement(sql)) {
            bind(stmt, params);
            return reader.read(stmt.executeQuery());
        } catch(SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * JDBC parameter indexes start at 1, so params[0] binds to the first placeholder; setObject
     * leaves the SQL type to the driver.
     */
    static void bind(PreparedStatement stmt, Object[] params) throws SQLException {
        for(int i = 0; i < params.length; i++)
            stmt.setObject(i + 1, params[i]);
    }

    //The first column of the first row, or null
    String first(String sql, Object... params) {
        // Null covers both an empty result and a NULL value in the first column.
        return query(sql, rs -> rs.next() ? rs.getString(1) : null, params);
    }

    public void connect(String dbName) {
        try {
            conn = DriverManager.getConnection("jdbc:postgresql://localhost/" + dbName);
        } catch(SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getLastCommit() {
        // The branch's newest commit by date, or null when the branch has none.
        return first("SELECT commit_id FROM commits WHERE branch_name = ? ORDER BY commit_date DESC LIMIT 1",
                branchName);
    }

    /**
     * The newest branch commit that already has owner rows, or null before any are written.
     */
    public String getLastOwnerCommit() {
        return first("SELECT commit_id FROM owners JOIN commits USING (commit_id) WHERE branch_name = ?"
                + " ORDER BY commit_date DESC LIMIT 1", branchName);
    }

    public Map<Commit, Map<String, ChangeType>> getCommitObjectsBeforeChanges(String before,
            boolean ascending, boolean inclusive) {
        // A null after leaves the coalesce bound at '-infinity', so no lower limit applies.
        return getCommitObjectsBeforeAndAfterChanges(before, null, ascending, inclusive);
    }

    /**
     * The branch's commits after after (all where null) up to before (itself when inclusive), with
     * their changed files
     */
    public Map<Commit, Map<String, ChangeType>> getCommitObjectsBeforeAndAfterChanges(String before,
            String after, boolean ascending, boolean inclusive) {
        // Placeholders bind in order: branchName, then before through the first DATE_OF, then
        // after through the second; an unknown before gives a NULL bound and no rows. For example,
        // with dev commits k1 and k2, before k2 and after null return k1 and k2 when inclusive, or
        // only k1 when not.
        return query("SELECT commit_id, author, author_email, commit_date FROM commits WHERE branch_name = ?"
                + " AND commit_date " + (inclusive ? "<= " : "< ") + DATE_OF + " AND commit_date > coalesce(" + DATE_OF
                + ", '-infinity') ORDER BY commit_date " + (ascending ? "ASC" : "DESC"), rs -> {
            // A LinkedHashMap keeps the commits in the SQL date order.
            Map<Commit, Map<String, ChangeType>> commits = new LinkedHashMap<>();
            // Each commit row runs a nested files query on the same connection while this result
            // set is still open.
            while(rs.next())
                commits.put(new Commit(rs.getString(1), rs.getString(2), rs.getString(3), rs.getTimestamp(4)),
                        query("SELECT file_id, change_type FROM files WHERE commit_id = ?", files -> {
                    Map<String, ChangeType> changes = new LinkedHashMap<>();
                    // valueOf throws IllegalArgumentException for change_type text that is not a
                    // ChangeType name.
                    while(files.next())
                        changes.put(files.getString(1), ChangeType.valueOf(files.getString(2)));
                    return changes;
                }, rs.getString(1)));
            return commits;
        }, branchName, before, after);
    }

    /**
     * @return the file's content before the commit on the branch, or null
     */
    public String getLatestRevOfFile(String commitId, String filePath) {
        // Bound as branchName, filePath, then commitId for DATE_OF; the match must be strictly
        // older than that commit.
        return first("SELECT raw_file FROM files JOIN commits USING (commit_id) WHERE branch_name = ? AND file_id = ?"
                + " AND commit_date < " + DATE_OF + " ORDER BY commit_date DESC LIMIT 1", branchName, filePath, commitId);
    }

    public String getRawFile(String filePath, String commitId) {
        // Not limited to the branch: it matches the file at exactly that commit.
        return first("SELECT raw_file FROM files WHERE file_id = ? AND commit_id = ?", filePath, commitId);
    }

    public void insertOwnerRecord(String commitId, String ownerId, String fileId, int charStart, int charEnd,
            ChangeType changeType) {
        // Stores the enum name so that valueOf can read it back.
        records.add(new Object[] {commitId, ownerId, fileId, charStart, charEnd, changeType.name()});
    }

    public void execBatch() {
        // The six values fill the owners columns in table order: commit, owner, file, start, end,
        // change type.
        try(PreparedStatement stmt = conn.prepareStatement("INSERT INTO owners VALUES (?, ?, ?, ?, ?, ?)")) {
            for(Object[] record: records) {
                bind(stmt, record);
                stmt.addBatch();
            }
            // The queue is emptied once every row is in the batch, so a later call sends only rows
            // added after this one.
            records.clear();
            stmt.executeBatch();
        } catch(SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return the file's newest owner record before date starting at or before charPos (the
     * larger start on a tie), or null
     */
    public Change getOwnerChangeBefore(String fileId, int charPos, Timestamp date) {
        // Unlike the other reads, this takes a date directly and compares it with commit_date;
        // rows starting after charPos are excluded.
        return query("SELECT char_start, char_end, change_type FROM owners JOIN commits USING (commit_id)"
                + " WHERE branch_name = ? AND file_id = ? AND char_start <= ? AND commit_date < ?"
                + " ORDER BY commit_date DESC, char_start DESC LIMIT 1", rs -> rs.next()
                ? new Change(rs.getInt(1), rs.getInt(2), ChangeType.valueOf(rs.getString(3))) : null,
                branchName, fileId, charPos, date);
    }
}
