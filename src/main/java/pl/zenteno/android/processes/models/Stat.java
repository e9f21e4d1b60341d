package pl.zenteno.android.processes.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

public final class Stat extends ProcFile {

    public static Stat forPid(int pid) throws IOException {
        return new Stat(String.format("/proc/%d/stat", pid));
    }

    private Stat(String path) throws IOException {
        super(path);
    }

    /**
     * The name is the text between the first "(" and the last ")", as it may hold spaces and
     * parentheses itself: "42 (my (app)) S ..." gives "my (app)".
     */
    public String getName() {
        return this.contents.substring(this.contents.indexOf('(') + 1, this.contents.lastIndexOf(')'));
    }

    private Stat(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Stat> CREATOR = new Parcelable.Creator<Stat>() {

        @Override
        public Stat[] newArray(int size) {
            return new Stat[size];
        }

        @Override
        public Stat createFromParcel(Parcel in) {
            return new Stat(in);
        }
    };

}
