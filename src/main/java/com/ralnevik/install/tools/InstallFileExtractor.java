/*
 * Reads an installer XML description and records each pack's position, its groups and its declared
 * dependencies. It then widens each pack's dependencies to their transitive closure, places every
 * dependency in each group of the pack that needs it, and writes a copy of a template with a
 * generated group-to-packs block in place of a marker comment. process fixes the order: parsePacks
 * fills the four shared maps, resolveAllTransitiveDependencies widens them in place, and
 * makeGroupsXML reads them. Nothing clears the maps, so a second process call on the same instance
 * adds to the earlier results.
 */
package com.ralnevik.install.tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class InstallFileExtractor
{
   private String templateFile;
   private String outputConfigFile;
   private String installXMLFile;

   /**
    * Maps a group name to a HashSet of pack names; PackToGroups holds the reverse mapping, and
    * addPackToGroup keeps the two in step.
    */
   HashMap GroupToPacks;
   /**
    * Maps a pack name to its zero-based position among the pack elements, which becomes the index
    * attribute in the output.
    */
   HashMap PackToIndex;
   /**
    * Maps a pack name to the names it depends on; resolveTransitiveDependencies widens these sets
    * in place to the full closure.
    */
   HashMap PackToDependencies;
   HashMap PackToGroups;

   /**
    * The template must contain this comment exactly as written; only its first occurrence is
    * replaced with the generated groups.
    */
   private static final String TEMPLATE_INSERT_GROUPS = "<!-- Insert groups to packs mapping here -->";

   public InstallFileExtractor(String templateFileName, String outputFileName, String installXMLFileName)
   {
      GroupToPacks = new HashMap();
      PackToIndex = new HashMap();
      PackToDependencies = new HashMap();
      PackToGroups = new HashMap();
      this.templateFile = templateFileName;
      this.outputConfigFile = outputFileName;
      this.installXMLFile = installXMLFileName;
   }

   /**
    * Both sides are HashSets, so adding the same group and pack pair twice changes nothing.
    */
   private void addPackToGroup(String group, String pack)
   {
      HashSet packlist = (HashSet)GroupToPacks.get(group);
      if (packlist == null)
      {
         packlist = new HashSet();
         GroupToPacks.put(group,packlist);
      }
      packlist.add(pack);

      HashSet grouplist = (HashSet)PackToGroups.get(pack);
      if (grouplist == null)
      {
         grouplist = new HashSet();
         PackToGroups.put(pack, grouplist);
      }
      grouplist.add(group);
   }

   private void addDependencyToPack(String pack, String dependency)
   {
      HashSet currdeps = (HashSet)PackToDependencies.get(pack);

      if (currdeps == null)
      {
         currdeps = new HashSet();
         PackToDependencies.put(pack,currdeps);
      }
      currdeps.add(dependency);
   }

   private void parsePacks(NodeList installNodes)
   {

      for (int i = 0; i < installNodes.getLength(); i++)
      {
         Node node = installNodes.item(i);
         String name = node.getNodeName();
         if (name.equals("packs"))
         {
            NodeList packs = node.getChildNodes();
            int numpacks = packs.getLength();
            // Starts at -1 and is raised before use, so only pack elements are counted:
            // whitespace, pack A, a comment, pack B gives A index 0 and B index 1.
            int packnum = -1;
            for (int j = 0; j < numpacks; j++)
            {
               Node pack = packs.item(j);
               String nodename = pack.getNodeName();
               if (nodename.equals("pack"))
               {
                  packnum++;
                  NamedNodeMap packattribs = pack.getAttributes();
                  Node attribs = packattribs.getNamedItem("installGroups");
                  String packname = packattribs.getNamedItem("name").getNodeValue();
                  Node preselnode = packattribs.getNamedItem("preselected");
                  String presel;
                  if (preselnode != null)
                  {
                     presel = preselnode.getNodeValue();
                  }
                  else
                  {
                     // A missing preselected attribute counts as "yes". Only the exact value "no"
                     // leaves a pack out of groups; it still gets an index and its dependencies.
                     presel = "yes";
                  }

                  PackToIndex.put(packname, new Integer(packnum));
                  if (! presel.equals("no"))
                  {
                     // A pack without installGroups goes into core, whose packs are later copied
                     // into every other group.
                     if (attribs == null)
                     {
                        addPackToGroup("core", packname);
                     }
                     else
                     {
                        String groups = attribs.getNodeValue();

                        // Names are split on commas but not trimmed, so "base, docs" yields the
                        // groups "base" and " docs".
                        String[] groupsarray = groups.split(",");
                        for (int k = 0; k < groupsarray.length; k++)
                        {
                           addPackToGroup(groupsarray[k],packname);
                        }
                     }//if-else
                  }//if-preselected

                  NodeList deppacks = pack.getChildNodes();
                  for(int k = 0; k < deppacks.getLength();k++)
                  {
                     Node deppacknode = deppacks.item(k);
                     String depnodename = deppacknode.getNodeName();
                     if(depnodename.equals("depends"))
                     {
                        String dep = deppacknode.getAttributes().getNamedItem("packname").getNodeValue();
                        //Don't add self dependences
                        if (!(packname.equals(dep)))
                        {
                           addDependencyToPack(packname, dep);
                        }
                     }//if
                  }//for-dependencies
               }//if-pack
            }//for-packs
         }//if
      }//for
   }//parsepacks

   /**
    * Recursively adds every indirect dependency to the pack's stored set and returns that same
    * set, so later lookups reuse the widened result. If A depends on B and B on C, resolving A
    * first widens B to {C}, and then A's {B} becomes {B, C}.
    */
   private HashSet resolveTransitiveDependencies (String packname)
   {
      Object depsobj = PackToDependencies.get(packname);
      if (depsobj == null)
      {
         // The empty set is not stored, so PackToDependencies still has no entry for a pack
         // without dependencies.
         return new HashSet();
      }
      HashSet currdeps = (HashSet)depsobj;

      Iterator iter = currdeps.iterator();
      HashSet newdeps =  new HashSet();
      while(iter.hasNext())
      {
         String dep = (String)iter.next();
         newdeps.addAll(resolveTransitiveDependencies(dep));
      }
      // New names are gathered separately and added after the loop, because adding to currdeps
      // while its iterator runs would fail.
      currdeps.addAll(newdeps);
      return currdeps;
   }

   private void resolveAllTransitiveDependencies()
   {
      // The keys come from PackToIndex, so every parsed pack is resolved, including packs left out
      // of all groups.
      Object[] allpacks = PackToIndex.keySet().toArray();
      for (int i = 0; i < allpacks.length; i++)
      {
         String packname = (String)allpacks[i];
         resolveTransitiveDependencies(packname);
      }

      // Runs only after every closure is complete, then puts each dependency into every group of
      // the pack that needs it: a pack A in group dev with closure {B, C} puts B and C into dev.
      for (int i = 0; i < allpacks.length; i++)
      {
         String packname = (String)allpacks[i];
         HashSet packdeps = (HashSet)PackToDependencies.get(packname);
         HashSet affected = (HashSet)PackToGroups.get(packname);
         // A pack in no group, such as one that is not preselected, passes nothing on here. Its
         // dependencies reach groups through the closure of every pack that depends on it.
         if (packdeps != null && affected != null)
         {
            Object[] alldeps = packdeps.toArray();
            Object[] allaffectedgroups = affected.toArray();
            for (int j = 0; j < alldeps.length; j++)
            {
               for (int k = 0; k < allaffectedgroups.length; k++)
               {
                  addPackToGroup((String)allaffectedgroups[k],(String)alldeps[j]);
               }
            }
         }
      }
   }

   private void writeAutoInstallXML(StringBuffer autoxml, String outfilename) throws IOException
   {
      // Without the marker, only a console message is printed; no file is written and no exception
      // reaches the caller.
      int indexOfTemplate = autoxml.indexOf(TEMPLATE_INSERT_GROUPS);
      if (indexOfTemplate != -1)
      {
         String groupstxt = makeGroupsXML();
         autoxml.replace(indexOfTemplate, indexOfTemplate + TEMPLATE_INSERT_GROUPS.length(),groupstxt);

         // FileWriter overwrites any existing file and encodes with the platform default charset.
         FileWriter writer = new FileWriter(outfilename);
         writer.write(autoxml.toString());
         writer.flush();
         writer.close();
      }
      else
      {
         System.out.println("Groups to packs template not fount in the document");
      }
   }

   private Integer getPackIndex(String packname)
   {
      return (Integer)PackToIndex.get(packname);
   }

   private String makeGroupsXML()
   {
      // Core packs are found in a first pass so they can be merged into every other group in the
      // second pass, wherever core falls in HashMap order; core is never written as a group of its
      // own. With core {A} and dev {B}, the output has one dev group listing A and B.
      Set entries = GroupToPacks.entrySet();
      StringBuffer groupsxml = new StringBuffer();
      HashSet corePacks = null;
      //Iterate once, to make core packs.
      Iterator iter = entries.iterator();
      while (iter.hasNext())
      {
         Map.Entry entry = (Map.Entry)iter.next();
         String groupName = (String)entry.getKey();
         if (groupName.equals("core"))
         {
            corePacks = (HashSet)entry.getValue();
         }
      }

      iter = entries.iterator();
      while (iter.hasNext())
      {
         Map.Entry entry = (Map.Entry)iter.next();
         String groupName = (String)entry.getKey();
         if (groupName.equals("core"))
            continue;
         HashSet groupPacks = (HashSet)entry.getValue();
         if (corePacks != null)
         {
            // This merge changes the stored set in GroupToPacks, not a copy.
            groupPacks.addAll(corePacks);
         }
         // Groups and packs appear in hash iteration order, not in the order of the install file.
         Object[] groupPacksArray = groupPacks.toArray();
         groupsxml.append("<group name=\"" + escapeXML(groupName) + "\">\n");
         for (int i = 0; i < groupPacksArray.length; i++)
         {
            String packname = (String)groupPacksArray[i];
            groupsxml.append("   <pack index=\"" + getPackIndex(packname)
                  + "\" name=\"" + escapeXML(packname) + "\"/>\n");
         }
         groupsxml.append("</group>\n");

      }

      return groupsxml.toString();
   }

   private static String escapeXML(String name)
   {
      // The ampersand is replaced first so that the ampersands of the later entities are not
      // escaped again: a&<b becomes a&amp;&lt;b.
      return name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }

   private StringBuffer ReadTemplateFile(String filename)
         throws FileNotFoundException, IOException
   {
      StringBuffer result = new StringBuffer();
      BufferedReader reading = new BufferedReader(new FileReader(filename));
      String line = reading.readLine();
      while (line != null)
      {
         // Every line gets a newline, so CRLF endings become LF and the result ends with a newline
         // even if the file did not.
         result.append(line + "\n");
         line = reading.readLine();
      }
      reading.close();
      return result;
   }

   public void process() throws Exception
   {
      NodeList installNodes = null;

      FileInputStream installxmlfile = new FileInputStream(installXMLFile);

      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities while parsing the install file
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      Document installxmlDocument = factory.newDocumentBuilder().parse(installxmlfile);
      // Only direct children of the root element are scanned, so packs elements must sit directly
      // under the root.
      installNodes = installxmlDocument.getDocumentElement().getChildNodes();

      System.out.print("Parsing...");
      // Parse the packs
      parsePacks(installNodes);

      System.out.println("done");
      installxmlfile.close();

      System.out.print("Resolving dependencies...");

      // Resolve Dependencies
      resolveAllTransitiveDependencies();

      System.out.println("done");
      // Read the template config file and output the default contents
      writeAutoInstallXML(ReadTemplateFile(templateFile), outputConfigFile);
   }
}//class
