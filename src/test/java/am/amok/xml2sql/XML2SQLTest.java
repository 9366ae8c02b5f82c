/*
 * Runs XML2SQL.main end to end on files in a temporary folder, with System.out and System.err
 * redirected into in-memory buffers before each test and restored after it. The helpers write
 * UTF-8 input, call main with an input and an output path, and read the SQL back. The tests expect
 * a USE DATABASE line named after the root element, then one CRLF-terminated INSERT per row
 * element, and specific error messages for bad arguments, missing or malformed input, and
 * unwritable output.
 */
package am.amok.xml2sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs XML2SQL as a user does: its main with files, System.out and System.err captured.
 */
public class XML2SQLTest {
    /**
     * Gives each test a fresh directory that is deleted afterwards, so output files never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit 4 builds a new instance per test, so each test starts with empty capture buffers.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    private PrintStream oldOut, oldErr;

    @Before
    public void capture() {
        oldOut = System.out;
        oldErr = System.err;
        // Autoflush is on so printed lines reach the buffer before the assertions read it.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restore() {
        // Puts the real streams back so later tests and the runner print to the console again.
        System.setOut(oldOut);
        System.setErr(oldErr);
    }

    private File write(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private File convert(File in, File sql) {
        // main returns nothing, so the helper returns the output file for the caller to read.
        XML2SQL.main(new String[] { in.getPath(), sql.getPath() });
        return sql;
    }

    @Test
    public void convertsEachRowToAnInsert() throws IOException {
        File in = write("shop.xml", "<shop>\n"
                + " <fish><name>O'Brien</name></fish>\n"
                + " <fish><name>C:\\fish</name></fish>\n"
                + " <price><id>1</id><amount>4</amount></price>\n"
                + "</shop>\n");
        File sql = convert(in, new File(tmp.getRoot(), "shop.sql"));
        assertTrue(out.toString().contains("Conversion completed"));
        // The expected text doubles the quote in O'Brien and the backslash in C:\fish, and lists
        // amount before id even though the XML gives id first.
        assertEquals("USE DATABASE shop;\r\n"
                + "INSERT INTO fish (`name`) VALUES ('O''Brien');\r\n"
                + "INSERT INTO fish (`name`) VALUES ('C:\\\\fish');\r\n"
                + "INSERT INTO price (`amount`,`id`) VALUES ('4','1');\r\n", read(sql));
    }

    @Test
    public void secondConversionAppends() throws IOException {
        File in = write("db.xml", "<db><t><c>x</c></t></db>");
        File sql = new File(tmp.getRoot(), "db.sql");
        convert(in, sql);
        // Converting again into the same file appends, so the whole block, USE line included, must
        // appear twice.
        convert(in, sql);
        String once = "USE DATABASE db;\r\nINSERT INTO t (`c`) VALUES ('x');\r\n";
        assertEquals(once + once, read(sql));
    }

    @Test
    public void keepsTheWholeTextOfAColumn() throws IOException {
        StringBuilder longText = new StringBuilder();
        // Builds 20000 letters cycling a to z to check that a long value reaches the SQL uncut.
        for (int i = 0; i < 20000; i++)
            longText.append((char) ('a' + i % 26));
        // The &amp; entity must come out as a plain ampersand.
        File in = write("db.xml", "<db><t><a>Fish &amp; Chips</a></t><t><b>" + longText + "</b></t></db>");
        String sql = read(convert(in, new File(tmp.getRoot(), "db.sql")));
        assertTrue(sql.contains("VALUES ('Fish & Chips');"));
        assertTrue(sql.contains("VALUES ('" + longText + "');"));
    }

    @Test
    public void wrongArgumentCountPrintsUsage() {
        XML2SQL.main(new String[] { "only.xml" });
        assertTrue(out.toString().contains("Usage: \"xml2sql.exe inputfile.xml outputfile.sql\""));
    }

    @Test
    public void missingInputIsReported() {
        File sql = convert(new File(tmp.getRoot(), "none.xml"), new File(tmp.getRoot(), "none.sql"));
        assertEquals("Error: XML-File does not exist", err.toString().trim());
        assertFalse(sql.exists());
    }

    @Test
    public void malformedInputIsReported() throws IOException {
        // The closing </t> does not match the open <c>, so parsing fails.
        convert(write("bad.xml", "<db><t><c>x</t></db>"), new File(tmp.getRoot(), "bad.sql"));
        assertEquals("Error: Processing of XML-File failed", err.toString().trim());
    }

    @Test
    public void unwritableOutputIsReported() throws IOException {
        // The folder "none" does not exist, so the output file cannot be created.
        convert(write("db.xml", "<db><t><c>x</c></t></db>"), new File(tmp.getRoot(), "none/db.sql"));
        assertFalse(out.toString().contains("Conversion completed"));
        assertEquals("Error: Processing of XML-File failed", err.toString().trim());
    }
}
