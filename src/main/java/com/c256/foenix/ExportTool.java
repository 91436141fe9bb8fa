/*
 * Generates C SDK sources from export declarations found in the header files of one directory.
 * process scans the qualifying .h files, splits each on ';', and turns each parsable statement
 * containing EXPORT_FUNC_ into an ExportFunction, grouped by verb type and kept in header order
 * within each group. For each group, main then assigns numeric indexes and saves them in
 * export_index.db beside the headers. It also writes an index header, a prototype header, a
 * wrapper source file and a dispatch-table source file for that group. After all groups it writes
 * one dispatch header and a README covering every group. The loaded index database, its file and
 * the output directory are shared fields that process sets, so process must run before any writer.
 */
package com.c256.foenix;

import com.dst.util.string.DRStringUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class ExportTool {

    private static final String prefix = "EXPORT_FUNC_";

    /**
     * Indentation placed in front of every generated #define line in the index header.
     */
    public static final String FORMAT_LEAD = "   ";
    public static final String FORMAT_COMMENT = "\n/*\n\n%COMMENTBODY%\n\n*/\n";
    /**
     * Include guard wrapper for the per-subsystem index header; %SUBSYSTEM% receives the verb type
     * and %EXPORTINDEXDATA% the defines built by generateIndexDatabase.
     */
    private static String FORMAT_EXPORTHEADER = "#ifndef __FXOS_%SUBSYSTEM%_SDK_EXPORTS_IDX__\n" +
            "#define __FXOS_%SUBSYSTEM%_SDK_EXPORTS_IDX__\n\n" +
            "%EXPORTINDEXDATA%\n" +
            "#endif";

    private static String FORMAT_EXPORTCALLTABLE = "#ifndef __FXOS_SDK_EXPORTS_IDX__\n" +
            "#define __FXOS_SDK_EXPORTS_IDX__\n\n" +
            "%EXPORTINDEXDATA%\n" +
            "#endif";

    /**
     * Template for FXOS_<subsystem>_SDK.h: %SDKPROTOTYPES% receives each export's comment block,
     * typedef and prototype, and %GEN_DATE% a locale-formatted timestamp.
     */
    private static String FORMAT_SDKHEADER = "/*\r\n" +
            " * FXOS_%SUBSYSTEM%_SDK.h\r\n" +
            " * Created %GEN_DATE%\r\n" +
            " *\r\n" +
            " */\r\n" +
            "\r\n" +
            "#ifndef FXOS_%SUBSYSTEM%_SDK_H_\r\n" +
            "#define FXOS_%SUBSYSTEM%_SDK_H_\r\n" +
            "\r\n" +
            "#include \"fxtypes.h\"\r\n" +
            "\r\n" +
            "\r\n" +
            "%SDKPROTOTYPES%\r\n" +
            "#endif";

    /**
     * Template for FXOS_<subsystem>_SDK.c; it includes the prototype header and the
     * <subsystem>_IDX_SDK.h index header written earlier in the same subsystem pass, so the
     * wrapper bodies can use the index symbols.
     */
    private static String FORMAT_SDKFUNCTIONS = "/*\r\n" +
            " * FXOS_%SUBSYSTEM%_SDK.c\r\n" +
            " * %GEN_DATE%\r\n" +
            " */\r\n" +
            "\r\n" +
            "#include \"fxos.h\"\r\n" +
            "#include \"FXOS_%SUBSYSTEM%_SDK.h\"\r\n" +
            "#include \"%SUBSYSTEM%_IDX_SDK.h\"\r\n" +
            "\r\n" +
            "%SDKFUNCTIONS%\r\n";

    /**
     * Template for the per-subsystem dispatch source; the initializer it defines has the same name
     * as the prototype exportSDKDispatchHeader writes for the same subsystem key, so the two
     * outputs stay in step.
     */
    private static String FORMAT_SDKDISPATCH = "/*\r\n" +
            " * FXOS_%SUBSYSTEM%_DISPATCH_SDK.c\r\n" +
            " * %GEN_DATE%\r\n" +
            " */\r\n" +
            "#include \"fxkernel.h\"\r\n" +
            "#include \"fxdos.h\"\r\n" +
            "#include \"fx_exports.h\"\r\n" +
            "#include \"%SUBSYSTEM%_IDX_SDK.h\"\r\n" +
            "void _k_initialize_%SUBSYSTEM%_call_table(PFXZEROPAGE pzp)\r\n"+
            "{\r\n" +
            "\r\n" +
            "%SDKDISPATCH%\r\n"+
            "}\r\n";

    /**
     * Template for the single dispatch header that lists the call-table initializers of all
     * subsystems.
     */
    private static String FORMAT_SDKDISPATCH_HEADER = "/*\r\n" +
            " * FXOS_DISPATCH_SDK.h\r\n" +
            " * %GEN_DATE%\r\n" +
            " */\r\n" +
            "\r\n" +
            "\r\n" +
            "%SDKDISPATCHFUNCTIONS%\r\n";

    /**
     * README template. %KERNEL%, %DOS%, %GFX%, %GUI% and %CON% are filled only when a subsystem
     * with exactly that key exists; otherwise the placeholder text stays in the written file.
     */
    private static String FORMAT_SDK_README = "# FXOS-SDK\r\n" +
            "The FX/OS API [%GEN_DATE%] \r\n" +
            "\r\n" +
            "This is the offical SDK for FX/OS.  It is still under heavy development for stabilization and enhancement.\r\n" +
            "\r\n" +
            "* You will need the latest binary for FX/OS. [Download](https://downloads.example/FXOSBinary)\r\n" +
            "## High Level Summary Of Functions\r\n" +
            "\r\n" +
            "[Kernel Library](#kernel-functions)<br>\r\n" +
            "[DOS Library](#dos-functions)<br>\r\n" +
            "[Graphics Library](#graphics-functions)<br>\r\n" +
            "[User Interface Library](#gui-functions)<br>\r\n" +
            "[Console Library](#console-functions)<br>\r\n" +
            "\r\n" +
            "## List By Category\r\n" +
            "### Kernel Functions\r\n" +
            "\r\n" +
            "%KERNEL%\r\n### DOS Functions\r\n" +
            "\r\n" +
            "%DOS%\r\n" +
            "### Graphics Functions\r\n" +
            "\r\n" +
            "%GFX%\r\n### GUI Functions\r\n" +
            "\r\n" +
            "%GUI%\r\n" +
            "### Console Functions\r\n" +
            "%CON%\r\n" +
            "\r\n";

    /**
     * Example: with verb type KERNEL and a stored base of 40, this gives "#define
     * EXPORT_KERNEL_BASE   (40)". Every function define of that subsystem adds its offset to this
     * base, so changing the stored base shifts all of that subsystem's indexes together.
     */
    public static final String EXPORT_X_BASEID = FORMAT_LEAD + "#define EXPORT_%DEFVERB%_BASE   (%DEFINDEX%)";
    public static final String EXPORT_X_FUNCID = FORMAT_LEAD + "#define EXPORT_%DEFVERB%_%DEFNAME%   (EXPORT_%DEFVERB%_BASE + %DEFINDEX%)";

    /**
     * Static, so the database file chosen while scanning the first header stays in use for the
     * whole run, and later headers never reload it.
     */
    private static File db = null;
    /**
     * Maps the keys returned by ExportFunction's base and function index getters to decimal
     * strings. process loads it once, and generateIndexDatabase updates it and saves it.
     */
    private Properties exportDBData = new Properties();
    private String args[];
    private File headerFile;
    private File exportsFile;

    private String exportDBName;
    private File sdkHeader = null;
    private File sdkFunctions = null;
    /**
     * Set only when args[0] names an existing path. process dereferences it, so a run without such
     * an argument fails there.
     */
    private File sourceHeader;
    private File sdkDispatchTables;
    /**
     * Directory that holds the scanned headers and receives every generated file; process sets it
     * before any writer runs.
     */
    private File localPath;

    public static void main(String args[])
    {
        ExportTool et = new ExportTool(args);

        // The outer map is a HashMap keyed by verb type, so subsystems are handled in no fixed
        // order. Within a subsystem, exports keep header order, and that order decides their index
        // offsets.
        Map<String,Map<String,ExportFunction>> allexports = et.process();

        for (String ak : allexports.keySet()) {
            Map<String, ExportFunction> exports = allexports.get(ak);

            for (String k : exports.keySet())
            {
                System.out.println(k + " = " + exports.get(k).getInternalName());

                System.out.println("typedef:" + exports.get(k).getTypeDef());
                System.out.println("funcsig:" + exports.get(k).getFunctionSig());
                System.out.println("exportindex:" + exports.get(k).getExportIndex());
                System.out.println("exporttableentry:" + exports.get(k).getExportTableEntry());
                System.out.println();
            }

            // generateIndexDatabase is evaluated as the argument, so this subsystem's indexes are
            // assigned, saved and set on its ExportFunction objects before the index header and
            // the three SDK writers below run.
            et.generateExportIndexFile(ak, et.generateIndexDatabase(exports));
            et.exportSDKHeader(exports);
            et.exportSDKFunctions(exports);
            et.exportSDKDispatchTables(exports);
        }
        // Runs after the loop because both outputs cover every subsystem at once.
        et.exportSDKDispatchHeader(allexports);
        et.exportSDKReadme(allexports);

    }

    /**
     * Writes one _k_initialize_<key>_call_table prototype per subsystem key, matching the
     * initializer defined in each dispatch source file.
     */
    private void exportSDKDispatchHeader(Map<String,Map<String,ExportFunction>> allexports) {
        if (allexports != null) {
            String fileData = "";

            for (String k : allexports.keySet())
            {
                fileData += "void _k_initialize_"+k+"_call_table(PFXZEROPAGE pzp);";
                fileData += "\r\n";
            }

            try {
                FileOutputStream out = new FileOutputStream(getSDKDispatchHeaderFile(localPath));

                if (out != null) {
                    try {
                        // The timestamp comes from the deprecated Date.toLocaleString, so its
                        // format follows the default locale. getBytes uses the platform default
                        // charset; the other writers here work the same way.
                        out.write((FORMAT_SDKDISPATCH_HEADER.replace("%GEN_DATE%", new Date().toLocaleString()).replace("%SDKDISPATCHFUNCTIONS%", fileData)).getBytes());
                    } finally {
                        out.flush();
                        out.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Fills the README's per-category placeholders with each subsystem's export names and
     * signatures, then writes README.md into the header directory.
     */
    private void exportSDKReadme(Map<String,Map<String,ExportFunction>> allexports) {
        if (allexports != null) {
            String fileData = "";
            String readMeData = FORMAT_SDK_README;

            for (String k : allexports.keySet())
            {
                // Reset for each subsystem so that a section holds only that subsystem's exports.
                fileData = "";
                Map<String,ExportFunction> exports = allexports.get(k);

                for (String ek : exports.keySet()) {
                    // Each entry shows the export name in bold with a fixed placeholder
                    // description, followed by its function signature in a fenced code block.
                    fileData += "**" + exports.get(ek).getExportName()+"** - "+"Description: Coming Soon";
                    fileData += "\r\n";
                    fileData += "```\r\n";
                    fileData += exports.get(ek).getFunctionSig();
                    fileData += "\r\n";
                    fileData += "```\r\n";
                    fileData += "\r\n";

                }

                // %GEN_DATE% is replaced on the first pass and is already gone on later passes;
                // with no subsystems at all it stays in the file. Example: a map under DOS fills
                // %DOS%, while a map under a key the template lacks changes nothing.
                readMeData = readMeData.replace("%GEN_DATE%", new Date().toLocaleString()).replace("%"+k+"%", fileData);
            }

            try {
                FileOutputStream out = new FileOutputStream(getSDKReadMeFile(localPath));

                if (out != null) {
                    try {
                        out.write(readMeData.getBytes());
                    } finally {
                        out.flush();
                        out.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Puts each export's dispatch-table entry on its own line inside the body of the subsystem's
     * call-table initializer and writes FXOS_<subsystem>_DISPATCH_SDK.c.
     */
    private void exportSDKDispatchTables(Map<String,ExportFunction> exports) {
        if (exports != null) {
            String fileData = "";
            String subsystem = null;

            for (String k : exports.keySet()) {
                // Each map built by process holds only exports of one verb type and at least one
                // entry, so the first entry names the subsystem used in the file name and the
                // template.
                if (subsystem == null) subsystem = exports.get(k).getVerbType();

                fileData += exports.get(k).getExportTableEntry();
                fileData += "\r\n";
            }

            try {
                FileOutputStream out = new FileOutputStream(getSDKDispatchFile(localPath, subsystem));

                if (out != null) {
                    try {
                        out.write((FORMAT_SDKDISPATCH.replace("%SUBSYSTEM%", subsystem).replace("%GEN_DATE%", new Date().toLocaleString()).replace("%SDKDISPATCH%", fileData)).getBytes());
                    } finally {
                        out.flush();
                        out.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes FXOS_<subsystem>_SDK.h with a comment block, typedef and prototype for each export,
     * in map order.
     */
    private void exportSDKHeader(Map<String,ExportFunction> exports) {
        if (exports != null) {
            String fileData = "";
            String subsystem = null;

            for (String k : exports.keySet())
            {
                if (subsystem == null) subsystem = exports.get(k).getVerbType();

                // The Description and Arguments lines are left blank for filling in by hand.
                fileData += "/*\r\n";
                fileData += "*\r\n";
                fileData += "* Name:"+k+"\r\n";
                fileData += "* Subsystem:"+exports.get(k).getVerbType()+"\r\n";
                fileData += "* Description: \r\n";
                fileData += "* Arguments: \r\n";
                fileData += "*\r\n";
                fileData += "*/\r\n";
                fileData += exports.get(k).getTypeDef()+"\r\n";
                fileData += exports.get(k).getFunctionSig()+"\r\n";
                fileData += "\r\n";

            }

            try {
                FileOutputStream out = new FileOutputStream(getSDKHeader(localPath,subsystem));

                if (out != null) {
                    try {
                        out.write((FORMAT_SDKHEADER.replace("%SUBSYSTEM%", subsystem).replace("%GEN_DATE%", new Date().toLocaleString()).replace("%SDKPROTOTYPES%", fileData)).getBytes());
                    } finally {
                        out.flush();
                        out.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes FXOS_<subsystem>_SDK.c with one wrapper per export. The wrapper reuses the prototype
     * text and calls through CALL_<verb>_API with the export's index symbol.
     */
    private void exportSDKFunctions(Map<String,ExportFunction> exports) {

        if (exports != null) {
            String fileData = "";
            String subsystem = null;

            for (String k : exports.keySet())
            {
                if (subsystem == null) subsystem = exports.get(k).getVerbType();

                ExportFunction ex = exports.get(k);

                fileData += "/*\r\n";
                fileData += "*\r\n";
                fileData += "* Name:"+k+"\r\n";
                fileData += "* Subsystem:"+ex.getVerbType()+"\r\n";
                fileData += "*\r\n";
                fileData += "*/\r\n";

                // Comma-separated argument names, in the key order of getArgs, passed on to the
                // dispatched call.
                String argNames = "";

                for (String an : ex.getArgs().keySet())
                {
                    if (argNames.length()>0) argNames+=",";
                    // An argument keyed void1 adds no name, so a function whose only argument has
                    // that key is called with empty parentheses. Example: keys a and b give "a,b".
                    if ("void1".equalsIgnoreCase(an)) {
                        argNames += "";
                    } else {
                        argNames += an;
                    }
                }

                // Body replaces the prototype's terminating ';' and calls through the dispatch table
                if (ex.getReturnType() != null &&
                    !"void".equalsIgnoreCase(ex.getReturnType())) {
                    // Example: export foo of verb type DOS gets a body that returns
                    // ((FOO)CALL_DOS_API(<index symbol>))(a,b). replace swaps every ';' in the
                    // signature, so the signature must hold only its terminating one.
                    fileData += exports.get(k).getFunctionSig().replace(";", "\r\n{\r\n" +
                            "    return (("+k.toUpperCase()+")CALL_"+ex.getVerbType()+"_API("+ex.getExportIndexSymbol()+"))("+argNames+")") +
                            ";\r\n}\r\n";
                }
                else
                {
                    // A missing or void return type gives the same call, but without return.
                    fileData += exports.get(k).getFunctionSig().replace(";", "\r\n{\r\n" +
                            "    (("+k.toUpperCase()+")CALL_"+ex.getVerbType()+"_API("+ex.getExportIndexSymbol()+"))("+argNames+")") +
                            ";\r\n}\r\n";
                }
                fileData += "\r\n";

            }

            try {
                FileOutputStream out = new FileOutputStream(getSDKSourceFile(localPath,subsystem));

                if (out != null) {
                    try {
                        out.write((FORMAT_SDKFUNCTIONS.replace("%SUBSYSTEM%", subsystem).replace("%GEN_DATE%", new Date().toLocaleString()).replace("%SDKFUNCTIONS%", fileData)).getBytes());
                    } finally {
                        out.flush();
                        out.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Keeps the arguments and takes the first one as the header file or directory to scan; a path
     * that does not exist leaves sourceHeader unset.
     */
    public ExportTool(String[] args)
    {
        this.args = args;

        if (args != null && args.length > 0)
        {
            File target = new File(args[0]);

            if (target != null && target.exists())
            {
                sourceHeader = target;
            }
        }
    }

    /**
     * Skipped while db is null, which lasts until process has opened or created the database file.
     */
    private void generateExportIndexFile(String subsystem, String fileData)
    {
        if (db != null) {
            try {
                // Writes to <localPath>/<subsystem>_IDX_SDK.h, the name the generated .c and
                // dispatch sources include.
                FileOutputStream out = new FileOutputStream(getSubsystemIndexesFile(subsystem));

                if (out != null) {
                    try {
                        out.write((FORMAT_EXPORTHEADER.replace("%SUBSYSTEM%", subsystem).replace("%EXPORTINDEXDATA%", fileData)).getBytes());
                    } finally {
                        out.flush();
                        out.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Builds the subsystem's base and function #define lines in map order. It records the indexes
     * in exportDBData, saves the database, and returns the define text for
     * generateExportIndexFile.
     */
    private String generateIndexDatabase(Map<String,ExportFunction> exports)
    {
        String exportIndex = "";
        int defidx = 0;
        int base = 0;

        for (String k : exports.keySet())
        {
            ExportFunction ef = exports.get(k);
            // The export name, upper-cased and padded to 35 characters by toFixedLength, fills
            // %DEFNAME%.
            String defName = toFixedLength(k);

            // The first entry takes this branch because defidx starts at 0 and grows after every
            // entry. It reads the base stored for this subsystem, or 0 when none is stored, so a
            // subsystem keeps its stored base across runs; defidx stays the offset from that base.
            if (defidx==0)
            {
                String vs = ef.getVerbBaseIndex();

                if (exportDBData.containsKey(vs)) {
                    // The stored value must be a decimal integer, or parseInt throws
                    // NumberFormatException, which nothing here catches. Example: a stored base of
                    // 40 with three exports writes the base define as 40 and gives 0, 1 and 2
                    // as %DEFINDEX% for the three function defines.
                    base = Integer.parseInt((String)exportDBData.get(vs));
                }

                // Writes the base back, so a subsystem seen for the first time records a base of 0
                // in the database.
                exportDBData.put(ef.getVerbBaseIndex(), Integer.toString(base));

                // The first export gets both the subsystem's base define and its own function
                // define at offset 0.
                exportIndex += EXPORT_X_BASEID.replace("%DEFNAME%",   defName).replace("%DEFVERB%", ef.getVerbType()).replace("%DEFINDEX%", ""+base);
                exportIndex += "\n";
                System.out.println(EXPORT_X_BASEID.replace("%DEFNAME%",   defName).replace("%DEFVERB%", ef.getVerbType()).replace("%DEFINDEX%", ""+base));
                System.out.println(EXPORT_X_FUNCID.replace("%DEFNAME%",   defName).replace("%DEFVERB%", ef.getVerbType()).replace("%DEFINDEX%", ""+defidx));

                exportIndex += EXPORT_X_FUNCID.replace("%DEFNAME%",   defName).replace("%DEFVERB%", ef.getVerbType()).replace("%DEFINDEX%", ""+defidx);
                exportIndex += "\n";
            }
            else
            {
                System.out.println(EXPORT_X_FUNCID.replace("%DEFNAME%",   defName).replace("%DEFVERB%", ef.getVerbType()).replace("%DEFINDEX%", ""+defidx));
                exportIndex += EXPORT_X_FUNCID.replace("%DEFNAME%",   defName).replace("%DEFVERB%", ef.getVerbType()).replace("%DEFINDEX%", ""+defidx);
                exportIndex += "\n";

                // Only entries after the first store an absolute index, base plus offset. Example:
                // with base 40, the third export stores 42 and gets offset 2 as its function
                // index.
                exportDBData.put(ef.getVerbFunctionIndex(), Integer.toString(base + defidx));
                ef.setFunctionIndex(defidx);
            }
            defidx++;
        }

        // Properties.store rewrites the whole file with every key loaded or set so far. Each
        // subsystem's call therefore saves the cumulative database, and the date string becomes
        // the file's header comment.
        if (db != null) {
            try {
                FileOutputStream out = new FileOutputStream(db);

                if (out != null) {
                    try {
                        exportDBData.store(out, new Date().toLocaleString());
                    } finally {
                        out.flush();
                        out.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return exportIndex;
    }

    /**
     * Scans the header directory and parses each export declaration into an ExportFunction. The
     * result is keyed first by verb type, then by export name.
     */
    private Map<String,Map<String,ExportFunction>> process() {

        Map<String,Map<String,ExportFunction>> allexports = new HashMap<>();

        File topLevel = sourceHeader;

        // A file argument selects its parent directory, while a directory argument is used as is.
        if (!sourceHeader.isDirectory()) {
            topLevel = sourceHeader.getAbsoluteFile().getParentFile();
        }

        localPath = topLevel;

        // Excludes the named support headers and any name containing _sdk.h or _exports.h. This
        // also skips the FXOS_*_SDK.h, *_IDX_SDK.h and FXOS_DISPATCH_SDK.h files this tool writes,
        // so a rerun does not parse its own output.
        File headers[] = topLevel.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {

                if (pathname.getName().toLowerCase().contains("fxtypes.h"))
                    return false;

                if (pathname.getName().toLowerCase().contains("fxossdk.h"))
                    return false;

                if (pathname.getName().toLowerCase().contains("fxuser.h"))
                    return false;

                if (pathname.getName().toLowerCase().contains("_sdk.h"))
                    return false;

                if (pathname.getName().toLowerCase().contains("_exports.h"))
                    return false;

                // The name is lower-cased first, so .H files pass as well.
                return pathname.getName().toLowerCase().endsWith(".h");
            }
        });

        for (File h : headers)
        {
            String headerName = h.getName();

            if (!headerName.toLowerCase().endsWith("h")) return null;

            try
            {
                // All headers come from one directory, so each one yields the same export_index.db
                // path beside them.
                exportDBName = setExportDatabaseFile(h);

                // Only the first header opens the database: an existing file is loaded into
                // exportDBData, and otherwise an empty file is created.
                if (db==null)
                {
                    db = new File(exportDBName);

                    if (db!=null)
                    {
                        if (db.exists())
                        {
                            FileInputStream pin = new FileInputStream(db);
                            if (pin != null)
                            {
                                try
                                {
                                    exportDBData.load(pin);
                                }
                                finally
                                {
                                    pin.close();
                                }
                            }
                        }
                        else
                        {
                            db.createNewFile();
                        }
                    }
                }

            } catch (Exception e)
            {
                e.printStackTrace();
            }

            String headerData = DRStringUtil.readFileToString(h);

            // Splitting on ';' gives one chunk per declaration. Line breaks and tabs then become
            // spaces, so a declaration spread over several lines parses as a single line.
            String lines[] = headerData.split(";");

            for (String line : lines) {
                String clean = line.replace("\r\n"," ")
                        .replace("\n"," ")
                        .replace("\t"," ")
                        .replace("\r"," ");


                if (clean.contains("EXPORT_FUNC_")) {

                    // Drops any text before the marker, such as earlier comments or code in the
                    // same chunk.
                    if (!clean.trim().startsWith("EXPORT_FUNC_")) {
                        clean = clean.substring(clean.indexOf("EXPORT_FUNC_"));
                    }

                    // The first parenthesised group holds the export name and the next one the
                    // argument list; return type and internal name sit between them. Example:
                    // "EXPORT_FUNC_X(foo) int k_foo(int a)" gives verb EXPORT_FUNC_X, name foo,
                    // internal "int k_foo" and arguments "int a".
                    int p1s = clean.indexOf("(");
                    int p1f = clean.indexOf(")");

                    // The second substring skips any leading whitespace left when the trimmed text
                    // already began with the marker and nothing was cut above.
                    String verb = clean.substring(0, p1s).substring(clean.indexOf("EXPORT_FUNC_"));
                    String exportName = clean.substring(p1s + 1, p1f);

                    // Collapses runs of spaces so that the name has single spaces only.
                    while (exportName.indexOf("  ") > -1)
                        exportName = exportName.replace("  ", " ");

                    int p2s = clean.indexOf("(", p1s + 1);
                    int p2f = clean.indexOf(")", p1f + 1);

                    String argList = clean.substring(p2s + 1, p2f);

                    while (argList.indexOf("  ") > -1)
                        argList = argList.replace("  ", " ");

                    System.out.println(argList);

                    // FAR is blanked out wherever it appears in the argument text.
                    argList = argList.replace("FAR", " ");

                    // Moves pointer stars onto the preceding word. Example: "char *p" becomes
                    // "char  * p", then "char * p", and then "char* p".
                    if (argList.contains("*")) {
                        argList = argList.replace("*", " * ");
                        System.out.println(argList);

                        while (argList.contains(" *")) {
                            argList = argList.replace(" *", "*");
                            System.out.println(argList);
                        }
                    }
                    System.out.println(argList);
                    if (argList.contains(" *")) {
                        System.out.println(argList);
                    }

                    String internal = clean.substring(p1f + 1, p2s);

                    while (internal.indexOf("  ") > -1)
                        internal = internal.replace("  ", " ");

                    System.out.println(internal);

                    // At least two tokens are needed: the first is taken as the return type and
                    // the second as the internal name. A shorter declaration is reported as an
                    // error and dropped.
                    String internals[] = internal.trim().split(" ");

                    if (internals.length > 1) {
                        String returnType = internals[0];
                        String internalName = internals[1];

                        ExportFunction efc = new ExportFunction(verb, exportName, argList, internalName, returnType);

                        // Groups each export under its verb type, creating an insertion-ordered
                        // map on the first export of that type.
                        Map<String,ExportFunction> exports = allexports.get(efc.getVerbType());

                        if (exports == null)
                        {
                            exports = new LinkedHashMap<>();
                            allexports.put(efc.getVerbType(), exports);
                        }

                        // A repeated export name within one verb type replaces the earlier entry
                        // but keeps its first position in the LinkedHashMap.
                        exports.put(exportName, efc);

                    } else {
                        System.out.println("error:" + exportName);
                    }
                }
            }
        }

        return allexports;
    }



    /**
     * Reads the localPath field, so it gives a usable path only after process. Example: subsystem
     * DOS maps to <dir>/DOS_IDX_SDK.h.
     */
    private File getSubsystemIndexesFile(String subsystem) {
        String sdkHeaderName = localPath+File.separator+subsystem+"_IDX_SDK.h";
        return new File(sdkHeaderName);
    }
    private File getSDKHeader(File directory, String subsystem) {
        String sdkHeaderName = directory.getPath()+File.separator+"FXOS_"+subsystem+"_SDK.h";
        return new File(sdkHeaderName);
    }
    private File getSDKSourceFile(File directory, String subsystem) {
        String sdkFunctionsName = directory.getPath()+File.separator+"FXOS_"+subsystem+"_SDK.c";
        return new File(sdkFunctionsName);
    }
    private File getSDKDispatchFile(File directory, String subsystem) {
        String sdkDispatchName = directory.getPath()+File.separator+"FXOS_"+subsystem+"_DISPATCH_SDK.c";
        return new File(sdkDispatchName);
    }

    private File getSDKDispatchHeaderFile(File directory) {
        String sdkDispatchName = directory.getPath()+File.separator+"FXOS_DISPATCH_SDK.h";
        return new File(sdkDispatchName);
    }
    private File getSDKReadMeFile(File directory) {
        String sdkReadmeName = directory.getPath()+File.separator+"README.md";
        return new File(sdkReadmeName);
    }

    /**
     * Picks the upper- or lower-case suffix from the last character of the name and replaces the
     * extension in the canonical path. Example: /src/dos.h becomes /src/dos_exports_def.h. replace
     * acts on every match in the full path, not just the extension.
     */
    private File getExportIndexDefinesFile(File headerFile)
    {
        String headerName = headerFile.getName();
        String exportTable = null;
        try {
            if (headerName.endsWith("H")) {
                exportTable = headerFile.getCanonicalPath().replace(".H", "_EXPORTS_DEF.H");
            } else {
                exportTable = headerFile.getCanonicalPath().replace(".h", "_exports_def.h");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new File(exportTable);
    }

    /**
     * Computes the same path as getExportIndexDefinesFile.
     */
    private File getExportIndexDefinesHeaderFile(File headerFile)
    {
        String headerName = headerFile.getName();
        String exportTable = null;
        try {
            if (headerName.endsWith("H")) {
                exportTable = headerFile.getCanonicalPath().replace(".H", "_EXPORTS_DEF.H");
            } else {
                exportTable = headerFile.getCanonicalPath().replace(".h", "_exports_def.h");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new File(exportTable);
    }

    /**
     * Stores and returns the path of export_index.db in the header's directory.
     */
    private String setExportDatabaseFile(File headerFile)
    {
        exportDBName = headerFile.getParent()+File.separator+"export_index.db";
        return exportDBName;
    }

    private String createDefineEntries(String verb, Map<String,ExportFunction> exports ,Properties exportDB)
    {
        String defines = "";

        return defines;
    }

    /**
     * Uses a default width of 35, as used for the define names in generateIndexDatabase.
     */
    public static String toFixedLength(String k)
    {
        return toFixedLength(k, 35);
    }
    // Upper-cases and pads on the left to the given length (pad applied to the reversed string)
    public static String toFixedLength(String k, int length)
    {
        // Reverses the upper-cased text, pads it with DRStringUtil.pad and reverses it back, so
        // any padding appended to the reversed text ends up in front of the name.
        return (new StringBuffer(DRStringUtil.pad((new StringBuffer(k.toUpperCase())).reverse().toString(), ' ', length)).reverse().toString());
    }
}
