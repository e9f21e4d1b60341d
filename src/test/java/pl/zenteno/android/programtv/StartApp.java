package pl.zenteno.android.programtv;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.tvapi.TvApiServer;

/**
 * The README's start command: the app in its host, Robolectric, started as the launcher starts it,
 * against the TV API replacement; the screen it shows is written to target/start-screen.png. Not
 * part of the test run (its name is not a test's).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TvApiServer server = new TvApiServer(TvApiServer.DEFAULT_PORT);
        server.start();
        try {
            MainActivity activity = AppTestSupport.launch().get();
            final ListView now = (ListView) activity.findViewById(R.id.np_lv);
            assertTrue("the first-launch downloads did not finish",
                    AppTestSupport.waitFor(() -> AppTestSupport.rows(now) > 0));
            Thread.sleep(500);
            AppTestSupport.idle();

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
