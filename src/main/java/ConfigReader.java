import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Reads the game's settings and page texts from a UTF-8 resource of key=value lines. A line
 * [name] opens the values of one handset; only the section named by the handset argument is
 * kept. In a value, \n stands for a line break.
 */
public class ConfigReader {
   private Hashtable values = new Hashtable();

   public ConfigReader(String path, String handset) {
      String text = readResource(path);
      if (text == null) {
         return;
      }

      String[] lines = splitLines(text, 0, null, '\n');
      boolean inSection = false;

      for (int index = 0; index < lines.length; ++index) {
         String line = lines[index].trim();
         int equals = line.indexOf('=');
         if (line.startsWith("[") && line.endsWith("]")) {
            inSection = line.substring(1, line.length() - 1).equals(handset);
         } else if (inSection && equals > 0) {
            this.values.put(line.substring(0, equals).trim(), replace(line.substring(equals + 1).trim(), "\\n", "\n"));
         }
      }
   }

   public int getMode() {
      return this.getInt("mode");
   }

   public int getCodeValue() {
      return this.getInt("codeValue");
   }

   public String getHelpSource() {
      return this.getString("helpSource");
   }

   public String getGameCode() {
      return this.getString("gameCode");
   }

   public String getGameKey() {
      return this.getString("gameKey");
   }

   public boolean isAboutEnabled() {
      return "true".equals(this.getString("aboutEnabled"));
   }

   public boolean isTrialMode() {
      return "true".equals(this.getString("trialMode"));
   }

   public String getDownloadUrl() {
      return this.getString("downloadUrl");
   }

   public String getAboutText() {
      return this.getString("aboutText");
   }

   public int getRatioA() {
      return this.getInt("ratioA");
   }

   public int getRatioB() {
      return this.getInt("ratioB");
   }

   public String getText(int number) {
      return this.getString("text" + number);
   }

   private String getString(String key) {
      String value = (String)this.values.get(key);
      return value == null ? "" : value;
   }

   private int getInt(String key) {
      try {
         return Integer.parseInt(this.getString(key));
      } catch (NumberFormatException exception) {
         return 0;
      }
   }

   /**
    * Splits text at the separator, then wraps each piece by character so that no line is wider
    * than width pixels in font. A null font splits without wrapping.
    */
   public static String[] splitLines(String text, int width, Font font, char separator) {
      Vector lines = new Vector();
      int start = 0;

      while (start <= text.length()) {
         int end = text.indexOf(separator, start);
         if (end < 0) {
            end = text.length();
         }

         String piece = text.substring(start, end);
         int lineStart = 0;

         for (int index = 1; font != null && index < piece.length(); ++index) {
            if (font.substringWidth(piece, lineStart, index + 1 - lineStart) > width) {
               lines.addElement(piece.substring(lineStart, index));
               lineStart = index;
            }
         }

         lines.addElement(piece.substring(lineStart));
         start = end + 1;
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * The suite's text resource of that name, or null when none ships.
    */
   public static String readText(String name) {
      return readResource("/" + name);
   }

   /**
    * The {code, key} pair from the suite's resource "codepair", its first two lines, or null when
    * none ships.
    */
   public static String[] readCodePair() {
      String text = readText("codepair");
      if (text == null) {
         return null;
      }

      String[] lines = splitLines(text.trim(), 0, null, '\n');
      if (lines.length < 2) {
         return null;
      }

      return new String[]{lines[0].trim(), lines[1].trim()};
   }

   private static String readResource(String path) {
      InputStream input = ConfigReader.class.getResourceAsStream(path);
      if (input == null) {
         return null;
      }

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[512];

         int read;
         while ((read = input.read(buffer)) > 0) {
            bytes.write(buffer, 0, read);
         }

         input.close();
         return new String(bytes.toByteArray(), "UTF-8");
      } catch (IOException exception) {
         return null;
      }
   }

   private static String replace(String text, String from, String to) {
      StringBuffer result = new StringBuffer();
      int start = 0;

      int found;
      while ((found = text.indexOf(from, start)) >= 0) {
         result.append(text.substring(start, found)).append(to);
         start = found + from.length();
      }

      return result.append(text.substring(start)).toString();
   }
}
