package ru.lantanix.viewer;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** What stubs/start leaves for the tests: the garage stand-in's codes and its readings file. */
final class StandIn {
  static String get(String key) throws Exception {
    Properties properties = new Properties();
    try (FileReader in = new FileReader("target/stubs/garage.properties")) {
      properties.load(in);
    }
    return properties.getProperty(key);
  }

  /** Makes the given readings, seen now, the stand-in's current snapshot. */
  static String readings(String t) throws Exception {
    String line = "{\"seen\":" + System.currentTimeMillis() / 1000 + ",\"t\":[" + t + "]}";
    Files.writeString(Path.of("target/stubs/readings.jsonl"), line + "\n");
    return line;
  }
}
