/*
 * Converts assembler sources from one syntax to another, working purely on text. detectFiles scans
 * the source directory and its immediate subdirectories, and processDirectory lists the files
 * ending in .asm in each. processFiles reads each file, passes every line through convert2Wdc and
 * writes the result beside the source with a .s extension. No state is shared between lines or
 * files. main builds a converter for the directory given as the first argument, falling back to a
 * built-in path, and runs it.
 */
package com.c256.foenix;

import com.dst.util.file.DRFileUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class C256Tass2Wdc 
{
	private String sourceDirectory = null;
	
	public C256Tass2Wdc(String sourceDirectory) 
	{
		this.sourceDirectory = sourceDirectory;
	}
	
	/**
	 * Walks only one level deep: each direct subdirectory is converted first, then the root
	 * itself, and deeper folders are not visited. A null directory does nothing and prints
	 * nothing.
	 */
	public void detectFiles() 
	{
		if(this.sourceDirectory!=null)
		{
			File srcDir = new File(sourceDirectory);
			if(srcDir!=null && srcDir.exists() && srcDir.isDirectory())
			{
				File[] subdirFiles = srcDir.listFiles(new FileFilter()
				{
					@Override
					public boolean accept(File pathname)
					{
						return pathname.isDirectory();
					}
				});
				if(subdirFiles!=null && subdirFiles.length>0)
				{
					for(File f : subdirFiles) 
					{
						// Failures are caught per subdirectory, so one bad folder does not stop
						// the rest.
						try
						{
							File[] srcFiles = processDirectory(f.getCanonicalFile());
							if(srcFiles!=null && srcFiles.length>0) 
							{
								processFiles(srcFiles);
							}
						} 
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				// Now convert files in src root
				File[] srcFiles = processDirectory(srcDir);
				if(srcFiles!=null && srcFiles.length>0) 
				{
					processFiles(srcFiles);
				}
			}
			else
			{
				System.out.println("Source directory missing.");
			}
		}		
	}

	private File[] processDirectory(File srcDir)
	{
		// Matches the extension case-insensitively on the canonical path. listFiles yields null if
		// the path cannot be listed, and both callers check for that before iterating.
		File[] srcFiles = srcDir.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File pathname)
			{
				boolean found = false;
				try
				{
					found = pathname.getCanonicalPath().toLowerCase().endsWith(".asm");
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				}
				return found;
			}
		});
		return srcFiles;
	}

	/**
	 * Every line is echoed before and after conversion. An IOException on one file is printed and
	 * the loop moves on to the next file. A null result from readFileLines writes nothing.
	 */
	private void processFiles(File[] srcFiles)
	{
		if(srcFiles!=null && srcFiles.length>0)
		{
			for(File f : srcFiles) 
			{
				System.out.println("Found: "+f.getName());
				try
				{
					String[] lines = DRFileUtil.readFileLines(f);
					if(lines!=null) 
					{
						int lineNum = 1;
						// The map keeps insertion order, so values() returns the converted lines
						// in source order, keyed from 1.
						Map<Integer, String> outputLines = new LinkedHashMap<Integer, String>();
						for (String line : lines)
						{
							System.out.println("\t"+line);
							line = convert2Wdc(line);
							outputLines.put(lineNum++, line);
							System.out.println("\t"+line);
						}		
						
						// Swap the .asm extension (in any case) for .s
						String srcPath = f.getCanonicalPath();
						// The four characters cut off are the extension that the directory filter
						// matched on the same canonical path, so "Main.ASM" becomes "Main.s".
						DRFileUtil.writeFileLines(new File(srcPath.substring(0, srcPath.length()-4)+".s"), outputLines.values().toArray(new String[outputLines.size()]));
					}	
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}		
	}

	/**
	 * The order of steps matters. Whitespace is collapsed before the big replace, so its patterns
	 * only need single spaces, and the include and equate fixes run on text that is already
	 * renamed. An origin line "* = $1000" is packed to "*=$1000" so that the equate rule "= $"
	 * skips it, and is then restored. "VAR = $10" becomes "VAR EQU $10". Mode directives must
	 * follow a space or a tab, so "\t.al" becomes "\tREP #$20".
	 */
	private String convert2Wdc(String line)
	{
		String orgLine = line;
		
		/////////////////////////////////////////////
		// Remove quotes from end of line comments
		if(	line.toLowerCase().trim().indexOf("'")>-1 &&
			line.toLowerCase().trim().indexOf(";")>-1 && 
			line.toLowerCase().trim().indexOf("'")> line.toLowerCase().trim().indexOf(";")) 
		{
			// Triggers only when an apostrophe comes after the first semicolon, but then drops
			// every apostrophe on the line, e.g. "lda #0 ; it's" becomes "lda #0 ; its".
			line = line.replace("'", "");
		}
		
		
		if(line.toLowerCase().trim().startsWith(".include")) 
		{
			System.out.println();
		}
		
		
		/////////////////////////////////////////////
		// Fix the CPU directive by removing "
		if(line.toLowerCase().trim().indexOf(".cpu")>-1)
		{
			// Drops every double quote, so .cpu "x" ends up as a tab, chip and x once the rename
			// below runs.
			line = line.replace("\"", "");
		}
		
		
		/////////////////////////////////////////////
		// Remove double spaces
		while(line.contains("  ")) 
		{
			// Repeats because a single pass turns four spaces into two. Tabs are left alone.
			line = line.replace("  ", " ");
		}
		
		
		////////////////////////////////////////////////////////////////
		// Start the big replace		
		line=	line.replace(".include", "INCLUDE").
				replace("@l", "").					// Remove the force of 24bit address
				
				replace("`", ">>").
				replace(".binary", "INSERT").
				replace(".cpu", "\tchip").
				replace(".addr", "DW").
				replace(".dpage", "DPAGE").			// Sets the Direct Page
				replace(".databank", "DBREG").		// Sets the Databank register (DBR)

				replace(".macro", "MACRO").
				replace(".endm", "ENDM").
				
				replace(".null", "STRING").
				replace(".text", "STRING").
				
				replace(" .xl", " REP #$10").
				replace(" .xs", " SEP #$10").
				replace(" .al", " REP #$20").
				replace(" .as", " SEP #$20").
				
				replace("\t.xl", "\tREP #$10").
				replace("\t.xs", "\tSEP #$10").
				replace("\t.al", "\tREP #$20").
				replace("\t.as", "\tSEP #$20").
				
				replace("* = $", "*=$").
				replace("= $", " EQU $").
				replace("*=$", "* = $");

		
		/////////////////////////////////////////
		// Fix include for none comment lines
		if(line.toLowerCase().trim().startsWith("include")) 
		{
			// An include such as .include "lib.asm" ends up as a tab followed by INCLUDE lib.s,
			// which matches the names processFiles writes. A line starting with a semicolon never
			// starts with include, so commented includes are left unchanged.
			line = line.replace(".asm", ".s");
			line = line.replace("\"", "");
			line = "\t"+line;
		}
		
		
		///////////////////////////////////////////
		// Clean up Equates that are missing spaces
		
		String code = line.split(";", 2)[0];
		// Only the text before the first semicolon is rebuilt. All its whitespace is removed and
		// "=$" becomes " EQU $", then the rest is reattached, so "FOO\t=$10 ; size" gives "FOO EQU
		// $10; size". Lines starting with * are excluded.
		if(	   !line.trim().startsWith("*") 
			&& code.replaceAll("\\s+", "").indexOf("=$")>-1
		   )
		{
			line = code.replaceAll("\\s+", "").replace("=$", " EQU $") + line.substring(code.length());
		}
		
		
		
		
		////////////////////////////////////////////
		// Add comments to lines that changes
		if(	!orgLine.equals(line)) 
		{
			// The marker goes after any existing comment, e.g. "FOO EQU $10; size ; converted for
			// wdc".
			line = line + " ; converted for wdc";
		}
		
		return line;
	}

	public static void main(String[] args)
	{
		String srcDirectory = "G:\\devprojects\\c256Foenix\\fxos\\FXOSWorkspace\\FXOSv1\\trinity\\20210531-convert\\src";	
		// The first argument, if present, replaces the default source directory.
		if(args.length>0)
		{
			srcDirectory = args[0];
		}
		
		C256Tass2Wdc convert = new C256Tass2Wdc(srcDirectory);
		if(convert!=null) 
		{
			convert.detectFiles();
		}
	}
}
