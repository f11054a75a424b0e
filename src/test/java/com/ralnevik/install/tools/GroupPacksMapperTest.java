/*
 * Tests an Ant task that reads packs from an install XML file and writes a copy of a template in
 * which a marker is replaced by one group element per install group, each listing the packs it
 * holds as index and name. Each test builds a fresh Project and task over files in a temporary
 * folder, runs it, and parses the written text back into a map from group to entries, so the order
 * of groups and packs does not matter. The tests cover packs without groups, transitive
 * dependencies, unselected packs, and inputs that must leave no output file.
 */
package com.ralnevik.install.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GroupPacksMapperTest
{
   /**
    * The task replaces this text in the template, so it must not survive in the output.
    */
   private static final String MARKER = "<!-- Insert groups to packs mapping here -->";
   /**
    * Either alternative matches: a group opening tag fills group 1, a pack element fills groups 2
    * and 3, and parseGroups tells them apart by group 1.
    */
   private static final Pattern LINE =
         Pattern.compile("<group name=\"([^\"]*)\">|<pack index=\"([^\"]*)\" name=\"([^\"]*)\"/>");

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Files with the same name are overwritten, so repeated calls to task reuse template.xml and
    * install.xml.
    */
   private File write(String name, String text) throws Exception
   {
      File file = new File(tmp.getRoot(), name);
      Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
      return file;
   }

   /**
    * The packs text is wrapped in installation and packs elements, and the task gets an
    * initialised Project as it would inside a build.
    */
   private GroupPacksMapper task(String template, String packs, File out) throws Exception
   {
      Project project = new Project();
      project.init();
      GroupPacksMapper task = new GroupPacksMapper();
      task.setProject(project);
      task.setTemplateFile(write("template.xml", template).getPath());
      task.setInstallXMLFile(write("install.xml", "<installation><packs>" + packs + "</packs></installation>").getPath());
      task.setOutputConfigFile(out.getPath());
      return task;
   }

   /** Runs the task on a template holding the marker and returns the written text. */
   private String run(String packs) throws Exception
   {
      File out = new File(tmp.getRoot(), "out.xml");
      // The marker sits on its own line, so the groups land right after "<config>\n", and the
      // template's newline after the marker follows the last group's own newline.
      task("<config>\n" + MARKER + "\n</config>\n", packs, out).execute();
      return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
   }

   /** Each group in the written text with its "index name" entries. */
   private static Map<String, Set<String>> parseGroups(String text)
   {
      Map<String, Set<String>> groups = new HashMap<>();
      // A pack line must come after some group line; each pack is added to the latest group seen.
      Set<String> current = null;
      Matcher m = LINE.matcher(text);
      while (m.find())
      {
         if (m.group(1) != null)
         {
            current = new HashSet<>();
            groups.put(m.group(1), current);
         }
         else
         {
            // Entries read as "index name", for example "1 B".
            current.add(m.group(2) + " " + m.group(3));
         }
      }
      return groups;
   }

   private static Set<String> set(String... entries)
   {
      return new HashSet<>(Arrays.asList(entries));
   }

   @Test
   public void writesTemplateWithGroupsAtTheMarker() throws Exception
   {
      // A has index 0 and B index 1, so x holds both and y only B.
      String text = run("<pack name=\"A\" installGroups=\"x\"/><pack name=\"B\" installGroups=\"x,y\"/>");
      assertTrue(text.startsWith("<config>\n<group name="));
      assertTrue(text.endsWith("</group>\n\n</config>\n"));
      assertFalse(text.contains(MARKER));

      Map<String, Set<String>> groups = parseGroups(text);
      assertEquals(set("x", "y"), groups.keySet());
      assertEquals(set("0 A", "1 B"), groups.get("x"));
      assertEquals(set("1 B"), groups.get("y"));
   }

   @Test
   public void packsWithoutGroupsJoinEveryGroupAndNoCoreGroupIsWritten() throws Exception
   {
      // Base has no installGroups, so it joins both x and y, and no other group key appears.
      Map<String, Set<String>> groups = parseGroups(run(
            "<pack name=\"Base\"/><pack name=\"A\" installGroups=\"x\"/><pack name=\"B\" installGroups=\"y\"/>"));
      assertEquals(set("x", "y"), groups.keySet());
      assertEquals(set("0 Base", "1 A"), groups.get("x"));
      assertEquals(set("0 Base", "2 B"), groups.get("y"));
   }

   @Test
   public void dependenciesJoinEveryGroupOfTheirPackTransitively() throws Exception
   {
      // HashMap order visits A, B, C: C reaches A only through the transitive closure.
      Map<String, Set<String>> groups = parseGroups(run(
            "<pack name=\"C\" installGroups=\"x,y\"><depends packname=\"C\"/><depends packname=\"B\"/></pack>"
            + "<pack name=\"B\" installGroups=\"z\"><depends packname=\"A\"/></pack>"
            + "<pack name=\"A\" installGroups=\"z\"/>"));
      // C depends on itself and on B, and B on A, so x and y get all three; z gets only B and A.
      assertEquals(set("0 C", "1 B", "2 A"), groups.get("x"));
      assertEquals(set("0 C", "1 B", "2 A"), groups.get("y"));
      assertEquals(set("1 B", "2 A"), groups.get("z"));
   }

   @Test
   public void unselectedPackKeepsItsIndexAndJoinsOnlyAsADependency() throws Exception
   {
      // Comments and text between packs do not count: A is 0, Off 1, B 2, N 3.
      Map<String, Set<String>> groups = parseGroups(run(
            "<!-- first --><pack name=\"A\" installGroups=\"x\"/> text "
            + "<pack name=\"Off\" installGroups=\"x,w\" preselected=\"no\"><depends packname=\"B\"/></pack>"
            + "<pack name=\"B\" installGroups=\"x\" preselected=\"yes\"/>"
            + "<pack name=\"N\" installGroups=\"v\"><depends packname=\"Off\"/></pack>"));
      // Off is not preselected, so it joins neither x nor w by itself, and w is not written.
      assertEquals(set("x", "v"), groups.keySet());
      assertEquals(set("0 A", "2 B"), groups.get("x"));
      // Off's own dependency B follows Off into v.
      assertEquals(set("3 N", "1 Off", "2 B"), groups.get("v"));
   }

   @Test
   public void failuresWriteNoFile() throws Exception
   {
      File out = new File(tmp.getRoot(), "out.xml");
      GroupPacksMapper missingAttribute = task(MARKER, "<pack name=\"A\"/>", out);
      // Without an install file the task fails with a fixed message.
      missingAttribute.setInstallXMLFile(null);
      try
      {
         missingAttribute.execute();
         fail("missing installXMLFile accepted");
      }
      catch (BuildException expected)
      {
         assertEquals("Invalid input for the automated installation generator", expected.getMessage());
      }
      assertFalse(out.exists());

      GroupPacksMapper missingInstallFile = task(MARKER, "<pack name=\"A\"/>", out);
      // A path to a file that does not exist gives a message naming that file.
      missingInstallFile.setInstallXMLFile(new File(tmp.getRoot(), "absent.xml").getPath());
      try
      {
         missingInstallFile.execute();
         fail("missing install file accepted");
      }
      catch (BuildException expected)
      {
         assertTrue(expected.getMessage().contains("absent.xml"));
      }
      assertFalse(out.exists());

      // A template without the marker raises no error, yet no output file is written.
      task("<config/>\n", "<pack name=\"A\" installGroups=\"x\"/>", out).execute();
      assertFalse(out.exists());
   }
}
