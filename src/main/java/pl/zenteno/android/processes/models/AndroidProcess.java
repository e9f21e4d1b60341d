/*
 * Describes a running process by its pid and command line, which are read once from the proc file
 * system when the object is built. Cgroup, stat and status details are read fresh on each getter
 * call and are not cached. As a Parcelable it writes cmdline and then pid, and reads them back in
 * the same order.
 */
package pl.zenteno.android.processes.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;

public class AndroidProcess implements Parcelable {

    /**
     * Reads /proc/<pid>/cmdline and swallows a read failure, so the stat-name fallback below
     * covers both a missing file and an empty one. trim() strips the trailing NUL, since
     * String.trim removes every character up to U+0020 from both ends.
     */
    static String readCmdline(int pid) throws IOException {
        String cmdline = null;
        try {
            cmdline = ProcFile.readFile(String.format("/proc/%d/cmdline", pid)).trim();
        } catch (IOException e) {

        }
        if (TextUtils.isEmpty(cmdline)) {
            // fall back to the process name from /proc/[pid]/stat
            cmdline = Stat.forPid(pid).getName();
        }
        return cmdline;
    }

    public final int pid;
    public final String cmdline;

    public AndroidProcess(int pid) throws IOException {
        this.pid = pid;
        this.cmdline = readCmdline(pid);
    }

    public Cgroup getCgroup() throws IOException {
        return Cgroup.forPid(pid);
    }

    public Stat getStat() throws IOException {
        return Stat.forPid(pid);
    }

    public Status getStatus() throws IOException {
        return Status.forPid(pid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(this.cmdline);
        out.writeInt(this.pid);
    }

    public static final Parcelable.Creator<AndroidProcess> CREATOR = new Parcelable.Creator<AndroidProcess>() {

        @Override
        public AndroidProcess[] newArray(int size) {
            return new AndroidProcess[size];
        }

        @Override
        public AndroidProcess createFromParcel(Parcel in) {
            return new AndroidProcess(in);
        }
    };

    protected AndroidProcess(Parcel in) {
        this.cmdline = in.readString();
        this.pid = in.readInt();
    }


}
