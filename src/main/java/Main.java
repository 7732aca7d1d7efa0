import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    public static GameCanvas game;
    public static Main instance;
    public static int startCount = 0;

    @Override
    public final void startApp() {
        if(startCount == 0) {
            (new GameCanvas(this)).startThread();
            startCount ++;
        } else {
            showGame();
        }
    }

    @Override
    public final void pauseApp() {}

    @Override
    public final void destroyApp(boolean unconditional) { notifyDestroyed(); }

    public static final void quit() {
        instance.destroyApp(true);
    }

    public final void openWebsite() {
        new Thread() {

            public final void run() {
                try { platformRequest("http://developer.example"); } catch(Exception e) {}
                quit();
            }

        }.start();
    }

    public void initGame() {
        instance = this;
        game = new GameCanvas();
    }

    public void showGame() {
        Display.getDisplay(this).setCurrent(game);
    }

    public void init() {
        initGame();
    }

    public void resumeGame() {
        showGame();
    }
}
