/*
 * Parses the snapshot of /proc/<pid>/status, which holds one "Name:\tvalue" pair per line, and
 * pulls out single fields such as the real user id.
 */
package pl.zenteno.android.processes.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

public final class Status extends ProcFile {

    public static Status forPid(int pid) throws IOException {
        return new Status(String.format("/proc/%d/status", pid));
    }

    private Status(String path) throws IOException {
        super(path);
    }

    /**
     * Returns the trimmed text after the first line that begins with field plus a colon, or null
     * when no line matches. Note that field also serves as the regular expression for split.
     */
    public String getField(String field) {
        for (String s : this.contents.split("\n")) {
            if (s.startsWith(field + ":")) {
                return s.split(field + ":")[1].trim();
            }
        }
        return null;
    }

    /**
     * From "Uid:\t1000\t1001\t1001\t1001" this returns 1000, the first column. A missing field or
     * an unparsable number yields -1.
     */
    public int getUid() {
        try {
            return Integer.parseInt(getField("Uid").split("\\s+")[0]);
        } catch (Exception e) {
            return -1;
        }
    }

    private Status(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }

        @Override
        public Status createFromParcel(Parcel in) {
            return new Status(in);
        }
    };

}
