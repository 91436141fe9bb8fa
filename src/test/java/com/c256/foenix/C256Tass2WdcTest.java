/*
 * Checks the assembler converter end to end: it writes sources into a temporary folder, runs main
 * on that folder and compares the .s files it writes. Each directive shows up rewritten with a ";
 * converted for wdc" note, while the origin line and instructions pass through unchanged.
 */
package com.c256.foenix;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class C256Tass2WdcTest
{
    @TempDir
    Path dir;

    @Test
    void convertsAsmFilesInFolderAndOneLevelDown() throws IOException
    {
        Files.writeString(dir.resolve("main.asm"),
                ".cpu \"65816\"\n" +
                ".include \"x.asm\"\n" +
                "\t.al\n" +
                "\t.xs\n" +
                "* = $1000\n" +
                "NAME = $10\n" +
                "OTHER=$20\n" +
                "msg .null \"hi\"\n" +
                " .text \"yo\"\n" +
                " .addr start\n" +
                "\tlda #1\n");
        Files.createDirectory(dir.resolve("sub"));
        // An upper-case .ASM file with a CRLF ending, one folder down, must still be found and
        // must give PART.s.
        Files.writeString(dir.resolve("sub").resolve("PART.ASM"), "\t.as\r\n");
        // Not an .asm file, so no notes.s may appear.
        Files.writeString(dir.resolve("notes.txt"), ".al\n");

        C256Tass2Wdc.main(new String[] { dir.toString() });

        // NAME gets two spaces and OTHER one, so both EQU columns line up here.
        assertEquals(List.of(
                "\tchip 65816 ; converted for wdc",
                "\tINCLUDE x.s ; converted for wdc",
                "\tREP #$20 ; converted for wdc",
                "\tSEP #$10 ; converted for wdc",
                "* = $1000",
                "NAME  EQU $10 ; converted for wdc",
                "OTHER EQU $20 ; converted for wdc",
                "msg STRING \"hi\" ; converted for wdc",
                " STRING \"yo\" ; converted for wdc",
                " DW start ; converted for wdc",
                "\tlda #1"), Files.readAllLines(dir.resolve("main.s")));
        // .as gives SEP #$20, the opposite of .al's REP #$20.
        assertEquals(List.of("\tSEP #$20 ; converted for wdc"), Files.readAllLines(dir.resolve("sub").resolve("PART.s")));
        assertFalse(Files.exists(dir.resolve("notes.s")));
    }
}
