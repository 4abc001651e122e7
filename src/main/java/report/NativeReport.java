/*
 * Treats a directory as a NATIVE report. Its files are the directory's direct children and its
 * identifier is the directory name. It has no single file, file name or metadata, so those getters
 * return null.
 */
package report;

import java.io.File;
import java.util.Map;

import reportlog.ReportLogger;

public class NativeReport implements Report {
    public final File directory;

    public NativeReport(File file) {
        this.directory = file;
    }

    @Override
    public File[] getFiles() {
        return this.directory.listFiles();
    }

    @Override
    public String getIdentifier() {
        return this.directory.getName();
    }

    @Override
    public ReportType getType() {
        return ReportType.NATIVE;
    }

    @Override
    public void remove() {
        // Children are deleted first because File.delete fails on a non-empty directory, and no
        // delete result is checked.
        for (File file : getFiles()) {
            ReportLogger.getLogger().log("Removing native report file at " + file.getPath());
            file.delete();
        }
        ReportLogger.getLogger().log("Removing native report directory at " + this.directory);
        this.directory.delete();
    }

    @Override
    public Map<String, String> getMetadata() {
        return null;
    }

    @Override
    public String getFileName() {
        return null;
    }

    @Override
    public File getFile() {
        return null;
    }
}
