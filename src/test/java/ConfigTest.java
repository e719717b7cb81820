/*
 * Checks ConfigReader.splitLines with a real font, and how a newly built canvas takes its purchase
 * code and key from a codepair resource. The class launches the game once so that Phone.canvas
 * exists. The second test writes codepair beside the resources and deletes it in finally, so later
 * canvases find none.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the texts and the purchase rest on: line splitting and the purchase code. */
public class ConfigTest {
   @BeforeClass
   public static void launch() throws Exception {
      Phone.launch();
   }

   @Test
   public void splitLinesSplitsAtTheSeparatorThenWrapsByCharacterAtTheWidth() {
      Font font = Font.getFont(64, 1, 8);
      String longPiece = "一对一格斗游戏选择你的斗士击败每一关的对手";
      // The trailing separator gives an empty last line, because the split loop still runs when
      // start equals the text length.
      String[] lines = ConfigReader.splitLines("ab|" + longPiece + "|", 60, font, '|');
      assertEquals("ab", lines[0]);
      assertEquals("", lines[lines.length - 1]);
      assertTrue(lines.length > 3);
      StringBuffer joined = new StringBuffer();
      for (int index = 1; index < lines.length - 1; ++index) {
         assertTrue(lines[index], font.stringWidth(lines[index]) <= 60);
         // Each wrapped line except the last is as long as it can be: one more character of
         // longPiece would pass 60 pixels.
         assertTrue(index == lines.length - 2 || font.stringWidth(lines[index] + longPiece.charAt(joined.length() + lines[index].length())) > 60);
         joined.append(lines[index]);
      }
      assertEquals(longPiece, joined.toString());
   }

   /** The purchase code from a shipped pair is kept only when it contains "qyt204". */
   @Test
   public void aShippedCodePairIsKeptOnlyWithTheGameMark() throws Exception {
      assertEquals("qyt204fighter", Phone.canvas.gameCode);
      File pair = new File(ConfigReader.class.getResource("/qy").toURI()).getParentFile().toPath().resolve("codepair").toFile();
      try {
         Files.write(pair.toPath(), "xxqyt204yy\n10669999\n".getBytes(StandardCharsets.UTF_8));
         GameCanvas kept = Phone.relaunchCanvas();
         assertArrayEquals(new String[]{"xxqyt204yy", "10669999"}, new String[]{kept.gameCode, kept.gameKey});
         // A code without the full mark is replaced by the mark alone, while the key from the file
         // is still taken.
         Files.write(pair.toPath(), "qyt20\n10668888\n".getBytes(StandardCharsets.UTF_8));
         GameCanvas replaced = Phone.relaunchCanvas();
         assertArrayEquals(new String[]{"qyt204", "10668888"}, new String[]{replaced.gameCode, replaced.gameKey});
      } finally {
         pair.delete();
      }
   }
}
