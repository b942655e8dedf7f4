import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the host starts: it shows the game canvas and starts the first round. */
public class TankMidlet extends MIDlet {
    GameCanvas gameCanvas;

    protected void startApp() {
        if (this.gameCanvas != null) {
            this.gameCanvas.board.paused = false;
            return;
        }
        this.gameCanvas = new GameCanvas(this);
        this.gameCanvas.nextRound();
        Display.getDisplay(this).setCurrent(this.gameCanvas);
    }

    protected void pauseApp() {
        this.gameCanvas.board.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        this.gameCanvas.board.running = false;
    }
}
