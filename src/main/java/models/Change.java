package models;

import db.Resources;

/**
 * One owners record: a character range of a file and how it changed
 */
public record Change(int charStart, int charEnd, Resources.ChangeType changeType) {

    public int getCharStart() {
        return charStart;
    }

    public int getCharEnd() {
        return charEnd;
    }

    public Resources.ChangeType getChangeType() {
        return changeType;
    }
}
