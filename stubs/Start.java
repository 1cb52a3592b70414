// Stand-in for the Android device that hosts the app: Robolectric starts App and the manifest's
// launcher activity against the stub forum server (StubRunner starts it and sets normelia.site),
// lets the home tab load, prints the texts on the screen and saves it as target/start.png.
// Run: mvn -q test -Dtest=Start
package net.normelia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(StubRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class Start {
    @Test public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("net.normelia.app");
        Activity a = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        View screen = a.getWindow().getDecorView();
        Ui.until(() -> Ui.texts(screen).contains("公告"));
        System.out.println("app started against " + Api.SITE + ", screen texts:\n" + Ui.texts(screen));
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screenshot: target/start.png");
    }
}
