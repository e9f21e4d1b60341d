/*
 * Robolectric tests that read the JVM running them as an Android process, through AndroidProcess,
 * Stat, Status and Cgroup. One test compares these readings with what the system reports for that
 * process. The other sends each reading through a Parcel and checks that the fields survive.
 * Reading /proc and the unix:uid attribute needs a Linux host.
 */
package pl.zenteno.android.processes.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.management.ManagementFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProcessReaderTest {

    /**
     * The part of the runtime name before '@' is taken as this JVM's pid.
     */
    private static final int PID = Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);

    @Test
    public void readsThisJvmsOwnProcess() throws Exception {
        AndroidProcess process = new AndroidProcess(PID);
        // The message argument prints cmdline on failure; the next assertion requires its trailing
        // NUL to be stripped.
        assertTrue(process.cmdline, process.cmdline.contains("java"));
        assertFalse(process.cmdline.endsWith("\0"));
        // The owner uid of the /proc/PID directory is the process's uid, so it must equal the uid
        // parsed from status.
        assertEquals(java.nio.file.Files.getAttribute(java.nio.file.Paths.get("/proc/" + PID), "unix:uid"), process.getStatus().getUid());
        assertTrue(process.getStat().getName(), process.getStat().getName().startsWith("java"));
        // Each cgroup line has colon-separated fields, so any non-empty content contains ':'.
        assertTrue(process.getCgroup().contents.contains(":"));
    }

    @Test
    public void parcelRoundTripKeepsEachReading() throws Exception {
        AndroidProcess process = roundTrip(new AndroidProcess(PID), AndroidProcess.CREATOR);
        assertEquals(PID, process.pid);
        Stat stat = Stat.forPid(PID);
        assertEquals(stat.getName(), roundTrip(stat, Stat.CREATOR).getName());
        Status status = Status.forPid(PID);
        assertEquals(status.getUid(), roundTrip(status, Status.CREATOR).getUid());
        Cgroup cgroup = Cgroup.forPid(PID);
        Cgroup back = roundTrip(cgroup, Cgroup.CREATOR);
        assertEquals(cgroup.contents, back.contents);
        assertEquals(cgroup.getAbsolutePath(), back.getAbsolutePath());
    }

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinds to the start; without it the creator would read from past the written data.
        parcel.setDataPosition(0);
        T back = creator.createFromParcel(parcel);
        parcel.recycle();
        return back;
    }
}
