package djbo.hlpt;

import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The program's settings. Every value is kept as text in a Properties table, read from and written
 * to HeliosPaint_settings.properties in the application directory. A value that is missing or
 * cannot be read as the asked type gives the caller's default.
 */
final class PFileManager {

    /**
     * One table shared by the whole program; every value is stored as text.
     */
    private static final Properties settings = new Properties();

    private PFileManager() {
        // prevent any instances from being made
    }

    private static File getFile() {
        // The file name is appended with no separator, so getAppDir must end with one.
        return new File(FileUtils.getAppDir() + "HeliosPaint_settings.properties");
    }

    /**
     * Replaces the current values with those of the settings file. Without a file no value is
     * set, so every getter gives its default.
     */
    static void load() {
        // Cleared first so keys missing from the file do not survive a reload; a read error may
        // leave whatever was read before it.
        settings.clear();
        File file = getFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                // Failures are logged only when logging is on; the program then runs on the values
                // it has, or the defaults.
                if (HFrm.loggingEnabled) ErrorLogger.log("Error loading settings", e);
            }
        }
    }

    /** Writes every value to the settings file. */
    static void save() {
        // Opening the stream empties the existing file, so a failed write can leave it short.
        try (OutputStream out = new FileOutputStream(getFile())) {
            settings.store(out, "HeliosPaint settings");
        } catch (IOException e) {
            if (HFrm.loggingEnabled) ErrorLogger.log("Error saving settings", e);
        }
    }

    static boolean contains(String key) {
        return settings.containsKey(key);
    }

    static boolean getBoolean(String key, boolean def) {
        String value = settings.getProperty(key);
        // Only exact lowercase true or false count; anything else, such as TRUE, gives def.
        if ("true".equals(value)) return true;
        if ("false".equals(value)) return false;
        return def;
    }

    static void putBoolean(String key, boolean value) {
        settings.setProperty(key, String.valueOf(value));
    }

    static int getInt(String key, int def) {
        String value = settings.getProperty(key);
        if (value != null) {
            try {
                // Spaces around the number are allowed.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // not a number: the default is used
            }
        }
        return def;
    }

    /** A stored value outside min to max is clamped into that range. */
    static int getInt(String key, int def, int min, int max) {
        // The default is clamped too; e.g. a stored 500 with range 0..255 gives 255. If min
        // exceeds max, min wins.
        return Math.max(min, Math.min(max, getInt(key, def)));
    }

    static void putInt(String key, int value) {
        settings.setProperty(key, String.valueOf(value));
    }

    /** A stored value outside min to max is clamped into that range. */
    static float getFloat(String key, float def, float min, float max) {
        float result = def;
        String value = settings.getProperty(key);
        if (value != null) {
            try {
                result = Float.parseFloat(value.trim());
            } catch (NumberFormatException e) {
                // not a number: the default is used
            }
        }
        // The default is clamped as well as a stored value.
        return Math.max(min, Math.min(max, result));
    }

    static void putFloat(String key, float value) {
        settings.setProperty(key, String.valueOf(value));
    }

    static String getString(String key, String def) {
        return settings.getProperty(key, def);
    }

    static void putString(String key, String value) {
        settings.setProperty(key, value);
    }

    /**
     * The page format stored as orientation, paper size and imageable area, or null when none is
     * stored or it cannot be read.
     */
    static PageFormat getPageFormat(String key) {
        String value = settings.getProperty(key);
        if (value == null) return null;
        // A bad number or an unknown orientation throws IllegalArgumentException, and too few
        // fields throw an index error; both give null.
        try {
            // The fields are orientation, paper width and height, then imageable x, y, width and
            // height, the order putPageFormat writes.
            String[] parts = value.split(",");
            Paper paper = new Paper();
            paper.setSize(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
            paper.setImageableArea(Double.parseDouble(parts[3]), Double.parseDouble(parts[4]),
                    Double.parseDouble(parts[5]), Double.parseDouble(parts[6]));
            PageFormat format = new PageFormat();
            format.setPaper(paper);
            format.setOrientation(Integer.parseInt(parts[0]));
            return format;
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    /** A null format removes the stored one. */
    static void putPageFormat(String key, PageFormat format) {
        if (format == null) {
            settings.remove(key);
            return;
        }
        Paper paper = format.getPaper();
        // Doubles print with a dot, never a comma, so commas only ever separate the fields.
        settings.setProperty(key, format.getOrientation() + "," + paper.getWidth() + "," +
                paper.getHeight() + "," + paper.getImageableX() + "," + paper.getImageableY() + "," +
                paper.getImageableWidth() + "," + paper.getImageableHeight());
    }

    /**
     * The texture stored under key, read again from its file and keyed by the file path; def when
     * none is stored or the file cannot be read.
     */
    static PrecalcedPnt getPaint(String key, PrecalcedPnt def, HFrm frame) {
        String path = settings.getProperty(key);
        if (path == null) return def;
        BufferedImage texture = frame.openImage(new File(path), false, false);
        if (texture == null) return def;
        // The path is kept as the paint's key, so putPaint can store it again.
        return PrecalcedPnt.create(new TexturePaint(texture,
                new Rectangle2D.Float(0, 0, texture.getWidth(), texture.getHeight())), path);
    }

    /** A texture paint is stored as the path of its file; one without a file removes the stored paint. */
    static void putPaint(String key, PrecalcedPnt paint) {
        // The paint must be a PrecalcedTxtrePnt; any other kind throws ClassCastException.
        String path = ((PrecalcedTxtrePnt) paint).textureKey;
        if (path != null) {
            settings.setProperty(key, path);
        } else {
            settings.remove(key);
        }
    }
}
