package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The content server's answer to the board calls (list, create, update): the boards concerned.
 */
public class BoardsResponse {
    public boolean success = true;
    public List<TocSection> results = new ArrayList<>();

    public List<TocSection> getResults() {
        return results;
    }
}
