import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class StartTest {
    @Test
    public void reachesSplashOn640x360() throws Exception {
        HeadlessHost host = HeadlessHost.start();
        long end = System.currentTimeMillis() + 20000;
        while (GameEngine.gameMode != 2 && System.currentTimeMillis() < end) {
            HeadlessHost.sleep(50);
        }
        host.waitFrames(2);
        host.screenshot(new File("target/screens/start.png"));
        assertEquals("gameMode", 2, GameEngine.gameMode);
        assertTrue("frames painted", host.frames() > 0);
        assertEquals(640, host.width());
        assertEquals(360, host.height());
    }
}
