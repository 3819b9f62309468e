package com.lanviza.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
  public static String readEntireFile(File file) throws IOException {
    long fileLength = file.length();
    FileInputStream fis = new FileInputStream(file);
    // The buffer is sized from the length at call time.
    byte[] data = new byte[(int) fileLength];
    int offset = 0;
    try {
      while (offset < data.length) {
        int toRead = data.length - offset;
        int read = fis.read(data, offset, toRead);
        // Reading stops when no more data comes. Any unfilled tail stays zero bytes and is decoded
        // with the rest.
        if (read <= 0) {
          break;
        }
        offset += read;
      }
    } finally {
      fis.close();
    }

    return new String(data, "UTF-8");
  }

  public static String readEntireFile(String filename) throws IOException {
    return readEntireFile(new File(filename));
  }

  public static void writeEntireFile(String filename, byte[] data) throws IOException {
    writeEntireFile(new File(filename), data);
  }

  public static void writeEntireFile(File file, byte[] data) throws IOException {
    // Creates the file or truncates an existing one before writing.
    FileOutputStream fos = new FileOutputStream(file);
    try {
      fos.write(data);
      fos.flush();
    } finally {
      fos.close();
    }
  }

  /**
   * Reports any IOException as false instead of throwing.
   */
  public static boolean writeEntireFileSafely(File file, byte[] data) {
    try {
      writeEntireFile(file, data);
      return true;
    } catch (IOException ioe) {
      return false;
    }
  }
}
