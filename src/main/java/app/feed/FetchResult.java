/*
 * Pairs a fetched payload, held as Object, with a total page count.
 */
package app.feed;

public final class FetchResult {

    public final Object data;

    public final int totalPages;

    public FetchResult(Object d, int p) { data = d; totalPages = p; }

  }
