/*
 * Immutable holder that pairs a Report with a key string and a label string.
 */
package report;

public class ReportEntry {
    public final String key;
    public final String label;
    public final Report report;

    public ReportEntry(String key, String label, Report report) {
        this.key = key;
        this.label = label;
        this.report = report;
    }
}
