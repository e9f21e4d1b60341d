/*
 * Wraps a file under /proc whose whole text is read into contents when the object is built. Later
 * queries work on that snapshot and never re-read the file. Subclasses build it from a path and
 * parse contents. As a Parcelable it carries the absolute path and then the text, in that order.
 */
package pl.zenteno.android.processes.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ProcFile extends File implements Parcelable {

    /**
     * Joins lines with a single "\n" and adds no trailing newline, so "a\nb\n" on disk comes back
     * as "a\nb". The reader is closed in finally even when reading throws.
     */
    protected static String readFile(String path) throws IOException {
        BufferedReader reader = null;
        try {
            StringBuilder result = new StringBuilder();
            reader = new BufferedReader(new FileReader(path));
            String line = reader.readLine();
            String lineSeparator = "";
            while (line != null) {
                result.append(lineSeparator).append(line);
                lineSeparator = "\n";
                line = reader.readLine();
            }
            return result.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    public final String contents;

    protected ProcFile(String path) throws IOException {
        super(path);
        this.contents = readFile(path);
    }

    @Override
    public long length() {
        return this.contents.length();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(this.getAbsolutePath());
        out.writeString(this.contents);
    }

    protected ProcFile(Parcel in) {
        super(in.readString());
        this.contents = in.readString();
    }

    public static final Parcelable.Creator<ProcFile> CREATOR = new Parcelable.Creator<ProcFile>() {

        @Override
        public ProcFile[] newArray(int size) {
            return new ProcFile[size];
        }

        @Override
        public ProcFile createFromParcel(Parcel in) {
            return new ProcFile(in);
        }
    };
}
