/*
 * Validates URLs and downloads from two allowed hosts over https. download checks every URL with
 * allowedNasstvUrl before connecting and follows redirects itself. It enforces the status, content
 * type and a byte cap, then returns the body bytes with a page count taken from a response header.
 * sanitizeHttpsUrl is a looser check that accepts any https host.
 */
package app.feed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Locale;

public abstract class HttpHelper {

/**
 * Returns the normalised ASCII form of an https URL that has a host and no user info, and any port
 * is accepted. Anything else, including unparsable input, gives an empty string.
 */
public static String sanitizeHttpsUrl(String v) {

    try {

      URI u = new URI(v);

      boolean safe = "https".equalsIgnoreCase(u.getScheme()) && u.getHost() != null

        && u.getUserInfo() == null;

      return safe ? u.toASCIIString() : "";

    } catch (Exception e) {

      return "";

    }

  }

// Redirects are followed by hand so that every hop is checked against the allowed host.
public static FetchResult download(String start, int maxBytes, String contentType)

    throws IOException {

    String url = start;

    // Three passes mean at most two redirects are followed; a third redirect falls out of the loop
    // to the too-many-redirects error.
    for (int redirects = 0; redirects < 3; redirects++) {

      String checked = allowedNasstvUrl(url);

      if (checked.isEmpty()) throw new IOException("unexpected host");

      HttpURLConnection c = (HttpURLConnection) new URL(checked).openConnection();

      c.setConnectTimeout(6000);

      c.setReadTimeout(9000);

      c.setInstanceFollowRedirects(false);

      c.setRequestProperty("User-Agent", "NewsReader/1.0 (Android; news.example)");

      // The exact prefix "image/" sends a list of image formats as Accept; any other contentType
      // is sent unchanged.
      c.setRequestProperty("Accept", contentType.equals("image/")

        ? "image/webp,image/jpeg,image/png,image/*;q=0.7" : contentType);

      try {

        int status = c.getResponseCode();

        if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {

          String loc = c.getHeaderField("Location");

          if (loc == null) throw new IOException("redirect without location");

          // A relative Location is resolved against the current URL, and the result is rechecked
          // at the top of the next pass.
          url = new URL(c.getURL(), loc).toExternalForm();

          continue;

        }

        if (status != 200) throw new IOException("HTTP " + status);

        String mime = c.getContentType();

        // The type is matched as a lowercase prefix, so "application/json; charset=UTF-8" passes
        // for contentType "application/json".
        if (mime == null || !mime.toLowerCase(Locale.ROOT).startsWith(contentType)) {

          throw new IOException("unexpected content type");

        }

        // An unknown length reports -1 and passes here, and the read loop still enforces the cap.
        if (c.getContentLengthLong() > maxBytes) throw new IOException("too large");

        int pages = 0;

        try {

          // A missing or non-numeric header makes parseInt throw, which leaves pages at 0.
          pages = Integer.parseInt(c.getHeaderField("X-WP-TotalPages"));

        } catch (Exception ignored) {

        }

        try (InputStream in = c.getInputStream();

             ByteArrayOutputStream out = new ByteArrayOutputStream()) {

          byte[] buf = new byte[8192];

          int r;

          while ((r = in.read(buf)) != -1) {

            // The cap is checked before writing, so the buffer never exceeds maxBytes. For
            // example, with 8000 bytes held, an 8192-byte read and a 16000 cap, this throws.
            if (out.size() + r > maxBytes) throw new IOException("too large");

            out.write(buf, 0, r);

          }

          return new FetchResult(out.toByteArray(), pages);

        }

      } finally {

        // Runs on every exit, including the redirect continue and thrown errors.
        c.disconnect();

      }

    }

    throw new IOException("too many redirects");

  }

public static String allowedNasstvUrl(String start) {

    try {

      URI u = new URI(start);

      String host = u.getHost();

      boolean safe = "https".equalsIgnoreCase(u.getScheme()) && host != null

        && u.getUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443)

        && (host.equalsIgnoreCase("news.example") || host.equalsIgnoreCase("www.news.example"));

      return safe ? u.toASCIIString() : "";

    } catch (Exception e) {

      return "";

    }

  }

}
