/** Run options: enabled when the resource at path ships in the jar and holds entry. */
public class GameOptions {
    boolean enabled;

    public GameOptions(String path, String entry) {
        String text = GameWorld.readResource(path);
        this.enabled = text != null && text.indexOf(entry) >= 0;
    }
}
