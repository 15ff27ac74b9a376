package mobius.seedrenderer.platform;

import java.nio.file.Path;

/** What the shared code needs from the mod loader it runs on. */
public interface Platform {

    /** The loader's config directory, where {@code seedgen.json} lives. */
    Path configDir();

    /** The loader's name, for the log. */
    String name();
}
