/*
 * An Ant task that checks that three file paths have been set as attributes, runs an
 * InstallFileExtractor over them to write the output file, and turns any failure into a
 * BuildException.
 */
package com.ralnevik.install.tools;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public final class GroupPacksMapper extends Task
{
   private String templateFile;
   private String outputConfigFile;
   private String installXMLFile;

   public void execute() throws BuildException
   {
      boolean failed = false;
      // All three attributes are required; if any is unset, the task fails before any file is
      // opened.
      if(templateFile != null && outputConfigFile != null  && installXMLFile != null)
      {
         InstallFileExtractor generator = new InstallFileExtractor(templateFile, outputConfigFile, installXMLFile);
         try
         {
            generator.process();
         }
         catch(Exception ex)
         {
            System.out.println("InstallFileExtractor failed. Output file not created.");
            failed = true;
            System.out.println(ex);
            throw new BuildException(ex.getMessage());
         }
         finally
         {
            // The finally block also runs when the catch block rethrows, so the flag stops the
            // success message from printing after a failure.
            if(!failed)
            {
               System.out.println("InstallFileExtractor has generated "+ outputConfigFile + ".");
            }
         }
      }
      else
      {
         throw new BuildException("Invalid input for the automated installation generator");
      }
   }

   public void setTemplateFile(String file)
   {
      this.templateFile=file;
   }

   public void setOutputConfigFile(String file)
   {
      this.outputConfigFile=file;
   }

   public void setInstallXMLFile(String file)
   {
      this.installXMLFile=file;
   }

}
