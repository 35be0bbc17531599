/**
 * An empty Screen subclass that keeps every default no-op handler.
 */
public class GameScreen extends Screen {
}
