/*
 * Holds one commit row's id, author, author email and date; each get method returns the matching
 * record component.
 */
package models;

import java.sql.Timestamp;

public record Commit(String commit_id, String author, String author_email, Timestamp commit_date) {

    public String getCommit_id() {
        return commit_id;
    }

    public String getAuthor() {
        return author;
    }

    public String getAuthor_email() {
        return author_email;
    }

    public Timestamp getCommit_date() {
        return commit_date;
    }
}
