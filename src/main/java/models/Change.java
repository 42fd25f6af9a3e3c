/*
 * Holds one owner row's character range and change type, with get methods that return the record's
 * own components.
 */
package models;

import db.Resources;

/**
 * One owners row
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
