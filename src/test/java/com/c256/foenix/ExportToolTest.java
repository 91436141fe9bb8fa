/*
 * Tests ExportTool by giving it C headers with EXPORT_FUNC_<GROUP>(name) declarations and checking
 * what it generates: index headers, SDK headers, C stubs, dispatch files, a README and the
 * properties database it updates. The first test calls main in-process on a folder. The second
 * starts a new JVM from the compiled classes, with a bare header name and the temporary folder as
 * the working directory.
 */
package com.c256.foenix;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExportToolTest
{
    @TempDir
    Path dir;

    private String read(String name) throws IOException
    {
        // CRLF is folded to "\n" so the expected strings hold whichever line ending the tool
        // writes.
        return Files.readString(dir.resolve(name)).replace("\r\n", "\n");
    }

    // ExportTool keeps its database in a static field, so main runs once in this JVM.
    @Test
    void generatesSdkForStoredAndNewBases() throws IOException
    {
        // The include line has no export macro. k_print's parameters continue on a second line,
        // yet the expected prototype is joined as "const char* text,int len".
        Files.writeString(dir.resolve("kernel.h"),
                "#include \"fxtypes.h\"\n" +
                "EXPORT_FUNC_KERNEL(k_putc) void _k_putc(unsigned char c);\n" +
                "EXPORT_FUNC_KERNEL(k_getc) char _k_getc(void);\n" +
                "EXPORT_FUNC_KERNEL(k_print) int _k_print(const char *text,\n" +
                "                                         int len);\n");
        Files.writeString(dir.resolve("dos.h"),
                "EXPORT_FUNC_DOS(d_open) int _d_open(char FAR *name, int mode);\n" +
                "EXPORT_FUNC_DOS(d_close) void _d_close(int handle);\n");
        // Only a DOS base is stored. The kernel base is expected to become 0, and DOS indices
        // continue from 40, so d_close, the second declaration, is stored as 40 + 1 = 41.
        Files.writeString(dir.resolve("export_index.db"), "EXPORT_DOS_BASE=40\n");

        ExportTool.main(new String[] { dir.toString() });

        String kernelIndex = read("KERNEL_IDX_SDK.h");
        assertTrue(kernelIndex.startsWith("#ifndef __FXOS_KERNEL_SDK_EXPORTS_IDX__"));
        assertTrue(kernelIndex.contains("#define EXPORT_KERNEL_BASE   (0)"));
        // Indices follow declaration order: k_putc 0, k_getc 1, k_print 2.
        assertTrue(kernelIndex.matches("(?s).*#define EXPORT_KERNEL_K_PUTC +\\(EXPORT_KERNEL_BASE \\+ 0\\).*"));
        assertTrue(kernelIndex.matches("(?s).*#define EXPORT_KERNEL_K_PRINT +\\(EXPORT_KERNEL_BASE \\+ 2\\).*"));
        String dosIndex = read("DOS_IDX_SDK.h");
        assertTrue(dosIndex.contains("#define EXPORT_DOS_BASE   (40)"));
        assertTrue(dosIndex.matches("(?s).*#define EXPORT_DOS_D_CLOSE +\\(EXPORT_DOS_BASE \\+ 1\\).*"));

        String header = read("FXOS_KERNEL_SDK.h");
        assertTrue(header.contains("#ifndef FXOS_KERNEL_SDK_H_"));
        assertTrue(header.contains("typedef int (*K_PRINT)(const char*,int);\nint k_print(const char* text,int len);"));
        // A (void) list stays void in the typedef but becomes VOID in the function prototype.
        assertTrue(header.contains("typedef char (*K_GETC)(void);\nchar k_getc(VOID);"));
        // "char FAR *name" loses FAR and becomes "char* name".
        assertTrue(read("FXOS_DOS_SDK.h").contains("int d_open(char* name,int mode);"));

        String stubs = read("FXOS_KERNEL_SDK.c");
        assertTrue(stubs.contains("#include \"KERNEL_IDX_SDK.h\""));
        // A void function only calls through the table, while k_getc below returns the call's
        // result.
        assertTrue(stubs.contains("void k_putc(unsigned char c)\n{\n    ((K_PUTC)CALL_KERNEL_API(EXPORT_KERNEL_K_PUTC))(c);\n}"));
        assertTrue(stubs.contains("char k_getc(VOID)\n{\n    return ((K_GETC)CALL_KERNEL_API(EXPORT_KERNEL_K_GETC))();\n}"));
        assertTrue(stubs.contains("return ((K_PRINT)CALL_KERNEL_API(EXPORT_KERNEL_K_PRINT))(text,len);"));

        String dispatch = read("FXOS_DOS_DISPATCH_SDK.c");
        assertTrue(dispatch.contains("void _k_initialize_DOS_call_table(PFXZEROPAGE pzp)"));
        assertTrue(dispatch.contains("EXPORT_DOS(EXPORT_DOS_D_OPEN,\t_d_open);\nEXPORT_DOS(EXPORT_DOS_D_CLOSE,\t_d_close);"));
        String dispatchHeader = read("FXOS_DISPATCH_SDK.h");
        assertTrue(dispatchHeader.contains("void _k_initialize_KERNEL_call_table(PFXZEROPAGE pzp);"));
        assertTrue(dispatchHeader.contains("void _k_initialize_DOS_call_table(PFXZEROPAGE pzp);"));

        String readme = read("README.md");
        assertTrue(readme.contains("**k_putc** - Description: Coming Soon\n```\nvoid k_putc(unsigned char c);\n```"));
        assertTrue(readme.contains("### DOS Functions\n\n**d_open**"));
        // No template placeholders may be left in the README.
        assertFalse(readme.contains("%KERNEL%") || readme.contains("%GEN_DATE%"));

        Properties db = new Properties();
        try (FileInputStream in = new FileInputStream(dir.resolve("export_index.db").toFile()))
        {
            db.load(in);
        }
        // The database stores absolute numbers, base plus index, for the bases and for each
        // function.
        assertEquals("0", db.getProperty("EXPORT_KERNEL_BASE"));
        assertEquals("2", db.getProperty("EXPORT_KERNEL_K_PRINT"));
        assertEquals("40", db.getProperty("EXPORT_DOS_BASE"));
        assertEquals("41", db.getProperty("EXPORT_DOS_D_CLOSE"));
    }

    @Test
    void acceptsHeaderNameFromItsOwnFolder() throws IOException, InterruptedException
    {
        Files.writeString(dir.resolve("gfx.h"), "EXPORT_FUNC_GFX(g_clear) void _g_clear(void);\n");
        // The java of the running JVM is used, with target/classes resolved against the test's
        // working directory, so the classes must already be compiled there.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // With the working directory set to the temporary folder, "gfx.h" resolves there; the
        // separate JVM also stays clear of the static database that main filled in this one.
        Process p = new ProcessBuilder(java, "-cp", Path.of("target", "classes").toAbsolutePath().toString(),
                "com.c256.foenix.ExportTool", "gfx.h").directory(dir.toFile()).inheritIO().start();
        // An exit code of 0 means the tool finished without calling System.exit with an error.
        assertEquals(0, p.waitFor());
        assertTrue(read("GFX_IDX_SDK.h").contains("#define EXPORT_GFX_BASE   (0)"));
    }
}
