/*
 * Tests LinkTool on a 0x400-byte binary and a map file with CRLF lines that give the section
 * symbols. It checks the FXP and PGX layouts and the .HDR file written next to the output. run
 * swaps System.out to capture what main prints and restores it in finally, so later output goes to
 * the console even if main throws.
 */
package com.c256.foenix;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LinkToolTest
{
    @TempDir
    Path temp;

    private Path dir;
    private byte[] binary;

    @BeforeEach
    void makeInput() throws IOException
    {
        dir = Files.createDirectory(temp.resolve("MyApp"));
        // Byte i holds i & 0xFF, so any slice of the output can be compared with the input by
        // offset.
        binary = new byte[0x400];
        for (int i = 0; i < binary.length; i++)
        {
            binary[i] = (byte) i;
        }
        Files.write(dir.resolve("app.bin"), binary);
        // Addresses used below: _BEG_CODE 0x100, _END_CODE 0x300, ~~fxwinmain 0x180, _BEG_PGX
        // 0x80.
        Files.writeString(dir.resolve("app.map"),
                "Section data:\r\n00000010 _BEG_DATA\r\n" +
                "Section code:\r\n00000100 _BEG_CODE\r\n00000300 _END_CODE\r\n00000180 ~~fxwinmain\r\n" +
                "Section pgx:\r\n00000080 _BEG_PGX\r\n000003FF _END_PGX\r\n");
    }

    private String run(String... args)
    {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try
        {
            LinkTool.main(args);
        }
        finally
        {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    void fxpHasHeaderThenCodeFromBegCode() throws IOException
    {
        run("-i", dir.resolve("app.bin").toString(), "-o", dir.resolve("app.fxp").toString());

        byte[] fxp = Files.readAllBytes(dir.resolve("app.fxp"));
        ByteBuffer header = ByteBuffer.wrap(fxp).order(ByteOrder.LITTLE_ENDIAN);
        // The little-endian header is bytes 1 and 0, the short 20 (the header length), then ints
        // 0x100, 0x300, 0x300 and the entry point 0x180 at offsets 4, 8, 12 and 16.
        assertEquals(1, header.get(0));
        assertEquals(0, header.get(1));
        assertEquals(20, header.getShort(2));
        assertEquals(0x100, header.getInt(4));
        assertEquals(0x300, header.getInt(8));
        assertEquals(0x300, header.getInt(12));
        assertEquals(0x180, header.getInt(16));
        // The body runs from 0x100 to the end of the binary, 0x300 bytes, not just up to
        // _END_CODE.
        assertArrayEquals(Arrays.copyOfRange(binary, 0x100, binary.length), Arrays.copyOfRange(fxp, 20, fxp.length));
        // The .HDR file holds just the 20 header bytes.
        assertArrayEquals(Arrays.copyOf(fxp, 20), Files.readAllBytes(dir.resolve("app.HDR")));
    }

    @Test
    void pgxHasMagicAndLoadAddress() throws IOException
    {
        run("-i", dir.resolve("app.bin").toString(), "-o", dir.resolve("app.pgx").toString(), "-pgx");

        byte[] pgx = Files.readAllBytes(dir.resolve("app.pgx"));
        // The PGX form is "PGX", the byte 1, the load address 0x80 as an int at offset 4, then the
        // binary from 0x80 onward at offset 8.
        assertEquals("PGX", new String(pgx, 0, 3, "US-ASCII"));
        assertEquals(1, pgx[3]);
        assertEquals(0x80, ByteBuffer.wrap(pgx).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
        assertArrayEquals(Arrays.copyOfRange(binary, 0x80, binary.length), Arrays.copyOfRange(pgx, 8, pgx.length));
        // Here the .HDR file holds the whole PGX output, not only its header.
        assertArrayEquals(pgx, Files.readAllBytes(dir.resolve("app.HDR")));
    }

    @Test
    void helpAndMissingInputWriteNothing() throws IOException
    {
        String help = run("-h");
        assertTrue(help.contains("FX/OS Link Tool"));
        assertTrue(help.contains("-i   Specify the input BIN file"));

        String missing = run("-i", dir.resolve("none.bin").toString(), "-o", dir.resolve("none.fxp").toString());
        // The message has no space between the colon and the path, and no output file is created.
        assertTrue(missing.contains("Input file could not be found:" + dir.resolve("none.bin")));
        assertFalse(Files.exists(dir.resolve("none.fxp")));
    }
}
