/*
 * Turns a raw binary plus the map file beside it into an FX/OS executable, either a PGX image or
 * an FXP image with a longer header. main parses the command line into an option map, derives the
 * map and header file names from the input path, and passes them to createPGX or createFXP. Each
 * builder writes a little-endian header into a ByteBuffer with placeholder address fields, scans
 * the map file's symbol lines to overwrite those fields, then appends the binary's bytes from the
 * code start onward. The header bytes go to a separate file, and the full image goes to the -o
 * path.
 */
package com.c256.foenix;

import com.dst.util.file.DRFileUtil;
import com.dst.util.string.DRStringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/*******************************************************************************************************
 ** Link utility to add FX/OS headers to binaries
 *******************************************************************************************************/
public class LinkTool
{
    // currently supported loader version           
    static Map<String, String> g_loaderVersions = new HashMap<>();

    static
    {
        g_loaderVersions.put("1", "1.0");
        g_loaderVersions.put("1.0", "1.0");
    }

    public static void main(String args[])
    {
        try
        {
            // A LinkedHashMap keeps options in command-line order; a repeated option keeps its
            // last value.
            Map<String, String> grammer = new LinkedHashMap<>();
            if (args.length > 0)
            {
                int maxIndex = args.length - 1;
                for (int i = 0; i < args.length; i++)
                {
                    String option = args[i];
                    // An option takes the next argument as its value unless that argument also
                    // starts with "-" or there is none, in which case the value is "true". For
                    // example, "-i app.bin -v" gives {-i=app.bin, -v=true}. Arguments that are not
                    // options and do not follow one are skipped.
                    if (option.startsWith("-"))
                    {
                        if (i + 1 <= maxIndex)
                        {
                            String value = args[i + 1];
                            if (!value.startsWith("-"))
                            {
                                grammer.put(option, value);
                                i++;
                            }
                            else
                            {
                                grammer.put(option, "true");
                            }
                        }
                        else
                            grammer.put(args[i], "true");
                    }
                }
            }
            else
            {
                // Execution continues after the help text. With no -i option, new File(null)
                // throws a NullPointerException, which the outer catch prints.
                displayHelp();
            }

            if (grammer.containsKey("-h"))
            {
                displayHelp();
                return;
            }

            boolean verbose = false;
            if (grammer.containsKey("-v"))
                verbose = true;

            if (verbose)
            {
                System.out.println();
                System.out.println("binary file    : " + grammer.get("-i"));
                System.out.println("executable file: " + grammer.get("-o"));
            }

            File bin = new File(grammer.get("-i"));
            if (!bin.exists())
            {
                System.out.println("Input file could not be found:" + bin.getCanonicalPath());
                return;
            }
            String mapName = "";
            // The last four characters are dropped and a map extension is added, so "/w/app.bin"
            // becomes "/w/app.map". Paths ending in "BIN" or anything else get ".MAP". The check
            // is case-sensitive.
            if (bin.getCanonicalPath().endsWith("bin"))
                mapName = bin.getCanonicalPath().substring(0, bin.getCanonicalPath().length() - 4) + ".map";
            else if (bin.getCanonicalPath().endsWith("BIN"))
                mapName = bin.getCanonicalPath().substring(0, bin.getCanonicalPath().length() - 4) + ".MAP";
            else
                mapName = bin.getCanonicalPath().substring(0, bin.getCanonicalPath().length() - 4) + ".MAP";

            File mapFile = new File(mapName);
            // The map file's existence is only checked when -l is given; without -l, a missing map
            // file fails later, when it is read.
            if (grammer.containsKey("-l") && !mapFile.exists())
            {
                System.out.println("Input map file could not be found:" + mapFile.getCanonicalPath());
                return;
            }

            String loaderVersion = "1.0";
            if (grammer.containsKey("-l"))
            {
                if (verbose)
                {
                    // The version lookup runs only in verbose mode, and only when -l was given a
                    // value. A value missing from g_loaderVersions yields null.
                    if (!"true".equals(grammer.get("-l")))
                        loaderVersion = g_loaderVersions.get(grammer.get("-l"));
                    System.out.println("map file       : " + mapFile.getCanonicalPath());
                }
            }

            if (verbose)
                System.out.println("loader version : " + loaderVersion);

            // The file name is lower-cased before ".bin" is replaced, so the header file name is
            // always lower case apart from ".HDR"; the folder is kept as it is.
            File headerFile = new File(bin.getCanonicalFile().getParentFile(), bin.getCanonicalFile().getName().toLowerCase().replace(".bin", ".HDR"));
            boolean code = false;

            // -pgx selects the 8-byte PGX layout; otherwise the 20-byte FXP layout is built. code
            // starts false so that no symbol lines count until a matching section line is seen.
            if (grammer.containsKey("-pgx"))
                createPGX(grammer, verbose, bin, mapFile, headerFile, code);
            else
                createFXP(grammer, verbose, bin, mapFile, headerFile, code);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Three magic bytes, one version byte and a four-byte start address.
     */
    private static final long PGX_HEADER_SIZE = 8;

    private static void createPGX(Map<String, String> grammer, boolean verbose, File bin, File mapFile, File headerFile, boolean code) throws FileNotFoundException, IOException
    {
        String map = DRStringUtil.readFileToString(mapFile);
        if (map != null)
        {
            String MAGIC = "PGX";
            int posSegmentStart = 0;
            int segmentStart = 0;
            // write out the load address / size combo
            FileOutputStream fh = new FileOutputStream(headerFile);
            // Sized to fit the header plus the whole binary, since at most the full file is
            // appended after the header.
            ByteBuffer bb = ByteBuffer.allocate((int) (bin.length() + PGX_HEADER_SIZE));
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(MAGIC.getBytes("utf-8"));
            bb.put((byte) 1);
            // Remembers where the start address sits so the map scan can overwrite the 0xAAAAAAAA
            // placeholder in place. If _BEG_PGX is never found, the placeholder stays.
            posSegmentStart = bb.position();
            bb.putInt(0xAAAAAAAA); // start of code
            if (verbose)
                System.out.println("header segment start index: " + posSegmentStart);

            // parse out the map file to pull addresses and positions
            for (String line : map.split("\n"))
            {
                // Section header lines switch symbol parsing on only for a section whose name ends
                // in "pgx:" and off for any other section.
                if (line.toLowerCase().startsWith("section"))
                {
                    if (line.toLowerCase().endsWith("pgx:"))
                        code = true;
                    else
                        code = false;
                }
                else if (code)
                {
                    // Splitting on single spaces means a line with leading spaces yields an empty
                    // first token and is not read as an address.
                    String[] funcs = line.split(" ");
                    if (funcs.length > 1)
                    {
                        String address = funcs[0].trim();
                        String name = funcs[1].trim();
                        if ("_BEG_PGX".equalsIgnoreCase(name) || "_END_PGX".equalsIgnoreCase(name))
                        {
                            if ("_BEG_PGX".equalsIgnoreCase(name))
                            {
                                // replace segment start
                                bb.putInt(posSegmentStart, Integer.parseInt(address, 16));
                                // The hex address is also kept as an offset into the binary; with
                                // no _BEG_PGX symbol it stays 0 and the whole file is copied.
                                segmentStart = Integer.parseInt(address, 16);
                                if (verbose)
                                    System.out.println("segment start             : " + address);
                            }
                            if ("_END_PGX".equalsIgnoreCase(name))
                            {
                                // ignoring PGx'es ending address
                                if (verbose)
                                    System.out.println("segment end               : " + address);
                            }
                        }
                    }
                }
            }
            // append the binary after the header
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DRFileUtil.copyFileToStream(bin, bout);
            byte[] b = bout.toByteArray();
            if (verbose)
                System.out.println("segment source bin size   : " + bin.length());
            // Copies the binary from offset segmentStart to its end. For example, a 0x3000-byte
            // file with start 0x1000 appends 0x2000 bytes.
            bb.put(b, segmentStart, b.length - segmentStart);

            // write out the header file
            int pos = bb.position();
            // The header file and the executable receive the same bytes, header plus program.
            fh.write(bb.array(), 0, pos);
            fh.flush();
            fh.close();
            // write out the executable
            FileOutputStream fout = new FileOutputStream(grammer.get("-o"));
            fout.write(bb.array(), 0, pos);
            fout.close();
        }
    }

    private static void createFXP(Map<String, String> grammer, boolean verbose, File bin, File mapFile,
            File headerFile, boolean code) throws FileNotFoundException, IOException
    {
        String map = DRStringUtil.readFileToString(mapFile);
        if (map != null)
        {
            int posLength = 0;
            int posSegmentStart = 0;
            int posSegmentEnd = 0;
            int posSegmentCAndD = 0;
            int posEntry = 0;
            int posType = 0;
            int posResource = 0;
            int segmentStart = 0;
            int segmentEnd = 0;
            // write out the load address / size combo
            FileOutputStream fh = new FileOutputStream(headerFile);
            // The FXP header uses 20 bytes (type, version, a two-byte length and four four-byte
            // fields), so 1024 bytes leaves ample room.
            ByteBuffer bb = ByteBuffer.allocate(1024);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put((byte) 1); // FX executable
            bb.put((byte) 0); // version of header
            // The header length field is written as 0 here and patched at the end, once the final
            // position is known.
            posLength = bb.position();
            bb.putShort((short) 0);
            if (verbose)
                System.out.println("header length index       : " + posLength);

            posSegmentStart = bb.position();
            // Each four-byte field is a placeholder overwritten by absolute puts during the map
            // scan. Any symbol not found in the map leaves its placeholder in the output.
            bb.putInt(0xAAAAAAAA); // start of code
            if (verbose)
                System.out.println("header segment start index: " + posSegmentStart);

            posSegmentEnd = bb.position();
            bb.putInt(0xFFFFFFFF); // end of code
            if (verbose)
                System.out.println("header segment end index  : " + posSegmentEnd);

            posSegmentCAndD = bb.position();
            bb.putInt(0xFFFFFFFF); // code and data
            if (verbose)
                System.out.println("header segment CandD index: " + posSegmentCAndD);

            posEntry = bb.position();
            bb.putInt(0xFFFFFFFF); // entry address
            if (verbose)
                System.out.println("header fxwinmain index    : " + posEntry);

            // parse out the map file to pull addresses and positions
            for (String line : map.split("\n"))
            {
                if (line.toLowerCase().startsWith("section"))
                {
                    // Only symbols inside a section whose header line ends in "code:" are
                    // considered.
                    if (line.toLowerCase().endsWith("code:"))
                        code = true;
                    else
                        code = false;
                }
                else if (code)
                {
                    String[] funcs = line.split(" ");
                    if (funcs.length > 1)
                    {
                        String address = funcs[0].trim();
                        String name = funcs[1].trim();
                        if ("_BEG_CODE".equalsIgnoreCase(name) || "_END_CODE".equalsIgnoreCase(name))
                        {
                            if ("_BEG_CODE".equalsIgnoreCase(name))
                            {
                                // replace segment start
                                bb.putInt(posSegmentStart, Integer.parseInt(address, 16));
                                segmentStart = Integer.parseInt(address, 16);
                                if (verbose)
                                    System.out.println("segment start             : " + address);
                            }
                            if ("_END_CODE".equalsIgnoreCase(name))
                            {
                                segmentEnd = Integer.parseInt(address, 16);
                                bb.putInt(posSegmentEnd, Integer.parseInt(address, 16));
                                if (verbose)
                                    System.out.println("segment end               : " + address);
                            }
                        }
                        else if ("~~fxwinmain".equalsIgnoreCase(name))
                        {
                            if (verbose)
                                System.out.println("sengment entry function   : " + address);
                            bb.putInt(posEntry, Integer.parseInt(address, 16));
                        }
                    }
                }
            }
            // read the binary
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DRFileUtil.copyFileToStream(bin, bout);
            byte[] b = bout.toByteArray();
            if (verbose)
                System.out.println("segment source bin size   : " + bin.length());
            // The code-and-data size is the part of the binary from the code start onward. For
            // example, a 0x12000-byte file with start 0x10000 gives 0x2000.
            int calculatedSize = (int) (bin.length() - segmentStart);
            bb.putInt(posSegmentCAndD, calculatedSize);
            if (verbose)
                System.out.println("segment linked bin size   : " + calculatedSize);
            // put the size
            int pos = bb.position();
            // Patches the length field with the header size, 20 for this layout.
            bb.putShort(posLength, (short) pos);
            if (verbose)
                System.out.println("header total size         : " + pos);

            // write out the header file
            fh.write(bb.array(), 0, pos);
            fh.flush();
            fh.close();
            // write out the whole executable
            FileOutputStream fout = new FileOutputStream(grammer.get("-o"));
            fout.write(bb.array(), 0, pos);
            for (int i = 0; i < calculatedSize; i++)
                fout.write(b[segmentStart + i] & 0xFF);
            fout.close();
        }
    }

    /**
     * Prints usage text only; the -pgx option read by main is not listed.
     */
    private static void displayHelp()
    {
        System.out.println();
        System.out.println("FX/OS Link Tool");
        System.out.println();
        System.out.println("   fxlink -i myapp.bin -o myapp.exe -v ");
        System.out.println();
        System.out.println("-i   Specify the input BIN file to convert to an FX/OS executable.");
        System.out.println();
        System.out.println("-o   Specify the output EXE file as an FX/OS executable.");
        System.out.println();
        System.out.println("-h   Display this help information.");
        System.out.println();
        System.out.println("-v   Enable verbose output.");
        System.out.println();
        System.out.println("-l   Set FX/OS loader version. Default is version 1.");
        System.out.println();
    }

}
