/*
 * Wraps one report file as a Report of type JAVA, with a private copy of the caller's metadata
 * exposed read-only. Its identifier is the file name cut at the last character with code 46, and
 * remove logs the path before deleting that one file.
 */
package report;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import reportlog.ReportLogger;

public class JavaReport implements Report {
    public final File file;
    public final File[] files;
    public final Map<String, String> metadata;

    public JavaReport(File file) {
        this(file, Collections.emptyMap());
    }

    public JavaReport(File file, Map<String, String> map) {
        this.file = file;
        this.files = new File[]{file};
        this.metadata = new HashMap<>(map);
    }

    @Override
    public Map<String, String> getMetadata() {
        return Collections.unmodifiableMap(this.metadata);
    }

    @Override
    public File getFile() {
        return this.file;
    }

    @Override
    public File[] getFiles() {
        // Returns the same one-element array on each call, so a caller that writes into it changes
        // what later callers see.
        return this.files;
    }

    @Override
    public ReportType getType() {
        return ReportType.JAVA;
    }

    @Override
    public String getFileName() {
        return getFile().getName();
    }

    @Override
    public String getIdentifier() {
        String fileName = getFileName();
        // The name must contain that character, because when it is absent lastIndexOf gives -1 and
        // substring throws.
        return fileName.substring(0, fileName.lastIndexOf(46));
    }

    @Override
    public void remove() {
        ReportLogger.getLogger().log("Removing report at " + this.file.getPath());
        this.file.delete();
    }
}
