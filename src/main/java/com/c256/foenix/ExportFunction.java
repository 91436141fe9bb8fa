/*
 * Holds one exported function and renders it as C text. The constructor parses a comma-separated
 * argument list into an ordered map from name to type, and derives verbType from the verb. The
 * getters turn these into a prototype, a function-pointer typedef, an index #define and a table
 * entry. getExportIndex uses the value from setFunctionIndex, which stays 0 until it is set. Every
 * symbol joins verbType with the upper-cased export name.
 */
package com.c256.foenix;

import java.util.LinkedHashMap;
import java.util.Map;

class ExportFunction
{
	private String exportName;
	private String internalName; 
	private String argList;
	
	

	public String getVerbType()
	{
		return verbType;
	}

	public void setVerbType(String verbType)
	{
		this.verbType = verbType;
	}

	public String getExportName()
	{
		return exportName;
	}

	public void setExportName(String exportName)
	{
		this.exportName = exportName;
	}

	public String getInternalName()
	{
		return internalName;
	}

	public void setInternalName(String internalName)
	{
		this.internalName = internalName;
	}

	public String getArgList()
	{
		return argList;
	}

	public void setArgList(String argList)
	{
		this.argList = argList;
	}

	public Map<String, String> getArgs()
	{
		return args;
	}

	public void setArgs(Map<String, String> args)
	{
		this.args = args;
	}

	public String getReturnType()
	{
		return returnType;
	}

	
	/**
	 * With verbType "IO" this yields "EXPORT_IO_BASE", the base that getExportIndex adds its
	 * offset to.
	 */
	public String getVerbBaseIndex()
	{
		return "EXPORT_"+this.verbType+"_BASE";
	}

	public String getVerbFunctionIndex()
	{
		return "EXPORT_"+this.verbType+"_"+this.exportName.toUpperCase();
	}
	
	
	
	public void setReturnType(String returnType)
	{
		this.returnType = returnType;
	}

	/**
	 * Field initializers run before the constructor body even though they are declared below it,
	 * so args is ready when parsing starts. The constructor overwrites verbType.
	 */
	private Map<String, String> args = new LinkedHashMap<String,String>();
	private String returnType;
	private String verb;
	private String verbType = "";
	private int functionIndex;


	public ExportFunction(String verb, String exportName, String argList, String internalName, String returnType)
	{
		super();
		this.verb = verb;
		this.exportName = exportName;
		this.internalName = internalName;
		this.argList = argList;
		this.returnType = returnType;
		// Keeps the text after the last underscore, e.g. "EXPORT_IO" gives "IO". A verb with no
		// underscore is kept whole, since lastIndexOf returns -1. A null verb throws.
		this.verbType = verb.substring(verb.lastIndexOf("_")+1);
		// Arguments come in three styles
		// const type arg
		// type arg
		// type
		
		while(argList.contains("  ")) 
		{
			argList = argList.replace("  ", " ");
		}
		
		// Only the local argList is collapsed, and the field set above keeps the raw text. The
		// counter numbers unnamed arguments from 1.
		int voidArgCount = 1;
		// split drops trailing empty pieces, so "," yields no groups and is rejected below, while
		// "" yields one empty group that is rejected as an argument.
		String[] groups = argList.split(",");
		if(groups.length>0)
		{
			// "int x, const char* s, void" gives x to int, s to "const char*" and void1 to void.
			for(String g : groups) 
			{
				g = g.trim();
				String[] pairs = g.split(" ");
				// Groups of four or more words match no branch and are dropped silently. A
				// repeated name overwrites the earlier type but keeps its first position.
				if(pairs.length>0 && !g.isEmpty()) 
				{
					if(pairs.length==1) 
					{
						System.out.println("\t VOID = "+pairs[0]);
						// Unnamed argument is keyed by its type plus a counter
						args.put(pairs[0]+voidArgCount++, pairs[0]);
					}
					else if(pairs.length==2) 
					{
						System.out.println("\t"+pairs[1]+" is " +pairs[0]);
						args.put(pairs[1],pairs[0]);
					}
					else if(pairs.length==3) 
					{
						System.out.println("\t"+pairs[1]+" is " +pairs[0]);
						// The key is the last word and the value keeps the first two, as in
						// "const type name" or "unsigned char name".
						if("const".equalsIgnoreCase(pairs[0])) 
						{
							args.put(pairs[2],pairs[0]+" "+pairs[1]);
						}
						else
						{
							args.put(pairs[2],pairs[0]+" "+pairs[1]);
						}
					}
				}
				else 
				{
					System.out.println("\t REJECTED ARG = "+g);
				}
			}
			
		}
		else
		{
			System.out.println("\t REJECTED = "+argList);
		}
		
	}

	public String getVerb()
	{
		return verb;
	}

	public void setVerb(String verb)
	{
		this.verb = verb;
	}


	/**
	 * Lists "type name" pairs in map order. Only the key void1, the first unnamed void argument,
	 * prints as VOID, giving e.g. "int f(VOID);". Other unnamed arguments print as, for example,
	 * "int int1".
	 */
	public String getFunctionSig() 
	{
		String types = "";
		for(String k : args.keySet()) 
		{
			if(types.length()>0) 
			{
				types += ",";
			}
			if("void1".equalsIgnoreCase(k))
			{
				types += "VOID";
			}
			else
			{
				types += args.get(k) + " " + k;
			}
					
		}
		return (this.returnType+" "+this.exportName+"("+"%ARGTYPES%);").replace("%ARGTYPES%", types);
	}
	
	/**
	 * Uses only the types, e.g. "typedef int (*F)(int,const char*);" for the export name f.
	 */
	public String getTypeDef() 
	{
		String types = "";
		for(String k : args.keySet()) 
		{
			if(types.length()>0) 
			{
				types += ",";
			}
			types += args.get(k);
		}
		return ("typedef "+this.returnType+" (*"+this.exportName.toUpperCase()+")("+"%ARGTYPES%);").replace("%ARGTYPES%", types);
	}
	
	/**
	 * Passes the name through ExportTool.toFixedLength with width 40 and uses functionIndex as the
	 * offset, so index 3 ends the line with "(EXPORT_IO_BASE + 3)".
	 */
	public String getExportIndex() 
	{
		return ("#define EXPORT_"+this.verbType+"_"+ ExportTool.toFixedLength(this.exportName.toUpperCase(),40) +"       (EXPORT_"+this.verbType+"_BASE + %OFFSET_INDEX%)").replace("%OFFSET_INDEX%", ""+this.functionIndex);
	}
	
	public String getExportIndexSymbol() 
	{
		return "EXPORT_"+this.verbType+"_"+this.exportName.toUpperCase();
	}


	/**
	 * For example, "EXPORT_IO(EXPORT_IO_F,\tinternalName);", reusing the symbol that
	 * getExportIndexSymbol returns.
	 */
	public String getExportTableEntry()
	{
		return "EXPORT_"+this.verbType+"(EXPORT_"+this.verbType+"_"+this.exportName.toUpperCase()+",\t"+this.internalName+");";
	}

	public void setFunctionIndex(int defidx)
	{
		this.functionIndex = defidx;
	}

	public int getFunctionIndex() 
	{
		return this.functionIndex;
	}
}
