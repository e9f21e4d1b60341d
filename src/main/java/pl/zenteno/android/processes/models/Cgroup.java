package pl.zenteno.android.processes.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

public final class Cgroup extends ProcFile {

    public static Cgroup forPid(int pid) throws IOException {
        return new Cgroup(String.format("/proc/%d/cgroup", pid));
    }

    private Cgroup(String path) throws IOException {
        super(path);
    }

    private Cgroup(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Cgroup> CREATOR = new Parcelable.Creator<Cgroup>() {

        @Override
        public Cgroup[] newArray(int size) {
            return new Cgroup[size];
        }

        @Override
        public Cgroup createFromParcel(Parcel in) {
            return new Cgroup(in);
        }
    };

}
