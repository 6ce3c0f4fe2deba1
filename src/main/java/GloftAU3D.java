/*
 * MIDlet entry point that builds the single MainCanvas in its constructor, shows and resumes it on
 * start, and clears the display and notifies the canvas on pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftAU3D extends MIDlet {

   public static MainCanvas gameScreen;
   /**
    * Static handle set in the constructor for code that needs the running MIDlet.
    */
   public static GloftAU3D instance;
   
   public GloftAU3D() {
      super();
      instance=this;
      gameScreen = new MainCanvas();
   }

   protected final void pauseApp() {
       Display.getDisplay(this).setCurrent(null);
       gameScreen.hideNotify();
   }

   protected final void startApp() {
       if (gameScreen != null) {
           Display.getDisplay(this).setCurrent(gameScreen);
           gameScreen.resumeCanvas();
       }
   }

   protected final void destroyApp(boolean p) {
       this.notifyDestroyed();
   }    

   static final MainCanvas getGameScreen(){
       return gameScreen;
   }   
}
