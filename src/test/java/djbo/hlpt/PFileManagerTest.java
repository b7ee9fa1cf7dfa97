/*
 * Checks that an integer setting in PFileManager survives a save followed by a load, with the home
 * directory pointed at a JUnit temporary folder.
 */
package djbo.hlpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PFileManagerTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void valueIsKeptAcrossSaveAndLoad() {
        String oldHome = System.getProperty("user.home");
        // Points user.home at the temporary folder so the save writes there; the finally block
        // restores the old value.
        System.setProperty("user.home", home.getRoot().getAbsolutePath());
        try {
            PFileManager.putInt("test_value", 42);
            PFileManager.save();
            // Changes the value in memory after the save, so only a real load brings back 42.
            PFileManager.putInt("test_value", 7);
            PFileManager.load();
            assertEquals(42, PFileManager.getInt("test_value", 0));
            assertTrue(new java.io.File(home.getRoot(), ".hlpt").isDirectory());
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }
}
