/*
 * Builds plain-text search files for an unzipped issue folder so that the text of each vertical
 * can be searched. extractSearchText checks the folder name and the search flag in issue.xml. It
 * then walks the vertical elements of issue.xml in order, passing each one's link id and 1-based
 * ordinal down a chain of fallbacks: text from vertical_text.xml, then shared PDFs in
 * shared_assets, then the vertical's own assets folder holding one PDF or several PDFs matched
 * through vertical.xml. Every branch writes .txt files into a verticalsText folder under the unzip
 * path, with names made of fields joined by FIELD_SEPARATOR. The methods share no state except
 * these files, and each one reopens the XML it needs.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UnzipPdfData {
    private static final String LOG_TAG = UnzipPdfData.class.getSimpleName();


    /**
     * Joins the four fields of each file name written to verticalsText. The first field is the
     * vertical id, and the last is the write time in milliseconds followed by .txt.
     */
    public static final String FIELD_SEPARATOR = "m@g+";

    // Text is only extracted when the search-enable attribute in issue.xml is "1"

    /*
    * Information about all approaches
    * Approach1: all text is stored in vertical_text.xml
    * Approach2: shared_pdf
    * Approach3: sliced pdf, a single PDF in one vertical
    * Approach4: sliced pdf, multiple PDF images in one vertical
    * */
    public static void extractSearchText(Context context, String unzipPath) {
        // unzipPath must contain a '/', or lastIndexOf gives -1 and substring(0, -1) throws. For
        // "/x/cache/42", path is "/x/cache" and cacheFolder is "cache", so nothing is extracted.
        // For "/x/files/42/", the trailing slash makes path "/x/files/42" and cacheFolder "42".
        String path = unzipPath.substring(0, unzipPath.lastIndexOf("/"));
        String cacheFolder = path.substring(path.lastIndexOf("/") + 1, path.length());

        if (!cacheFolder.equals("cache")) {
            // isSearchEnabled parses all of issue.xml on each call, so this test reads the file
            // twice. Only the exact string "1" enables extraction; null, "true" or " 1" do not.
            if (isSearchEnabled(unzipPath) != null && isSearchEnabled(unzipPath).equals("1")) {
                File f = new File(unzipPath, "issue.xml");
                if (f.exists()) {
                    // Counts the vertical elements seen so far, so the first vertical gets 1. The
                    // value becomes the vertical's ordinal in file names and, for shared PDFs, the
                    // page number to extract.
                    int textCount = 0;
                    try {
                        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                        parserFactory.setNamespaceAware(true);
                        XmlPullParser parser = parserFactory.newPullParser();
                        FileInputStream inputStream = new FileInputStream(f);
                        parser.setInput(inputStream, null);
                        int eventType = parser.getEventType();
                        // Malformed XML raises XmlPullParserException, which the empty handler
                        // below swallows. Verticals before the error keep their text files and
                        // later ones get none.
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            switch (eventType) {
                                case XmlPullParser.START_DOCUMENT:
                                    break;
                                case XmlPullParser.START_TAG:
                                    String name = parser.getName();
                                    if (name.equals("vertical")) {
                                        textCount++;
                                        // A vertical without a link attribute gives null, which
                                        // string concatenation turns into the path segment "null".
                                        String linkId = parser.getAttributeValue(null, "link");
                                        // Runs synchronously while the parser sits on this start
                                        // tag. The checked exceptions of each approach are caught
                                        // inside it, so a failing vertical does not end this walk.
                                        extractTextForNative(context, unzipPath, linkId, textCount);
                                    }
                                    break;
                                case XmlPullParser.END_TAG:
                                    break;
                                default:
                                    break;
                            }
                            eventType = parser.next();
                        }
                        inputStream.close();
                    } catch (XmlPullParserException e1) {
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns the raw search-enable attribute of the issue element, or null when the file is
     * missing, has no issue element or lacks the attribute. On malformed XML it returns whatever
     * was found before the error, because the XmlPullParserException handler is empty.
     */
    private static String isSearchEnabled(String unzipPath) {
        File f = new File(unzipPath, "issue.xml");
        String isSearchEnabled = null;
        if (f.exists()) {
            try {
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                parserFactory.setNamespaceAware(true);
                XmlPullParser parser = parserFactory.newPullParser();
                FileInputStream inputStream = new FileInputStream(f);
                parser.setInput(inputStream, null);
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            if (name.equals("issue")) {
                                // Each issue element overwrites the value, so the last one in the
                                // file wins.
                                isSearchEnabled = parser.getAttributeValue(null, "search-enable");
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                        default:
                            break;
                    }
                    eventType = parser.next();
                }
                inputStream.close();
            } catch (XmlPullParserException e) {
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isSearchEnabled;
    }

    /**
     * Uses Approach1 when vertical_text.xml exists and its vertical_text element has children, and
     * otherwise Approach2 with its fallbacks. When vertical_text.xml is absent, nothing is written
     * for this vertical and no fallback runs.
     */
    private static void extractTextForNative(Context context, String extractedPath, String verticalId, int textCount) {
        File f = new File(extractedPath, "verticals" + File.separator + verticalId + File.separator + "vertical_text.xml");
        if (f.exists()) {

            if (checkVerticalTextXmlExists(f)) {
                /*
                * Approach1
                * */
                try {
                    XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                    parserFactory.setNamespaceAware(true);
                    XmlPullParser parser = parserFactory.newPullParser();
                    FileInputStream inputStream = new FileInputStream(f);
                    parser.setInput(inputStream, null);
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                String name = parser.getName();
                                // Every p element with a pixel attribute produces one file,
                                // wherever it sits in the document.
                                if (name.equals("p")) {
                                    String attributeValue = parser.getAttributeValue(null, "pixel");
                                    if (attributeValue != null) {
                                        // When mkdirs fails, this element is skipped but parsing
                                        // continues, and the next p tries to create the folder
                                        // again.
                                        File destination = new File(extractedPath + File.separator + "verticalsText");
                                        boolean doSave = true;
                                        if (!destination.exists()) {
                                            doSave = destination.mkdirs();
                                        }
                                        if (doSave) {
                                            long timestamp = System.currentTimeMillis();
                                            // The second whitespace-separated token of the pixel
                                            // attribute is used, or its only one. "0 1024" gives
                                            // "p:1024". A leading space adds an empty first token,
                                            // so " 0 1024" gives "p:0".
                                            String[] pixels = attributeValue.split("\\s+");

                                            // File names have four fields joined by
                                            // FIELD_SEPARATOR: vertical id, pixel marker, vertical
                                            // ordinal and current time in milliseconds, e.g.
                                            // "v1m@g+p:1024m@g+3m@g+<millis>.txt". Two p elements
                                            // with the same pixel value written in the same
                                            // millisecond get the same name, and the second write
                                            // replaces the first.
                                            File file = new File(destination, verticalId + FIELD_SEPARATOR + "p:" + pixels[Math.min(1, pixels.length - 1)] + FIELD_SEPARATOR + textCount + FIELD_SEPARATOR + timestamp + ".txt");

                                            // A FileNotFoundException here reaches the outer
                                            // handler and ends parsing of this whole
                                            // vertical_text.xml.
                                            FileOutputStream fOut = new FileOutputStream(file);
                                            try {
                                                // nextText returns the element's text and leaves the
                                                // parser on its END_TAG, which the next() below
                                                // steps past. A p that holds child elements makes
                                                // nextText throw XmlPullParserException, which
                                                // silently ends this vertical. getBytes uses the
                                                // platform default charset.
                                                fOut.write(parser.nextText().getBytes());
                                            } finally {
                                                fOut.close();
                                            }
                                        }
                                    }
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                break;
                            default:
                                break;
                        }
                        eventType = parser.next();
                    }
                    inputStream.close();
                } catch (XmlPullParserException e1) {
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {

                /*
                * Approach2
                * */
                extractTextForSharedPDF(context, extractedPath, verticalId, textCount);
            }
        }
    }

    /**
     * Approach2: for every .pdf directly inside shared_assets, writes the text of page textCount
     * only, so the n-th vertical in issue.xml gets page n, counted from 1 as PDFTextStripper does.
     * With two shared PDFs, vertical 3 gets one file per PDF, each taken from page 3. Without
     * shared_assets, it falls back to extractTextForSlicedPDF.
     */
    private static void extractTextForSharedPDF(Context context, String extractedPath, String verticalId, int textCount) {
        File sharedDir = new File(extractedPath, "shared_assets");
        if (sharedDir.exists()) {
            File[] images = sharedDir.listFiles();
            // listFiles gives entries in no fixed order, and subfolders and non-PDF files are
            // skipped.
            for (int k = 0; k < images.length; k++) {
                File file = images[k];
                if (file.isFile()) {
                    if (file.getName().endsWith(".pdf")) {
                        File destination = new File(extractedPath + File.separator + "verticalsText");
                        boolean doSave = true;
                        if (!destination.exists()) {
                            doSave = destination.mkdirs();
                        }
                        if (doSave) {
                            long timestamp = System.currentTimeMillis();
                            // The pixel field is fixed at "0" here. Two PDFs handled within the
                            // same millisecond get the same name, and the later write replaces the
                            // earlier one.
                            File f = new File(destination, verticalId + FIELD_SEPARATOR + "0" + FIELD_SEPARATOR + textCount + FIELD_SEPARATOR + timestamp + ".txt");
                            try {
                                // Extract the text of the vertical's page and write it to file
                                PDFBoxResourceLoader.init(context);
                                // PDFBoxResourceLoader.init must run before PDFBox loads a
                                // document on Android, and here it is repeated for each file.
                                PDDocument document = PDDocument.load(file);
                                PDFTextStripper stripper = new PDFTextStripper();
                                stripper.setStartPage(textCount);
                                stripper.setEndPage(textCount);
                                String pageText = stripper.getText(document);
                                FileOutputStream fOut = new FileOutputStream(f);
                                try {
                                    fOut.write(pageText.getBytes());
                                } finally {
                                    document.close();
                                    fOut.close();
                                }
                            } catch (IOException e) {
                                // An IOException affects only this PDF, and the loop goes on with
                                // the next file.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } else {
            extractTextForSlicedPDF(context, extractedPath, verticalId, textCount);
        }
    }

    /**
     * Approach3: handles verticals/<id>/assets with exactly one entry and writes the whole text of
     * that entry if it is a .pdf file. No page range is set, so all pages are joined. A single
     * non-PDF entry, an empty folder or a missing folder writes nothing, and more than one entry
     * goes to extractTextForSlicedSinglePDF.
     */
    private static void extractTextForSlicedPDF(Context context, String extractedPath, String verticalId, int textCount) {
        File assetsDir = new File(extractedPath, "verticals" + File.separator + verticalId + File.separator + "assets");
        if (assetsDir.exists()) {
            File[] images = assetsDir.listFiles();
            // The count includes subfolders and non-PDF files, so one PDF next to an image goes to
            // the multi-file branch.
            if (images.length == 1) {
                for (int k = 0; k < images.length; k++) {
                    File file = images[k];
                    if (file.isFile()) {
                        if (file.getName().endsWith(".pdf")) {
                            File destination = new File(extractedPath + File.separator + "verticalsText");
                            boolean doSave = true;
                            if (!destination.exists()) {
                                doSave = destination.mkdirs();
                            }
                            if (doSave) {
                                long timestamp = System.currentTimeMillis();
                                // Uses the same name fields as Approach2, with textCount as the
                                // third field. Only one file is written here, so names cannot
                                // clash within a vertical.
                                File f = new File(destination, verticalId + FIELD_SEPARATOR + "0" + FIELD_SEPARATOR + textCount + FIELD_SEPARATOR + timestamp + ".txt");
                                try {
                                    // Extract the text and write it to file
                                    PDFBoxResourceLoader.init(context);
                                    PDDocument document = PDDocument.load(file);
                                    PDFTextStripper stripper = new PDFTextStripper();
                                    String pageText = stripper.getText(document);
                                    FileOutputStream fOut = new FileOutputStream(f);
                                    try {
                                        fOut.write(pageText.getBytes());
                                    } finally {
                                        document.close();
                                        fOut.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } else {
                extractTextForSlicedSinglePDF(context, extractedPath, verticalId, textCount);
            }
        }
    }

    /**
     * Approach4: when the vertical's assets folder has more than one entry and vertical.xml
     * exists, walks vertical.xml and writes the full text of each PDF whose bare file name equals
     * an img's src. The third name field is the slide-id from the most recent slide start tag.
     * When there is none, it is "t:" plus the img's 1-based position among all img elements.
     */
    private static void extractTextForSlicedSinglePDF(Context context, String extractedPath, String verticalId, int textCount) {
        File assetsDir = new File(extractedPath, "verticals" + File.separator + verticalId + File.separator + "assets");
        if (assetsDir.exists()) {
            File[] images = assetsDir.listFiles();
            // The folder is listed again here and only more than one entry is acted on, so an
            // empty folder passed from extractTextForSlicedPDF writes nothing.
            if (images.length > 1) {
                File verticalXml = new File(extractedPath, "verticals" + File.separator + verticalId + File.separator + "vertical.xml");
                if (verticalXml.exists()) {
                    try {
                        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                        parserFactory.setNamespaceAware(true);
                        XmlPullParser parser = parserFactory.newPullParser();
                        FileInputStream inputStream = new FileInputStream(verticalXml);
                        parser.setInput(inputStream, null);
                        int eventType = parser.getEventType();
                        // Is not cleared at a slide's end tag, so an img after a closed slide
                        // still uses that slide's id. A slide without the attribute resets it to
                        // null, and an img before any slide sees null.
                        String slideId = null;
                        // Counts every img in vertical.xml, matched or not, so names reflect
                        // document position: the third img gives "t:3" even if the first two
                        // matched no file.
                        int imgCount = 0;
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            switch (eventType) {
                                case XmlPullParser.START_DOCUMENT:
                                    break;
                                case XmlPullParser.START_TAG:
                                    String name = parser.getName();
                                    if (name.equals("slide")) {
                                        slideId = parser.getAttributeValue(null, "slide-id");
                                    }
                                    if (name.equals("img")) {
                                        imgCount++;
                                        /*
                                        * Need compare the above xml's img source with file name
                                        * */

                                        for (int k = 0; k < images.length; k++) {
                                            File file = images[k];
                                            if (file.isFile()) {
                                                if (file.getName().endsWith(".pdf")) {
                                                    String attributeValue = parser.getAttributeValue(null, "src");
                                                    // Takes the text after the last '/', the bare name.
                                                    // src must equal it exactly, so a src of
                                                    // "assets/a.pdf" does not match a file a.pdf.
                                                    String fileName = file.toString().substring(file.toString().lastIndexOf("/") + 1);
                                                    if (fileName.equals(attributeValue)) {
                                                        File destination = new File(extractedPath + File.separator + "verticalsText");
                                                        boolean doSave = true;
                                                        if (!destination.exists()) {
                                                            doSave = destination.mkdirs();
                                                        }

                                                        if (doSave) {
                                                            long timestamp = System.currentTimeMillis();
                                                            File f;
                                                            // With slide-id "s2", the name is
                                                            // "<id>m@g+0m@g+s2m@g+<millis>.txt"; without one,
                                                            // the third img gives
                                                            // "<id>m@g+0m@g+t:3m@g+<millis>.txt". An src naming
                                                            // the same PDF twice writes that PDF twice.
                                                            if(slideId != null) {
                                                                f = new File(destination, verticalId + FIELD_SEPARATOR + "0" + FIELD_SEPARATOR + slideId + FIELD_SEPARATOR + timestamp + ".txt");
                                                            } else {
                                                                f = new File(destination, verticalId + FIELD_SEPARATOR + "0" + FIELD_SEPARATOR + "t:" + imgCount + FIELD_SEPARATOR + timestamp + ".txt");
                                                            }
                                                            // Extract the text and write it to file
                                                            PDFBoxResourceLoader.init(context);
                                                            // There is no per-file catch here, unlike Approaches
                                                            // 2 and 3. An IOException from one PDF reaches the
                                                            // outer handler and stops the walk of vertical.xml,
                                                            // leaving later imgs without files.
                                                            PDDocument document = PDDocument.load(file);
                                                            PDFTextStripper stripper = new PDFTextStripper();
                                                            String pageText = stripper.getText(document);
                                                            FileOutputStream fOut = new FileOutputStream(f);
                                                            try {
                                                                fOut.write(pageText.getBytes());
                                                            } finally {
                                                                document.close();
                                                                fOut.close();
                                                            }
                                                        }

                                                    }
                                                }
                                            }
                                        }

                                    }
                                    break;
                                case XmlPullParser.END_TAG:
                                    break;
                                default:
                                    break;

                            }
                            eventType = parser.next();
                        }
                        inputStream.close();

                    } catch (XmlPullParserException e1) {
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /*
    * Approach1
    * */
    private static boolean checkVerticalTextXmlExists(File verticalTextXml) {
        // Returns true only when the first vertical_text element has at least one child node. Any
        // text node counts, so whitespace between tags gives true while <vertical_text/> gives
        // false. Any parse or read error returns false, which sends the vertical to Approach2.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities where the parser supports it
        try {
            // A parser that rejects either feature throws ParserConfigurationException. That
            // exception is ignored, so parsing goes ahead with the parser's defaults.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
        }
        org.w3c.dom.Document doc;
        try {
            doc = dbf.newDocumentBuilder().parse(verticalTextXml);
            // Without a vertical_text element item(0) returns null, and the file counts as empty.
            Element verticalText = (Element) doc.getElementsByTagName("vertical_text").item(0);
            if (verticalText != null && verticalText.getChildNodes().getLength() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
