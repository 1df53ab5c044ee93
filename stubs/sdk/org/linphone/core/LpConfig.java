/*
 * Stand-in for the linphone SDK's org.linphone.core.LpConfig: the engine's INI configuration
 * file ([section] key=value). Every change is written to the file at once, so a config opened
 * later on the same path (e.g. by BootReceiver) reads it.
 */
package org.linphone.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LpConfig {

    private final File file;
    private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();

    public LpConfig(String path) {
        this.file = path == null ? null : new File(path);
        load();
    }

    private void load() {
        if (file == null || !file.isFile()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            Map<String, String> current = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    current = section(line.substring(1, line.length() - 1).trim());
                } else if (current != null) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Map<String, String> section(String name) {
        Map<String, String> s = sections.get(name);
        if (s == null) {
            s = new LinkedHashMap<String, String>();
            sections.put(name, s);
        }
        return s;
    }

    public synchronized String getString(String section, String key, String defaultValue) {
        Map<String, String> s = sections.get(section);
        String value = s == null ? null : s.get(key);
        return value == null ? defaultValue : value;
    }

    public synchronized void setString(String section, String key, String value) {
        if (value == null) {
            Map<String, String> s = sections.get(section);
            if (s != null) {
                s.remove(key);
            }
        } else {
            section(section).put(key, value);
        }
        // Unlike the SDK's LpConfig, which keeps changes in memory until sync() is called, each
        // set here rewrites the whole file at once.
        sync();
    }

    public synchronized int getInt(String section, String key, int defaultValue) {
        String value = getString(section, key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public synchronized void setInt(String section, String key, int value) {
        setString(section, key, String.valueOf(value));
    }

    public synchronized boolean getBool(String section, String key, boolean defaultValue) {
        String value = getString(section, key, null);
        return value == null ? defaultValue : getInt(section, key, 0) != 0;
    }

    public synchronized void setBool(String section, String key, boolean value) {
        setInt(section, key, value ? 1 : 0);
    }

    /** Writes the configuration to its file. */
    public synchronized void sync() {
        if (file == null) {
            return;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, Map<String, String>> s : sections.entrySet()) {
                writer.write("[" + s.getKey() + "]\n");
                for (Map.Entry<String, String> e : s.getValue().entrySet()) {
                    writer.write(e.getKey() + "=" + e.getValue() + "\n");
                }
                writer.write("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
