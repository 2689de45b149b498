/*
 * Decides which entries a file chooser shows: folders always, and files whose last dot-separated
 * part matches a stored extension; the description is built from the same list.
 */
package util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter accepting folders and files with one of its extensions (without regard
 * to case). A filter without extensions accepts every file. Its description lists the
 * extensions, e.g. "CSV files (*.csv)".
 */
public class SbugsFileFilter extends FileFilter {

    /**
     * Held lower-case, without the leading dot, with no repeats, in the order added.
     */
    private final List<String> extensions = new ArrayList<>();
    private String description;

    public SbugsFileFilter() {
    }

    public SbugsFileFilter(String extension, String description) {
        addExtension(extension);
        setDescription(description);
    }

    /** Adds an extension, given with or without its leading dot. */
    public void addExtension(String extension) {
        String ext = extension.startsWith(".") ? extension.substring(1) : extension;
        ext = ext.toLowerCase(Locale.ENGLISH);
        // Adding ".CSV" after "csv" changes nothing.
        if (!extensions.contains(ext)) {
            extensions.add(ext);
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** @return the first extension, without dot, or null */
    public String getExtension() {
        return extensions.isEmpty() ? null : extensions.get(0);
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory() || extensions.isEmpty()) {
            return true;
        }
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        // The part after the last dot is compared lower-cased, so "Data.CSV" matches "csv"; a name
        // without a dot is refused.
        return dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase(Locale.ENGLISH));
    }

    @Override
    public String getDescription() {
        if (extensions.isEmpty()) {
            return description != null ? description : "All files";
        }
        StringBuilder list = new StringBuilder();
        for (String ext : extensions) {
            list.append(list.length() > 0 ? ", " : "").append("*.").append(ext);
        }
        // E.g. extensions "csv" and "txt" with description "Text" give "Text (*.csv, *.txt)";
        // without a description the result starts at the bracket.
        return (description != null ? description + " " : "") + "(" + list + ")";
    }
}
