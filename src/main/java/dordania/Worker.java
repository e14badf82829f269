/*
 * Serves text-extraction requests as a worker thread that reads JSON messages from a RabbitMQ
 * queue. For each message it downloads the named file from a temp server, picks a parser by file
 * extension, collapses the text's whitespace and uploads the text back as UTF-8. It then replies
 * to the request's reply queue with the upload's id and key and a result code. Each delivery is
 * acknowledged by hand, only after its reply is published. When the connection fails, the worker
 * aborts it, waits a fixed interval and builds a new connection in an endless loop.
 */
package dordania;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.SimpleTextExtractionStrategy;
import com.itextpdf.text.pdf.parser.TextExtractionStrategy;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BasicProperties;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.poi.POIXMLException;
import org.apache.poi.UnsupportedFileFormatException;
import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.exceptions.ChunkNotFoundException;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.poifs.filesystem.NPOIFSFileSystem;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.tika.parser.txt.CharsetDetector;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

import tempServer.Response;
import tempServer.TempServer;

/**
 * Each worker owns its own connection and channel and serves requests from
 * DordaNia.sQueue one at a time.
 */
public class Worker extends Thread {

    /**
     * Result codes sent in the reply's "code" field: 1 means the text was uploaded, 2 means an
     * error whose class and message are attached, and 3 means the extension has no parser.
     */
    public static final int CODE_OK = 1;
    public static final int CODE_ERR = 2;
    public static final int CODE_UNSUPPORTED_FORMAT = 3;
    /**
     * Wait in milliseconds (60 seconds) after a connection-level failure before a new connection
     * is built.
     */
    public static final int RECONNECT_INTERVAL = 60000;

    @Override
    public void run() {
        // Declared outside the retry loop so the catch block can abort the connection that failed.
        Connection connection = null;
        Channel channel = null;
        while(true) {
            try {
                ConnectionFactory factory = new ConnectionFactory();
                factory.setHost(DordaNia.host);
                factory.setPort(DordaNia.port);
                factory.setUsername(DordaNia.user);
                factory.setPassword(DordaNia.password);
                factory.setVirtualHost(DordaNia.virtualHost);
                connection = factory.newConnection();
                channel = connection.createChannel();
                QueueingConsumer consumer = new QueueingConsumer(channel);
                // Auto-ack is off, so a delivery is acknowledged only in the finally block below,
                // after its reply has been sent.
                channel.basicConsume(DordaNia.sQueue, false, consumer);
                while (true) {
                    println("Sync worker with ID " + getId() + " is waiting for request...");
                    // Blocks until a request arrives. A closed channel or connection surfaces here
                    // as an exception that the outer catch handles by reconnecting.
                    QueueingConsumer.Delivery delivery = consumer.nextDelivery();
                    BasicProperties props = delivery.getProperties();
                    // The reply copies only the request's correlation id, which lets the caller
                    // match the reply to its request.
                    AMQP.BasicProperties replyProps =
                            new AMQP.BasicProperties.Builder().correlationId(props.getCorrelationId()).build();

                    JSONObject respJson = new JSONObject();

                    try {
                        // The body is decoded with the platform default charset and must be JSON
                        // with the string fields "id", "key" and "extension".
                        String message = new String(delivery.getBody());
                        JSONObject json = new JSONObject(message);

                        try (TempServer ts = new TempServer(DordaNia.tempServer)) {

                            print("Downloading file from tempserver...");
                            // The local name ends in the requested extension, and parse later uses
                            // that suffix to choose the parser.
                            File file = ts.download(json.getString("id"), json.getString("key"), downloadName(json.getString("extension")));
                            println("OK");

                            print("Extracting text content...");
                            // Runs of whitespace become one space, so "a\n\n  b" becomes "a b".
                            // The line breaks that the parsers insert between pages or paragraphs
                            // end up as single spaces.
                            String content = parse(file.getPath()).replaceAll("\\s+", " ");
                            println("OK");

                            print("Uploading to tempserver...");
                            Response uplResp = ts.upload(content.getBytes("UTF-8"));
                            println("OK");

                            respJson.put("id", uplResp.getIdentifier());
                            respJson.put("key", uplResp.getKey());
                            ts.close();
                        }
                        // Reached only when download, extraction and upload have all completed.
                        respJson.put("code", CODE_OK);
                    } catch (UnsupportedFormatException ex) {
                        // Thrown by downloadName or parse. The reply then carries code 3 and no id
                        // or key.
                        respJson.put("code", CODE_UNSUPPORTED_FORMAT);
                    } catch (POIXMLException | UnsupportedFileFormatException | ArrayIndexOutOfBoundsException | JSONException | IOException | NoSuchAlgorithmException | NoSuchPaddingException |
                             InvalidKeyException | IllegalBlockSizeException | BadPaddingException |
                             InterruptedException | MessagingException | ChunkNotFoundException | BadLocationException | NoSuchProviderException ex) {
                        // The reply records the exception's class and message so the caller can
                        // see why extraction failed.
                        respJson.put("code", CODE_ERR);
                        JSONObject exJson = new JSONObject();
                        exJson.put("type", ex.getClass());
                        exJson.put("message", ex.getMessage());
                        respJson.put("exception", exJson);
                    } finally {
                        // Sent through the default exchange with the request's replyTo as routing
                        // key. Publishing comes before the ack, so if publishing throws, the ack
                        // is skipped and the outer catch reconnects.
                        channel.basicPublish("", props.getReplyTo(), replyProps, respJson.toString().getBytes("UTF-8"));
                        channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
                    }
                }
            } catch (TimeoutException | IOException | InterruptedException | ShutdownSignalException | ConsumerCancelledException ex) {
                // Connection-level failures end up here. The outer loop then retries without
                // limit.
                Logger.getLogger(Worker.class.getName()).log(Level.SEVERE, null, ex);
                // The failed connection is released before a fresh one is built.
                if (connection != null) {
                    connection.abort();
                }
                try {
                    // An interrupt during this wait is only logged, and the loop still reconnects.
                    Thread.sleep(RECONNECT_INTERVAL);
                } catch (InterruptedException ex1) {
                    Logger.getLogger(Worker.class.getName()).log(Level.SEVERE, null, ex1);
                }
            }
        }
    }

    /**
     * Builds a random UUID name with the extension appended, for example "pdf" gives "<uuid>.pdf".
     * An extension with a slash or backslash, or one that makes File.getName differ from the whole
     * name, is rejected, so the name stays a single path component. A rejected name is reported as
     * an unsupported format, code 3.
     */
    private static String downloadName(String extension) {
        String name = UUID.randomUUID().toString() + "." + extension;
        if (extension.indexOf('/') >= 0 || extension.indexOf('\\') >= 0 || !name.equals(new File(name).getName())) {
            throw new UnsupportedFormatException("Unsupported file format!");
        }
        return name;
    }

    public String parse(String src) throws IOException, MessagingException, ChunkNotFoundException, BadLocationException, FileNotFoundException {
        // Takes the text from the last dot and lowercases it, for example "a.b.PDF" gives ".pdf".
        // Names made by downloadName always contain a dot.
        String suffix = src.substring(src.lastIndexOf(".")).toLowerCase();
        switch (suffix) {
            case ".pdf":
                return parsePdf(src);
            case ".rtf":
                return parseRtf(src);
            case ".xml":
            case ".csv":
            case ".txt":
                return parseTxt(src);
            case ".msg":
                return parseMsg(src);
            case ".eml":
                return parseEml(src);
            case ".doc":
                return parseDoc(src);
            case ".docx":
                return parseDocx(src);
            case ".xls":
                return parseXls(src);
            case ".xlsx":
                return parseXlsx(src);
            default:
                throw new UnsupportedFormatException("Unsupported file format!");
        }
    }

    /**
     * Walks every sheet, row and cell of an .xlsx workbook. Only string cells add text, each
     * followed by a space, so the cells "a", 5, "b" give "a b ".
     */
    public String parseXlsx(String src) throws IOException {
        String content = "";
        try (InputStream input = new BufferedInputStream(new FileInputStream(src))) {
            XSSFWorkbook wb = new XSSFWorkbook(input);
            for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                XSSFSheet sheet = wb.getSheetAt(i);
                Iterator<Row> rows = sheet.rowIterator();
                while (rows.hasNext()) {
                    XSSFRow row = (XSSFRow) rows.next();
                    Iterator cells = row.cellIterator();
                    while (cells.hasNext()) {
                        XSSFCell cell = (XSSFCell) cells.next();
                        // The listed non-string types fall through to the end of the switch and
                        // add nothing.
                        switch (cell.getCellType()) {
                            case XSSFCell.CELL_TYPE_STRING:
                                content += cell.getStringCellValue() + " ";
                                break;
                            case XSSFCell.CELL_TYPE_BOOLEAN:
                            case XSSFCell.CELL_TYPE_BLANK:
                            case XSSFCell.CELL_TYPE_ERROR:
                            case XSSFCell.CELL_TYPE_FORMULA:
                            case XSSFCell.CELL_TYPE_NUMERIC:
                        }
                    }
                }
            }
            input.close();
        }

        return content;
    }

    /**
     * Same walk as parseXls for the older binary .xls format, read through a POIFS container. Only
     * string cells contribute, each followed by a space.
     */
    public String parseXls(String src) throws IOException {
        String content = "";
        try (InputStream input = new BufferedInputStream(new FileInputStream(src))) {
            POIFSFileSystem fs = new POIFSFileSystem(input);
            HSSFWorkbook wb = new HSSFWorkbook(fs);
            for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                HSSFSheet sheet = wb.getSheetAt(i);
                Iterator rows = sheet.rowIterator();
                while (rows.hasNext()) {
                    HSSFRow row = (HSSFRow) rows.next();
                    Iterator cells = row.cellIterator();
                    while (cells.hasNext()) {
                        HSSFCell cell = (HSSFCell) cells.next();
                        switch (cell.getCellType()) {
                            case XSSFCell.CELL_TYPE_STRING:
                                content += cell.getStringCellValue() + " ";
                                break;
                            case XSSFCell.CELL_TYPE_BOOLEAN:
                            case XSSFCell.CELL_TYPE_BLANK:
                            case XSSFCell.CELL_TYPE_ERROR:
                            case XSSFCell.CELL_TYPE_FORMULA:
                            case XSSFCell.CELL_TYPE_NUMERIC:
                        }
                    }
                }
            }
            input.close();
        }
        return content;
    }

    public String parseDoc(String src) throws IOException {
        try (NPOIFSFileSystem fs = new NPOIFSFileSystem(new File(src));
             WordExtractor extractor = new WordExtractor(fs.getRoot())) {
            // Field codes are stripped from each paragraph, and the paragraphs are joined with no
            // separator added.
            String[] fileData = extractor.getParagraphText();
            String textContent = "";
            for (String rawText : fileData) {
                textContent += WordExtractor.stripFields(rawText);
            }
            return textContent;
        }
    }

    public String parseDocx(String src) throws FileNotFoundException, IOException {
        try (FileInputStream fis = new FileInputStream(src)) {
            XWPFDocument documentX = new XWPFDocument(fis);
            List<XWPFParagraph> paragraphs = documentX.getParagraphs();
            String textContent = "";
            // Paragraphs are separated by a line break. Whitespace is collapsed later, in run.
            for (XWPFParagraph paragraph : paragraphs) {
                textContent += (textContent.isEmpty() ? "" : "\n") + paragraph.getParagraphText();
            }
            fis.close();
            return textContent;
        }
    }

    /**
     * Joins the sender, recipients, subject and plain-text body of an Outlook .msg file with
     * single spaces. A missing chunk raises ChunkNotFoundException, which becomes code 2.
     */
    public String parseMsg(String src) throws IOException, ChunkNotFoundException {
        String content = "";
        try (MAPIMessage msg = new MAPIMessage(src)) {

            content += msg.getDisplayFrom();
            content += " " + msg.getDisplayTo();
            content += " " + msg.getSubject();
            content += " " + msg.getTextBody();
        }

        return content;
    }

    public String parseEml(String src) throws FileNotFoundException, IOException, MessagingException {
        String content = "";
        // Set on the JVM-wide system properties because the message is built with a null session.
        // This lets unknown transfer encodings be tolerated, and it affects every thread.
        Properties props = System.getProperties();
        props.setProperty("mail.mime.ignoreunknownencoding", "true");
        MimeMessage mime;
        // The whole message is read into memory here, so the file can be closed at once.
        try (InputStream is = new FileInputStream(src)) {
            mime = new MimeMessage(null, is);
        }
        println(mime.getEncoding());
        // Recipient addresses come first in the text, each followed by a space, then the sender
        // addresses.
        Address[] recipients = mime.getAllRecipients();
        // getAllRecipients returns null when the message has no recipient headers.
        if (recipients != null) {
            for (Address address : recipients) {
                println(address.toString());
                content += address.toString() + " ";
            }
        }
        Address[] fromAddresses = mime.getFrom();
        if (fromAddresses != null) {
            for (Address address : fromAddresses) {
                content += address.toString() + " ";
            }
        }

        // For a multipart message, only the first direct part that is text/plain or text/html is
        // used, with HTML reduced to its text by Jsoup, and nested multiparts are not entered. A
        // single-part string body is appended as is, and other content kinds add nothing.
        Object msgContent = mime.getContent();
        if (msgContent instanceof Multipart) {
            Multipart multipart = (Multipart) msgContent;
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart bodyPart = multipart.getBodyPart(i);
                if (bodyPart.isMimeType("text/plain")) {
                    content += (String) bodyPart.getContent();
                    break;
                } else if (bodyPart.isMimeType("text/html")) {
                    content += Jsoup.parse((String) bodyPart.getContent()).text();
                    break;
                }
            }
        } else if (msgContent instanceof String) {
            content += msgContent;
        }
        println(content);

        return content;
    }

    /**
     * Used for .txt, .csv and .xml files. The charset is guessed by Tika's detector from the
     * buffered stream, then the whole file is read again and decoded with that charset, falling
     * back to UTF-8 when the detected name is empty.
     */
    public String parseTxt(String src) throws IOException {
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(src)))) {
            CharsetDetector cd = new CharsetDetector();
            cd.setText(bis);
            String encoding = cd.detect().getName();
            // The detection stream is closed before the file is read a second time by
            // Files.readAllBytes.
            bis.close();
            return new String(Files.readAllBytes(Paths.get(src)), encoding.equals("") ? "UTF-8" : encoding);
        }
    }

    /**
     * Loads the whole file, parses it with Swing's RTF editor kit into a plain document and
     * returns all of that document's text.
     */
    public String parseRtf(String src) throws IOException, BadLocationException {
        byte[] rtfBytes = Files.readAllBytes(Paths.get(src));
        RTFEditorKit rtfParser = new RTFEditorKit();
        Document document = rtfParser.createDefaultDocument();
        rtfParser.read(new ByteArrayInputStream(rtfBytes), document, 0);
        return document.getText(0, document.getLength());
    }

    public String parsePdf(String src) throws IOException {
        // Closed in the finally block below, even when page extraction fails.
        PdfReader reader = new PdfReader(src);
        try {
            PdfReaderContentParser parser = new PdfReaderContentParser(reader);
            TextExtractionStrategy strategy = null;
            String content = "";
            try {
                // Pages are numbered from 1. Each page uses a fresh strategy, and pages are joined
                // with "\n", which run later turns into a space.
                for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                    strategy = parser.processContent(i, new SimpleTextExtractionStrategy());
                    content += (i > 1 ? "\n" : "") + strategy.getResultantText();
                }
            } catch (Exception e) {
                // keep the text extracted before the failing page
            }
            // If a page throws, the text of the earlier pages is still returned, so a damaged PDF
            // can yield partial text instead of an error reply.
            return content;
        } finally {
            reader.close();
        }
    }

    /**
     * Prints only when DordaNia.debug is set.
     */
    protected void print(String text) {
        if (DordaNia.debug) {
            System.out.print(text);
        }
    }

    /**
     * Line-ending counterpart of print, also silent unless DordaNia.debug is set.
     */
    protected void println(String text) {
        if (DordaNia.debug) {
            System.out.println(text);
        }
    }
}
