package differ;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Diffs a file's old content (null where none) against its new (null where deleted)
 */
public class filediffer {

    /**
     * A character range, end exclusive
     */
    public static class diffObjectResult {
        public int start;
        public int end;

        public diffObjectResult(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    String oldFileContent;
    String newFileContent;
    /**
     * Ranges accumulate, so diffFilesLineMode runs once per instance.
     */
    List<diffObjectResult> deleteObjects = new ArrayList<>();
    List<diffObjectResult> insertObjects = new ArrayList<>();

    public filediffer(String oldFileContent, String newFileContent) {
        this.oldFileContent = oldFileContent;
        this.newFileContent = newFileContent;
    }

    public String getOldFileContent() {
        return oldFileContent;
    }

    public String getNewFileContent() {
        return newFileContent;
    }

    /**
     * Diffs lines with their ends into deleted ranges of the old content, inserted of the new
     */
    public void diffFilesLineMode() {
        List<String> oldLines = lines(oldFileContent);
        List<String> newLines = lines(newFileContent);
        for(AbstractDelta<String> delta: DiffUtils.diff(oldLines, newLines).getDeltas()) {
            addRange(deleteObjects, oldLines, delta.getSource());
            addRange(insertObjects, newLines, delta.getTarget());
        }
    }

    static List<String> lines(String content) {
        // The lookbehind keeps each newline with its line, so joined lengths are character
        // offsets: "one\ntwo\n" gives "one\n" and "two\n". Empty content gives no lines rather
        // than one empty line.
        return content.isEmpty() ? List.of() : Arrays.asList(content.split("(?<=\n)"));
    }

    //Adds the character range of the chunk's lines, if it has any
    static void addRange(List<diffObjectResult> ranges, List<String> lines, Chunk<String> chunk) {
        // A pure insertion has an empty source chunk and adds no delete range.
        if(chunk.size() == 0)
            return;
        // Start is the length of all lines before the chunk. Old "one\ntwo\n" against new
        // "one\nthree\n" gives delete 4 to 8 and insert 4 to 10.
        int start = String.join("", lines.subList(0, chunk.getPosition())).length();
        ranges.add(new diffObjectResult(start, start + String.join("", chunk.getLines()).length()));
    }

    public boolean isModified() {
        // False before diffFilesLineMode runs.
        return !deleteObjects.isEmpty() || !insertObjects.isEmpty();
    }

    public List<diffObjectResult> getDeleteObjects() {
        return deleteObjects;
    }

    public List<diffObjectResult> getInsertObjects() {
        return insertObjects;
    }
}
