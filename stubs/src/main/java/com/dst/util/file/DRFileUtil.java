// Stand-in for the maker's utility library: only the file helpers that the FX/OS tools call.
package com.dst.util.file;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class DRFileUtil
{
    public static String[] readFileLines(File file) throws IOException
    {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
        return lines.toArray(new String[lines.size()]);
    }

    public static void writeFileLines(File file, String[] lines) throws IOException
    {
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
    }

    public static void copyFileToStream(File file, OutputStream out) throws IOException
    {
        Files.copy(file.toPath(), out);
    }
}
