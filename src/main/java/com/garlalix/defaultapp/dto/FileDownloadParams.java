package com.garlalix.defaultapp.dto;

/**
 * The query of a document link (http://appsurl/pdf?...), made by Gson from its parameter map.
 */
public class FileDownloadParams {

    /** the document URL */
    public String pdfLink;
    /** text of the progress dialog */
    public String message;
    /** the document's MIME type; guessed from the URL when empty */
    public String mime;
}
