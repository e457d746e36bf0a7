package unnamed;

/**
 * GameViewport - Game-area viewport based on com.action.ViewportBase.
 */
public final class GameViewport extends com.action.ViewportBase {
   /**
    * Passes the viewport bounds straight to ViewportBase.
    */
   public GameViewport(int x, int y, int width, int height, GameScreen screen) {
      super(x, y, width, height);
   }
}
