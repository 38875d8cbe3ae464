package flipboard.service;

import java.util.List;

import flipboard.model.Metric;

/**
 * The commentary the content server has on items (by activity id): their profile metrics.
 */
public class CommentaryResult {
    public List<Metric> profileMetrics;

    public List<Metric> getProfileMetrics() {
        return profileMetrics;
    }
}
