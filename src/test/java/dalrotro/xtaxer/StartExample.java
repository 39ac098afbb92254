package dalrotro.xtaxer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dranodor.core.companies.CompanyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: the dispatch stand-in and the app from its launcher, the host doing its part. Prints each
 * screen's text as it opens and saves target/main-screen.png with the cars on the map.
 * Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        AppHarness harness = new AppHarness().device(AppHarness.REGISTERED);
        try {
            DranoDorActivity main = harness.launch();
            System.out.println("== WelcomeScreen\n" + AppHarness.visibleText(harness.welcome));
            harness.waitFor(() -> CompanyManager.getSize() > 0);
            harness.waitFor(() -> AppHarness.visibleText(main).contains(" min"));
            System.out.println("== DranoDorActivity\n" + AppHarness.visibleText(main));

            View root = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== saved target/main-screen.png");
        } finally {
            harness.stop();
        }
    }
}
