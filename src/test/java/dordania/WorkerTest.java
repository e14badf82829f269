/*
 * Runs the service in-process against an HTTP file store on a free loopback port and drives it
 * through Request. The @BeforeClass step rewrites the shipped settings to a private queue, one
 * worker and that store, and passes the written file to DordaNia.main, whose load leaves the
 * overridden values in the static fields that Request and TempServer read. The tests check reply
 * codes, the recovered text, the shape of error replies and that no downloaded file stays open.
 */
package dordania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import stubs.Request;
import stubs.TempStore;
import tempServer.Response;
import tempServer.TempServer;

/**
 * Sends requests as the calling application does, to one worker that DordaNia starts from the
 * shipped settings on a queue of the test's own, through the stand-in temporary file server.
 */
public class WorkerTest {

    /**
     * Each fixture in src/test/resources and its text as the reply names it.
     */
    private static final String[][] TEXTS = {
        {"sample.pdf", "First page text Second page text"},
        {"sample.rtf", "Rich text sample "},
        {"sample.txt", "Le café de la gare était fermé à midi, déjà vu. Nous avons mangé une crêpe près du théâtre, très réussie. "},
        {"sample.csv", "name,amount alpha,12 "},
        {"sample.xml", "<?xml version=\"1.0\"?> <note><to>Ann</to></note> "},
        {"sample.msg", "Alice Sender Bob Receiver Meeting notes See you at noon"},
        {"sample.eml", "Bob <bob@example.com> Alice <alice@example.com> Hello Bob"},
        {"plain.eml", "Bob <bob@example.com> Alice <alice@example.com> Just plain text "},
        {"draft.eml", "Alice <alice@example.com> Not sent yet "},
        {"sample.doc", "Quarterly report Sales rose sharply "},
        {"sample.docx", "Quarterly report Sales rose sharply"},
        {"sample.xls", "Product Price Total "},
        {"sample.xlsx", "Product Price Total "},
    };

    /**
     * Request.call waits for its reply without limit, so a worker that never answers would
     * otherwise hang the run.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @BeforeClass
    public static void start() throws Exception {
        Properties settings = DordaNia.load("dordania.properties");
        settings.setProperty("sQueue", "dordania.test");
        settings.setProperty("workers", "1");
        // Port 0 lets the system choose a free port; the port actually bound is read back into the
        // URL.
        settings.setProperty("tempServer", "http://localhost:" + TempStore.start(0).getAddress().getPort());
        File file = File.createTempFile("dordania", ".properties");
        file.deleteOnExit();
        try (FileOutputStream output = new FileOutputStream(file)) {
            settings.store(output, null);
        }
        DordaNia.main(new String[] {file.getPath()});
    }

    private static JSONObject request(String fixture) throws Exception {
        // Fixture paths are relative to the working directory, so the tests expect to run from the
        // project root.
        return Request.request(new File("src/test/resources", fixture));
    }

    /**
     * Counts this process's open files in the temporary directory that are already deleted, as
     * downloads are once a worker has answered: each one is a file that a parse left open.
     */
    private static long openDownloads() throws Exception {
        // Canonical form because the links under /proc show resolved paths, so a symlinked temp
        // directory would otherwise never match.
        String tmpdir = new File(System.getProperty("java.io.tmpdir")).getCanonicalPath();
        // Linux-only: each entry links to what a descriptor has open, and a file removed while
        // still open shows with (deleted) appended.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    String link = Files.readSymbolicLink(fd).toString();
                    return link.startsWith(tmpdir) && link.endsWith(" (deleted)");
                } catch (IOException ex) {
                    // A descriptor closed between listing and reading, such as the listing's own,
                    // is skipped.
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void everyFormatAnswersItsTextWithWhitespaceCollapsed() throws Exception {
        for (String[] text : TEXTS) {
            JSONObject reply = request(text[0]);
            assertEquals(text[0], Worker.CODE_OK, reply.getInt("code"));
            assertEquals(text[0], text[1], Request.text(reply));
            assertEquals(text[0], 0, openDownloads());
        }
    }

    @Test
    public void unknownExtensionOrPathIsUnsupported() throws Exception {
        assertEquals(Worker.CODE_UNSUPPORTED_FORMAT, Request.request("MZ".getBytes("UTF-8"), "exe").getInt("code"));
        // The id any was never uploaded, so this expects the unsupported code for the path-like
        // extension rather than a download error.
        assertEquals(Worker.CODE_UNSUPPORTED_FORMAT, Request.call(Request.message("any", "any", "../pdf")).getInt("code"));
    }

    @Test
    public void failedRequestAnswersItsExceptionAndWorkerGoesOn() throws Exception {
        Response uplResp;
        try (TempServer ts = new TempServer(DordaNia.tempServer)) {
            uplResp = ts.upload("text".getBytes("UTF-8"));
        }
        // Each request fails a different way: a body that is not JSON, an id the store never
        // issued, a key that is not the upload's, and a document that is not valid Office XML.
        JSONObject[] replies = {
            Request.call("not json"),
            Request.call(Request.message("unknown", uplResp.getKey(), "txt")),
            Request.call(Request.message(uplResp.getIdentifier(), "wrong", "txt")),
            request("corrupt.docx"),
        };
        String[] types = {"org.json.JSONException", "java.io.IOException", "java.security.InvalidKeyException",
            "org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException"};
        for (int i = 0; i < replies.length; i++) {
            assertEquals(types[i], Worker.CODE_ERR, replies[i].getInt("code"));
            // The reply gives the type as Class.toString text, hence the class prefix.
            assertEquals("class " + types[i], replies[i].getJSONObject("exception").getString("type"));
            assertTrue(types[i], replies[i].getJSONObject("exception").has("message"));
        }
        // A good request after the four failures shows the same single worker still serves.
        assertEquals(Worker.CODE_OK, request("sample.csv").getInt("code"));
    }
}
