package com.alvavex.svenbenny.mibkit.parsers;

import android.content.res.Resources;

import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.Vertical;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Reads an issue folder (issue.xml, verticals/<link>/vertical.xml) with SAX.
 */
public class IssueParser {

    /**
     * Parses <path>/issue.xml.
     */
    public static MIBIssue parse(String path, Resources resources) throws SAXException {
        throw new UnsupportedOperationException("issue 3");
    }

    /**
     * Parses <issuePath>/verticals/<link>/vertical.xml.
     */
    public static Vertical parseVertical(String issuePath, String link, String verticalId) throws SAXException, IOException {
        throw new UnsupportedOperationException("issue 3");
    }
}
