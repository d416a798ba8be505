package net;

/**
 * HTTP client object the order tasks create before posting; the posting itself goes through
 * FileDownloader.
 */
public class RequestClient {
}
