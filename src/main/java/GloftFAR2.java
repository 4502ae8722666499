/*
 * MIDlet lifecycle entry point that builds a single GameEngine on the first start and resumes it
 * on every start, while pause and destroy forward to static GameScreen calls.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftFAR2 extends MIDlet
{
    static GameEngine engine = null;
    public static GloftFAR2 instance;
    
    public GloftFAR2()
    {
        GloftFAR2.instance = this;
    }
    
    public final void startApp()
    {
        // Because engine is static, a restart after a pause reuses the existing engine and skips
        // initialize.
        if (GloftFAR2.engine == null)
        {
            (GloftFAR2.engine = new GameEngine(this, Display.getDisplay(this))).initialize();
        }
        GloftFAR2.engine.resume();
    }
    
    public final void pauseApp()
    {
        GameScreen.pause();
    }
    
    public final void destroyApp(boolean unconditional)
    {
        // Shutdown runs only if some start created an engine.
        if (GloftFAR2.engine != null)
        {
            GameScreen.shutdown();
        }
    }
}
