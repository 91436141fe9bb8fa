// Stand-in for the maker's utility library: only the string helpers that the FX/OS tools call.
package com.dst.util.string;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DRStringUtil
{
    /**
     * Returns the file's lines joined with "\n", whatever line ends it had, or null when it can't
     * be read.
     */
    public static String readFileToString(File file)
    {
        try
        {
            return String.join("\n", Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1));
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Pads on the left with the character up to the length; a longer string is left whole.
     */
    public static String pad(String text, char padChar, int length)
    {
        StringBuilder padded = new StringBuilder();
        while (padded.length() + text.length() < length)
        {
            padded.append(padChar);
        }
        return padded.append(text).toString();
    }
}
