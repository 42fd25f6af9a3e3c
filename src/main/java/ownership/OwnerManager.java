package ownership;

import db.DbConnection;
import db.OwnerDb;
import db.Resources;

import differ.filediffer;

import java.util.List;
import java.util.Map;

import models.Change;
import models.Commit;

/**
 * Writes ownership records for character ranges of files, one commit at a time, for a single
 * branch.
 */
public class OwnerManager {
    
    DbConnection db;
    String startPoint = null;
    String endPoint = null;
    filediffer diff = null;
    
    /**
     * Empty Constructor
     */
    public OwnerManager() {
        
    }
    
    /**
     * Connect to the db and set the branch of operation
     * @param dbName
     * @param branchName
     */
    public void init(String dbName, String branchName) {
        //Connect to the DB
        db = new OwnerDb();
        // The connection must be open before the branch is set, and before any query that update()
        // makes.
        db.connect(dbName);
        //Set the branch name
        db.setBranchName(branchName);
    }
    
    /**
     * Update the owner table
     */
    public void update() {
        // Deleted files are recorded with the range 0 to -1. Added files are recorded with the
        // range 0 to the content length, so a 120-character file gets 0 to 120.
        Commit prevCommit = null;
        
        //Query for the latest owner commit
        endPoint = db.getLastOwnerCommit();
        //Query for the last commit of db
        startPoint = db.getLastCommit();
        
        //If the start point is equal to the end point, the commits are up to date
        if(startPoint.equals(endPoint))
            return;
        
        //Query for the commit objects
        //This query includes the files that change and the commit objects
        Map<Commit, Map<String, Resources.ChangeType>> commitsBetween;
        // A null end point means no owner commit exists yet, so every commit before the start
        // point is processed.
        if(endPoint == null)
            commitsBetween = db.getCommitObjectsBeforeChanges(startPoint, true, true);
        else
            commitsBetween = db.getCommitObjectsBeforeAndAfterChanges(startPoint, endPoint, true, true);
        
        //Iterate through the commit objects
        for(Commit key: commitsBetween.keySet()) {
            // This progress line is printed once per commit, before that commit's files are
            // examined.
            System.out.println("Commit id: " + key.getCommit_id() + "\t" + key.getCommit_date().toString());
        
            //Iterate through the changed files of the commit
            for(String filePath: commitsBetween.get(key).keySet()) {

                //Diff the file 
                //This is done by sending the old file (retrieved by the commit id of the old commit)
                //Sending the new file content
                diff = new filediffer(db.getLatestRevOfFile(key.getCommit_id(), filePath), db.getRawFile(filePath, key.getCommit_id()));

                //If the file was deleted, the new file is null
                if(diff.getNewFileContent() == null)
                    db.insertOwnerRecord(key.getCommit_id(), key.getAuthor_email(),
                            filePath, 0, -1, Resources.ChangeType.DELETE);
                //If the file was added, the old file is null
                else if(diff.getOldFileContent() == null)
                    db.insertOwnerRecord(key.getCommit_id(), key.getAuthor_email(),
                            filePath, 0, diff.getNewFileContent().length(), Resources.ChangeType.ADD);
                //Else modified
                else {
                    //Diff the file
                    diff.diffFilesLineMode();

                    //If the file is modified, iterate through all the operations
                    if(diff.isModified()) {
                        // The ranges come from a line-mode diff. Each range becomes one record
                        // with its own start and end positions.
                        List<filediffer.diffObjectResult> deleteObjects = diff.getDeleteObjects();
                        List<filediffer.diffObjectResult> insertObjects = diff.getInsertObjects();

                        // For each file, all insert records are queued before its delete records.
                        for(filediffer.diffObjectResult insert: insertObjects) {
                            db.insertOwnerRecord(key.getCommit_id(), key.getAuthor_email(),
                                    filePath, insert.start, insert.end, Resources.ChangeType.MODIFYINSERT);
                        }

                        for(filediffer.diffObjectResult delete: deleteObjects) {
                            db.insertOwnerRecord(key.getCommit_id(), key.getAuthor_email(),
                                    filePath, delete.start, delete.end, Resources.ChangeType.MODIFYDELETE);
                        }
                    }
                }
            } //File Objects
            
            // All records queued for a commit are sent in one batch before the next commit is
            // read.
            db.execBatch();
        } //Commit Objects
    }

    /**
     * Performs a split on a particular file for an inserted object
     * Looks up the ownership record before each character position of the file
     * and inserts an ownership record for it
     * @param commit
     * @param fileId
     * @param insertObject
     */
    public void splitFileAndInsert(Commit commit, String fileId, filediffer.diffObjectResult insertObject) {
        // The scan reads the diff field that update() last set, so it follows the new content of
        // the most recently diffed file.
        int currentCharPos = 0;
        
        while(currentCharPos < diff.getNewFileContent().length()) {
            //Gets the latest ownership record it finds
            Change change = db.getOwnerChangeBefore(fileId, currentCharPos, commit.getCommit_date());
            // Records ending before the inserted range and records reaching into it are stored
            // with the same fields.
            if(change.getCharEnd() < insertObject.start)
                db.insertOwnerRecord(commit.getCommit_id(), commit.getAuthor(), fileId, change.getCharStart(),
                    currentCharPos, change.getChangeType());
            else
                db.insertOwnerRecord(commit.getCommit_id(), commit.getAuthor(), fileId, change.getCharStart(),
                    currentCharPos, change.getChangeType());
            currentCharPos++;
        }
        db.execBatch();
    }
}
